/*
 * Read-only view of a call's identity, direction, timing and media state, with flags for ringing,
 * held, muted, video and conference. It also lets callers register audio quality listeners.
 * Conference implements it through AbstractSipCall, where several of these flags are fixed.
 */
package com.jalvatra.sip;

import com.jalvatra.media.audio.quality.CallIndicator;

public interface Call
{	
    public SipUri getUri();
    public int getMediaState();
    public int getDirection();
    public boolean isSecure();
	
	public long getStartTime();
	
	public boolean isIncoming();
    
    public void addAudioListener(CallIndicator listener);
    
    public void removeAudioListener(CallIndicator listener);
    
    public int getState();
    
    public boolean isEstablishing();
    
    public boolean isRinging();
    
    public boolean isHeld();
    
    public boolean isMuted();
    
    public boolean isEncrypted();
    
    public boolean isConference();
    
    public boolean isVideo();
    
    public boolean isVideoEnabled();
    
    /**
     * Check if call is disconnected.
     */
    public boolean isFinished();
    
    /**
	 * Detailed info about Call
	 */
	public String describe();

	public int getDuration();
	
	public boolean isConnected();
	
}
