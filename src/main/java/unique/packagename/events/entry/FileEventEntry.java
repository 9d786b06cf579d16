/*
 * Renders a file attachment row in a message list and opens the file when the row is tapped.
 * newView inflates the row and caches its child views in the ViewHolder, and bindView fills them
 * from the row's FileEventData: the highlighted file name, the formatted size, an icon and type
 * label taken from the mimetype, and the progress bar. A tap opens the local file with an
 * ACTION_VIEW intent if it exists; otherwise it flags the data for a full download and saves it
 * for processing. On a later bind, setupProgressBar sees the arrived file while that flag is still
 * set, clears it and launches the viewer. So the flag on FileEventData is the state that links the
 * tap to the later bind.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileEventEntry extends EventEntry {

	/**
	 * Holds the row's child views so bindView can reach them without looking them up again;
	 * progressBar has package access while the other fields are public.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView fileName;
		public TextView type;
		public ImageView image;
		public TextView size;
		ProgressBar progressBar;
		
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
		// The cast below relies on the inflated view's tag being this class's ViewHolder, the type
		// returned by getViewHolderInstance.
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.messages_file_attachment, mode, cache);

		ViewHolder holder = (ViewHolder) v.getTag();
		holder.fileName = (TextView) v.findViewById(R.id.file_name);
		holder.type = (TextView) v.findViewById(R.id.type);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.size = (TextView) v.findViewById(R.id.size);
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.file_progress_bar);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
		
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery query,
			IEntryCache cache) {
		// The base binding runs before holder.data is read and cast to FileEventData.
		super.bindView(view, context, cursor, query, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		FileEventData data = (FileEventData) holder.data;

		// data5 supplies the text shown as the file name, highlighted against the current search
		// query.
		highlightText(holder.fileName, data.getData("data5"), query);
		long size = data.getSize();
		try {
			// A positive byte count is shown in Android's short size form; zero or a negative size
			// leaves the label blank.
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
		// data6 is used as the mimetype, both here for the icon and label and later as the intent
		// type.
		setImageAndType(holder.image, holder.type, data.getData("data6"));
		setupProgressBar(context, holder, data);
	}

	/**
	 * Only a mimetype that splits into exactly two parts gets a specific label. For example,
	 * "application/pdf" looks up "pdf" in MimeTypeResolver and uses its icon and string; if there
	 * is no match, the row shows ic_doc and "PDF". Null, empty, "text" or "a/b/c" all fall back to
	 * ic_doc and the unknown-type string.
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
	 * Chooses between opening the file now and requesting its download. The
	 * ActivityNotFoundException catch covers the case where no installed app handles the mimetype.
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
				// An item with no pending transfer is queued for a full download. While a transfer
				// is already running, the user only sees the not-ready message.
				if (data.isPendingTransaction() == false){
					data.setDownloadFullContent(true);
					data.saveForProcessing(context);
				}
				else{
					Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
				}
			}
		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e("File cannot be handled by system path:" + uri.toString(), anfe);
			Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called on every bind. It toggles the spinner and also finishes a download that a tap
	 * requested earlier.
	 */
	private void setupProgressBar(Context context, ViewHolder holder, FileEventData data) {
		Uri uri = data.resolveUri();
		
		File file = new File(uri.toString());

		// The spinner shows only while the file is missing locally and a transfer is still
		// pending.
		if (!file.exists() && data.isPendingTransaction()) {
			
			holder.progressBar.setVisibility(View.VISIBLE);
			
		} else {
			
			holder.progressBar.setVisibility(View.GONE);
		}	

		// A requested download that has completed is consumed once. The flag is cleared and saved
		// before the viewer starts, so later rebinds of the same row do not reopen the file.
		if(file.exists() && !data.isPendingTransaction() && data.hasDownloadFullContent()) {
			data.setDownloadFullContent(false);
			data.saveAndFinishProcessing(context);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), data.getData("data6"));
			try {
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException anfe) {
				Log.e("File cannot be handled by system path:" + uri.toString(), anfe);
				Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	

	
}
