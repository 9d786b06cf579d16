/*
 * Base class for compact reply previews of one event. It inflates the messages_replay layout and
 * keeps a ViewHolder as the view's tag. bindView runs fixed steps in order: name, contact lookup,
 * body, cancel button, side line, then image. Subclasses override setupBody and setupImage to
 * render their event type. The sender name is first taken from the event and redrawn when the
 * contact lookup returns, unless the holder has been bound to another event in the meantime.
 */
package unique.packagename.events.tiny.entry;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.util.imageloader.RoundedRightCornersBitmapDisplayer;

public class TinyEventEntry {
	TinyEventEntryListener tinyEventEntryListener;
	/**
	 * Set to true by setTinyEventEntryListener and cleared at the end of every bindView, so only
	 * the first bind after a listener is registered shows the cancel button.
	 */
	private boolean visibleCancel = false;
	protected IContactsDAO mContactDAO= ContactsDAOProvider.getProvider();
	public void setTinyEventEntryListener(TinyEventEntryListener tinyEventEntryListener) {
		visibleCancel = true;
		this.tinyEventEntryListener = tinyEventEntryListener;
	}

	public View newView(LayoutInflater inflater, ViewGroup parent) {
		// With a non-null parent, this inflate overload attaches the layout to parent and returns
		// parent itself. The lookups and the tag below therefore act on parent.
		View view = inflater.inflate(R.layout.messages_replay, parent);
		// Subclasses can override getViewHolderInstance to supply their own holder subtype.
		ViewHolder viewHolder = getViewHolderInstance();
		viewHolder.line = view.findViewById(R.id.line);
		viewHolder.name = (TextView) view.findViewById(R.id.name);
		viewHolder.body = (TextView) view.findViewById(R.id.body);
		viewHolder.image = (ImageView) view.findViewById(R.id.image);
		viewHolder.buttoncancel = (ImageView) view.findViewById(R.id.button_cancel);
		viewHolder.imageLoader = AppImageLoader.getInstance();

		view.setTag(viewHolder);

		return view;
	}

	public void bindView(View view, EventData dataReplay) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.dataReplay = dataReplay;
		// Cleared so that a contact from the previously bound event is not used for the name.
		holder.contact = null;

		// The name is set from the event before the lookup starts; onContactLoaded redraws it if a
		// contact arrives for this event.
		setupName(holder);
		loadContact(holder);
		setupBody(holder);
		setupButtonCancel(holder);
		setupLine(holder);
		setupImage(holder);
		visibleCancel = false;
		view.setTag(holder);
	}

	private void setupLine(ViewHolder holder) {
		if (holder.dataReplay.isIncoming()) {
			holder.line.setBackgroundResource(R.drawable.line_replay_incoming);
		} else {
			holder.line.setBackgroundResource(R.drawable.line_replay_outgoing);
		}
	}

	protected void setupImage(ViewHolder holder) {
		holder.image.setVisibility(View.GONE);
	}

	protected void setupBody(ViewHolder holder) {
		String textTemplate = holder.dataReplay.getMessageBody();
		holder.body.setText(textTemplate);
	}

	public void setupName(ViewHolder holder) {

		// Outgoing events always show the "you" string. Incoming events prefer the loaded
		// contact's display name over the name stored in the event.
		if (!holder.dataReplay.isIncoming()) {
			// MY MESSAGE
			holder.name.setText(R.string.message_replay_you);
		} else {
			// If Contact is loaded set it as owner of message
			if (holder.contact != null) {
				holder.name.setText(holder.contact.getDisplayName());
			} else {
				// if not loaded contact info from event
				holder.name.setText(holder.dataReplay.getDisplayName());
			}
		}
	}

	protected void onContactLoaded(ViewHolder holder) {
		// if contact was fetch after view bind
		setupName(holder);
	}

	private void setupButtonCancel(final ViewHolder holder) {
		if (visibleCancel) {
			holder.buttoncancel.setVisibility(View.VISIBLE);
			holder.buttoncancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The listener field is read at click time, so a later
					// setTinyEventEntryListener changes which listener this click reaches.
					tinyEventEntryListener.cancel();
				}
			});
		} else {
			holder.buttoncancel.setVisibility(View.GONE);
		}
	}

	protected DisplayImageOptions getDisplayOptions(Context cxt) {
		Resources resources = cxt.getResources();
		// The corner radius is read in pixels and cast to int, which drops any fraction. Images
		// are cached both in memory and on disk.
		float cornerRadius = resources.getDimension(R.dimen.replay_corners);
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent_bg)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.displayer(new RoundedRightCornersBitmapDisplayer((int) cornerRadius)).cacheOnDisc(true).build();
	}

	protected ViewHolder getViewHolderInstance() {
		return new ViewHolder();
	}
	
	protected void loadContact(ViewHolder holder){
		// fetch the contact of the event
		ContactLoader contactLoader = new ContactLoader(this, holder);
		mContactDAO.fetchByEvent(holder.dataReplay, false, contactLoader);
	}

	public interface TinyEventEntryListener {

		public void cancel();
	}

	/**
	 * Filled once by newView. bindView replaces dataReplay and contact on each bind.
	 */
	public static class ViewHolder {
		public View line;
		public TextView name;
		public TextView body;
		public ImageView image;
		public ImageView buttoncancel;
		public Contact contact;
		public EventData dataReplay;
		public AppImageLoader imageLoader;
	}

	static class ContactLoader implements IContactLoaderCallback{
		private final TinyEventEntry entry;
		private final ViewHolder mHolder;
		private final EventData mData;
		/**
		 * Records the event the holder showed when the lookup began, so a late result can be
		 * matched against it.
		 */
		public ContactLoader(TinyEventEntry entry, ViewHolder holder){
			this.entry = entry;
			this.mHolder = holder;
			this.mData = holder.dataReplay;
		}
		@Override
		public void onContactLoaded(Contact contact) {
			// The holder may have been rebound to another event before the lookup finished. A
			// result for the older event is dropped so it cannot overwrite the current name.
			if (mHolder.dataReplay != mData) {
				return;
			}
			mHolder.contact = contact;
			entry.onContactLoaded(mHolder);
		}

	}

}
