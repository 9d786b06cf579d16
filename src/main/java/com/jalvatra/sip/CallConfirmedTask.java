/*
 * Runs on the executor after the dispatcher sees media state 4: listeners get onCallResumed, the
 * call's video is hidden, resumed and muted, and then the manager applies holdOtherCalls to its
 * current active call, which must not be null.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

class CallConfirmedTask implements Runnable
{
		final AbstractSipCallsManager manager;
		final AbstractSipCall call;
		
		CallConfirmedTask(AbstractSipCallsManager manager,AbstractSipCall call)
		{
			this.manager = manager;
			this.call = call;
		}
		
        @Override
        public void run()
        {
        	for (CallListener listener : (CopyOnWriteArraySet<CallListener>) manager.listeners)
            {
                listener.onCallResumed(call);
            }
            // A detached session makes getManager throw; this is logged and the hold step still
            // runs.
            try
            {
                VideoController videoController = ((AbstractSipCallsManager) manager).getManager()
                        .getVideoController();
                videoController.hideVideo(call);
                videoController.resumeVideo(call);
                videoController.muteVideo(call);
            }
            catch (Exception e)
            {
                Logger.errorWithCause("AbstractSipCallsManager onCallConfirmed: SipManager is null",
                        e);
            }
            ((AbstractSipCallsManager) manager).holdOtherCalls(((AbstractSipCallsManager) manager).activeCall);
        }
    }
