/*
 * Lets the user review a batch of picked images and videos before sending them to one chat
 * recipient or group. A pager shows each item full size with its caption, crop and rotate tools,
 * and a thumbnail grid below jumps to an item or opens a dialog to add more from the camera, the
 * video recorder or the gallery picker. The shared `urisList` is indexed by the pager's current
 * position in the menu, the caption watcher and the edit actions, and after each change it is
 * pushed into both adapters. On send, a background thread writes a thumbnail for each item and
 * saves an outgoing attachment event for it, while the activity finishes at once. The list and the
 * pending camera output uris survive recreation through the saved instance state.
 */
package unique.packagename.features.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.ViewUtil;
import unique.packagename.util.imageloader.AppImageLoader;

public class MultiAttachmentsActivity extends VippieActionBarActivity {

	/**
	 * Caps the batch size. The gallery picker is told how many more it may select: with 3 items in
	 * the pager it may pick 9 - 3 = 6.
	 */
	private final static int MAX_POSSIBILITY_ITEMS_TO_SEND = 9;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Request codes for `onActivityResult` (2, 4 and 5) must stay distinct from each other.
	 * `MEDIA_TYPE_VIDEO` also equals 2, but it is only an argument to `getOutputMediaFile` and
	 * never a request code.
	 */
	public static final int PICK_FILE_FROM_GALLERY = 4;
	public static final int PICK_IMAGE_FROM_CAMERA = 2;
	public static final int PICK_VIDEO_FROM_CAMERA = 5;
	/**
	 * Extra key under which the remaining selection count is passed to `MediaPickerActivity`.
	 */
	public static final String MAX_ITEM_SELECTS = "max_items";

	private static final String TAG = "MultiAttachmentActivity";
	private static final String EXTRA_LIST_ATTACHMENT_URIS = "EXTRA_LIST_ATTACHMENT_URIS";
	private static final String EXTRA_CONTACT = "contact";
	private static final String EXTRA_REPLAY_MESSAGE = "replay_message";
	private static final String EXTRA_TYPE_TO_MULTI_ATTACHMENTS = "type";
	private static final String EXTRA_SIP_URI = "EXTRA_SIP_URI";
	private static final String SAVE_INSTANCE_LIST_ATTACHMENT_URIS = "SAVE_INSTANCE_LIST_ATTACHMENT_URIS";
	private static final String SAVE_INSTANCE_ATTACHMENT_URI = "SAVE_INSTANCE_ATTACHMENT_URI";
	private static final String SAVE_INSTANCE_VIDEO_ATTACHMENT_URI = "SAVE_INSTANCE_VIDEO_ATTACHMENT_URI";
	/**
	 * Sets the grid column count and is also used when computing item width and vertical margins,
	 * so changing it affects both.
	 */
	private static final int THUMBNAIL_SPAN_COUNT = 4;

	Contact mContact;
	ViewPager viewPager;
	TextView mCaption;
	RelativeLayout mCropBar;

	/**
	 * Ordered models of the items being prepared: index i is pager page i and grid cell i. On
	 * recreation the field is replaced by the saved list, so both adapters are created afterwards.
	 */
	ArrayList<MultiAttachmentModel> urisList = new ArrayList<>();
	private ImagePagerAdapter pagerADapter;
	private ImageRecyclerAdapter recyclerAdapter;

	/**
	 * Output targets of a pending camera or video capture. They are held from the start of the
	 * capture until its result and saved in the instance state, because the activity may be
	 * recreated while the camera app runs.
	 */
	private Uri mAttachmentUri;
	private Uri mVideoAttachmentUri;
	EventData replayEventData;
	/**
	 * Conversation type from the intent, defaulting to 0. Value 3 shows the contact's name as the
	 * subtitle, value 4 shows the group subject, and the value is copied onto every sent event.
	 */
	int type;
	SipUri sipUri;

	/**
	 * Builds the launch intent. `uris` become the initial items, `replayEvent` may be null and is
	 * attached to every sent event, and `contact` is only used for the blocked check on send.
	 */
	public static Intent newInstance(FragmentActivity activity, ArrayList<Uri> uris, final SipUri sipUri, final int type, @Nullable final EventData replayEvent, final Contact contact) {
		final Intent intent = new Intent(activity, MultiAttachmentsActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS, uris);
		intent.putExtra(EXTRA_SIP_URI, sipUri);
		intent.putExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, type);
		intent.putExtra(EXTRA_REPLAY_MESSAGE, replayEvent);
		intent.putExtra(EXTRA_CONTACT, contact);
		return intent;
	}

	@Override
	public String getName() {
		return getResources().getString(R.string.vippie_share);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multi_image_capture);

		mContact = getIntent().getParcelableExtra(EXTRA_CONTACT);

		mCaption = (TextView) findViewById(R.id.caption);
		replayEventData = getIntent().getParcelableExtra(EXTRA_REPLAY_MESSAGE);
		type = getIntent().getIntExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, 0);
		sipUri = getIntent().getParcelableExtra(EXTRA_SIP_URI);
		// On first creation the intent must carry the uri list, because it is iterated directly
		// and each uri is wrapped in a new model.
		if (savedInstanceState == null) {
			List<Uri> list = getIntent().getParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS);
			for (Uri uri : list) {
				urisList.add(new MultiAttachmentModel(getContext(), uri));
			}
		} else {
			// On recreation the models come back in their saved form instead of being rebuilt from
			// the intent uris.
			urisList = savedInstanceState.getParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS);
			mAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_ATTACHMENT_URI);
			mVideoAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI);
		}
		String subtitle = "";

		// Subtitle stays empty for any type other than 3 or 4. For type 4 the group is fetched by
		// the SIP user part.
		if (3 == type) {
			subtitle = getUserName();
		} else if (4 == type) {
			subtitle = GroupEntityImpl.getInstance().fetchGroup(getContext(), sipUri.getUser()).getSubject();
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(subtitle);
		}

		// These steps run only after `urisList` is settled, because both adapters keep the list
		// reference. Listeners set up earlier read `viewPager` only when they fire, and by then
		// `setupViewPager` has assigned it.
		setupRecyclerView();
		setupButtonListeners();
		setupViewPager();
		setupCropBar();

	}

	/**
	 * Prefers the display name of a locally stored contact matching the formatted SIP uri.
	 * Otherwise it uses the SIP display name, or the user part when that name is empty.
	 */
	public String getUserName() {
		Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(sipUri.buildFormattedUri());
		if (contact != null) {
			return contact.getDisplayName();
		} else {
			return TextUtils.isEmpty(sipUri.getDisplayName()) ? sipUri.getUser() : sipUri.getDisplayName();
		}

	}

	/**
	 * Wires the crop confirm and cancel buttons; either may be absent from the layout, hence the
	 * null checks.
	 */
	private void setupCropBar() {
		mCropBar = (RelativeLayout) findViewById(R.id.crop_bar);
		Button cancel = (Button) findViewById(R.id.crop_cancel);
		Button save = (Button) findViewById(R.id.save);

		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelCrop();
				}
			});
		}
		if (save != null) {
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveCrop();
				}
			});
		}

	}

	/**
	 * Pages are found by the tag "PagerAdapterItem" plus their position, which the pager adapter
	 * sets. If the current page's view is not found, nothing changes and the crop bar stays as it
	 * was.
	 */
	final void cancelCrop() {
		View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (view != null) {
			final CropImageView cropImageView = ((CropImageView) view.findViewById(R.id.image));
			cropImageView.setCropEnabled(false);
			mCropBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the crop to disk before leaving crop mode. The bar is hidden only when the page view
	 * was found.
	 */
	final void saveCrop() {
		View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (view != null) {
			final CropImageView cropImageView = ((CropImageView) view.findViewById(R.id.image));
			saveCropbitmap(cropImageView);
			cropImageView.setCropEnabled(false);
			mCropBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cropped bitmap in place and overwrites the current item's full-size file with it,
	 * so the uncropped pixels are gone after this call.
	 */
	private void saveCropbitmap(final CropImageView imageView) {
		final Bitmap croppedBitmap = imageView.getCroppedBitmap();
		imageView.setImageBitmap(croppedBitmap);

		saveBitmapToUri(urisList.get(viewPager.getCurrentItem()).getFullPath(), croppedBitmap);
	}

	/**
	 * Writes JPEG at quality 100 to the uri's path, so only file uris give a usable target.
	 * Failures are logged and swallowed, so `saveCrop` still leaves crop mode. The method is
	 * synchronized on the activity.
	 */
	private synchronized void saveBitmapToUri(final Uri uri, final Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(uri.getPath());
			bitmap.compress(Bitmap.CompressFormat.JPEG,

					100, out);
		} catch (Exception e) {
			Log.e(TAG, "problem with saving bitmap", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "problem with saving bitmap", e);
			}
		}
	}

	/**
	 * On each page change the menu is rebuilt so crop and rotate are hidden for type 3. The crop
	 * bar is shown again only for a type 2 item whose view is still in crop mode. Setting the
	 * caption text fires the caption watcher, which writes the same text back into the newly
	 * current item.
	 */
	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerADapter = new ImagePagerAdapter(getContext(), urisList);
		viewPager.setAdapter(pagerADapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				invalidateOptionsMenu();
				if (urisList.get(viewPager.getCurrentItem()).getType() == 2) {
					View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
					if (view != null) {
						final CropImageView cropImageView = ((CropImageView) view.findViewById(R.id.image));
						if (cropImageView.getCropEnabled()) {
							mCropBar.setVisibility(View.VISIBLE);
						} else {
							mCropBar.setVisibility(View.GONE);
						}
					}
				} else {
					mCropBar.setVisibility(View.GONE);
				}
				mCaption.setText(urisList.get(position).getCaption());
			}
		});
	}

	/**
	 * Cancel deletes the files behind every listed item (see `deleteAll`) before finishing, and no
	 * result is set.
	 */
	private void setupButtonListeners() {
		Button send = (Button) findViewById(R.id.send);
		Button cancel = (Button) findViewById(R.id.cancel);

		if (send != null) {
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSendClick();
				}
			});
		}

		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAll();
					finish();
				}
			});
		}
		mCaption.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// The child-count guard keeps an empty pager from indexing `urisList`. Each
				// keystroke stores the whole field text as the caption of the current page's item.
				if (viewPager.getChildCount() > 0) {
					int currentItemClicked = viewPager.getCurrentItem();
					urisList.get(currentItemClicked).setCaption(mCaption.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});

	}

	/**
	 * Builds a grid of `THUMBNAIL_SPAN_COUNT` columns with a computed item width. Tapping a
	 * thumbnail moves the pager to that position, and the add cell opens the source dialog.
	 */
	private void setupRecyclerView() {
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		if (recyclerView != null) {
			float itemWidth = ViewUtil.getRecyclerViewItemWidth(this, THUMBNAIL_SPAN_COUNT);
			recyclerAdapter = new ImageRecyclerAdapter(urisList, itemWidth, new IOnOptionClicked() {
				@Override
				public void onItem(int position) {
					viewPager.setCurrentItem(position);
				}

				@Override
				public void onAdd() {
					showImageSrcDialog();
				}
			}
			);
			final GridLayoutManager layoutManager = new GridLayoutManager(this, THUMBNAIL_SPAN_COUNT);
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(recyclerAdapter);
			recyclerView.addItemDecoration(new MarginDecoration(this, this));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_capture, menu);
		// Crop and rotate are offered only for items whose type is not 3.
		if (urisList.get(viewPager.getCurrentItem()).getType() == 3) {
			menu.findItem(R.id.image_crop).setVisible(false);
			menu.findItem(R.id.image_rotate).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.image_delete:
				delete();
				break;
			case R.id.image_rotate:
				rotate();
				break;
			case R.id.image_crop:
				crop();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Turns on the crop overlay of the current page and shows the bar. The user then finishes
	 * through `saveCrop` or `cancelCrop`.
	 */
	private void crop() {


		View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (view != null) {
			final CropImageView cropImageView = ((CropImageView) view.findViewById(R.id.image));
			cropImageView.setCropEnabled(true);
			mCropBar.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Only the EXIF orientation tag changes, not the pixels. Each call advances it one quarter
	 * turn: NORMAL or UNDEFINED becomes ROTATE_90, then ROTATE_180, then ROTATE_270, then back to
	 * NORMAL. For example, ROTATE_180 becomes ROTATE_270. Any other value is left as is, but the
	 * attributes are still saved. The current page is then reloaded to show the new tag.
	 */
	private void rotate() {
		ExifInterface exif;
		try {
			exif = new ExifInterface(urisList.get(viewPager.getCurrentItem()).getFullPath().getPath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case ExifInterface.ORIENTATION_NORMAL:
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
					break;
				case ExifInterface.ORIENTATION_UNDEFINED:
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
					break;
			}
			exif.saveAttributes();
			View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
			if (view != null) {
				pagerADapter.reloadCurrentItem(view, viewPager.getCurrentItem());
			}


		} catch (IOException e) {
			Log.e(TAG, "error with rotate image", e);
		}
	}

	/**
	 * Deletes the current item's full file, and for type 3 also its thumbnail file. It then
	 * removes the item and pushes the same list into both adapters. An empty list returns at once.
	 */
	private void delete() {
		if (urisList.isEmpty()) {
			return;
		}
		final File attachmetnFile = new File(urisList.get(viewPager.getCurrentItem()).getFullPath().getPath());
		attachmetnFile.delete();
		if (urisList.get(viewPager.getCurrentItem()).getType() == 3) {
			File videoFile = new File(urisList.get(viewPager.getCurrentItem()).getThumbPath().getPath());
			videoFile.delete();
		}
		urisList.remove(viewPager.getCurrentItem());
		recyclerAdapter.swapList(urisList);
		pagerADapter.swapList(urisList);
	}

	/**
	 * Deletes files only. The list itself is left unchanged, since the caller finishes the
	 * activity right after.
	 */
	final void deleteAll() {
		for (MultiAttachmentModel model : urisList) {
			new File(model.getFullPath().getPath()).delete();
			if (model.getType() == 3) {
				new File(model.getThumbPath().getPath()).delete();
			}
		}
	}

	/**
	 * The thread walks `urisList` after the activity has already finished, and the result is OK
	 * before any event is saved. For each item the thumbnail is written before its event is saved.
	 * The caption is stored under "data5", and the conversation type and reply event are copied
	 * onto the event. Type 3 items become video events and all others image events.
	 */
	final void onSendClick() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (MultiAttachmentModel model : urisList) {
					if (model.getType() == 3) {
						createThumbForVideo(model);
						EventData data = VideoAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), model.getFullPath().getPath());
						data.setData("data5", model.getCaption());
						data.setType(type);
						data.setEventDataReplay(replayEventData);
						if (mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou()) {
							// An event is saved as blocked when the contact's first buddy phone
							// reports that the contact blocked this user.
							data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
						}
						data.saveForProcessing(getContext());
					} else {
						createThumbForImage(model);
						EventData data = ImageAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), model.getFullPath().getPath());
						data.setData("data5", model.getCaption());
						data.setType(type);
						data.setEventDataReplay(replayEventData);
						if (mContact != null && mContact.getFirstBuddyPhone() != null && mContact.getFirstBuddyPhone().isContactBlockedYou()) {
							data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
						}
						data.saveForProcessing(getContext());
					}
				}
			}
		}).start();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Decodes the item with the shared loader at no target size and writes it as JPEG at quality
	 * 90 to the item's thumbnail path. Only IOException is caught here.
	 */
	final void createThumbForVideo(MultiAttachmentModel model) {
		AppImageLoader loader = AppImageLoader.getInstance();
		Bitmap bm = loader.loadPhotoSync(model.getFullPath().getPath(), null);
		File videoThumbFile = new File(model.getThumbPath().getPath());
		try {
			final FileOutputStream thumbFileOutputStream = new FileOutputStream(videoThumbFile);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, thumbFileOutputStream);
				thumbFileOutputStream.flush();
			} finally {
				thumbFileOutputStream.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "error when creating thumbnail for video", e);
		}
	}

	/**
	 * Targets 30% of the display size in each dimension: a 1080x1920 display gives 324x576. The
	 * bitmap is written as JPEG at quality 50, and any exception is logged.
	 */
	final void createThumbForImage(final MultiAttachmentModel model) {
		final File ImageThumbFile = new File(model.getThumbPath().getPath());
		FileOutputStream thumbFileOutputStream;
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		ImageSize imageSize = new ImageSize((int) (size.x * 0.3f), (int) (size.y * 0.3f));
		final AppImageLoader loader = AppImageLoader.getInstance();
		final Bitmap bm = loader.loadPhotoSync(model.getFullPath().getPath(), imageSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);
		try {
			thumbFileOutputStream = new FileOutputStream(ImageThumbFile);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 50, thumbFileOutputStream);
				thumbFileOutputStream.flush();
			} finally {
				thumbFileOutputStream.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "error when creating thumbnail for image", e);
		}

	}

	/**
	 * `which` follows the item array order: 0 is photo, 1 is video, 2 is gallery. Reordering the
	 * strings requires reordering the switch too.
	 */
	final void showImageSrcDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.image_source_dialog)).setItems(new CharSequence[]{getString(R.string.image_attachment), getString(R.string.video_attachment), getString(R.string.gallery_attachment)},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								startCameraCaptureIntent();
								break;
							case 1:
								startVideoRecordIntent();
								break;
							case 2:
								startImageGalleryChooseIntent();
								break;
						}
					}
				}
		).show();
	}

	/**
	 * `EXTRA_DURATION_LIMIT` is given in seconds, so recordings stop at 10 s. The output uri is
	 * null when `getOutputMediaFile` cannot prepare its folder.
	 */
	final void startVideoRecordIntent() {
		mVideoAttachmentUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoAttachmentUri);
		startActivityForResult(intent, PICK_VIDEO_FROM_CAMERA);
	}

	/**
	 * Passes the remaining capacity to the picker: with 4 items it may pick 5. When no pager
	 * adapter exists yet, no limit is sent.
	 */
	final void startImageGalleryChooseIntent() {
		try {
			final Intent intent = new Intent(this, MediaPickerActivity.class);

			if (null != pagerADapter) {
				final Bundle bundle = new Bundle();
				bundle.putInt(MAX_ITEM_SELECTS, MAX_POSSIBILITY_ITEMS_TO_SEND - pagerADapter.getCount());
				intent.putExtras(bundle);
			}
			startActivityForResult(intent, PICK_FILE_FROM_GALLERY);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only `MEDIA_TYPE_VIDEO` yields a uri: "VID_" plus a timestamp to the second plus ".mp4" in
	 * the attachments folder, so two calls within the same second get the same name. Any other
	 * type, or a folder that cannot be created, returns null.
	 */
	public Uri getOutputMediaFile(int type) {


		if (Environment.getExternalStorageState() != null) {
			File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));
			if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				File mediaFile;
				if (type == MEDIA_TYPE_VIDEO) {
					mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
				} else {
					return null;
				}

				return Uri.fromFile(mediaFile);
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * The photo goes to the external storage root, named with the current milliseconds. The uri is
	 * stored before launching so the result can add it. If no camera app exists, the error is
	 * logged and the field still holds the unused uri.
	 */
	final void startCameraCaptureIntent() {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Every capture targets a new file name.
		mAttachmentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img_" + System.currentTimeMillis() + ".jpg"));
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mAttachmentUri);
		try {
			startActivityForResult(captureIntent, PICK_IMAGE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, " error with start camera intent", e);
		}
	}

	/**
	 * Only RESULT_OK adds items. The adapters are refreshed for any request code, and the pager is
	 * sent to `urisList.size()`, one past the last index, which ViewPager clamps so the newest
	 * item is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PICK_IMAGE_FROM_CAMERA:
					urisList.add(new MultiAttachmentModel(getContext(), mAttachmentUri));
					break;
				case PICK_VIDEO_FROM_CAMERA:
					urisList.add(new MultiAttachmentModel(getContext(), mVideoAttachmentUri));
					break;
				case PICK_FILE_FROM_GALLERY:
					if (data != null) {
						ArrayList<Uri> listUris = data.getParcelableArrayListExtra("multi_uris");
						if (listUris != null) {
							for (Uri uri : listUris) {
								urisList.add(new MultiAttachmentModel(getContext(), uri));
							}
						}
					}
					break;
			}
			recyclerAdapter.swapList(urisList);
			pagerADapter.swapList(urisList);
			viewPager.setCurrentItem(urisList.size());
		}

	}

	/**
	 * Creates or truncates `dst` first, then copies the whole source in one channel transfer. The
	 * streams are closed in reverse order of opening, even on failure.
	 */
	public void copy(String src, String dst) throws IOException {
		FileOutputStream fos = new FileOutputStream(dst);
		try {
			FileInputStream fis = new FileInputStream(src);
			try {
				FileChannel fcin = fis.getChannel();
				FileChannel fcout = fos.getChannel();
				fcin.transferTo(0, fcin.size(), fcout);
			} finally {
				fis.close();
			}
		} finally {
			fos.close();
		}
	}

	public String getPath(Uri uri) {
		return StorageUtils.getPath(getContext(), uri);
	}


	/**
	 * Saves the values that `onCreate` restores under the same keys when the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS, urisList);
		outState.putParcelable(SAVE_INSTANCE_ATTACHMENT_URI, mAttachmentUri);
		outState.putParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI, mVideoAttachmentUri);
	}

	/**
	 * Callbacks from the thumbnail grid: a tapped item's position, or the add cell.
	 */
	public interface IOnOptionClicked {
		void onItem(int position);

		void onAdd();
	}

	/**
	 * Gives every grid cell the same offsets: a fixed horizontal margin from resources and a
	 * vertical margin that centres the thumbnails in the strip's height.
	 */
	class MarginDecoration extends RecyclerView.ItemDecoration {
		final MultiAttachmentsActivity activity;
		private int marginLeftRight;
		private int marginBottomTop;

		public MarginDecoration(final MultiAttachmentsActivity activity, final Context context) {
			this.activity = activity;
			marginLeftRight = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
			marginBottomTop = (int) getTopAndBottomMargin(context);
		}

		/**
		 * Converts the strip height from pixels to dp, subtracts the reported item width and
		 * halves the result, then scales by xdpi/160. For example, a 100 dp strip with width 80
		 * gives (100 - 80) / 2 = 10, and at 320 xdpi that is 20 px.
		 */
		protected float getTopAndBottomMargin(final Context context) {
			final DisplayMetrics metrics = activity.getContext().getResources().getDisplayMetrics();
			final float resourceMargin = ((context.getResources().getDimension(R.dimen.recycler_height) / metrics.density) - ViewUtil.getRecyclerViewItemWidth(activity, THUMBNAIL_SPAN_COUNT)) / 2;

			return Math.round((metrics.xdpi / 160.0f) * resourceMargin);
		}

		/**
		 * The same margins go on both sides of each cell, so gaps between neighbours are twice the
		 * margin.
		 */
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.set(marginLeftRight, marginBottomTop, marginLeftRight, marginBottomTop);
		}
	}
}
