/*
 * Bottom sheet that lets the user pick a chat wallpaper from the app's gallery, the camera or a
 * device image, or reset it. Two URIs carry the state. mPhotoImageUri is the source image handed
 * to the crop screen. mUriToSave is where the result lands, and it is kept across recreation.
 * Camera and file picks both go through startImageCropIntent, which sets a new mUriToSave. The
 * crop result and gallery picks are reported through onUriImage, and reset through onReset. Both
 * call the target fragment's onActivityResult directly, so a target fragment must be set before
 * the dialog is shown.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;

public class WallpaperChooserBottomDialog extends BottomSheetDialogFragment {

    public static final String TAG = "WallpaperChooserBottomDialog";
    private static final String TYPE_LOGIN_CHAT = "login";
    private static final String TYPE_LOGIN_G_CHAT  = "login_gc";
    /**
     * Passed as the resultCode to the target fragment, not as Activity results.
     */
    public static final int RESULT_URI_IMAGE = 0;
    public static final int RESULT_RESET = 1;
    public static final String RESULT_EXTRA_URI = "extra_uri";

    /**
     * Request codes for this fragment's own startActivityForResult calls, dispatched in
     * onActivityResult.
     */
    private static final int PICK_AVATAR_FROM_CAMERA = 11;
    private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_AVATAR_FROM_FILE = 13;
    private static final int PICK_FROM_WALLPAPER_GALERY_FILE = 100;

    BottomSheetBehavior mBottomSheetBehavior;
    private Uri mPhotoImageUri;
    private Uri mUriToSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the destination lets a crop or gallery result that arrives after recreation
        // still be reported.
        if (savedInstanceState != null) {
            mUriToSave = savedInstanceState.getParcelable("uri_to_save");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri_to_save", mUriToSave);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The policy-derived path is only a default; any crop replaces it with a new attachments
        // file.
        if (mUriToSave == null) {
            mUriToSave = getUriWallpaperToSave(Policy.FetchValues.getPolicyFetchValues(getArguments()));
        }

        View mContentView = View.inflate(getContext(), R.layout.wallpaper_chooser_dialog, null);

        dialog.setContentView(mContentView);

        mContentView.findViewById(R.id.wallpaper_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WallpaperGalleryActivity.class);
                startActivityForResult(intent, PICK_FROM_WALLPAPER_GALERY_FILE);
            }
        });

        mContentView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageCaptureIntent();
            }
        });

        mContentView.findViewById(R.id.choose_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickFromFileIntent();
            }
        });

        mContentView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReset();
                dismiss();
            }
        });

        /* Setup the BottomSheetBehavior */
        mBottomSheetBehavior = BottomSheetBehavior.from((View) mContentView.getParent());
        // Expanding is posted so it runs after layout, which lets the sheet open fully; isAdded
        // skips it if the fragment has already been detached.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * Open gallery to pick file.
     */
    final void startPickFromFileIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            intent.setType("image/*");
            // Asks pickers to offer only images already on the device.
            if (VersionManager.getApiLevel() >= 11) {
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException anfe) {
            Log.w("cannot found", anfe);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed results are ignored, so the dialog stays open and no result reaches
        // the target.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_AVATAR_FROM_CAMERA:
                    // mPhotoImageUri is not saved with the instance state, but the camera always
                    // writes to the same temp file, so recomputing it gives the same path.
                    if (mPhotoImageUri == null) {
                        mPhotoImageUri = getTempUri();
                    }
                    startImageCropIntent();
                    break;
                case CROP_AVATAR_FROM_CAMERA:
                    // mUriToSave was set by startImageCropIntent to the file the crop activity
                    // wrote.
                    onUriImage(mUriToSave);
                    dismiss();
                    break;
                case PICK_FROM_WALLPAPER_GALERY_FILE:
                    // The gallery image is used as is, without cropping.
                    mUriToSave = data.getParcelableExtra("key_result_uri");
                    onUriImage(mUriToSave);
                    dismiss();
                    break;
                case PICK_AVATAR_FROM_FILE:
                    Uri dataUri = data.getData();
                    String dataUriString = dataUri.toString();

                    boolean needFixImagePath =
                            !dataUriString.startsWith("content://com.android.providers.media.documents") &&
                            !dataUriString.startsWith("content://com.google.android.apps.photos.content");
                    if (needFixImagePath) {
                        String imagePath = StorageUtils.getPath(getContext(), dataUri);
                        // When no path can be resolved, the user sees a toast and no crop starts.
                        if (TextUtils.isEmpty(imagePath)) {
                            showWrongProviderToast();
                            break;
                        }
                        dataUriString = fixImagePath(imagePath);
                    }

                    mPhotoImageUri = Uri.parse(dataUriString);
                    // Falls back to the picker's own URI if the rebuilt string is empty.
                    if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                        mPhotoImageUri = data.getData();
                    }
                    Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
                    startImageCropIntent();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String fixImagePath(String imagePath) {
        if (!imagePath.startsWith("file://")) {
            imagePath = "file://" + imagePath;
        }
        return imagePath;
    }

    /**
     * Start activity to capture image from camera.
     */
    final void startImageCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture reuses wallpaper/temp.jpg, overwriting the previous photo.
        mPhotoImageUri = getTempUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException anfe) {
            Log.w("cannot found", anfe);
        }
    }

    private Uri getTempUri() {
        return Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + "temp.jpg"));
    }

    /**
     * Start photo crop activity.
     */
    private void startImageCropIntent() {
        System.gc();
        final Intent intent = new Intent(getContext(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");
        setCropIntentDimensions(intent);
        intent.putExtra("scale", true);
        // Each crop writes a freshly named jpg under attachments/, replacing whatever destination
        // was held before.
        mUriToSave = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriToSave);
        startActivityForResult(intent, CROP_AVATAR_FROM_CAMERA);
    }

    /**
     * Crop output is forced to portrait screen size minus the bars. For a 1920x1080 display the
     * values swap to 1080 wide by 1920 high, and with bars of 56 and 48 px the height becomes
     * 1816. The aspect ratio extras use the same numbers, so the crop box keeps that shape.
     */
    private void setCropIntentDimensions(Intent intent) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int outputX = size.x;
        int outputY = size.y;

        if (size.y < size.x) {
            outputX = size.y;
            outputY = size.x;
        }

        outputY -= getHeightToSubtracting();
        Log.d("WallpaperChooserBottomDialog setCropIntentProperties: \n"
                + "outputX: " + outputY + "\n"
                + "outputY: " + outputX);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("scale", true);
    }

    /**
     * Adds the toolbar and bottom bar heights in pixels, then truncates the sum to an int.
     */
    private int getHeightToSubtracting() {
        Resources resources = getContext().getResources();
        float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
        Log.d("WallpaperChooserBottomDialog getheightToSubtracting: \n"
                + "toolbarHeight: " + toolbarHeight + "\n"
                + "bottomBarHeight: " + bottomBarHeight);
        return (int) (toolbarHeight + bottomBarHeight);
    }

    private void showWrongProviderToast() {
        Toast.makeText(getContext(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetch type 1 maps to the "login_gc" prefix and every other type to "login". Type 1 with
     * identifier 7 gives wallpaper/login_gc7.jpg.
     */
    private Uri getUriWallpaperToSave(Policy.FetchValues fetchValues) {
        String type;
        switch (fetchValues.type) {
            case 1:
                type = TYPE_LOGIN_G_CHAT;
                break;
            default:
                type = TYPE_LOGIN_CHAT;
                break;
        }
        return Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + type + fetchValues.identifier + ".jpg"));
    }

    /**
     * The URI travels in the host activity's intent, which is then passed to the target fragment
     * under its target request code.
     */
    private void onUriImage(Uri uri) {
        getActivity().getIntent().putExtra(RESULT_EXTRA_URI, uri);
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_URI_IMAGE, getActivity().getIntent());
    }

    /**
     * Uses the same intent without touching RESULT_EXTRA_URI; the target is expected to act on
     * RESULT_RESET alone.
     */
    final void onReset() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_RESET, getActivity().getIntent());
    }
}
