/*
 * Shows the profile record stored in SessionStore in a form, lets the user edit its text fields
 * and picture, and sends the changes to ProfileManager.updateRegistrant, which answers through
 * onSuccess or onFailure. onActivityCreated binds and localizes the controls, then loads the
 * record into the form. If the OIDC settings read in onCreate are enabled, the form is read-only,
 * empty fields are hidden, and neither save nor the picture menu is offered. A camera or gallery
 * picture is scaled into one temporary PNG whose path getImagePath fixes for the fragment's
 * lifetime; that file goes with the save request, and onDestroyView deletes it.
 */
package com.melvovio.app.modules.editprofile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.oidc.AuthSessionRepository;
import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.modules.profile.ProfileManager;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.mkusapp300000470.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EditProfileFragment extends BaseFragment implements ProfileManager.ProfileUpdateListener {

    /**
     * Request codes passed to requestPermissions so that onRequestPermissionsResult can tell
     * whether to continue with the camera (65) or the gallery (64).
     */
    private static final int PERMISSION_REQUEST_CAMERA = 65;
    private static final int PERMISSION_REQUEST_GALLERY = 64;

    /**
     * Created each time a save starts and dismissed by onSuccess or onFailure; it is not
     * cancelable, so the user waits for one of those callbacks.
     */
    private ProgressDialog mSaveProgress;

    // region [ Controls ]
    private TextView mInitialsText;
    /**
     * mPicture and mInitialsText are shown alternately: the picture when an image URL or a new
     * photo exists, the initials otherwise.
     */
    private ImageView mPicture;
    /**
     * mAddress holds the email field (et_email), not a postal address; saveProfile validates it as
     * an email.
     */
    private EditText mFirstName, mName, mFunction, mCompany, mDescription, mCountry, mAddress, mPhoneNumber;
    // endregion

    private String mTempImagePath;
    /**
     * Set by populateFields. saveProfile reads id, eventid and imageurl from it, and deletePicture
     * blanks its imageurl so later checks treat the picture as gone.
     */
    private DataRecord mProfileData;
    /**
     * Kept as a field so the dialog click handler can look up the label at the tapped index in the
     * same array the dialog was built from.
     */
    private CharSequence[] mPictureItems;

    // region [ Authentication ]
    private OidcSettings oidcSettings;
    // endregion

    // region [ Setup ]

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up once per fragment instance; null means there is no OIDC entry, and every later
        // check treats that the same as OIDC disabled.
        oidcSettings = AuthSessionRepository.findByAppId(AppConfig.appId);

        // Needed for onCreateOptionsMenu to be called, which is where the save item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When onCreateView handed back an already built rootView, the controls are already bound
        // and filled, so all setup below is skipped, including reloading the profile.
        if (viewReused) return;

        // region [ Controls ]
        mInitialsText = getView().findViewById(R.id.initial);
        mPicture = getView().findViewById(com.melvovio.mkusapp300000470.R.id.image);

        ViewUtils3.setLocalizedText(getView(), R.id.edit, "inbox_action_edit");
        // The picture container gets a localized description; the same view becomes the click
        // target for the picture options in populateFields.
        ViewUtils.setDescription(getView().findViewById(R.id.picture), new String[]{LocalizationUtil.getStringFromDb("profile_label_edit_profile_picture")});

        mFirstName = getView().findViewById(R.id.et_firstname);
        mName = getView().findViewById(R.id.et_name);
        mFunction = getView().findViewById(R.id.et_function);
        mCompany = getView().findViewById(R.id.et_company);
        mDescription = getView().findViewById(R.id.et_description);
        mCountry = getView().findViewById(R.id.et_country);
        mAddress = getView().findViewById(R.id.et_email);
        mPhoneNumber = getView().findViewById(R.id.et_phone);

        ViewUtils3.setLocalizedHint(mFirstName, "profile_placeholder_firstname");
        ViewUtils3.setLocalizedHint(mName, "profile_placeholder_lastname");
        ViewUtils3.setLocalizedHint(mFunction, "profile_placeholder_function");
        ViewUtils3.setLocalizedHint(mCompany, "profile_placeholder_company");
        ViewUtils3.setLocalizedHint(mDescription, "profile_placeholder_description");
        ViewUtils3.setLocalizedHint(mCountry, "profile_placeholder_country");
        ViewUtils3.setLocalizedHint(mAddress, "profile_placeholder_email");
        ViewUtils3.setLocalizedHint(mPhoneNumber, "profile_placeholder_phone");

        // rootView is the view that getView() returns, since onCreateView returns it, so these
        // labels land in the same layout as the fields above.
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_firstname, "profile_label_firstname");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_name, "profile_label_lastname");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_function, "profile_lable_function");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_company, "profile_lable_company");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_country, "profile_lable_country");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_phone, "profile_label_phone");
        ViewUtils3.setLocalizedText(rootView, R.id.lbl_email, "profile_lable_email");
        // endregion

        Tracker.trackScreen(this, Tracker.buildEvent("90", "list", null));

        // Runs last so that every EditText above is bound before mapFromDr writes into it.
        populateFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView after the view is destroyed; a later onCreateView
        // reuses it, and viewReused tells onActivityCreated to skip setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_profile, container,
                    false);
        } else {
            viewReused = true;
            // A view can have only one parent, and adding one that still has a parent throws, so
            // it is detached from its old container first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the temporary picture when the view goes away; calling getImagePath here also
        // builds the path and creates the images folder if no picture action ran yet.
        File pic = new File(getImagePath());
        if (pic.exists()) {
            pic.delete();
        }
    }

    // map an existing Profile DR to fields
    private void mapFromDr(DataRecord profileData) {

        // No image
        if(!profileData.hasValue("imageurl")) {
            // Without an image URL, the picture view is hidden and the initials of the first and
            // last name take its place.
            mPicture.setVisibility(View.GONE);
            mInitialsText.setVisibility(View.VISIBLE);
            mInitialsText.setText(StringUtil.initials(profileData.getText("firstname"), profileData.getText("name")));
        } else {
      // With a URL, the image is loaded into mPicture; the visibility of both views is left as the
      // layout set it.
      ImageUtil.showImage(mPicture, profileData.getText("imageurl", false));
        }

        // Fields are filled from the same keys that saveProfile later sends: firstname, name,
        // function, company, description, country, email and phonenr.
        mFirstName.setText(profileData.getText("firstname"));
        mName.setText(profileData.getText("name"));
        mFunction.setText(profileData.getText("function"));
        mCompany.setText(profileData.getText("company"));
        mDescription.setText(profileData.getText("description"));
        mCountry.setText(profileData.getText("country"));
        mAddress.setText(profileData.getText("email"));
        mPhoneNumber.setText(profileData.getText("phonenr"));

    }

    /**
     * Makes sure the session store can read the user's registrant row before the profile is
     * loaded from it.
     */
    private void refreshSession() {
        SessionStore.init(getContext());
    }

    private void populateFields() {
        refreshSession();

        DataRecord profileData = SessionStore.loadProfile(getContext());
        // map the loaded DR to the fields
        this.mapFromDr(profileData);
        // Stored after mapping so that save, delete and the picture options work on the same
        // record that fills the form.
        mProfileData = profileData;

        // With OIDC enabled, the form is display-only: the edit label is hidden, every field is
        // disabled, and each field with no value is hidden along with its divider, so only filled
        // rows remain.
        if (oidcSettings != null && oidcSettings.isOidcEnabled()) {
            // region [ Read-only fields ]
            ((View) getView().findViewById(R.id.edit)).setVisibility(View.GONE);
            mFirstName.setEnabled(false);
            mName.setEnabled(false);
            mFunction.setEnabled(false);
            mCompany.setEnabled(false);
            mDescription.setEnabled(false);
            mCountry.setEnabled(false);
            mAddress.setEnabled(false);
            mPhoneNumber.setEnabled(false);

            if (!profileData.hasValue("firstname")) {
                getView().findViewById(R.id.wrap_firstname).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_firstname).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("name")) {
                getView().findViewById(R.id.wrap_name).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_name).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("function")) {
                getView().findViewById(R.id.wrap_function).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_function).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("company")) {
                // Company hides only its wrapper; no divider is hidden for it, and the same holds
                // for email below.
                getView().findViewById(R.id.wrap_company).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("description")) {
                // For description, the EditText itself is hidden instead of a wrapper.
                mDescription.setVisibility(View.GONE);
                getView().findViewById(R.id.divider_description).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("country")) {
                getView().findViewById(R.id.wrap_country).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_country).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("phonenr")) {
                getView().findViewById(R.id.wrap_phone).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_phone).setVisibility(View.GONE);
            }
            if (!profileData.hasValue("email")) {
                getView().findViewById(R.id.wrap_email).setVisibility(View.GONE);
            }
            // endregion
        } else {
            // Only editable profiles get the picture click handler, so with OIDC on, tapping the
            // picture area does nothing.
            getView().findViewById(R.id.picture).setOnClickListener(v -> EditProfileFragment.this.showPictureOptions());
        }


    }

    // endregion

    // region [ Save ]
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item with id 769 is added only when OIDC is off or unset; onOptionsItemSelected
        // matches the same id.
        if (oidcSettings == null || !oidcSettings.isOidcEnabled())
            menu.add(Menu.NONE, 769, Menu.NONE, LocalizationUtil.getStringFromDb("profile_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // After the save is started, the item still goes to the superclass, and its result is
        // returned.
        if (itemId == 769) this.saveProfile();
        return super.onOptionsItemSelected(item);
    }

    private void saveProfile() {
        if (mAddress.getText() != null) {
            String email = mAddress.getText().toString();
            if (email.length() > 0) {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                    Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // Sends the current field texts, the stored id, eventid and imageurl (with "" as the
        // default), and the temporary picture file, which is passed by path whether or not a
        // picture was taken.
        ProfileManager.updateRegistrant(this, getActivity(),
                mProfileData.getText("id"),
                mProfileData.getText("eventid"),
                mFirstName.getText().toString(),
                mName.getText().toString(),
                mCompany.getText().toString(),
                mFunction.getText().toString(),
                mAddress.getText().toString(),
                mPhoneNumber.getText().toString(),
                mDescription.getText().toString(),
                mCountry.getText().toString(),
                mProfileData.getTextOrDefault("imageurl", ""),
                new File(getImagePath()));
        // The progress dialog is shown after the request is handed off; both callbacks check
        // isShowing before dismissing it.
        mSaveProgress = new ProgressDialog(getActivity());
        mSaveProgress.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        mSaveProgress.setCancelable(false);
        mSaveProgress.show();
        Analytics.EventTracker.track("saveprofile", "registrant", mProfileData.getText("id"));
    }

    @Override
    public void onSuccess() {
        // On success, the dialog is dismissed and the host activity is closed. getActivity returns
        // null once the fragment is detached, which the check guards against.
        if (mSaveProgress != null && mSaveProgress.isShowing()) {
            mSaveProgress.dismiss();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    @Override
    public void onFailure() {
        if (mSaveProgress != null && mSaveProgress.isShowing()) {
            mSaveProgress.dismiss();
        }
        // On failure, the form stays open with its values, so the user can press save again.
        Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }
    // endregion

    // region [ Image Picker ]
    private void showPictureOptions() {
        // The menu labels are localized strings, and the click handler compares the tapped label
        // with them, so a choice is matched by its text, not its position.
        String ic = LocalizationUtil.getStringFromDb("profile_action_take_picture");
        String gf = LocalizationUtil.getStringFromDb("profile_action_open_gallery");
        String d = LocalizationUtil.getStringFromDb("profile_action_delete");
        // Delete is offered only when a picture exists, either as a stored image URL or as the
        // temporary file; the gallery item depends on the allow_import_from_camera_roll flag. With
        // no picture and the flag off, the menu holds only take picture; with a picture and the
        // flag on, it holds all three.
        if (!mProfileData.hasValue("imageurl") && !new File(getImagePath()).exists())
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll))
                mPictureItems = new CharSequence[]{ic, gf};
            else
                mPictureItems = new CharSequence[]{ic};
        else if (getResources().getBoolean(R.bool.allow_import_from_camera_roll))
            mPictureItems = new CharSequence[]{ic, gf, d};
        else
            mPictureItems = new CharSequence[]{ic, d};

        new AlertDialog.Builder(getActivity()).setItems(mPictureItems, (dialog, which) -> {
            String item = (String) mPictureItems[which];
            if (item.equals(ic)) {
                capturePhotoWithPermission();
            } else if (item.equals(gf)) {
                pickPhotoWithPermission();
            } else if (item.equals(d)) {
                deletePicture();
            }
        }).show();
    }

    /**
     * Builds the temporary picture path once and reuses it, so camera output, gallery copies,
     * delete, save and destroy all point at the same file. The name joins the profile id and the
     * current milliseconds with no separator: id 42 at time 123 gives images/attendee_42123.png
     * under external storage.
     */
    private String getImagePath() {
        if (mTempImagePath == null) {
            // mkdirs creates the images folder if needed; its result is not checked.
            mTempImagePath = Environment.getExternalStorageDirectory() + "/images/attendee_" + mProfileData.getText("id") + System.currentTimeMillis() + ".png";
            File file = new File(Environment.getExternalStorageDirectory() + "/images");
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return mTempImagePath;
    }

    private void deletePicture() {
        // Blanking imageurl makes showPictureOptions drop the delete item once the file below is
        // gone, and it sends an empty URL on save.
        mProfileData.values.put("imageurl", "");
        mPicture.setVisibility(View.GONE);
        mInitialsText.setVisibility(View.VISIBLE);
        // Initials are rebuilt from the first letters of the first two words of "firstname name".
        // For example, "anna" and "van dijk" give the words anna, van and dijk, and so "AV". A
        // single word gives one letter, and if both names are empty, the split yields one empty
        // word and the text becomes empty.
        String[] names = (mProfileData.getText("firstname") + " " + mProfileData.getText("name")).trim().split(" +");
        mInitialsText.setText((names[0].substring(0, Math.min(1, names[0].length())) + (names.length > 1 ? names[1].substring(0, 1) : "")).toUpperCase(Locale.getDefault()));
        File pic = new File(getImagePath());
        // Deleting the file as well keeps showPictureOptions and save from seeing an old photo.
        if (pic.exists()) pic.delete();
    }

    private void pickPhotoWithPermission() {
        // When DeviceUtils.hasPermission for "CAMERA" is false, the runtime grants for the camera
        // and both storage permissions are checked. If all three are granted, the gallery opens;
        // otherwise they are requested with code 64, and onRequestPermissionsResult continues from
        // there.
        if (!DeviceUtils.hasPermission(this.getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_GALLERY);
            }
        } else {
            openGallery();
        }
    }

    private void openGallery() {
        // The skip-next-logout flag is set before another app takes the foreground; openCamera
        // does the same.
        SecurePrefs.FingerprintLogin.setSkipNextLogout(getContext(), true);
        // Request code 1 must match the gallery case in onActivityResult; the picker is started
        // from the host activity, not this fragment.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        getActivity().startActivityForResult(photoPickerIntent, 1);
    }

    private void capturePhotoWithPermission() {
        // Same checks as pickPhotoWithPermission, but it continues to openCamera and requests with
        // code 65.
        if (!DeviceUtils.hasPermission(this.getContext(), "CAMERA")) {
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CAMERA);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, which is the camera permission, decides whether the action
        // continues; the two storage results are not read.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
        if (requestCode == PERMISSION_REQUEST_GALLERY && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        }
    }

    private void openCamera() {
        // saves a copy of camera photo to a temporary path
        File file = new File(getImagePath());
        Uri uri;
        // From API 24 (N), plain file URIs may not be passed to other apps, so a FileProvider
        // content URI with the authority package name plus ".fileprovider" is used; older versions
        // pass the plain file URI.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        SecurePrefs.FingerprintLogin.setSkipNextLogout(getContext(), true);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The camera app writes the full photo to the temporary path instead of returning a
        // thumbnail; the grant flags let it write through the content URI.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code 0 is the camera case in onActivityResult.
        getActivity().startActivityForResult(cameraIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, are ignored, and so are
        // request codes other than 0 and 1.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    handleGalleryResult(data);
                    break;
                case 0:
                    handleCameraResult();
                    break;
            }
        }
    }

    /**
     * Scales the input image to fit within maxWidth by maxHeight through ImageUtil.scaleAndSave,
     * writes it to outImagePath, then decodes the written file and shows it. It returns false
     * without touching the view when scaling fails; exceptions pass to the caller.
     */
    private boolean compressImage(String inImagePath, String outImagePath, Bitmap.CompressFormat outFormat, int outQuality, float maxWidth, float maxHeight) {
        if (ImageUtil.scaleAndSave(inImagePath, outImagePath, outFormat, outQuality, maxWidth, maxHeight)) {
            Bitmap bitmap = BitmapFactory.decodeFile(outImagePath, new BitmapFactory.Options());
            showPicture(bitmap);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the MediaStore DATA column for the URI and returns "" when the URI is null, when no
     * cursor comes back, or when the cursor has no rows.
     */
    private String getPathFromUri(Uri contentUri) {
        String[] proj = new String[]{MediaStore.Images.Media.DATA};
        String result = "";
        if (contentUri == null) {
            return "";
        }
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                result = cursor.getString(column_index);
            }
            // The cursor is closed on every path that opened one.
            cursor.close();
        }
        return result;
    }

    /**
     * Copies the image behind a content URI into MediaStore and returns the new entry's URI, so
     * that getPathFromUri can find a file path for it. It returns null when the URI has no
     * authority or the stream cannot be opened; handleGalleryResult then gets a blank path and
     * shows its error toast.
     */
    public static Uri resolveImageUri(Context context, Uri uri) {
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;

            try {
                inputStream = context.getContentResolver().openInputStream(uri);

                return insertBitmapToMediaStore(context, BitmapFactory.decodeStream(inputStream));
            } catch (FileNotFoundException e) {
                AppConfig.DebugLog.log("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
            } finally {
                // The stream is closed in finally whether decoding succeeded or not; a failed
                // close is only logged.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    AppConfig.DebugLog.log("TC: Edit Profile", "Error while getting image URI : " + e.getMessage());
                }
            }
        }
        return null;
    }

    private void handleGalleryResult(Intent data) {
        // The path lookup is tried twice: directly on the picked URI, then on a MediaStore copy
        // from resolveImageUri. Only if both give a blank path does it stop with a toast.
        Uri selectedImage = data.getData();
        String picturePath = getPathFromUri(selectedImage);
        if (StringUtil.isNullOrBlank(picturePath)) {
            selectedImage = resolveImageUri(getContext().getApplicationContext(), selectedImage);
            picturePath = getPathFromUri(selectedImage);
            if (StringUtil.isNullOrBlank(picturePath)) {
                Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Compress the gallery image into the temporary path
        try {
            // The picked file is scaled to at most 800 by 800 and saved as a PNG at quality 100
            // into the temporary path; true means it is already on screen. A false result or an
            // exception falls through to the toast below.
            if (compressImage(picturePath, getImagePath(), Bitmap.CompressFormat.PNG, 100, 800, 800)) {
                return;
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC: EditProfile", "Error while processing gallery image : " + e.getMessage());
        }

        Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    private void handleCameraResult() {
        try {
            // Input and output are the same temporary path, so the full camera photo is
            // overwritten by its scaled version.
            if (compressImage(this.getImagePath(), this.getImagePath(), Bitmap.CompressFormat.PNG, 100, 800, 800)) {
                return;
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC: EditProfile", "Error while processing camera image : " + e.getMessage());
        }
        Toast.makeText(getActivity(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the bitmap as a new MediaStore image titled "Title" and parses the returned string
     * as a URI.
     */
    public static Uri insertBitmapToMediaStore(Context context, Bitmap b) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), b, "Title", null));
    }

    /**
     * Used after every successful scale; it swaps the initials for the picture, the reverse of
     * what mapFromDr and deletePicture do when there is no image.
     */
    private void showPicture(Bitmap pic) {
        mPicture.setImageBitmap(pic);
        mPicture.setVisibility(View.VISIBLE);
        mInitialsText.setVisibility(View.GONE);
    }

    // endregion

}
