package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for screens that let the user attach a picture: showImageSourceChooser offers the camera or
 * the gallery, and the chosen picture arrives in onImageReady as a file of its own, which the
 * screen may upload or delete.
 */
public abstract class ImagePicker extends BaseFragment {

    private static final int REQUEST_CAMERA = 4301;
    private static final int REQUEST_GALLERY = 4302;
    private static final int PERMISSION_CAMERA = 4303;
    // Pictures are decoded at most this large on their longer side.
    private static final int MAX_SIZE = 1600;

    private File cameraFile;

    /**
     * Called on the main thread with the picked picture.
     *
     * @param file   the picture as a file owned by the screen
     * @param bitmap the same picture decoded, at most 1600 pixels on its longer side
     */
    public abstract void onImageReady(File file, Bitmap bitmap);

    /**
     * Asks whether to take a photo or pick one from the gallery, then starts that.
     */
    protected void showImageSourceChooser() {
        if (getActivity() == null) {
            return;
        }
        CharSequence[] items = new CharSequence[]{
                LocalizationUtil.getStringFromDb("profile_action_take_picture"),
                LocalizationUtil.getStringFromDb("profile_action_open_gallery")
        };
        new AlertDialog.Builder(getActivity()).setItems(items, (dialog, which) -> {
            if (which == 0) {
                takePhoto();
            } else {
                pickFromGallery();
            }
        }).show();
    }

    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFile = newImageFile();
        try {
            Uri uri = Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                    ? FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", cameraFile)
                    : Uri.fromFile(cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // Without a shareable path the camera returns a small preview bitmap instead.
            cameraFile = null;
        }
        // Leaving the app for the camera must not count as a logout.
        SecurePrefs.FingerprintLogin.setSkipNextLogout(getContext(), true);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            showError();
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        SecurePrefs.FingerprintLogin.setSkipNextLogout(getContext(), true);
        try {
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
            return;
        }
        try {
            File file;
            if (requestCode == REQUEST_GALLERY) {
                file = copyToImageFile(data == null ? null : data.getData());
            } else if (cameraFile != null && cameraFile.length() > 0) {
                file = cameraFile;
            } else {
                file = savePreview(data);
            }
            Bitmap bitmap = file == null ? null : decode(file);
            if (bitmap == null) {
                showError();
                return;
            }
            onImageReady(file, bitmap);
        } catch (Exception e) {
            AppConfig.DebugLog.log("ImagePicker", "Error while reading the picture : " + e.getMessage());
            showError();
        }
    }

    /**
     * A new file next to the ones the profile screen uses for its pictures.
     */
    private File newImageFile() {
        File directory = new File(Environment.getExternalStorageDirectory() + "/images");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        if (!directory.isDirectory()) {
            directory = getContext().getCacheDir();
        }
        return new File(directory, "picked_" + System.currentTimeMillis() + ".jpg");
    }

    private File copyToImageFile(Uri uri) throws Exception {
        if (uri == null) {
            return null;
        }
        File file = newImageFile();
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    private File savePreview(Intent data) throws Exception {
        Bitmap preview = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (preview == null) {
            return null;
        }
        File file = newImageFile();
        try (OutputStream out = new FileOutputStream(file)) {
            preview.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private void showError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
