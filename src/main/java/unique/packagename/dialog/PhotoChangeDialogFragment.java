/*
 * Lets the user pick a new avatar from the camera or the gallery, or delete the current one, from
 * a list dialog. A camera shot or a picked image is always passed on to a square crop, and only
 * the crop's output path reaches the callback. The callback is the host activity when it
 * implements OnPhotoActionChosen; otherwise a default callback decodes, stores and passes on the
 * avatar, or deletes it, on background threads. mPhotoImageUri carries the image from the capture
 * or pick step to the crop step, so it must be set before startImageCropIntent runs.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.settings.Settings;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.operations.MyContactChange;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class PhotoChangeDialogFragment extends DialogFragment {

    private final static String TAG = "PhotoChangeDialogFr";
    /**
     * Passed as both outputX and outputY, so the crop is asked for a 400 by 400 image.
     */
    private static final int AVATAR_SIZE = 400;
    /**
     * Holds the crop input: the camera temp file, or the picked image's URI. It is saved in
     * onSaveInstanceState so it survives the fragment being recreated while the camera app is in
     * front.
     */
    private Uri mPhotoImageUri;

    /**
     * Request codes that tell onActivityResult which step has finished.
     */
    private final static int PICK_AVATAR_FROM_CAMERA = 11;
    private final static int CROP_AVATAR_FROM_CAMERA = 12;
    private final static int PICK_AVATAR_FROM_FILE = 13;

    /**
     * Set in onAttach, before any list click or result can use it.
     */
    OnPhotoActionChosen mCallback;

    public static PhotoChangeDialogFragment newInstance(boolean showDelOption) {
        PhotoChangeDialogFragment frag = new PhotoChangeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showDelOption", showDelOption);
        frag.setArguments(args);
        frag.setTargetFragment(frag, 99);
        return frag;
    }

    /**
     * As newInstance, the picture at pickedUri taken at once as one picked from the gallery.
     */
    public static PhotoChangeDialogFragment newInstance(boolean showDelOption, String pickedUri) {
        // Adds to the bundle that the single-argument newInstance created; onCreate reads the
        // entry back.
        PhotoChangeDialogFragment frag = newInstance(showDelOption);
        frag.getArguments().putString("pickedUri", pickedUri);
        return frag;
    }

    public PhotoChangeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoImageUri = savedInstanceState.getParcelable("photoImageUri");
        }
        String pickedUri = getArguments().getString("pickedUri");
        // Runs only on first creation. On recreation the saved state is not null, so the picked
        // image is not replayed and a second crop is not started.
        if (pickedUri != null && savedInstanceState == null) {
            // Builds a synthetic gallery result, so pickedUri goes through the same path
            // conversion and crop as a real pick.
            onActivityResult(PICK_AVATAR_FROM_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse(pickedUri)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoImageUri", mPhotoImageUri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that implements the interface takes precedence. Otherwise the default
        // callback holds the activity only weakly.
        if (activity instanceof OnPhotoActionChosen) {
            mCallback = (OnPhotoActionChosen) activity;
        } else {
            mCallback = new UpdateMyProfileAvatarCallback(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean showDelOption = getArguments().getBoolean("showDelOption");
        String[] tabNameArray;

        // The item order must match the positions tested in the click listener: 0 is camera, 1 is
        // gallery, and anything else is delete.
        if (showDelOption) {
            tabNameArray = new String[]{
                    getString(R.string.profile_camera),
                    getString(R.string.profile_phone),
                    getString(R.string.date_delete),
            };
        } else {
            tabNameArray = new String[]{
                    getString(R.string.profile_camera),
                    getString(R.string.profile_phone),
            };
        }

        ListAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dialog_item, tabNameArray);

        View dialogView = inflater.inflate(R.layout.photo_chooser_dialog, container, false);
        ListView lv = (ListView) dialogView.findViewById(android.R.id.list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position past 1 means delete, and that item is present only when
                // showDelOption is true.
                if (position == 0) {
                    startImageCaptureIntent();
                } else if (position == 1) {
                    startPickFromFileIntent();
                } else {
                    // Only delete dismisses at once. Camera and gallery keep the dialog open until
                    // the crop result arrives.
                    mCallback.deletePhotoChosen();
                    dismiss();
                }
            }
        });

        getDialog().setTitle(R.string.profile_select_image);
        return dialogView;
    }


    final void startImageCaptureIntent() {

        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The name is fixed, so each capture reuses the same file. onCrop's default handler
        // deletes it afterwards.
        File file = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
        // Stored before launching so the crop step can read it when PICK_AVATAR_FROM_CAMERA comes
        // back.
        mPhotoImageUri = Uri.fromFile(file);

        imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);

        try {
            // If no camera activity exists, the exception is only logged and the dialog stays
            // open.
            startActivityForResult(imageCapture, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    final void startPickFromFileIntent() {
        Intent pickFile = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickFile.setType("image/*");

        // The extra is set only from API level 11 on, and asks the picker to offer images stored
        // on the device.
        if (VersionManager.getApiLevel() >= 11) {
            pickFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        try {
            startActivityForResult(Intent.createChooser(pickFile, "Complete action using"), PICK_AVATAR_FROM_FILE);

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    /**
     * Crops mPhotoImageUri to a scaled 1:1 image written to VippieCropTemp.jpg. The result comes
     * back under CROP_AVATAR_FROM_CAMERA, even when the source was a gallery pick.
     */
    private void startImageCropIntent() {
        Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);

        cropIntent.setDataAndType(mPhotoImageUri, "image/*");

        cropIntent.putExtra("outputX", AVATAR_SIZE);
        cropIntent.putExtra("outputY", AVATAR_SIZE);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);

        File file = new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg");
        cropIntent.putExtra("output", Uri.fromFile(file));

        startActivityForResult(cropIntent, CROP_AVATAR_FROM_CAMERA);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent pData) {
        // A cancelled or failed step is dropped silently and the dialog stays open.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case CROP_AVATAR_FROM_CAMERA:
                // The crop result's URI is reduced to a file path, which the callback decodes.
                Uri selectedImage = pData.getData();
                mCallback.onCrop(selectedImage.getPath());
                dismiss();
                break;

            case PICK_AVATAR_FROM_FILE:
                selectedImage = pData.getData();
                String uriPath = selectedImage.toString();

                // URIs from these two providers are kept as content URIs. Any other URI is
                // resolved to a file path through StorageUtils.getPath. An empty result shows a
                // toast and starts no crop.
                if (!uriPath.startsWith("content://com.android.providers.media.documents") &&
                        !uriPath.startsWith("content://com.google.android.apps.photos.content")) {
                    uriPath = StorageUtils.getPath(getActivity(), selectedImage);
                    if (TextUtils.isEmpty(uriPath)) {
                        showWrongProviderToast();
                        return;
                    } else {
                        uriPath = fixImagePath(uriPath);
                    }
                }
                mPhotoImageUri = Uri.parse(uriPath);
                // If the parsed URI is empty, the URI from the result intent is used instead.
                if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                    mPhotoImageUri = pData.getData();
                }
                // falls through: a picked image is cropped like a camera shot
            case PICK_AVATAR_FROM_CAMERA:
                // For a camera result, mPhotoImageUri already points to the temp file, set in
                // startImageCaptureIntent or restored in onCreate.
                startImageCropIntent();
        }
    }

    private void showWrongProviderToast() {
        Toast.makeText(getActivity(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
    }

    private String fixImagePath(String uriPath) {
        if (!uriPath.startsWith("file://")) {
            uriPath = "file://" + uriPath;
        }
        return uriPath;
    }

    /**
     * The default callback calls photoChanged on an activity that implements this, after it
     * changes the avatar.
     */
    public interface OnMyProfilePhotoChanged {
        public void photoChanged();
    }

    public interface OnPhotoActionChosen {
        void deletePhotoChosen();
        void onCrop(String path);
    }

    /**
     * Keeps the activity only through a WeakReference, so its threads do not keep it alive. Each
     * method does nothing once the activity is gone.
     */
    static class UpdateMyProfileAvatarCallback implements OnPhotoActionChosen {
        private final WeakReference<Activity> mActivity;

        UpdateMyProfileAvatarCallback(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void deletePhotoChosen() {

            final Activity activity = mActivity.get();
            if (activity != null) {
                Settings settings = VippieApplication.getSettings();
                String userName = settings.getUserName();
                // Local state is cleared first: the AvatarManager entry, the "<user>av.jpg" file,
                // and that path's image-cache entry. Then the background thread starts.
                AvatarManager.getInstance().deleteAvatar(userName);
                File f = new File(StorageUtils.getFolder("avatars/") + userName + "av.jpg");
                f.delete();

                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + userName + "av.jpg");

                Thread deleteMyAvatarThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The profile timestamp and the contact are updated only when this returns
                        // a non-null, non-empty string.
                        String timestamp = AvatarManager.deleteMyAvatar();

                        if (timestamp != null && !timestamp.equals("")) {
                            IMyProfile myProfile = MyProfileProvider.getProfile();
                            myProfile.edit().setAvatarTimestamp(timestamp).commit();
                            MyContactChange myContactChange = new MyContactChange();
                            myContactChange.findAndUpdateMyContact(activity, null, myProfile.getAvatarTimestamp());
                        }
                    }
                });

                deleteMyAvatarThread.start();

                // Called right after the thread starts, not after it ends, so the listener sees
                // the local deletion only.
                if (activity instanceof OnMyProfilePhotoChanged) {
                    ((OnMyProfilePhotoChanged) activity).photoChanged();
                }
            }
        }

        @Override
        public void onCrop(String path) {
            final Activity activity = mActivity.get();

            if (activity != null && path != null) {
                // Decoded on the calling thread. If decoding fails, photo is null, the compress
                // call in the thread throws, and the catch logs it, while the finally block still
                // removes the temp files.
                final Bitmap photo = BitmapFactory.decodeFile(path);

                Thread saveAvatarThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The cropped bitmap is re-encoded as JPEG at quality 95 into the
                            // camera temp file, and that file's path is handed to sendAvatar.
                            File fTemp = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");

                            OutputStream outStream = new FileOutputStream(fTemp);
                            try {
                                photo.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                                outStream.flush();
                            } finally {
                                outStream.close();
                            }

                            String timestamp = AvatarManager.sendAvatar(fTemp.getPath());

                            Settings settings = VippieApplication.getSettings();

                            // A result of three characters or fewer skips the profile update, the
                            // local copy and the cache eviction. A null result throws and is
                            // caught below.
                            if (timestamp.length() > 3) {
                                IMyProfile myProfile = MyProfileProvider.getProfile();
                                myProfile.edit().setAvatarTimestamp(timestamp).commit();

                                // Writes the copy to "<user>av.jpg", the same path that
                                // deletePhotoChosen removes. The cache eviction below makes the
                                // image loader read the new file.
                                File f = new File(StorageUtils.getFolder("avatars/") + settings.getUserName() + "av.jpg");
                                OutputStream outStream2 = new FileOutputStream(f);
                                photo.compress(Bitmap.CompressFormat.JPEG, 95, outStream2);
                                outStream2.flush();
                                outStream2.close();
                                MyContactChange myContactChange = new MyContactChange();

                                myContactChange.findAndUpdateMyContact(activity, photo, myProfile.getAvatarTimestamp());
                                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + settings.getUserName() + "av.jpg");

                                // Here photoChanged runs on the background thread, unlike in
                                // deletePhotoChosen.
                                if (activity instanceof OnMyProfilePhotoChanged) {
                                    ((OnMyProfilePhotoChanged) activity).photoChanged();
                                }
                            }

                        } catch (Exception e) {
                            com.jalvatra.util.Log.e("MyProfileActivity: error sending avatar", e);
                        } finally {
                            // Both temp files are removed whatever the outcome, so the next
                            // capture and crop start without stale files.
                            File f = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
                            if (f.exists()) {
                                f.delete();
                            }
                            f = new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg");
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                });
                saveAvatarThread.start();
            }
        }
    }
}
