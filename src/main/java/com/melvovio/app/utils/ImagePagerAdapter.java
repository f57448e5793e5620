/*
 * Supplies the pages of a ViewPager, one per entry in a list of image paths or URLs, and also acts
 * as the pager's page-change listener to highlight one dot in an optional indicator row. Each page
 * is inflated from a cell layout that holds an image, a spinner and an "n/total" counter. Local
 * files are decoded here at reduced size and turned upright from their EXIF orientation, while
 * other entries are handed to ImageUtil.showImage. Tapping an image opens the Gallery activity
 * with the whole list and the tapped index. The context must be an Activity, because both
 * inflation and the display size go through that cast.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.melvovio.app.modules.Gallery;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements OnPageChangeListener{

	/**
	 * Page sources in display order. Both the page count and the counter total come from this
	 * list, and each constructor replaces it with the caller's list.
	 */
	List<String> urls = new ArrayList<String>();
    /**
     * When true, entries are file paths decoded on the spot. Only the second constructor sets it,
     * so the first constructor always gives remote loading.
     */
    boolean local=false;
    /**
     * Set on each image before loading. Local pages switch to CENTER_CROP after decoding, so this
     * value only shapes remote images.
     */
    ScaleType scale = ImageView.ScaleType.CENTER_CROP;
    boolean openOnClick=true;
	Context context;
    LinearLayout indicatorLayout;

    public ImagePagerAdapter(Context context, List<String> urls, LinearLayout indicatorLayout, ScaleType scale) {
    	this.context = context;
    	this.urls = urls;
    	this.indicatorLayout = indicatorLayout;
        this.scale=scale;
        // The row is hidden at once, but onPageSelected still updates its children.
        if (null != indicatorLayout)
        	indicatorLayout.setVisibility(View.GONE);
    }

    public ImagePagerAdapter(Context context, List<String> urls,final LinearLayout indicatorLayout, boolean local) {
    	this.context = context;
    	this.urls = urls;
    	this.indicatorLayout = indicatorLayout;
        // The scale type keeps its CENTER_CROP default in this constructor.
        this.local=local;

        if (null != indicatorLayout)
        	indicatorLayout.setVisibility(View.GONE);

    }
    
	@Override
	public int getCount() {
		return urls.size();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Without an indicator row there is nothing to mark.
		if (null == indicatorLayout)
			return;
		
		// Each child is cast to ImageView, so the row must hold only ImageViews. The child whose
		// index equals the selected page gets the active marker; for example, selecting page 2 of
		// 4 lights the third child and dims the other three.
		for(int i=0, ii=indicatorLayout.getChildCount(); i < ii ; i++) {
			((ImageView)indicatorLayout.getChildAt(i)).setBackgroundDrawable(context.getResources().getDrawable((i == position)? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
		} 
	}

	@Override
	public Object instantiateItem(View collection, final int position) {

	    ViewPager pager = (ViewPager)collection;
	    // This runs for every instantiated page and replaces whatever listener the pager held, so
	    // the adapter itself stays the listener.
	    pager.setOnPageChangeListener(this);

		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.detailviewpager_cell, null);

		final View spinner = view.findViewById(R.id.spinner);
		// The spinner shows while the image loads and is hidden on both the local and the remote
		// path.
		spinner.setVisibility(View.VISIBLE);

		ImageView iv = (ImageView)view.findViewById(com.melvovio.mkusapp300000470.R.id.icon);
		TextView tv = (TextView)view.findViewById(R.id.count);

        iv.setScaleType(scale);
        if(local){
            int dp = 120;
            // Converts 120dp to pixels for the decode height bound; for example, this is 360 px on
            // a screen of density 3.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
            Display dis = ((Activity) context).getWindowManager().getDefaultDisplay();
            int heroHeight = (int) px;
            // The full display width serves as the width bound.
            int heroWidth = dis.getWidth();

            Bitmap bitmap = decodeSampledBitmap( urls.get(position), heroWidth, heroHeight);

            try {
                ExifInterface exif = new ExifInterface( urls.get(position));
                // A missing tag reads as 1, the normal orientation. That falls to the default
                // branch and leaves the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Matrix matrix=new Matrix();

                switch (orientation) {
                    case 3: //rotate 180
                        matrix.postRotate(180);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        break;
                    case 6: //rotate 90
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        break;
                    case 8: //rotate 270
                        matrix.postRotate(270);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        break;
                    default:
                        //no rotation needed
                        break;
                }
            }catch(Exception e){
                // If the EXIF data can't be read or the rotation fails, the error is printed and
                // the unrotated bitmap is still shown.
                e.printStackTrace();
            }

            spinner.setVisibility(View.GONE);
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else {
            ImageUtil.showImage(iv, urls.get(position));
            // The spinner is hidden right after showImage returns.
            spinner.setVisibility(View.GONE);
        }

        if(openOnClick) iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins every entry with a trailing comma, so [a.jpg, b.jpg] becomes
				// "a.jpg,b.jpg,". The same string is sent as the "urls" extra and as the analytics
				// label.
				String urlscount = "";
				for (String url : urls)
					urlscount += url + ",";

				Intent i = new Intent(context, Gallery.class);
                i.putExtra("local",local);
				i.putExtra("urls", urlscount);
				// position is the page this listener was built for, so the gallery opens at the
				// tapped image.
				i.putExtra("index", position);
				context.startActivity(i);

				Analytics.EventTracker.track("photos", "image", urlscount);
			}
		});
		
		// A single image needs no counter. The text is still set below but stays hidden.
		if (urls.size() == 1)
			tv.setVisibility(View.GONE);

		// Position is zero-based, so the first of three pages reads "1/3".
		tv.setText((position + 1) + "/" + urls.size());
		
		((ViewPager) collection).addView(view);
		// The inflated view itself serves as the page key, and isViewFromObject relies on that.
		return view;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the very view it added.
		return view == ((View) object);
	}
	
	@Override
	public void finishUpdate(View arg0) {}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, so restoreState has nothing to read.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {}
 
    /**
     * Decodes an image file scaled down to roughly fit maxWidth by maxHeight. A height ratio is
     * rounded from how far the height exceeds its bound. If the width divided by that ratio still
     * exceeds maxWidth, a rounded width ratio is used instead. Example: a 4000x3000 image with
     * bounds 1080x360 gives heightRatio round(8.33)=8; 4000/8=500 fits, so inSampleSize is 8. A
     * 4000x300 image gives heightRatio 1; 4000 exceeds 1080, so inSampleSize is round(3.70)=4.
     */
    public static Bitmap decodeSampledBitmap(String image, int maxWidth, int maxHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass allocates no pixels and only fills outWidth and outHeight.
        BitmapFactory.decodeFile(image, options);

        int photoHeight = options.outHeight;
        int photoWidth = options.outWidth;

        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        int heightRatio = 1;
        int widthRatio = 1;

        if (photoHeight > maxHeight) {
            heightRatio = Math.round((float) photoHeight / (float) maxHeight);
        }

        // This is integer division, so the width is compared as it would be after downsampling by
        // the height ratio.
        if (photoWidth / heightRatio > maxWidth) {
            widthRatio = Math.round((float) photoWidth / (float) maxWidth);
        } else {
            widthRatio = heightRatio;
        }

        // The decoder treats inSampleSize as a power of two and rounds other values down, so a
        // ratio of 3 acts as 2.
        options.inSampleSize = widthRatio;
        options.inJustDecodeBounds = false;

        // BitmapFactory returns null when the file can't be decoded.
        return BitmapFactory.decodeFile(image, options);
    }
}
