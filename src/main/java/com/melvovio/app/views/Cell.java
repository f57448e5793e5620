/*
 * Builds a list row view from the cell_info layout: a text line with optional left and right
 * icons, a title, a separator and an unread-count view. Each constructor inflates the layout
 * through initViews only when the text is non-null and non-empty, then sets the text colour from
 * LocalizationUtil's "textcolor" value and arranges the icons. The public fields are filled by
 * initViews, so setText, showIcon and setMaxLines need a cell built with text. For HTML that holds
 * anchors, each link span is swapped for the nested DefensiveURLSpan so taps go through its
 * onClick.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.mkusapp300000470.R;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

public class Cell extends LinearLayout
{
	public Cell(Context context, String s)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			// Only this two-argument form hides the right icon; the forList constructor below
			// leaves it as the layout sets it.
			findViewById(R.id.icon).setVisibility(View.GONE);
		}
	}

	public Cell(Context context, String s, boolean forList)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);

		}
	}

	public Cell(Context context, String s, Drawable d)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(d);
		}
	}

	/**
	 * Sets the separator to a fixed light grey and returns this for chaining; any exception, such
	 * as a missing sep view when nothing was inflated, is swallowed.
	 */
	public Cell setSeparatorColor() {
		try {
			int seperatorColor = Color.parseColor("#f4f6f8");
			findViewById(com.melvovio.mkusapp300000470.R.id.sep).setBackgroundColor(seperatorColor);
		} catch(Exception e) {}
		return this;
	}

	public Cell(Context context, String s, Drawable d, boolean left)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

			// With left true the drawable goes to left_icon and the right icon is hidden, even
			// when d is null; with left false a null d only hides the right icon.
			if (left)
			{
				findViewById(R.id.icon).setVisibility(View.GONE);
				ImageView leftIcon = (ImageView) findViewById(com.melvovio.mkusapp300000470.R.id.left_icon);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setImageDrawable(d);
			}
			else
			{
				if (d == null)
				{
					findViewById(R.id.icon).setVisibility(View.GONE);				
					return;
				}
				((ImageView) findViewById(R.id.icon)).setImageDrawable(d);
			}
		}
	}

	public Cell(Context context, String s, Drawable dLeft, Drawable dRight)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

			// Each side is shown only when its drawable is non-null and hidden otherwise, so
			// passing null for both gives a text-only cell.
			if (dLeft != null)
			{
				ImageView leftIcon = (ImageView) findViewById(com.melvovio.mkusapp300000470.R.id.left_icon);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setImageDrawable(dLeft);
			}
			else
			{
				findViewById(com.melvovio.mkusapp300000470.R.id.left_icon).setVisibility(View.GONE);
			}

			if (dRight != null)
			{
				ImageView rightIcon = (ImageView) findViewById(R.id.icon);
				rightIcon.setVisibility(View.VISIBLE);
				rightIcon.setImageDrawable(dRight);
			}
			else
			{
				findViewById(R.id.icon).setVisibility(View.GONE);
			}
		}
	}

	public Cell(Context context, Spanned spanned)
	{
		super(context);

		if (spanned != null && !spanned.equals(""))
		{
			initViews();

			Spanned spannedun;
			// API 24 and later take a mode flag; FROM_HTML_MODE_LEGACY matches the older
			// single-argument parsing.
			if (Build.VERSION.SDK_INT >= 24) {
				 spannedun = Html.fromHtml(spanned.toString(), Html.FROM_HTML_MODE_LEGACY);
			} else {
				 spannedun = Html.fromHtml(spanned.toString());
			}

			findViewById(R.id.icon).setVisibility(View.GONE);
			// Text with an anchor is shown as the given Spanned with clickable link handling;
			// other text is shown as parsed from its HTML string.
			if (spanned.toString().contains("</a>")) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(spanned);
				textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
				textView.setLinkTextColor(Color.BLUE);
				textView.setLinksClickable(true);


				// Each URLSpan is replaced by a DefensiveURLSpan over the same start and end
				// range, so the linked characters stay the same but taps run the new span's
				// onClick. Inside Cell that name resolves to the nested class below, not the
				// package-level one.
				SpannableString current = (SpannableString) textView.getText();
				for (URLSpan urlSpan : current.getSpans(0, current.length(), URLSpan.class)) {
					int start = current.getSpanStart(urlSpan);
					int end = current.getSpanEnd(urlSpan);
					current.removeSpan(urlSpan);
					current.setSpan(new DefensiveURLSpan(context, urlSpan.getURL()), start, end, 0 /*flags*/);
				}
			} else {
				textView.setText(spannedun);
				textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
			}


		}
	}

	/**
	 * Opens the link in any app that handles ACTION_VIEW; if none exists the
	 * ActivityNotFoundException is caught and the tap does nothing.
	 */
	@SuppressLint("ParcelCreator")
	private static class DefensiveURLSpan extends URLSpan {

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
				// Called before startActivity, so the skip-next-logout flag is set even when no
				// activity is found.
				SecurePrefs.FingerprintLogin.setSkipNextLogout(context, true);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Double quotes are removed and the stripped value is kept in url for later
				// clicks.
				url = url.replace("\"", "");
				intent.setData(Uri.parse(url));
				context.startActivity(intent);

			} catch (ActivityNotFoundException e) {
			}
		}
	}

	public Cell(Context context, Spanned s, Drawable d)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(d);
		}
	}

	public Cell(Context context, Spanned s, Drawable d, boolean left)
	{
		super(context);

		if (s != null && !s.equals(""))
		{
			initViews();

			textView.setText(s);
			textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

			if (left)
			{
				findViewById(R.id.icon).setVisibility(View.GONE);
				ImageView leftIcon = (ImageView) findViewById(com.melvovio.mkusapp300000470.R.id.left_icon);
				leftIcon.setVisibility(View.VISIBLE);
				leftIcon.setImageDrawable(d);
			}
			else
			{
				if (d == null)
				{
					findViewById(R.id.icon).setVisibility(View.GONE);				
					return;
				}
				((ImageView) findViewById(R.id.icon)).setImageDrawable(d);
			}
		}
	}

	/**
	 * Set only by initViews, so they stay null when the cell was built with null or empty text.
	 */
	public TextView   textView;
	public ImageView  iconView;
	public TextView   unreadCountView;

	/**
	 * Shows the right icon; the constructors set its drawable but leave its visibility to the
	 * layout.
	 */
	public void showIcon()
	{
		iconView.setVisibility(View.VISIBLE);
	}

	public Cell hideSeparator(){
		try{
			findViewById(com.melvovio.mkusapp300000470.R.id.sep).setVisibility(View.GONE);
		}catch(Exception e){}

		return this;
	}

	public void setMaxLines(final int maxLines)
	{
		// A maxLines of 0 leaves the line limit untouched and adds no listener.
		if (maxLines == 0) {
			return;
		}

		textView.setMaxLines(maxLines);

		// After each layout pass, text that still spans more than maxLines lines is cut and ended
		// with three dots. Example: maxLines 2 and getLineEnd(2) returning 60 keep characters 0 to
		// 56 and append "...", 60 characters in all.
		final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout () {

				if (textView.getLineCount() > maxLines) { //ellipsize the text:
					int lastCharShown = textView.getLayout().getLineEnd(maxLines);

					String moreText = "...";
					String newText =
							textView.getText().subSequence(0, lastCharShown - moreText.length()) +
									moreText;
					textView.setText(newText);
				}
			}
		};

		textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		super.setOnClickListener(l);
		// Each time a click listener is set, accessibility services are told this row is an
		// enabled Button, so screen readers announce it as one.
		setAccessibilityDelegate(new View.AccessibilityDelegate()
		{
			@Override
			public void onInitializeAccessibilityNodeInfo(View host,
					AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Button.class.getName());
				info.setEnabled(true);
			}
		});
	}

	/**
	 * Inflates cell_info with this cell as parent, so its views become children of the cell, then
	 * caches the text, right icon and unread-count views in the public fields; the inner wrapper
	 * gets a transparent background.
	 */
	private void initViews()
	{
		LayoutInflater.from(getContext()).inflate(com.melvovio.mkusapp300000470.R.layout.cell_info, this);
		ViewUtils.addContainerLayout(this);
		textView = (((TextView) findViewById(R.id.text)));
		textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
		View view = findViewById(com.melvovio.mkusapp300000470.R.id.innerwrapper);
		view.setBackgroundDrawable(ViewUtils.transparentDrawable());

		iconView = ((ImageView) findViewById(R.id.icon));
		unreadCountView = (TextView) findViewById(com.melvovio.mkusapp300000470.R.id.txtvwUnreadCount);
	}
	
	public void setText(String s)
	{
		textView.setText(s);
	}

	/**
	 * The title view is shown only once this is called; its colour follows the same textcolor
	 * value as the main text.
	 */
	public void setTitle(String s)
	{
		TextView title = ((TextView) findViewById(R.id.title));
		title.setVisibility(View.VISIBLE);
		title.setTextColor(LocalizationUtil.getEventInt("textcolor"));
		title.setText(s);
	}

	/**
	 * Showing the right icon also hides the left one, while showing the left icon leaves the right
	 * icon as it was.
	 */
	public void setIcon(Drawable drawable, boolean left)
	{
		if (left)
		{
			((ImageView) findViewById(com.melvovio.mkusapp300000470.R.id.left_icon)).setImageDrawable(drawable);
			findViewById(com.melvovio.mkusapp300000470.R.id.left_icon).setVisibility(View.VISIBLE);
		}
		else
		{
			((ImageView) findViewById(R.id.icon)).setImageDrawable(drawable);
			findViewById(R.id.icon).setVisibility(View.VISIBLE);

			findViewById(com.melvovio.mkusapp300000470.R.id.left_icon).setVisibility(View.GONE);
		}
	}
}
