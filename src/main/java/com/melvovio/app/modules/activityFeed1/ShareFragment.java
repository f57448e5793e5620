/*
 * Shows a preview of a post's text and its local or remote image, and shares it through a menu
 * action or a click. onCreate copies the arguments into fields, onActivityCreated closes the host
 * activity when there is nothing to show, and onViewCreated fills the preview from those fields.
 * sharePost hands a DataRecord and an event post URL to ShareHelper.ShareTask, cancelling any
 * earlier task first.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
	private String shareText;
	private String imagePath;
	/**
	 * Set once the local file has been overwritten with its downsampled copy. The instance is
	 * retained, so the flag outlives view re-creation and stops a reduced file from being
	 * quartered again.
	 */
	private boolean imageReduced;

	private String imageUrl;

	private String postId;

	/**
	 * Holds the share task in flight, if any. sharePost cancels it before starting another, so
	 * only the latest request runs.
	 */
	private ShareHelper.ShareTask shareTask;

	private void sharePost() {
		View postView;
		// Without a view there is no share view to give the task, so nothing happens.
		if ((postView = getView()) == null)
			return;
		View imageView = postView.findViewById(R.id.view_post_share);
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}

		DataRecord record = new DataRecord();
		record.values.put("PostText", shareText);
		// A local image without a URL still needs a non-blank PostImage value, so a marker string
		// is stored in imageUrl, and the field keeps it after this call.
		if (!(StringUtil.isNullOrBlank(imagePath))
				&& StringUtil.isNullOrBlank(imageUrl)) {
			imageUrl = "Image exist";
		}
		record.values.put("PostImage", imageUrl);

		// The event id fills %1$s and postId fills %2$s. The trailing empty string has no
		// placeholder, so String.format ignores it. For example, event 12 and post 7 give
		// ".../event/12/post/7".
		String url = String.format(
				UrlUtil.resolveUrl(getContext(),
						"activityfeed2/event/%1$s/post/%2$s"), EventManager
						.getInstance().getEventId(), postId, "");

		shareTask = new ShareHelper.ShareTask(this, url, imageView,
				record);
		// The task gets the image URL, or the marker set above, as its argument.
		shareTask.execute(imageUrl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_share, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, as onViewCreated shows them before onActivityCreated runs. Every missing
		// argument falls back to "", so later checks only need to test for blank.
		if (getArguments() != null) {
			shareText = getArguments().getString("KEY_TEXT", "");
			imagePath = getArguments().getString("KEY_IMAGE_PATH", "");
			imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
			postId = getArguments().getString("id", "");
		}
		// postId is still null here when there were no arguments, because the "" fallbacks apply
		// only inside the check above.
		Tracker.track(this,
				Tracker.createEvent("103", "detail", postId));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_share_on_facebook)
			sharePost();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Because the instance is retained, the fields, imageReduced among them, survive
		// configuration changes without the arguments being read again.
		setRetainInstance(true);

		if (getArguments() == null) {
			AppConfig.DebugLog.log("TC : Share UI", "Data not set");
			getActivity().finish();
			return;
		}

		if (StringUtil.isNullOrBlank(shareText)
				&& StringUtil.isNullOrBlank(imagePath)
				&& StringUtil.isNullOrBlank(imageUrl)) {
			AppConfig.DebugLog.log("TC : Share UI", "Data not found");
			getActivity().finish();
			return;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// onOptionsItemSelected matches id 77 to start sharing. The icon is tinted with the
		// event's navigation colour.
		MenuItem shareItem = menu.add(
				0,
				77,
				0,
				LocalizationUtil
						.getStringFromDb("general_action_sort"));
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.ic_holo_share, LocalizationUtil.getEventInt("navigationColor")));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 77)
			sharePost();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.parseColor("#eeeeee"));

		int textColor = LocalizationUtil.getEventInt("textcolor");
		// text
		if (!StringUtil.isNullOrBlank(shareText)) {
			TextView textView = (TextView) view.findViewById(R.id.tv_text);
			textView.setText(shareText);
			textView.setTextColor(textColor);
		}

		// image
		if (!StringUtil.isNullOrBlank(imagePath)) {
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_picture);
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();

			// The first decode is at a quarter of the width and height, one sixteenth of the pixels, e.g.
			// 4000x3000 becomes 1000x750.
			bmOptions.inSampleSize = imageReduced ? 1 : 4;
			Bitmap bm = BitmapFactory.decodeFile(imagePath, bmOptions);

			// overwrite the captured file with the downsampled bitmap
			FileOutputStream fos = null;
			try {
				// bm is null when the file cannot be decoded. In that case the file is left alone
				// and imageReduced stays false, so the next view tries the reduction again.
				if (bm != null && !imageReduced) {
					fos = new FileOutputStream(imagePath);
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					imageReduced = true;
				}
			} catch (Exception e) {
				AppConfig.DebugLog.log("TC : ActivityFeed",
								"Error while processing captured image data : "
										+ e.getMessage());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						AppConfig.DebugLog.log("TC : ActivityFeed",
										"Error while closing captured image file : "
												+ e.getMessage());
					}
				}
			}

			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bm);
		}
		
		// This uses the same ImageView as the local-image block and runs after it. When both a
		// path and a URL are set, showImage is the later request on that view.
		if (!StringUtil.isNullOrBlank(imageUrl)){
			ImageView image = (ImageView) view.findViewById(R.id.iv_picture);
			image.setVisibility(View.VISIBLE);
			ImageUtil.showImage(image, imageUrl);
		}

		ViewUtils.applyFonts((ViewGroup) view);
	}
}
