package com.jalvatra.sip;

import com.jalvatra.util.Logger;

public class ContentTypeHandler {

	public static void dispatch(SipSession session, SipMessage message) {
		ContentHandler handler = null;
		String content = message.getBody();
		String contentType = message.getContentType();

		if(content != null && content.startsWith("SIPLINK_COMMAND")) {
			// The command path requires the session manager to be an AbstractSiplinkManager;
			// otherwise this cast throws.
			AbstractSiplinkManager manager = (AbstractSiplinkManager)session.getSessionManager();

			Logger.warn("ContentTypeHandler: siplinkManager mMessage id set to:" + message.getId());

			String[] split = content.split("\r\n");
			for(int i1=0, i2=split.length; i1<i2 ; ++i1) {
				String string = split[i1];
				if(string == null || string.equals(""))
					continue;
				
				StatusLine line = AbstractSiplinkManager.parseCommand(string);

				// Every command except code 6 records the message id as the SIP address before it
				// is dispatched.
				if (line.getCode() != 6) {
					manager.setSipAddress(message.getId());
				}
		        
				manager.dispatchCommand(line);
		        
			}
		} 
		else if(contentType != null) { 
			contentType = contentType.trim().toLowerCase();
			if(contentType.startsWith("text/")) {
				handler = new MessageForwarder();
			}
			else if(contentType.startsWith("message/cpim")) {
				handler = new CpimCodec();
			}
			else {
				Logger.debug("ContentTypeHandler: unsuported content type: " + contentType);
			}
		}
		else {
			// no content type: treat as plain text
			handler = new MessageForwarder();		
		}
		
		if(handler != null)
			handler.handle(session, message);
	}
	
}
