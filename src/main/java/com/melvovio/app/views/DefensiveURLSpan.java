/*
 * Link span whose tap opens a web address with ACTION_VIEW or a mail address in a send chooser,
 * and falls back to URLSpan's default handling for blank or other text. Before launching either,
 * it sets the skip-next-logout flag through SecurePrefs, and a missing handler app only ends the
 * tap.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.melvovio.app.utils.CommonUtils;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UrlUtil;

@SuppressLint("ParcelCreator")
class DefensiveURLSpan extends URLSpan {

	Context context;
	String url;

	public DefensiveURLSpan(Context context, String url) {
		super(url);
		this.context = context;
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		try {
			if (StringUtil.isNullOrBlank(url)) {
				super.onClick(widget);
				return;
			}else {
				AppConfig.DebugLog.log("VALID URL", url);
				boolean isMail = CommonUtils.isValidEmail(url);
				boolean isLink = UrlUtil.isValidUrl(url);

				if (!url.startsWith("http://") &&
						!url.startsWith("https://") &&
						!url.startsWith("HTTP://") &
								!url.startsWith("HTTPS://") & isLink) {
					url = "https://" + url;
				}

				SecurePrefs.FingerprintLogin.setSkipNextLogout(context, true);

				// A string passing both checks is opened as a link, since isLink is tested first.
				if (isLink) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					url = url.replace("\"", "");
					Uri uri = Uri.parse(url).normalizeScheme();
					intent.setData(uri);
					context.startActivity(intent);
				} else if (isMail) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});
					emailIntent.setType("message/rfc822");
					context.startActivity(Intent.createChooser(emailIntent, "Mail:"));
				} else {
					super.onClick(widget);
				}

			}
		} catch (ActivityNotFoundException e) {
		}
	}
}
