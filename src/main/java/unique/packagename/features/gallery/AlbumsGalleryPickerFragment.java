/*
 * Lists media-store albums as a two-column grid. On each resume, loadImages queries the images or
 * videos content URI chosen by mDisplayMode, newest first. It groups the rows into per-bucket
 * lists in mBucketMap and adds one cover item per bucket to mList, with an "all files" cover
 * placed first. The adapter shows mList, counts each album from mBucketMap, and on a tap passes
 * the display mode and that album's full list to MediaPickerActivity. Image thumbnails come from
 * the image loader and video ones from BitmapManager.
 */
package unique.packagename.features.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.BitmapManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AlbumsGalleryPickerFragment extends GalleryFragment
{
	public static final String ALL_FILES_BUCKET_NAME = "ALL";
	/**
	 * RGB_565 uses two bytes per pixel. Power-of-two subsampling keeps decoding cheap, results are
	 * cached in memory, and EXIF orientation is honoured.
	 */
	static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true)
			.considerExifParams(true).build();
	/**
	 * Maps a bucket display name to every item in that bucket, in query order. It also holds the
	 * combined list under the localized all_files name. It is created in onCreateView, so
	 * loadImages must not run before that.
	 */
	Map<String, List<MediaContent>> mBucketMap;
	/**
	 * Decides which content URI and projection the next loadImages call queries.
	 */
	DisplayMode mDisplayMode = DisplayMode.IMAGE;

	/**
	 * Holds one cover item per album, in first-seen order. It is the same list object the adapter
	 * displays.
	 */
	protected List<MediaContent> mList = new ArrayList<MediaContent>();
	protected static final int SPAN_COUNT = 2;

	static AlbumsGalleryPickerFragment newInstance()
	{
		return new AlbumsGalleryPickerFragment();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mBucketMap = new HashMap<String, List<MediaContent>>();

		return v;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up media added while the screen was away. loadImages
		// clears the earlier results first.
		loadImages();
	}

	/**
	 * @return The number of columns in the grid (number of images in a row).
	 */
	@Override
	protected int getSpanCount()
	{
		return SPAN_COUNT;
	}

	@Override
	protected GalleryAdapter getAdapter()
	{
		// The adapter shares mList, so the items loadImages adds are what it binds.
		return new ImagePickerAdapter(this, mList, getSpanCount());
	}

	@Override
	protected void deleteItem(Object item)
	{

	}

	@Override
	protected void forwardItems(List<Object> items)
	{

	}

	private void myToggleSelection(int position)
	{
		mAdapter.toggleSelection(position);
		final int count = mAdapter.getSelectedItemCount();
	}

	protected Uri getMediaItemContentUri(MediaContent content)
	{
		return Uri.parse(new StringBuilder(mDisplayMode.getContentUri().toString()).append("/").append(content.getId())
				.toString());

	}

	public void setDisplayMode(DisplayMode mode)
	{
		mDisplayMode = mode;
	}

	protected void loadImages()
	{

		// Without clearing, each resume would add every album a second time.
		mBucketMap.clear();
		mList.clear();

		final String[] projection = mDisplayMode.getProjection();
		final Uri contentUri = mDisplayMode.getContentUri();
		// Newest-first order makes the first row seen for each bucket, which becomes its cover,
		// the newest item in that album.
		Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
				MediaStore.MediaColumns.DATE_ADDED + " DESC");
		Log.i("ListingImages  query count=" + cursor.getCount());
		final int idIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int bucketIndex = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
		final int dateIndex = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
		final int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

		// With no rows, showGallery is not called and the map and list stay empty.
		if (cursor.moveToFirst())
		{
			String bucket;
			String date;
			String data;
			String id;
			List<MediaContent> contentList;
			MediaContent media;
			// Collects every row across all buckets for the "all files" album.
			List<MediaContent> all = new ArrayList<MediaContent>();
			final String allFilesName = getString(R.string.all_files);
			do
			{
				bucket = cursor.getString(bucketIndex);
				date = cursor.getString(dateIndex);
				data = cursor.getString(dataIndex);
				id = cursor.getString(idIndex);

				contentList = mBucketMap.get(bucket);
				media = new MediaContent(id, data, bucket);

				// This is true only on the first row. The "all files" cover therefore takes index
				// 0 of mList with the newest item overall, and onBindViewHolder relies on that
				// position. Its bucket is the all_files name, so getBucketSize finds the combined
				// list.
				if (!mBucketMap.containsKey(allFilesName))
				{
					mBucketMap.put(allFilesName, all);
					mList.add(new MediaContent(id, data, allFilesName));
				}
				// Runs on a bucket's first row, making that item its cover. Example: rows
				// A(Camera), B(Camera), C(Screenshots) give mList = [all-files copy of A, A, C],
				// Camera = [A, B], and all = [A, B, C].
				if (contentList == null)
				{
					contentList = new ArrayList<MediaContent>();
					mBucketMap.put(bucket, contentList);
					mList.add(media);
				}
				all.add(media);
				contentList.add(media);

				Log.i("ListingImages id =" + id + " bucket=" + bucket + "  date_taken=" + date + " DATA: " + data);
			} while (cursor.moveToNext());
			showGallery();
		}
		// The cursor is closed whether or not any rows were read.
		cursor.close();
	}

	/**
	 * Has exactly two fixed instances, IMAGE and VIDEO. Each supplies the projection and content
	 * URI that loadImages queries with.
	 */
	public abstract static class DisplayMode
	{
		protected DisplayMode()
		{
		}

		protected abstract String[] getProjection();

		protected abstract Uri getContentUri();

		protected static final DisplayMode IMAGE = new DisplayMode()
		{
			String[] projection = new String[]
			{
					MediaStore.MediaColumns._ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATA
			};

			@Override
			protected final String[] getProjection()
			{
				return projection;
			}

			@Override
			protected final Uri getContentUri()
			{

				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			}
		};

		protected static final DisplayMode VIDEO = new DisplayMode()
		{

			String[] projection = new String[]
			{
					MediaStore.MediaColumns._ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATA
			};

			@Override
			protected final String[] getProjection()
			{
				return projection;
			}

			@Override
			protected final Uri getContentUri()
			{
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}

		};
	}

	/**
	 * Binds one album card per mList entry, showing cover thumbnail, title and item count.
	 */
	public static class ImagePickerAdapter extends GalleryFragment.GalleryAdapter<MediaContent>
	{

		private BitmapManager manager = BitmapManager.instance();

		final AlbumsGalleryPickerFragment fragment;
		AppImageLoader imageLoader = AppImageLoader.getInstance();

		public ImagePickerAdapter(AlbumsGalleryPickerFragment fragment, List list, int spanCount)
		{
			// GalleryAdapter is an inner class of GalleryFragment, so its constructor needs an
			// enclosing instance, supplied by this qualified call.
			fragment.super(list, spanCount);
			this.fragment = fragment;
		}

		@Override
		public GalleryFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.media_gallery_album_view_holder, parent, false);

			GalleryFragment.ViewHolder viewHolder = new AlbumViewHolder(this, view);

			makeImageViewSquare(parent, viewHolder);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(GalleryFragment.ViewHolder holder, int position)
		{
			final MediaContent item = getItem(position);
			holder.item = item;
			AlbumViewHolder albumHolder = (AlbumViewHolder) holder;

			albumHolder.imageView.setBackgroundColor(holder.imageView.getContext().getResources()
					.getColor(R.color.transparent));

			setThumbnail(holder, item);

			// Position 0 is the "all files" entry and gets the files icon. Other rows restore the
			// icon the layout was inflated with, because a recycled holder may still show the
			// files icon.
			if (position == 0)
			{
				albumHolder.icon.setImageResource(R.drawable.files);
			}
			else
			{
				albumHolder.icon.setImageDrawable(albumHolder.defaultIcon);
			}
			albumHolder.title.setText(item.bucket);
			// The count is the size of the album's full list, not just its cover.
			albumHolder.size.setText(Integer.toString(getBucketSize(item)));

			holder.view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onItemClick(item);
				}
			});
		}

		private int getBucketSize(MediaContent item)
		{
			// For the "all files" cover, the bucket name is all_files, so this returns the total
			// item count.
			return fragment.mBucketMap.get(item.bucket).size();
		}

		@Override
		protected void onItemClick(MediaContent item)
		{

			((MediaPickerActivity) fragment.getActivity()).showItemPickerFragment(fragment.mDisplayMode,
					fragment.mBucketMap.get(item.getBucket()));
		}

		@Override
		protected void setThumbnail(GalleryFragment.ViewHolder holder, MediaContent item)
		{
			// Images load by file path through the image loader. Videos get a micro-kind thumbnail
			// from BitmapManager, keyed by the row id parsed as a long.
			if (fragment.mDisplayMode.equals(DisplayMode.IMAGE))
			{
				imageLoader.displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView,
						AlbumsGalleryPickerFragment.GALLERY_IMAGE_OPTIONS);
			}
			else
			{
				final Bitmap thumbnail = manager.getThumbnail(fragment.getActivity().getContentResolver(),
						Long.parseLong(item.getId()), MediaStore.Video.Thumbnails.MICRO_KIND, null, true);
				holder.imageView.setImageBitmap(thumbnail);
			}
		}

		static class AlbumViewHolder extends GalleryFragment.ViewHolder
		{

			final ImagePickerAdapter adapter;
			public ImageView icon;
			final Drawable defaultIcon;
			public TextView size;
			public TextView title;

			public AlbumViewHolder(ImagePickerAdapter adapter, View view)
			{
				super(view);
				this.adapter = adapter;
				icon = (ImageView) view.findViewById(R.id.album_icon);
				// Saved so onBindViewHolder can put it back after position 0 has replaced it with
				// the files icon.
				defaultIcon = icon.getDrawable();
				title = (TextView) view.findViewById(R.id.album_title);
				size = (TextView) view.findViewById(R.id.album_size);
			}
		}

	}

}
