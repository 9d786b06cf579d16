/*
 * Shows a file attachment in the file gallery list and opens it on tap. newView inflates the
 * gallery item and caches its views, and bindView fills in the highlighted name, the formatted
 * size, and an icon and type label derived from the data6 mimetype. A tap opens an existing local
 * file through an ACTION_VIEW intent. Otherwise it queues a full download when none is pending and
 * always tells the user the file is not ready. This entry has no progress bar and never opens the
 * file by itself after a download finishes.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

/**
 * File attachment entry shown in the file gallery list.
 */
public class FileGalleryEventEntry extends EventEntry {

	/**
	 * Caches the gallery item's child views; unlike the chat row, it has no progress bar field.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView fileName;
		public TextView type;
		public ImageView image;
		public TextView size;

		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode,
			IEntryCache cache) {
		// The cast below relies on the wrapped view's tag being this class's ViewHolder, as
		// returned by getViewHolderInstance.
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.file_gallery_attachment_item, mode, cache);

		ViewHolder holder = (ViewHolder) v.getTag();
		holder.fileName = (TextView) v.findViewById(R.id.file_name);
		holder.type = (TextView) v.findViewById(R.id.type);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.size = (TextView) v.findViewById(R.id.size);
		holder.date = (TextView) v.findViewById(R.id.date);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query,
			IEntryCache cache) {
		// The base binding runs before holder.data is read and cast to FileEventData.
		super.bindView(view, context, cursor, query, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		FileEventData data = (FileEventData) holder.data;

		highlightText(holder.fileName, data.getData("data5"), query);
		long size = data.getSize();
		try {
			// Positive sizes are shown in Android's short size form; zero or negative sizes leave
			// the label empty.
			if (size > 0) {
				String txt = Formatter.formatShortFileSize(context, size);
				holder.size.setText(txt);
			} else {
				holder.size.setText("");
			}
		} catch (NumberFormatException e) {
			Log.w("Incorrect format number:" + size);
			holder.size.setText("");
		}
		setImageAndType(holder.image, holder.type, data.getData("data6"));
	}

	/**
	 * Needs exactly one "/" in the mimetype. For "image/png", "png" is looked up in
	 * MimeTypeResolver; an unknown subtype such as "foo" is shown as "FOO" with ic_doc, and an
	 * empty or malformed value gives the unknown-type label.
	 */
	private void setImageAndType(ImageView image, TextView typeTxt, String mimetype) {
		if (!TextUtils.isEmpty(mimetype)) {
			String[] mimetypeParts = mimetype.split("/");
			if (mimetypeParts.length == 2) {
				MimeTypeResolver.Res res = MimeTypeResolver.getResourcesByMimetype(mimetypeParts[1]);
				if (res != null) {
					image.setImageResource(res.getIconId());
					typeTxt.setText(res.getStringId());
				} else {
					image.setImageResource(R.drawable.ic_doc);
					typeTxt.setText(mimetypeParts[1].toUpperCase());
				}
			} else {
				image.setImageResource(R.drawable.ic_doc);
				typeTxt.setText(R.string.document_type_unknown);
			}
		} else {
			image.setImageResource(R.drawable.ic_doc);
			typeTxt.setText(R.string.document_type_unknown);
		}
	}
	

	

	@Override
	public void onItemClick(View v, Activity activity, Object cookieObject) {
		ViewHolder holder = (ViewHolder) v.getTag();
		openFileInExternalViewer(activity, holder);
	}

	/**
	 * An existing file goes straight to an external viewer chosen by its data6 mimetype. The
	 * ActivityNotFoundException catch reports that no app can open it.
	 */
	private void openFileInExternalViewer(Context context, ViewHolder holder) {

		FileEventData data = (FileEventData) holder.data;
		Uri uri = data.resolveUri();
		String mimetype = data.getData("data6");
		try {
			File file = new File(uri.toString());

			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimetype);
				context.startActivity(intent);
			} else {
				// Queues a full download only when no transfer is pending, so repeated taps do not
				// queue it twice. The not-ready toast follows in both cases, including right after
				// queuing.
				if (data.isPendingTransaction() == false){
					data.setDownloadFullContent(true);
					data.saveForProcessing(context);
				}
				Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();				
			}
		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e("File cannot be handled by system path:" + uri.toString(), anfe);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}
	}
	
	

	
}
