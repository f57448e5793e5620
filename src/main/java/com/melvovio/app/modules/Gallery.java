/*
 * Shows a swipeable full-screen gallery of images whose paths or addresses arrive as a
 * comma-separated "urls" intent extra, with optional ";;"-separated captions and a share button on
 * each page. onCreate parses the extras and installs GalleryPagerAdapter. That adapter builds each
 * page and loads its image, either by decoding a local file and applying its EXIF rotation or
 * through ImageUtil, and it wires the share button. Sharing records the page in currentIndex.
 * downloadCurrentImage then checks storage permissions and hands the image to ShareHelper. If
 * permissions are missing, the result of the request comes back through
 * onRequestPermissionsResult, which retries with the same currentIndex.
 */
package com.melvovio.app.modules;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.photos.ShareHelper;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.io.File;

public class Gallery extends TCActivity  {
	private String[] urls;
	private String[] messages;
	private String moduleTypeId;
	/**
	 * Handed to ShareHelper on each share and cleared in onDestroy.
	 */
	private io.reactivex.disposables.CompositeDisposable imageCache = new io.reactivex.disposables.CompositeDisposable();
	/**
	 * Page being shared. A share click sets it, and downloadCurrentImage reads it again, including
	 * on the retry after permissions are granted; onActivityResult reads it as well.
	 */
	private int currentIndex;
	
	/**
	 * Builds one page per url. messages may be shorter than urls, so a caption is optional for
	 * each page.
	 */
	public class GalleryPagerAdapter extends PagerAdapter {
		LayoutInflater inflater = getLayoutInflater();
		
		@Override
		public int getCount() {
			return urls.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == (View)arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View cell = inflater.inflate(R.layout.gallery_cell, null);
			// Loading is posted to the image view so it runs later on the UI thread's queue, after
			// instantiateItem has returned and the page has been added.
			cell.findViewById(com.melvovio.mkusapp300000470.R.id.icon).post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = (ImageView) cell.findViewById(com.melvovio.mkusapp300000470.R.id.icon);
					// Debug mode loads images at half the screen size, while the normal path
					// decodes local files at the full display width.
					if(AppConfig.debugMode){
						if(getIntent().getBooleanExtra("local", false)){
							// A local file is decoded synchronously at half the display width and
							// then turned upright according to its EXIF orientation tag.
							Bitmap bitmap = decodeSampledBitmap(urls[position], getWindowManager().getDefaultDisplay().getWidth()/2);
							
							ExifInterface exif;
							try {
								exif = new ExifInterface(urls[position]);
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								        ExifInterface.ORIENTATION_NORMAL);

								Matrix matrix = new Matrix();
								// EXIF values 3, 6 and 8 mean the stored pixels must turn 180, 90
								// and 270 degrees clockwise; any other value leaves the bitmap as
								// decoded. A failure while reading the tag is only logged, and the
								// unrotated bitmap is still shown.
								if (orientation == 3) {
									matrix.postRotate(180);
								    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
								                               matrix, true);
								} else if (orientation == 6) {
								    matrix.postRotate(90);
								                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
								                                           matrix, true);
								} else if (orientation == 8) {
								    matrix.postRotate(270);
								                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
								                                           matrix, true);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							
							((ImageView)cell.findViewById(com.melvovio.mkusapp300000470.R.id.icon)).setImageBitmap(bitmap);
							}
						else{

					// Remote images load asynchronously, bounded to half the display height and
					// half its width. The spinner is hidden only once a bitmap arrives.
					ImageUtil.loadSizedAsync(urls[position], getWindowManager().getDefaultDisplay().getHeight()/2, getWindowManager().getDefaultDisplay().getWidth()/2, new ImageUtil.BitmapCallback(){

						@Override
						public void onLoaded(Bitmap bmp) {
							ImageView view = (ImageView) cell.findViewById(com.melvovio.mkusapp300000470.R.id.icon);
							View spinner = cell.findViewById(R.id.spinner);
							view.setImageBitmap(bmp);
							spinner.setVisibility(View.GONE);
						}
						
					});
					}
					} else {
						if(getIntent().getBooleanExtra("local", false)){

							Display display= getWindowManager().getDefaultDisplay();
							
								// Outside debug mode, a local file is decoded at the full display
								// width, with the same EXIF rotation as the debug path.
								Bitmap bitmap = decodeSampledBitmap(urls[position], display.getWidth());
								
								ExifInterface exif;
								try {
									exif = new ExifInterface(urls[position]);
									int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
									        ExifInterface.ORIENTATION_NORMAL);

									Matrix matrix = new Matrix();
									if (orientation == 3) {
										matrix.postRotate(180);
									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
									                               matrix, true);
									} else if (orientation == 6) {
									    matrix.postRotate(90);
									                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
									                                           matrix, true);
									} else if (orientation == 8) {
									    matrix.postRotate(270);
									                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
									                                           matrix, true);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								
								((ImageView)cell.findViewById(com.melvovio.mkusapp300000470.R.id.icon)).setImageBitmap(bitmap);
						}
						else {
							// Non-local images in normal mode go through ImageUtil.showScaled,
							// which receives form_picture as the drawable argument.
							ImageUtil.showScaled(imageView, urls[position], R.drawable.form_picture);
					
					}
				}
			}});
			

			
			TextView tv = (TextView)cell.findViewById(R.id.message);
			ViewUtils.applyFont(tv);
			// A caption exists only when messages has an entry for this position. In that case the
			// menu bar is shown, and any web, email and phone text in the caption becomes a
			// tappable link.
			if(messages.length>position){
				tv.setText(messages[position]);
				((View)cell.findViewById(R.id.menu)).setVisibility(View.VISIBLE);
				Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				tv.setLinkTextColor(Color.BLUE);
			}
			
			/*
			 * Share image.
			 */

			if (getIntent().getBooleanExtra("share", false)) {
				// The share button appears only when no module type was given or when that module
				// has a launcher in the current event. The menu bar is shown whenever sharing is
				// requested, even if the button stays hidden.
				if (StringUtil.isNullOrBlank(moduleTypeId) || LauncherModules.hasLauncher(moduleTypeId, EventManager.getInstance().getEventId())) {
					((View) cell.findViewById(R.id.share)).setVisibility(View.VISIBLE);
					((View) cell.findViewById(R.id.share)).setContentDescription(LocalizationUtil.getStringFromDb("place_action_share"));
					((View) cell.findViewById(R.id.share)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked page is recorded first, because downloadCurrentImage and
							// the permission callback read currentIndex instead of receiving the
							// position.
							currentIndex = position;
							downloadCurrentImage();
						}
					});
				}
				((View)cell.findViewById(R.id.menu)).setVisibility(View.VISIBLE);
			}

			container.addView(cell);
			
			return cell;
		}

		/**
		 * Decodes in two passes: the first reads only the bounds to learn the width, the second
		 * decodes the pixels with a sample size. Example: a 3000-pixel-wide file with a required
		 * size of 1080 gives round(3000/1080) = 3, while a file 1080 pixels wide or narrower
		 * decodes at sample size 1. RGB_565 stores two bytes per pixel.
		 */
		public Bitmap decodeSampledBitmap(String res_id, int mRequiredSize ) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile(res_id, o);
				final int REQUIRED_SIZE = mRequiredSize;
				int width_tmp = o.outWidth;
					
					o.inPreferredConfig=Bitmap.Config.RGB_565;
					
					// downsample only when the image is wider than the requested size
					o.inSampleSize = width_tmp / 1 > REQUIRED_SIZE ? Math.round((float) width_tmp / REQUIRED_SIZE) : 1;
			
			// Must be reset before the second pass, otherwise decodeFile would again return bounds
			// without a bitmap.
			o.inJustDecodeBounds = false;
			
			return BitmapFactory.decodeFile(res_id, o);
			}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View)object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
		@Override
		public void startUpdate(View container) {
			
		}
	}
	
	/**
	 * Both storage permissions must be granted before sharing. Otherwise they are requested with
	 * code 778, and onRequestPermissionsResult calls back here. The caption is passed only when
	 * one exists for currentIndex; otherwise null is passed.
	 */
	private void downloadCurrentImage() {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			String message = null;
			if (messages.length > 0 && currentIndex < messages.length)
				message = messages[currentIndex];
			ShareHelper shareHelper = new ShareHelper();
			shareHelper.showShareOptions(this, urls[currentIndex], message, imageCache);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 778);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 454 starts the download on a new thread so that it stays off the UI thread.
		// The url is captured before the thread starts, so a later change to currentIndex does not
		// affect it.
		if (requestCode == 454)  {
			// Download the image, then move the file named after the url onto the downloaded path.
			final String url = urls[currentIndex];
			new Thread(new Runnable() {
				@Override
				public void run() {
			String filePath = ImageUtil.downloadToFile(url);
			File f = new File(filePath);
			int p = url.lastIndexOf('/');
			String name = url.substring(p + 1);
			File f2 = new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(File.separator)), name);
			f2.renameTo(f);
				}
			}).start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery);
		super.onCreate(savedInstanceState);
		findViewById(com.melvovio.mkusapp300000470.R.id.title).setVisibility(View.GONE);
		messages = new String[] {};
		final ViewPager pager = (ViewPager)findViewById(R.id.ga) ;
		
		// If the "urls" extra is missing, the split throws. The exception is swallowed and urls
		// stays null, so no adapter is set and the pager is left as inflated.
		try{ urls = getIntent().getStringExtra("urls").split(","); }catch(Exception e){}
		int index = getIntent().getIntExtra("index", 0);
		
		// Captions are matched to urls by position. Without this extra, messages stays empty and
		// no page shows a caption.
		if(getIntent().hasExtra("messages")) 
			messages = getIntent().getStringExtra("messages").split(";;"); 
		
		if(getIntent().hasExtra("moduleTypeId")) moduleTypeId = getIntent().getStringExtra("moduleTypeId");
		
		if(urls != null) {
			if (urls.length > 0) {
				pager.setAdapter(new GalleryPagerAdapter());
				 // An index past the end is clamped to the last page: with 3 urls and index 5,
				 // page 2 is selected. An empty url list hides the pager instead.
				 int ind2 = index;
				 if(urls.length <= index)
					 ind2=urls.length-1;
				 pager.setCurrentItem(ind2);
			}
			else{pager.setVisibility(View.GONE);}
		}
		
		/*
		 * Fullscreen when the display is rotated by 90 degrees.
		 */
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		if(wm != null){
			// Full screen is applied only for ROTATION_90, and only at creation time; other
			// rotations keep the window decorations.
			if(wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_90 ) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}			
		}
		
		// The close button stays hidden unless the showClose extra is true.
		if(getIntent().getBooleanExtra("showClose", false)){
			findViewById(R.id.close).setVisibility(View.VISIBLE);
			findViewById(R.id.close).setContentDescription(LocalizationUtil.getStringFromDb("general_alert_button_close"));
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Gallery.this.finish();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageCache.clear();
	}
	
	/*
	 * Callback with the result of the storage permission request.
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 778:
			// Sharing resumes only if both requested permissions come back granted; a denial leads
			// to no further action.
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				downloadCurrentImage();
			}
			break;
		}
	}
}
