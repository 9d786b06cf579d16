/*
 * Declares the operations another component can invoke on the SIP service over a Binder
 * connection. These cover account configuration, registration and lookup; per-call control such as
 * answer, hold, mute, transfer and messages; audio routing; and codec priorities. Extending
 * IInterface lets SipServiceStub.asInterface return it, and every method may throw RemoteException
 * because the implementation can run in another process. Each method has its own transaction code
 * in SipServiceStub, whose onTransact reads the parameters in the order declared here.
 */
package com.jalvatra.vippie2.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {
	public void stopAll() throws RemoteException;

	/**
	 * The stub reads these eight parameters in declaration order, so reordering them here also
	 * requires the same change in onTransact.
	 */
	public void configureAccount(String host, String port, String protocol,
			int regTimeout, String stunServer, String rport, boolean enabled,
			boolean overrideAudioDest) throws RemoteException;

	public void setCallVolume(int callId, int volume) throws RemoteException;

	public void setCallMuted(int callId, boolean muted) throws RemoteException;

	public void setSpeakerOn(boolean on) throws RemoteException;

	/**
	 * Both boolean flags are sent as ints. The stub writes the returned int after the success
	 * marker.
	 */
	public int registerAccount(String user, boolean track, boolean hidePresence)
			throws RemoteException;

	public int registerAccountWithDomain(String user, boolean track,
			String domain) throws RemoteException;

	public int getAccountStatus(String user, boolean track)
			throws RemoteException;

	public void removeAccount(String user) throws RemoteException;

	public boolean isCallActive(int callId) throws RemoteException; 

	public String getCallNumber(int callId) throws RemoteException; 
	
	public void hangUpCall(int callId) throws RemoteException;

	public int findAccountByUser(String user, boolean track)
			throws RemoteException;

	/**
	 * This is the only method that returns a float; the stub sends it with writeFloat, so the
	 * reader must use readFloat.
	 */
	public float getCallQuality(int callId) throws RemoteException;

	public void setCallLabel(int callId, String label) throws RemoteException;

	public void setCallHold(int callId, boolean hold) throws RemoteException;

	public void setCallRecording(int callId, boolean enabled)
			throws RemoteException;

	public void setCallVideo(int callId, boolean enabled) throws RemoteException;

	public boolean matchesAccount(String host, String port, String realm,
			String user) throws RemoteException;

	/**
	 * The stub reads these five strings in sequence, so a wrong order would swap values such as
	 * user and username without any error.
	 */
	public boolean matchesAccountWithPort(String host, String port,
			String realm, String user, String username) throws RemoteException;

	public int getRegistrationState() throws RemoteException; 
	
	public int findAccountIndex(String recipient) throws RemoteException; 
	
	public int findCallByName(int call, String name) throws RemoteException; 

	public boolean isNetworkAvailable() throws RemoteException;

	public void setMicMuted(boolean enabled) throws RemoteException;

	public void holdCall(int call) throws RemoteException;

	public void answerCall(int call) throws RemoteException;

	public void declineCall(int call) throws RemoteException;

	public void transferCall(int call) throws RemoteException;

	public void sendMessage(int call, String text, int priority)
			throws RemoteException;

	public void setCodecPriority(String codecName, int bitRate, int priority)
			throws RemoteException;
	
	public int getCodecPriority(String codecName)
			throws RemoteException;
}
