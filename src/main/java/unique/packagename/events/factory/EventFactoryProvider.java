package unique.packagename.events.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.parser.CallEventDataParser;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.data.parser.SiplinkEventDataParser;
import unique.packagename.events.data.parser.VoicemailEventDataParser;

/**
 * Hands out the factory of each event type (1 call, 2 voicemail, 3 message, 4 group chat) and
 * subtype, and the parsers of the history sync.
 */
public final class EventFactoryProvider {

    private static final MessageEventFactory MESSAGE_FACTORY = new MessageEventFactory();
    private static final GroupChatEventFactory GROUP_CHAT_FACTORY = new GroupChatEventFactory();
    private static final IEventFactory CALL_FACTORY = new CallEventFactory();
    private static final IEventFactory VOICEMAIL_FACTORY = new VoiceMailEventFactory();

    /** Subtype to factory, in the order of the list views' view types. */
    private static final Map<Integer, IEventFactory> MESSAGE_SUB_FACTORIES = new LinkedHashMap<Integer, IEventFactory>();
    private static final Map<Integer, IEventFactory> GROUP_CHAT_SUB_FACTORIES = new LinkedHashMap<Integer, IEventFactory>();

    private static final List<IEventParser> PRE_EVENT_SYNC_PARSERS = Arrays.<IEventParser>asList(
            new MessageEventDataParser(), new GroupChatEventDataParser(), new SiplinkEventDataParser());
    private static final List<IEventParser> EVENT_SYNC_PARSERS = Arrays.<IEventParser>asList(
            new CallEventDataParser(), new VoicemailEventDataParser());
    private static final List<IEventFactory> SIP_FACTORY_SUB_PARSERS = new ArrayList<IEventFactory>();

    static {
        IEventFactory[] attachments = { new LocationEventFactory(), new ImageAttachmentEventFactory(),
                new VideoAttachmentEventFactory(), new AudioAttachmentEventFactory(), new ContactVCardEventFactory(),
                new FileEventFactory(), new LinkEventFactory(), new StickerEventFactory() };
        MESSAGE_SUB_FACTORIES.put(0, new MessageThreadEventFactory());
        GROUP_CHAT_SUB_FACTORIES.put(0, GROUP_CHAT_FACTORY);
        // subtypes 1 to 8 in the order of the array
        for (int i = 0; i < attachments.length; i++) {
            MESSAGE_SUB_FACTORIES.put(i + 1, attachments[i]);
            GROUP_CHAT_SUB_FACTORIES.put(i + 1, attachments[i]);
            SIP_FACTORY_SUB_PARSERS.add(attachments[i]);
        }
        IEventFactory notifications = new GroupChatNotificationEventFactory();
        for (SubType subType : SubType.values()) {
            GROUP_CHAT_SUB_FACTORIES.put(subType.getSubtype(), notifications);
        }
    }

    private EventFactoryProvider() {
    }

    /**
     * Null for a type and subtype that no factory handles.
     */
    public static IEventFactory getFactoryByType(int type, int subtype) {
        switch (type) {
            case 1:
                return CALL_FACTORY;
            case 2:
                return VOICEMAIL_FACTORY;
            case 3:
                return MESSAGE_SUB_FACTORIES.get(subtype);
            case 4:
                return GROUP_CHAT_SUB_FACTORIES.get(subtype);
            default:
                return null;
        }
    }

    public static IBaseEventFactory getBaseEventFactory(int type) {
        return type == 4 ? GROUP_CHAT_FACTORY : MESSAGE_FACTORY;
    }

    public static Map<Integer, IEventFactory> getMessageSubEventTypeMap() {
        return MESSAGE_SUB_FACTORIES;
    }

    public static Map<Integer, IEventFactory> getGroupChatSubEventTypeMap() {
        return GROUP_CHAT_SUB_FACTORIES;
    }

    /** Parsers of the message records of the history, whose bodies the sub parsers then read. */
    public static Iterable<IEventParser> getPreEventSyncParsers() {
        return PRE_EVENT_SYNC_PARSERS;
    }

    /** Parsers of the other records of the history: calls and voicemails. */
    public static Iterable<IEventParser> getEventSyncParsers() {
        return EVENT_SYNC_PARSERS;
    }

    /** The subtype factories whose parsers recognise a message body (text is what is left). */
    public static Iterable<IEventFactory> getSipFactorySubParsers() {
        return SIP_FACTORY_SUB_PARSERS;
    }
}
