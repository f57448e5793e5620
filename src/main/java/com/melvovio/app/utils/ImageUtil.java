package com.melvovio.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.melvovio.app.TCApplication;

import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.database.DatabaseHelper;

import okhttp3.Cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ImageUtil {
	private static com.squareup.picasso.Picasso loader;

	public static String token = "OxHbbwTT4UKpTy0zkTQeazj";

	public static void showPlaceholderListener(final ImageView view, String path, int heightPx, int widthPx, final ImageLoadCallback callback) {
		try {
			initLoader();

			// The listener forwards the request's result to the caller's callback
			com.squareup.picasso.Callback listener = new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError() {
					callback.onError();
				}
			};

			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.centerInside();
			builder.into(view, listener);

		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showResized(ImageView view, String path, int heightPx, int widthPx) {
		try {
			initLoader();

			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showFitted(ImageView view, String path, int heightPx, int widthPx) {
		try {
			initLoader();

			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.centerCrop();
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	/**
	 * The method is synchronized so that threads calling it at the same time build only one shared
	 * loader.
	 */
	private static synchronized void initLoader() {
		if (loader == null) {
			okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

			// Only on API 19 is a custom TLS socket factory installed, paired with the platform's
			// default X509 trust manager from the system key store.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				try {

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null KeyStore makes the factory use the system's default trusted
					// certificates.
					trustManagerFactory.init((KeyStore) null);
					TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

					builder.sslSocketFactory(new TlsSocketFactory(), (X509TrustManager) trustManagers[0]);
				} catch (NoSuchAlgorithmException e) {
					DebugLog.log("ImageUtil", "Error while setting ssl socket factory (NoSuchAlgorithmException) : " + e.getMessage());
				} catch (KeyStoreException e) {
					DebugLog.log("ImageUtil", "Error while setting ssl socket factory (KeyStoreException) : " + e.getMessage());
				} catch (KeyManagementException e) {
					DebugLog.log("ImageUtil", "Error while setting ssl socket factory (KeyManagementException) : " + e.getMessage());
				}
			}


			// This interceptor rewrites every network response to carry a one-day max-age header,
			// set as 86400 seconds.
			builder.addNetworkInterceptor(new okhttp3.Interceptor() {

				@Override
				public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
					// always cache for 1 day
					okhttp3.Response.Builder newResponsebuilder = chain.proceed(chain.request()).newBuilder();
					newResponsebuilder.header("Cache-Control", "max-age=86400");
					return newResponsebuilder.build();
				}
			});

			// The cache lives in the app cache directory, with Integer.MAX_VALUE as its size
			// argument.
			builder.cache(new Cache(TCApplication.getInstance().getCacheDir(), Integer.MAX_VALUE));

			com.jakewharton.picasso.OkHttp3Downloader client = new com.jakewharton.picasso.OkHttp3Downloader(builder.build());
			com.squareup.picasso.Picasso.Builder piBuilder = new com.squareup.picasso.Picasso.Builder(TCApplication.getInstance().getApplicationContext());
			piBuilder.downloader(client);

			loader = piBuilder.build();
			// The built instance is registered globally, so the setup above runs once per process.
			com.squareup.picasso.Picasso.setSingletonInstance(loader);
		}

	}

	public static Bitmap loadBitmap(String path) {
		try {
			initLoader();

			com.squareup.picasso.RequestCreator ri = loader.load(path);
			return ri.get();
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while getting bitmap : " + e.getMessage());
		}

		return null;
	}

	public static Drawable loadDrawable(String path) {
		Bitmap b = loadBitmap(path);
		return new BitmapDrawable(b);
	}

	/**
	 * Downloads go to files/images, named by the hash of the URL, so the same URL always maps to
	 * the same file. Any download is skipped when that file already exists. Returns the absolute
	 * path, or an empty string on failure.
	 */
	public static String downloadToFile(String path) {
		try {
			String outputfilepath = TCApplication.getInstance().getFilesDir() + "/images";
			File outputdir = new File(outputfilepath);
			outputdir.mkdirs();
			File outputfile;
			// Only a ".png" suffix keeps PNG. Every other URL is stored as JPEG at quality 100.
			if (path.endsWith(".png"))
				outputfile = new File(outputdir, String.valueOf(path.hashCode()) + ".png");
			else
				outputfile = new File(outputdir, String.valueOf(path.hashCode()) + ".jpeg");

			if (outputfile.exists()) {
				return outputfile.getAbsolutePath();
			}

			// The empty file is created before the download. If the download fails, the
			// empty file is removed again.
			outputfile.createNewFile();

			FileOutputStream fos = null;
			try {
				Bitmap b = loadBitmap(path);
				if (b == null) {
					outputfile.delete();
					return "";
				}
				fos = new FileOutputStream(outputfile);
				if (path.endsWith(".png"))
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				else
					b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				return outputfile.getAbsolutePath();
			} catch (IOException e) {
				DebugLog.log("ImageUtil", "Error while writing into the image file: " + e.getMessage());
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					// ignored
				}
			}
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while getting file from Url : " + e.getMessage());
		}

		return "";
	}

	/**
	 * This prefetches app, event, ad and launcher images in that order. Event and ad images are
	 * skipped when the event id is empty.
	 */
	public static void downloadEventImages(String eventId) {
		downloadAppAppearanceImages();
		downloadEventAppearanceImages(eventId);
		downloadAdImages(eventId);
		downloadLauncherIcons();
	}

	/**
	 * Returns true only for the 90, 180 and 270 degree EXIF orientations. Mirrored orientations,
	 * unreadable files and missing tags return false.
	 */
	public static boolean isRotated(String imagePath) {
		ExifInterface ei = null;
		try {
			ei = new ExifInterface(imagePath);
		} catch (IOException e) {
			return false;
		}
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_UNDEFINED);

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_ROTATE_270:
				return true;
		}

		return false;
	}

	public static boolean scaleAndSave(
			final String imagePath,
			final String imageDestinationPath,
			final Bitmap.CompressFormat format,
			final int quality,
			final float maxWidth,
			final float maxHeight
	) {
		// Look for the width and height of the image
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
		// memory is allocated.
		options.inJustDecodeBounds = true;
		Bitmap unknownBitmap = BitmapFactory.decodeFile(imagePath, options);
		int actualWidth = options.outWidth;
		int actualHeight = options.outHeight;

		// Calculate the max changing amount and decide which dimension to use
		float widthRatio = (float) actualWidth / actualHeight;
		float maxWidthRatio = maxWidth / maxHeight;

		int newWidth = actualWidth;
		int newHeight = actualHeight;
		// Images already within both limits keep their size, and only the re-encode and rotation
		// are applied.
		if (actualHeight > maxHeight || actualWidth > maxWidth) {
			// Make sure the width and height are in the same ratio
			if (widthRatio < maxWidthRatio) {
				// Height is the dominant
				newWidth = (int) (maxHeight / actualHeight * actualWidth);
				newHeight = (int) maxHeight;
			} else if (widthRatio > maxWidthRatio) {
				// Width is the dominant
				newHeight = (int) (maxWidth / actualWidth * actualHeight);
				newWidth = (int) maxWidth;
			} else {
				newHeight = (int) maxHeight;
				newWidth = (int) maxWidth;
			}
		}

		// Calculate the sample size
		options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// This is a 16 KB scratch buffer for the decoder, reused across the decode call.
		options.inTempStorage = new byte[16 * 1024];

		// Decode bitmap with sample size set
		try {
			unknownBitmap = BitmapFactory.decodeFile(imagePath, options);
		} catch (OutOfMemoryError exception) {
			DebugLog.log("ImageUtil", "Memory error: " + exception.getMessage());
			return false;
		}

		// Create the target bitmap the decoded image is drawn into
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Exception : " + e.getMessage());
			return false;
		}

		// Scale the canvas
		float scaleX = (float) newWidth / options.outWidth;
		float scaleY = (float) newHeight / options.outHeight;
		float middleX = (float) newWidth / 2;
		float middleY = (float) newHeight / 2;
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleX, scaleY, middleX, middleY);

		// Apply the scaling to the canvas
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		// The bitmap is drawn centred on the target's midpoint, so the pivot-based scale above
		// stretches it evenly in both directions.
		canvas.drawBitmap(unknownBitmap, middleX - unknownBitmap.getWidth() / 2, middleY - unknownBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		// Check if the image rotated
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			DebugLog.log("ImageUtil", "orientation: " + orientation);

			// Create the image with the correct rotation
			Matrix matrix = new Matrix();
			// EXIF orientations 6, 3 and 8 mean 90, 180 and 270 degree rotations. Any other value
			// leaves the matrix as the identity, so the copy below is unrotated.
			if (orientation == 6) {
				matrix.postRotate(90);
				DebugLog.log("ImageUtil", "orientation: " + orientation);
			} else if (orientation == 3) {
				matrix.postRotate(180);
				DebugLog.log("ImageUtil", "orientation: " + orientation);
			} else if (orientation == 8) {
				matrix.postRotate(270);
				DebugLog.log("ImageUtil", "orientation: " + orientation);
			}
			// Rotating by 90 or 270 degrees swaps width and height, so a portrait photo is saved
			// upright.
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			DebugLog.log("ImageUtil", "Error while creating bitmap : " + e.getMessage());
			return false;
		}

		// Save the scaled image
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(imageDestinationPath);
			scaledBitmap.compress(format, quality, outputStream);
		} catch (FileNotFoundException e) {
			DebugLog.log("ImageUtil", "Error output file not found : " + e.getMessage());
			return false;
		}

		return true;
	}

	public static void showPlaceholder(ImageView view, String path, int placeholderResId) {
		try {
			initLoader();

			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.fit();
			builder.centerInside();
			builder.placeholder(placeholderResId);
			builder.into(view);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAlgorithmName() {
		return "QUVT" + "L0VDQi9QS0NTNVBhZGRpbmc=";
	}

	public static void showScaled(ImageView view, String path, int placeholderResId) {
		try {
			initLoader();

			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.fit();
			builder.centerCrop();
			builder.placeholder(placeholderResId);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	/**
	 * Map images from both the "map" and "mapv2" tables are prefetched, but only when an event id
	 * is given.
	 */
	public static void downloadMapImages(String eventId) {
		if (StringUtil.isNullOrEmpty(eventId)) {
			DebugLog.log("ImageUtil", "Downloading Map resource failed : Event id not found");
			return;
		}
		String[] args = {eventId};
		for (DataRecord row : DatabaseHelper.queryRowsArgs("map", "eventid =?", args)) {
			if (row.has("imageurl")) {
				loadBitmap(row.getText("imageurl", false));
			}
		}
		for (DataRecord row : DatabaseHelper.queryRowsArgs("mapv2", "eventid =?", args)) {
			if (row.has("imageurl")) {
				loadBitmap(row.getText("imageurl", false));
			}
		}
	}

	/**
	 * The image is re-encoded as JPEG at quality 100, and flag 0 produces Base64 with line breaks.
	 */
	public static String encodeBase64(String imagePath) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			return Base64.encodeToString(stream.toByteArray(), 0);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while getting base 64 encoded string : " + e.getMessage());
			return "";
		}
	}

	public static void downloadLauncherIcons() {
		for (DataRecord row : DatabaseHelper.queryAll("launchers")) {
			if (row.has("icon")) {
				loadBitmap(row.getText("icon", false));
			}
		}
	}

	private static void downloadEventAppearanceImages(String eventId) {
		if (StringUtil.isNullOrEmpty(eventId)) {
			DebugLog.log("ImageUtil", "Downloading Event resource failed : Event id not found");
			return;
		}
		for (DataRecord row : DatabaseHelper.queryRowsArgs("eventappearance",
				"type =? AND eventid =?", new String[]{"image", eventId})) {
			if (row.has("value")) {
				loadBitmap(row.getText("value", false));
			}
		}
	}

	public static void downloadMarkerIcons() {
		for (DataRecord row : DatabaseHelper.queryRows("metavalues", "type", "markericon")) {
			loadBitmap(row.getText("value", false));
		}
	}

	public static void loadRotatedFromFileAsync(final String path, final BitmapCallback callback) {
		final Uri uri = 24 <= Build.VERSION.SDK_INT
				? FileProvider.getUriForFile(TCApplication.getInstance().getApplicationContext(),
				TCApplication.getInstance().getPackageName() + ".fileprovider", new File(path))
				: Uri.fromFile(new File(path));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageUtil.loadBitmapFromUri(uri);
				// A rotated file is rewritten upright as PNG at its original path. The EXIF check
				// therefore reads the file before that overwrite.
				if (bitmap != null && ImageUtil.isRotated(path)) {
					bitmap = ImageUtil.rotateFromExif(bitmap, path);
					ImageUtil.saveAsPng(bitmap, path);
				}
				final Bitmap result = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * The callback runs on the main thread and may receive null if the load fails.
	 */
	public static void loadBitmapAsync(final String path, final BitmapCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtil.loadBitmap(path);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	/**
	 * Unlike the other async loaders, this one never calls the callback when the download or
	 * decode fails.
	 */
	public static void loadScaledAsync(final String path, final int heightPx, final int widthPx,
			final BitmapCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filePath = ImageUtil.downloadToFile(path);
				if (StringUtil.isNullOrEmpty(filePath)) {
					return;
				}
				File file = new File(filePath);
				if (!file.exists()) {
					return;
				}
				final Bitmap bitmap = ImageUtil.decodeSampled(file, heightPx, widthPx);
				if (bitmap == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	/**
	 * Only URIs with an authority, such as content URIs, are copied. Anything else returns null
	 * without any read.
	 */
	public static Uri copyToMediaStore(Context context, Uri uri) {
		String authority = uri.getAuthority();
		InputStream stream = null;
		if (authority != null) {
			try {
				stream = context.getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				if (bitmap == null)
					return null;
				return insertIntoMediaStore(context, bitmap);
			} catch (FileNotFoundException e) {
				DebugLog.log("TC: AF", "Error while getting image URI : " + e.getMessage());
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					DebugLog.log("TC: AF", "Error while getting image URI : " + e.getMessage());
				}
			}
		}
		return null;
	}

	public static Bitmap loadBitmapFromUri(Uri uri) {
		try {
			initLoader();
			return loader.load(uri).get();
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while getting bitmap : " + e.getMessage());
			return null;
		}
	}

	public static void showWithListener(ImageView view, String path, final ImageLoadCallback callback) {
		com.squareup.picasso.Callback listener = new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}

			@Override
			public void onError() {
				callback.onError();
			}
		};
		initLoader();
		loader.load(path).into(view, listener);
	}

	public static void showUri(ImageView view, Uri uri) {
		try {
			initLoader();
			loader.load(uri).into(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PNG is lossless, so the quality value 90 has no effect on the output.
	 */
	public static void saveAsPng(Bitmap bitmap, String path) {
		try {
			FileOutputStream stream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showUriResized(ImageView view, Uri uri, int heightPx, int widthPx) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(uri);
			builder.resize(widthPx, heightPx);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	private static Bitmap decodeSampled(File file, int heightPx, int widthPx) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded
			// bitmap.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = true;
			// This bounds-only pass opens its own stream. The real decode below needs a fresh
			// stream because this one has already been read.
			BitmapFactory.decodeStream(new FileInputStream(file), null, options);
			// Only requests larger than 400 on both sides use power-of-two sampling within the
			// requested bounds. Smaller requests pass the image's own size, so the sample size
			// stays 1.
			if (heightPx > 400 && widthPx > 400) {
				options.inSampleSize = calculatePowerOfTwoSampleSize(options, 0, 0, widthPx, heightPx);
			} else {
				int outHeight = options.outHeight;
				options.inSampleSize = calculateInSampleSize(options, options.outWidth, outHeight);
			}
			options.inJustDecodeBounds = false;
			FileInputStream stream = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void showImage(ImageView view, String path) {
		try {
			initLoader();
			loader.load(path).into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showWithPlaceholder(ImageView view, String path, int placeholderResId) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.placeholder(placeholderResId);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showCornered(ImageView view, String path, int heightPx, int widthPx, int placeholderResId) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.placeholder(placeholderResId);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showResizedCallback(ImageView view, String path, int heightPx, int widthPx, final ImageLoadCallback callback) {
		com.squareup.picasso.Callback listener = new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}

			@Override
			public void onError() {
				callback.onError();
			}
		};
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.into(view, listener);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showResizedListener(ImageView view, String filePath, int heightPx, int widthPx) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(new File(filePath));
			builder.resize(widthPx, heightPx);
			builder.centerInside();
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	/**
	 * Null or empty paths are ignored, and no callback is fired for them.
	 */
	public static void prefetch(String path, final ImageLoadCallback callback) {
		if (!StringUtil.isNullOrEmpty(path)) {
			initLoader();
			loader.load(path)
					.fetch(new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError() {
					callback.onError();
				}
			});
		}
	}

	public static void showPlaceholderCroppedWithCallback(ImageView view, String path, int placeholderResId, final ImageLoadCallback callback) {
		try {
			initLoader();
			com.squareup.picasso.Callback listener = new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError() {
					callback.onError();
				}
			};
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.fit();
			builder.centerCrop();
			builder.placeholder(placeholderResId);
			builder.into(view, listener);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	/**
	 * Any failure is only logged, and the callback is not invoked in that case.
	 */
	public static void showLayoutSizedWithCallback(String path, ImageView view, final ImageLoadCallback callback) {
		try {
			initLoader();
			com.squareup.picasso.Callback listener = new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError() {
					callback.onError();
				}
			};
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			// These are layout parameter sizes; with the negative MATCH_PARENT or WRAP_CONTENT
			// constants in place of pixel sizes, the image keeps its own size.
			if (view.getLayoutParams().width >= 0 && view.getLayoutParams().height >= 0)
				builder.resize(view.getLayoutParams().width, view.getLayoutParams().height);
			builder.into(view, listener);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showFill(String path, ImageView view) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(view.getLayoutParams().width, view.getLayoutParams().height);
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	public static void showRounded(ImageView view, String path, int widthPx, int heightPx, int radius, int margin) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.centerInside();
			builder.transform(new RoundedTransformation(radius, margin));
			builder.into(view);
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while showing image : " + e.getMessage());
		}
	}

	/**
	 * Tablet-specific images are fetched in addition to the standard image, not instead of it.
	 */
	public static void downloadAdImages(String eventId) {
		if (StringUtil.isNullOrEmpty(eventId)) {
			DebugLog.log("ImageUtil", "Downloading Ad resource failed : Event id not found");
			return;
		}
		for (DataRecord row : DatabaseHelper.queryRowsArgs("ad", "eventid =?", new String[]{eventId})) {
			if (row.has("image")) {
				loadBitmap(row.getText("image", false));
			}
			if (AppConfig.isTablet && row.has("image_ipad")) {
				loadBitmap(row.getText("image_ipad", false));
			}
		}
	}

	private static void downloadAppAppearanceImages() {
		for (DataRecord row : DatabaseHelper.queryRows("appearance", "type = 'image' AND appid",
				AppConfig.appId)) {
			if (row.has("value")) {
				loadBitmap(row.getText("value", false));
			}
		}
	}

	/**
	 * The drawable is built with the app's resources so that its density matches the device.
	 */
	public static void loadDrawableAsync(final String path, final DrawableCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageUtil.loadBitmap(path);
				final Drawable drawable = new BitmapDrawable(TCApplication.getInstance().getResources(), bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(drawable);
					}
				});
			}
		}).start();
	}

	public static Bitmap loadResizedBitmap(String path, int heightPx, int widthPx) {
		try {
			initLoader();
			com.squareup.picasso.RequestCreator builder = loader.load(path);
			builder.resize(widthPx, heightPx);
			builder.centerCrop();
			return builder.get();
		} catch (Exception e) {
			DebugLog.log("ImageUtil", "Error while getting bitmap : " + e.getMessage());
			return null;
		}
	}

	public static void loadSizedAsync(final String path, final int heightPx, final int widthPx,
			final BitmapCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtil.loadResizedBitmap(path, heightPx, widthPx);
				// On failure, no callback is delivered.
				if (bitmap == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	/**
	 * The view must already be laid out, because a zero width or height makes bitmap creation
	 * fail.
	 */
	public static Bitmap captureView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable background = view.getBackground();
		if (background != null) {
			background.draw(canvas);
		} else {
			// A value of -1 is opaque white in ARGB, used as the fallback when the view has no
			// background.
			canvas.drawColor(-1);
		}
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Reads the legacy "_data" column. This returns an empty string when the context or URI is
	 * null, or when the query yields no row.
	 */
	public static String getRealPath(Context context, Uri uri) {
		String path = "";
		if (uri != null && context != null) {
			String[] projection = {"_data"};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex(projection[0]));
				}
				cursor.close();
			}
		}
		return path;
	}

	public static Uri insertIntoMediaStore(Context context, Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null));
	}

	public static void loadFileBitmapAsync(String path, final BitmapCallback callback) {
		final Uri uri = 24 <= Build.VERSION.SDK_INT
				? FileProvider.getUriForFile(TCApplication.getInstance().getApplicationContext(),
				TCApplication.getInstance().getPackageName() + ".fileprovider", new File(path))
				: Uri.fromFile(new File(path));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtil.loadBitmapFromUri(uri);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLoaded(bitmap);
					}
				});
			}
		}).start();
	}

	/**
	 * Rotation follows the same EXIF mapping: 3 is 180, 6 is 90 and 8 is 270 degrees. On any
	 * error, the input bitmap is returned unchanged.
	 */
	public static Bitmap rotateFromExif(Bitmap bitmap, String imagePath) {
		try {
			int orientation = new ExifInterface(imagePath).getAttributeInt("Orientation", 1);
			Matrix matrix = new Matrix();
			if (orientation == 3) {
				matrix.postRotate(180.0F);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else if (orientation == 6) {
				matrix.postRotate(90.0F);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else if (orientation == 8) {
				matrix.postRotate(270.0F);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns a sample size that can be any integer, not only a power of two. The requested width
	 * and height must be non-zero, because the ratios above divide by them.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize;
		// An image that already fits inside the request is decoded at full size. The loop below
		// then checks only the pixel cap.
		if (height <= reqHeight && width <= reqWidth) {
			inSampleSize = 1;
		} else {
			// Both ratios are rounded, and the smaller one is kept so the decoded image stays at
			// least about as large as the request on one side. With 4000x3000 into 400x300, both
			// ratios are 10, so the starting value is 10.
			inSampleSize = Math.round((float) height / reqHeight);
			int widthRatio = Math.round((float) width / reqWidth);
			if (inSampleSize >= widthRatio) {
				inSampleSize = widthRatio;
			}
		}
		// Keep increasing the sample size until the pixel count is at most twice the requested one
		float totalPixels = width * height;
		float totalReqPixelsCap = reqWidth * reqHeight * 2;
		// The loop raises the sample size one step at a time until the decoded pixel count is at
		// most twice the requested count. For a 4000x3000 source and a 400x300 request, the cap is
		// 240000 pixels, so the loop stops at 8, giving 500x375 = 187500 pixels.
		for (; totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap; inSampleSize++) {}
		return inSampleSize;
	}

	/**
	 * Returns a power-of-two sample size. A zero maximum, or one of 3379 or more, is clamped to
	 * 3379 on that side.
	 */
	private static int calculatePowerOfTwoSampleSize(BitmapFactory.Options options, int minWidth, int minHeight, int maxWidth, int maxHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		if (maxHeight == 0 || maxHeight >= 3379) {
			maxHeight = 3379;
		}
		if (maxWidth == 0 || maxWidth >= 3379) {
			maxWidth = 3379;
		}
		int inSampleSize = 1;
		// Returns 1 when the image is already strictly inside the bounds, so small images are
		// never subsampled.
		if (height < maxHeight && width < maxWidth && height > minHeight && width > minWidth) {
			return 1;
		}
		int halfHeight = height / 2;
		int halfWidth = width / 2;
		// This branch runs only when both minimums are positive. It doubles the size until one
		// sampled side reaches its minimum and both sides fit the maximums. The only caller passes
		// zero minimums, so that caller never takes this branch.
		if (minHeight > 0 && minWidth > 0) {
			while (true) {
				int sampledHalfHeight = halfHeight / inSampleSize;
				if ((sampledHalfHeight <= minHeight || halfWidth / inSampleSize <= minWidth) && sampledHalfHeight * 2 <= maxHeight && halfWidth / inSampleSize * 2 <= maxWidth) {
					return inSampleSize;
				}
				inSampleSize *= 2;
			}
		}
		// The size keeps doubling while either sampled dimension exceeds its maximum. For
		// 8000x6000 with 3379 caps, this gives 4, which decodes to about 2000x1500.
		for (; halfHeight / inSampleSize * 2 > maxHeight || halfWidth / inSampleSize * 2 > maxWidth; inSampleSize *= 2) {}
		return inSampleSize;
	}

	// Draws the image with rounded corners, inset by a margin
	private static class RoundedTransformation implements com.squareup.picasso.Transformation {
		private final int radius;
		private final int margin;

		public RoundedTransformation(int radius, int margin) {
			this.radius = radius;
			this.margin = margin;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			// The output has the source's full size, and the rounded rectangle is inset by the
			// margin on every side. The area outside the rectangle stays transparent.
			Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			RectF rect = new RectF(margin, margin,
					source.getWidth() - margin, source.getHeight() - margin);
			canvas.drawRoundRect(rect, radius, radius, paint);
			// The source is recycled once its pixels have been drawn into the new bitmap, and
			// never when the same bitmap is returned.
			if (source != output) {
				source.recycle();
			}
			return output;
		}

		@Override
		public String key() {
			return "Rounded";
		}
	}

	public interface DrawableCallback {
		void onLoaded(Drawable drawable);
	}

	public interface BitmapCallback {
		void onLoaded(Bitmap bitmap);
	}

	public interface ImageLoadCallback {
		void onSuccess();

		void onError();
	}
}
