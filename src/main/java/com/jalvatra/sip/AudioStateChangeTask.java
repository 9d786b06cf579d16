/*
 * Applies a media state change to one call's video: action 1 attaches the call, starts local then
 * remote video and refreshes its view, action 3 holds its video, and other actions do nothing.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class AudioStateChangeTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final int action;
	final AbstractSipCall call;
	
	AudioStateChangeTask(AbstractSipCallsManager manager, int action, AbstractSipCall call) {
		this.manager = manager;
		this.action = action;
		this.call = call;
	}

	@Override
	public void run() {
		// Failures here are logged and not rethrown.
		try {
			final VideoController vc = manager.getManager().getVideoController();
			switch(action) {
				case 1:
					vc.attach(call);
					vc.startLocalVideo(call);
					vc.startRemoteVideo(call);
					vc.updateView(call);
					break;
				case 3:
					vc.holdVideo(call);
					break;
				default:
					break;
			}
		} catch (final Exception e) {
			Logger.errorWithCause("AbstractSipCallsManager onCallAudioMediaStateChanged: SipManager is null", e);
		}
		
	}

}
