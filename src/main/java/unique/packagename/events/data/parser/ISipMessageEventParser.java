package unique.packagename.events.data.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * Adds SIP body handling. callerInfo may be null, as when GroupChatEventDataParser.parse passes
 * it.
 */
public interface ISipMessageEventParser extends IEventParser {

	/**
	 * 
	 * @param body
	 * @return true if this body is supported by parser
	 */
	boolean matchBodyTo(String body);

	/**
	 * 
	 * @param data
	 * @param body
	 * @return parsed message body or null!
	 */
	String parseBody(EventData data, String body, SipUri callerInfo);

}
