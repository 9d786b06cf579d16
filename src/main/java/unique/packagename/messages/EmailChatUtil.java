/*
 * Builds a chooser intent that emails the whole history of one chat. getEmailForwardIntent loads
 * the chat's events in timestamp order and turns each one into a text line through getContentText
 * and getNameForMessage. It can also attach image files and vCard files written into the
 * attachments folder. Group chat notices are rendered from string resources, and sender names are
 * resolved from contacts with fallbacks; all methods are static and share no state.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class EmailChatUtil {

	/**
	 * Cap on the running total of attachment bytes: 20 * 1024 * 1024 = 20,971,520 bytes.
	 */
	private static final long MAX_ATTACHMENTS_LENGTH = 20 * 1024 * 1024;
	/**
	 * One body line per event: formatted date and time, sender name, then the text, e.g. "<date
	 * time> - <name>: hello".
	 */
	private static final String EMAIL_PLAIN_ENTRY_FORMAT = "%s - %s: %s";
	private static final String TAG = "EmailChatUtil";

	/**
	 * @param chatType 3 for a local chat, 4 for a group chat
	 * @param includeAttachments true if attachments will be added
	 * @return Intent for sending email
	 */
	public static Intent getEmailForwardIntent(Context context, SipUri uri, int chatType, boolean includeAttachments) {
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from((Activity) context);
		intentBuilder.setType("message/rfc822");
		intentBuilder.setChooserTitle(R.string.email_chat);
		intentBuilder.setSubject(context.getString(R.string.app_name) + " " + context.getString(R.string.email_chat));
		
		List<EventData> events = getChatContentAsEventDataList(context, uri, chatType);
		
		String formattedMessage;
		String content;
		StringBuilder mailText = new StringBuilder();
		
		File file;
		long attachmentsLength = 0;
		
		for(EventData eventData : events) {
			content = getContentText(context, eventData); 
			// Events with no text add no line, but their attachments below are still considered.
			if (!TextUtils.isEmpty(content)) {
				formattedMessage = String.format(EMAIL_PLAIN_ENTRY_FORMAT, DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(context, new Date(eventData.getTimestamp())),
						getNameForMessage(eventData), content);
				mailText.append(formattedMessage).append("\n");
			}
			
			// add attachment
			if (includeAttachments) {
				if (eventData instanceof ImageAttachmentEventData) {
					String imagePath = ((ImageAttachmentEventData)eventData).getOrigPath();
					if (!TextUtils.isEmpty(imagePath)) {
						file = new File(imagePath);
						// The size is added before the comparison. An image that brings the sum to
						// 20 MiB or more is therefore skipped but still counted, and every later
						// image is skipped too.
						if (file.exists() && ((attachmentsLength += file.length()) < MAX_ATTACHMENTS_LENGTH)) {
							intentBuilder.addStream(Uri.fromFile(file));
						}
					}
				} else if (eventData instanceof ContactVCardEventData) {
					ContactVCardEventData vCardEventData = (ContactVCardEventData) eventData;
					// The vCard is saved as "<contact name>.vcf" in the attachments folder. It is
					// not checked against the cap, but its length still adds to the total.
					String folder = StorageUtils.getFolder("attachments/");
					String path = folder + vCardEventData.getContactName() + ".vcf";
					file = new File(path);
					try {
						// A contact name such as "../x" would resolve outside the folder. The
						// thrown IOException skips only this attachment and is logged by the catch
						// below.
						if (!isInFolder(new File(folder), file)) {
							throw new IOException("vcf file name points outside of attachments directory");
						}
						StorageUtils.saveStringInFile(file, vCardEventData.getVCardString());
						attachmentsLength += file.length();
						intentBuilder.addStream(Uri.fromFile(file));
					} catch (IOException e) {
						Log.e(TAG, "ContactVCard: Problem saving vcf file in temp directory", e);
					}
				}
			}
		}
		
		// The body is set after the loop so that it holds every collected line.
		intentBuilder.setText(mailText.toString());
		return intentBuilder.createChooserIntent();
	}

	private static boolean isInFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		// Without the trailing separator, "/a/attachments2/x.vcf" would pass as inside
		// "/a/attachments".
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private static String getContentText(Context context, EventData eventData) {
		String content = null;
		
		// Group chat events first try a notification text. The "empty" marker turns into null, so
		// no line is written. A null or empty description falls through to getEmailString.
		if (eventData instanceof GroupChatEventData) {
			content = getGroupChatNotificationDescription(context, eventData);
			if (!TextUtils.isEmpty(content)) {
				if (content.equals("empty")) {
					content = null;
				}
				return content;
			}
		}

		content = eventData.getEmailString();
		return content;
	}

	private static String getGroupChatNotificationDescription(Context context, EventData data) {
		String description = null;
		EventsContract.GroupChatNotification.SubType notificationType = EventsContract.GroupChatNotification.SubType.fromSubtype(data.getSubtype());
		// No matching SubType returns null, which makes getContentText use the event's email text
		// instead.
		if (notificationType == null) {
			return null;
		}
		
		switch (notificationType) {
			case DEL_GROUP:
				description = context.getString(R.string.gc_notification_group_del);
				break;
			case DEL_MEMBER:
				String who = data.getData("data2");
				description = context.getString(R.string.gc_notification_deleted_simple, who);
				break;
			case JOIN_GROUP:
				description = context.getString(R.string.gc_notification_join_simple);
				break;
			case DEL_YOU:
				String byWho = getDisplayName(data);
				description = context.getString(R.string.gc_notification_deleted_local, byWho);
				break;
			case LEAVE_GROUP:
				description = context.getString(R.string.gc_notification_left_simple);
				break;
			case SUBJECT_CHANGE:
				if (data.isError()) {
					description = context.getString(R.string.gc_notification_subject_err, 
							data.getData("data1"), data.getData("data2"));
				} else {
					description = context.getString(R.string.gc_notification_subject_simple, 
							data.getData("data1"), data.getData("data2"));
				}
				break;
			default:
				// Subtypes not listed above return "empty", so getContentText drops the line
				// rather than falling back to the email string.
				description = "empty";
				break;
	
		}
		return description;
	}

	private static List<EventData> getChatContentAsEventDataList(Context context, SipUri uri, int chatType) {
		Cursor cursor = null;
		
		// 3 - local chat messages, 4 - group chat messages
		switch(chatType) {
			case 3:
				cursor = context.getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.Message.PROJECTION, 
						"number=?", new String [] {uri.getSearchEventReference()}, "timestamp");
				break;
			case 4:
				cursor = context.getContentResolver().query(EventsContract.GroupChat.CONTENT_JOIN_URI,
						EventsContract.GroupChat.JOINED_PROJECTION, "number=?", 
						new String [] {uri.getGroupChatId()}, "timestamp");
				break;
			default:
				break;
		}
		
		List<EventData> events = new ArrayList<EventData>();
		if (cursor != null && cursor.moveToFirst()) {
			int type;
			int subtype;
			IEventFactory factory;
			do {
				// Both projections above keep the type and subtype at the DataColumns indexes.
				type = cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX);
				subtype = cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX);
				// Rows whose type and subtype pair has no factory are skipped, so the email omits
				// them.
				factory = EventFactoryProvider.getFactoryByType(type, subtype);
				if (factory != null) {
					EventData event = factory.newData(cursor);
					events.add(event);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return events;
	}
	
	/**
	 * @param data event, which can be incoming or outgoing 
	 * @return own display name from settings for outgoing event or contact display name for incoming event
	 */
	private static String getNameForMessage(EventData data) {
		return data.isIncoming() ? getDisplayName(data) : VippieApplication.getSettings().getDisplayName();
	}

	/**
	 * If contact can't be found, return display name of event, or number/gcFrom if it is empty.
	 * If neither contact nor event is available, return empty string.
	 * 
	 *  @return contact display name, event display name or event number/gcFrom
	 */
	private static String getDisplayName(EventData data) {
		String displayName = "";
		Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(data, false);
		
		// If there is no contact and data is null, the empty string is returned. A stranger with
		// no stored name shows as the number, or as gcFrom for group chat events.
		if (contact != null) {
			displayName = TextUtils.isEmpty(contact.getDisplayName()) ? getNumber(data) : contact.getDisplayName();
		} else if (data != null) {
			displayName = data.getDisplayName();
			if (TextUtils.isEmpty(displayName)) {
				displayName = getNumber(data);
			}
		} 
		return displayName;
	}

	/**
	 * @return gcFrom if event is group chat, or number if not
	 */
	private static String getNumber(EventData data) {
		return data.isGroupChatType() ? data.getGcFrom() : data.getNumber();
	}
}
