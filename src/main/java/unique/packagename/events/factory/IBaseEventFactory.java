package unique.packagename.events.factory;

import android.content.Context;

import unique.packagename.events.data.EventData;

/**
 * The factory of a whole event type (messages, group chats) that the subtype factories hand
 * sending and uploads to.
 */
public interface IBaseEventFactory extends IEventFactory {

	void sendMessage(EventData data, Context context);

	String uploadToServer(Context context, String to, String origPath, String contentType, String thumbPath, EventData data);

	int uploadParticipantsToServer(Context context, String attachmentSourceId, String to);
}
