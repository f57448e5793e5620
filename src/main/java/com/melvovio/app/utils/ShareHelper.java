/*
 * Shares text and images with other apps through ACTION_SEND intents, sent to a fixed Facebook or
 * Twitter package, to e-mail apps, or through the system chooser. An image file is first copied by
 * getShareUri into the public pictures folder and exposed as a content or file URI; when that copy
 * fails, the share goes ahead without the image. shareAsync caches a remote image on an IO thread
 * before dispatching to a target, and ShareImageTask renders a view into a JPEG in the background
 * and then passes its path on. share, shareText, shareWithImage and shareWithExtraText all end in
 * shareToChooser.
 */
package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ShareHelper {

    /**
     * In the default case, a blank image path sends text through the chooser with no image URL;
     * otherwise the cached path is passed along with its source URL.
     */
    private static void shareToTarget(int target, Context context, String chooserTitle, String text,
                                      String imageUrl, String imagePath) {
        // 1 = Facebook, 2 = Twitter, 3 = e-mail, anything else = system chooser
        switch (target) {
            case 3:
                sendEmail(context, chooserTitle, text, imagePath);
                break;
            case 1:
            case 2:
                shareToSocialApp(target, context, text, imagePath);
                break;
            default:
                if (StringUtil.isNullOrBlank(imagePath)) {
                    shareWithImage(context, text, null, chooserTitle, null);
                } else {
                    shareWithExtraText(context, text, imageUrl, chooserTitle, imagePath, null);
                }
                break;
        }
    }

    public static void shareText(Context context, String title, String text, String facebookText) {
        shareWithExtraText(context, text, null, title, null, facebookText);
    }

    public static void init() {
        TCApplication.clearSignatures();
    }

    public static void shareWithCallback(int target, Context context, String text, String imageUrl, CompositeDisposable callback) {
        // The empty title becomes the chooser title for whichever target is chosen.
        shareAsync(target, context, "", text, imageUrl, callback);
    }
    /**
     * Caches the image at imageUrl on an IO thread and continues on the main thread, where the
     * share starts an activity. On success the cached file path is shared; on any error the share
     * still goes ahead, with neither an image URL nor a path. The subscription is added to
     * callback, so disposing that before caching finishes drops the share.
     */
    public static void shareAsync(int target, Context context, String title, String text, String imageUrl, CompositeDisposable callback) {
        ((Single<String>)null).fromCallable(() -> ImageLoader.INSTANCE.cacheImage(imageUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        callback.add(d);
                    }

                    @Override
                    public void onSuccess(String imagePath) {
                        shareToTarget(target, context, title, text, imageUrl, imagePath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        shareToTarget(target, context, title, text, null, null);
                    }
                });
    }

    private static void sendEmail(Context context, String title, String text, String imagePath) {
        // The empty recipient array leaves the To field blank for the user, and the rfc822 type
        // limits the chooser to mail-handling apps.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(context));
        if (!StringUtil.isNullOrBlank(text)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[0]); // mail recipients
        emailIntent.setType("message/rfc822");
        // setFlags replaces any earlier flags with the read grant, which lets the mail app open
        // the attached content URI.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = getShareUri(context, imagePath);
        if (null != uri) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        context.startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * Sends to one app by package instead of through a chooser; the image is attached only when
     * the file exists and its public copy yields a URI, otherwise the post is plain text.
     */
    private static void shareToSocialApp(int target, Context context, String text, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (1 == target) {
            intent.setPackage("com.facebook.katana");
        } else if (2 == target) {
            intent.setPackage("com.twitter.android");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(context));
        if (!StringUtil.isNullOrBlank(imagePath) && new File(imagePath).exists()) {
            Uri uriToImage = getShareUri(context, imagePath);
            if (null == uriToImage) {
                intent.setType("text/plain");
            } else {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            }
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When the targeted app is not installed no activity matches; the exception is caught, so
        // the call ends without sharing anything.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void share(Context context, String text, String imageUrl, String chooserTile) {
        shareWithImage(context, text, imageUrl, chooserTile, null);
    }

    public static void shareWithImage(Context context, String text, String imageUrl, String chooserTile, String facebookText) {
        shareWithExtraText(context, text, imageUrl, chooserTile, null, facebookText);
    }

    public static void shareWithExtraText(Context context, String text, String imageUrl, String chooserTile,
                                          String imagePath, String facebookText) {
        shareToChooser(context, text, imageUrl, chooserTile, imagePath, facebookText, false);
    }

    /**
     * imagePath is the local file to attach; imageUrl only decides, in the older-platform branch,
     * which targets get that file. facebookText replaces the text sent to Facebook packages, and
     * facebookSuggest lets a link in the text suppress the Facebook image.
     */
    public static void shareToChooser(Context context, String text, String imageUrl, String chooserTile,
                                      String imagePath, String facebookText, boolean facebookSuggest) {

        Intent share = new Intent();
        Uri shareUri = null;
        if (!StringUtil.isNullOrBlank(imagePath) && new File(imagePath).exists()) {
            shareUri = getShareUri(context, imagePath);
            if (null == shareUri) {
                share.setType("text/plain");
            } else {
                share.setType("image/*");
            }
        } else {
            share.setType("text/plain");
        }
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(context));
        share.putExtra(Intent.EXTRA_TEXT, text);
        Intent intent = Intent.createChooser(share, chooserTile);
        // Above Android 9 the inner intent carries the stream and read grant itself and no per-app
        // targets are built. Up to Android 9 the branch below builds one labelled intent per
        // matching app instead, and the inner intent gets no stream.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if(null != shareUri)
                share.putExtra(Intent.EXTRA_STREAM, shareUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            String postText = text;
            // Limiting to 2kb for striping the data before posting
            int limit = 2 * 1024;
            if (!StringUtil.isNullOrBlank(text)) {
                long dataSize = text.length();
                if (dataSize > limit) {
                    AppConfig.DebugLog.log("Share", "Initial Data Size : " + dataSize);
                    // Keeps limit - 1 characters: a 3000-character text becomes 2047 characters,
                    // while a 2048-character text is sent unchanged.
                    postText = text.substring(0, limit - 1);
                    AppConfig.DebugLog.log("Share", "Final Data Size : " + postText.length());
                }
            }
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(share, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfos.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfos.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intents = new Intent();
                intents.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intents.setPackage(packageName);
                intents.setAction(Intent.ACTION_SEND);
                if (StringUtil.isNullOrBlank(imagePath)) {
                    intents.setType("text/plain");
                } else {
                    intents.setType("image/*");
                }
                // For a Facebook package: with imageUrl set, the image is attached; with imageUrl
                // blank and text present, plainText is true and no image is attached; with
                // facebookSuggest and text present, the image is attached only when the text
                // contains no "http". Other packages get the image only when imageUrl is set.
                boolean extraImage = !StringUtil.isNullOrBlank(imageUrl);
                boolean plainText = !StringUtil.isNullOrBlank(postText) && StringUtil.isNullOrBlank(imageUrl);
                if (packageName.contains("facebook") && !plainText) {
                    extraImage = true;
                }
                if (packageName.contains("facebook") && facebookSuggest && !StringUtil.isNullOrBlank(postText)) {
                    extraImage = !postText.contains("http");
                }
                // The file's existence is checked again for each app, and the stream is added only
                // when the earlier copy produced a URI.
                if (!StringUtil.isNullOrBlank(imagePath) && new File(imagePath).exists() && extraImage) {
                    if (null == shareUri) {
                        intents.setType("text/plain");
                    } else {
                        intents.setType("image/*");
                        intents.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }
                    intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (packageName.contains("twitter")) {
                    intents.putExtra(Intent.EXTRA_TEXT, postText);
                } else if (packageName.contains("facebook")) {
                    // With no Facebook text, non-blank post text and no image URL, Facebook
                    // receives the URL from UrlUtil.getCookieUrl; otherwise facebookText is sent
                    // as it is, even when blank.
                    if (StringUtil.isNullOrBlank(facebookText) && plainText) {
                        intents.putExtra(Intent.EXTRA_TEXT, UrlUtil.getCookieUrl(context));
                    } else {
                        intents.putExtra(Intent.EXTRA_TEXT, facebookText);
                    }
                } else if (packageName.contains("android.gm")) {
                    // Packages whose name contains "android.gm" get the text parsed as HTML, so
                    // its markup arrives as styled text, plus the app name as subject.
                    intents.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(postText));
                    intents.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(context));
                } else if (packageName.contains("linkedin")) {
                    intents.putExtra(Intent.EXTRA_TEXT, postText);
                } else {
                    intents.putExtra(Intent.EXTRA_TEXT, postText);
                    intents.putExtra(Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(context));
                }
                // Each target keeps its own label and icon; as initial intents they are listed in
                // the chooser before the apps it resolves for the inner intent.
                intentList.add(new LabeledIntent(intents, packageName, ri.loadLabel(packageManager), ri.icon));
            }
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        }
        // Needed because callers may pass an application context, as ShareImageTask does, and
        // starting an activity from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure to start the chooser is only logged; the user sees nothing.
        try {
            context.startActivity(intent);
        } catch (Exception exception) {
            AppConfig.DebugLog.log("Share", "Error while sharing the data : " + exception.getMessage());
        }
    }

    // Copies the image into the public pictures folder so other apps can read it
    private static Uri getShareUri(Context context, String imagePath) {
        // The copy's name comes from the source path's hash and extension, so a path ending in
        // ".png" maps to TCShare_ followed by that hash and ".png"; the same source path always
        // maps to the same public file, which repeat shares can reuse.
        File src = new File(imagePath);

        Boolean created;
        File imageFile;
        File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String imageName = imagePath.substring(imagePath.lastIndexOf("."));
        String pathToFile = publicDirectory + "/" + "TCShare_" + imagePath.hashCode() + imageName;
        imageFile = new File(pathToFile);
        created = false;
        try {
            if (imageFile.exists()) {
                // A non-empty copy no older than the source is reused without copying again. Any
                // other copy is deleted so a failed or stale earlier copy is never shared.
                if(0 < imageFile.length() && imageFile.lastModified() >= src.lastModified()) {
                    created = true;
                } else {
                    imageFile.delete();
                    created = false;
                }
            }
            // createNewFile returns false while the file still exists, for example when the delete
            // above failed; then nothing is copied and no URI is returned.
            if (!created && imageFile.createNewFile()) {
                created = FileUtil.copyFile(src, imageFile);
            }
        } catch (Exception ex) {
            AppConfig.DebugLog.log("Share", "Error while copying file : " + ex.getMessage());
        }
        // Any failure shows a localized error toast and returns null; each caller then shares
        // without the image.
        if (!created) {
            Toast.makeText(context, LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return null;
        } else if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
        } else {
            return Uri.fromFile(imageFile);
        }
    }

    /**
     * Captures a view as an image in the background and, back on the main thread, shares it with
     * the post's text through the chooser. The fragment is held weakly so the task does not keep a
     * destroyed fragment alive, and each step checks it again. postData must not be null, since
     * its values map is read after the capture.
     */
    public static class ShareImageTask extends AsyncTask<String, Void, String> {
        private WeakReference<Fragment> fragmentRef;
        private String chooserTitle;
        private View view;
        private DataRecord postData;

        public ShareImageTask(Fragment fragment, String title, View view, DataRecord postData) {
            fragmentRef = new WeakReference<>(fragment);
            chooserTitle = title;
            this.view = view;
            this.postData = postData;
        }

        @Override
        protected String doInBackground(String... values) {
            if (null == fragmentRef.get()) {
                return "";
            }
            if (null == view) {
                return "";
            }
            // An empty string is the failure result, which onPostExecute turns into an error
            // toast.
            String sharingImage = "";
            try {
                Bitmap bitmapOfImage = ImageUtil.captureView(view);
                if (null == bitmapOfImage) {
                    return sharingImage;
                }
                // Written to the app's private files directory; getShareUri copies it again to a
                // public location before any other app reads it.
                String imagePath = fragmentRef.get().getContext().getFilesDir() + "/images";
                File imageDirectory = new File(imagePath);
                // mkdirs returns false when the folder already exists, so existence is checked
                // instead of its result.
                imageDirectory.mkdirs();
                if (!imageDirectory.exists()) {
                    return sharingImage;
                }
                // The name is fixed, so each capture overwrites the previous one.
                File imageFile = new File(imageDirectory, "ShareImage.jpeg");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                    bitmapOfImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    sharingImage = imageFile.getAbsolutePath();
                } catch (IOException e) {
                    sharingImage = "";
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
                sharingImage = "";
            }
            return sharingImage;
        }

        @Override
        protected void onPostExecute(String imagePath) {
            super.onPostExecute(imagePath);
            // The fragment may have been released or detached while the capture ran, so both are
            // checked again on the main thread.
            if (null == fragmentRef.get() || null == fragmentRef.get().getContext()) {
                return;
            }
            if (StringUtil.isNullOrBlank(imagePath) || !new File(imagePath).exists()) {
                Toast.makeText(fragmentRef.get().getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            String postText = postData.values.get("PostText");
            if (!StringUtil.isNullOrBlank(postText)) {
                // The stored post text is URL-encoded, so it is decoded before sharing.
                postText = StringUtil.urlDecode(postText);
            }
            // The application context outlives the fragment; chooserTitle is passed as
            // facebookText, and the chooser itself is titled "Share".
            shareWithExtraText(fragmentRef.get().getContext().getApplicationContext(),
                    postText, postData.values.get("PostImage"), "Share", imagePath, chooserTitle);
        }
    }

    /**
     * The activity feed's share of a post, as its screens start it: a ShareImageTask whose title
     * is the post's link, which Facebook receives as the text.
     */
    public static class ShareTask extends ShareImageTask {
        public ShareTask(Fragment fragment, String postUrl, View postView, DataRecord post) {
            super(fragment, postUrl, postView, post);
        }
    }
}
