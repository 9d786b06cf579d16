package unique.packagename.events;

import android.net.Uri;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;

/**
 * Access to the events store: change listeners, the active conversation, removal of unsynchronized
 * records and voicemail import. Listeners get a callback for each changed entry and one when the
 * whole list changes.
 */
public interface IEvents {


	/**
	 * Registers given listener. Listener will get notified when any change in events is detected.
	 */
	void registerListener(OnEventsChangeListener l);

	/**
	 * Removes given listener.
	 */
	void unregisterListener(OnEventsChangeListener l);

	/**
	 * Listener for events.
	 */
	public interface OnEventsChangeListener {
		
		/**
		 * Notifies listener that given event have changed.
		 * 
		 * @param raw Event that has changed.
		 */
		void onEventsEntryChanged(EventData raw);
		
		/**
		 * Notifies listener that events list have changed.
		 */
		void onEventsChanged();
	}

		
	/**
	 * Returns the URI of the currently active conversation screen.
	 */
	public abstract Uri getActiveConversationUri();

	
	/**
	 * Detects and removes records that are not synchronized.
	 */
	int findAndRemoveUnsyncedRecords();
	
	/**
	 * Processes list of details about voicemails.
	 */
	void addVoicemails(List<VoicemailEventData> voicemails);
		
}
