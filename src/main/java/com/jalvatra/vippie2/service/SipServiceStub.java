/*
 * Receives Binder transactions for ISipService and turns each one into a call on the subclass's
 * implementation of that interface. onTransact matches the incoming code against the TRANSACTION
 * constants and checks the interface token. It then reads the arguments from the data parcel in a
 * fixed order, calls the method, and writes a success marker plus any result to the reply.
 * asInterface works in the other direction: given a binder, it returns the local object when it
 * lives in the same process, and otherwise wraps the binder in SipServiceProxy. Subclasses only
 * supply the ISipService methods.
 */
package com.jalvatra.vippie2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService {
	/**
	 * Each of the 32 interface methods has its own code, at offsets 0 to 31 above
	 * FIRST_CALL_TRANSACTION, with no repeats. The listing order differs from the numeric order,
	 * so a new method needs the next free offset, 32. The sending side must use the same number,
	 * or the call lands on a different case.
	 */
	static final int TRANSACTION_stopAll = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_configureAccount = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_setCallVolume = IBinder.FIRST_CALL_TRANSACTION + 17;
	static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_setCallMuted = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_setSpeakerOn = IBinder.FIRST_CALL_TRANSACTION + 21;
	static final int TRANSACTION_registerAccount = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_registerAccountWithDomain = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getAccountStatus = IBinder.FIRST_CALL_TRANSACTION + 28;
	static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION + 25;
	static final int TRANSACTION_isCallActive = IBinder.FIRST_CALL_TRANSACTION + 20;
	static final int TRANSACTION_getCallNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_hangUpCall = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_findAccountByUser = IBinder.FIRST_CALL_TRANSACTION + 29;
	static final int TRANSACTION_findAccountIndex = IBinder.FIRST_CALL_TRANSACTION + 30;
	static final int TRANSACTION_getCallQuality = IBinder.FIRST_CALL_TRANSACTION + 18;
	static final int TRANSACTION_setCallLabel = IBinder.FIRST_CALL_TRANSACTION + 16;
	static final int TRANSACTION_setCallHold = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_setCallRecording = IBinder.FIRST_CALL_TRANSACTION + 13;
	static final int TRANSACTION_setCallVideo = IBinder.FIRST_CALL_TRANSACTION + 19;
	static final int TRANSACTION_matchesAccount = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_matchesAccountWithPort = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_getRegistrationState = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_findCallByName = IBinder.FIRST_CALL_TRANSACTION + 27;
	static final int TRANSACTION_isNetworkAvailable = IBinder.FIRST_CALL_TRANSACTION + 22;
	static final int TRANSACTION_setMicMuted = IBinder.FIRST_CALL_TRANSACTION + 23;
	static final int TRANSACTION_holdCall = IBinder.FIRST_CALL_TRANSACTION + 24;
	static final int TRANSACTION_answerCall = IBinder.FIRST_CALL_TRANSACTION + 14;
	static final int TRANSACTION_declineCall = IBinder.FIRST_CALL_TRANSACTION + 15;
	static final int TRANSACTION_transferCall = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_setCodecPriority = IBinder.FIRST_CALL_TRANSACTION + 26;
	static final int TRANSACTION_getCodecPriority = IBinder.FIRST_CALL_TRANSACTION + 31;
	
	/**
	 * The constructor registers this string as the binder's interface token. Every case checks it
	 * with enforceInterface, and it is returned for INTERFACE_TRANSACTION, so a client built
	 * against a different string is rejected.
	 */
	static final String DESCRIPTOR = "com.jalvatra.vippie2.service.ISipService";
	
	public SipServiceStub() {
		// Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
		// find it for callers in the same process.
		this.attachInterface(this, DESCRIPTOR);
	}
	
	@Override
	public boolean onTransact(final int code, 
			final Parcel data, 
			final Parcel reply, 
			final int flags) throws RemoteException {
		switch (code) {
		// Answered without enforceInterface; the reply is just the descriptor string.
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			return true;
		case TRANSACTION_stopAll: {
			// enforceInterface reads the token the caller wrote first and throws SecurityException
			// if it differs from DESCRIPTOR.
			data.enforceInterface(DESCRIPTOR);
			this.stopAll();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_registerAccount: {
			data.enforceInterface(DESCRIPTOR);
			// writeNoException must come before the result, because the reader checks that marker
			// first. Example: a caller that writes "user1", 1, 0 gets registerAccount("user1",
			// true, false), and the returned int follows the marker.
			final int result = this.registerAccount(data.readString(), 0 != data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_configureAccount: {
			data.enforceInterface(DESCRIPTOR);
			// Eight values arrive in this order: host, port and protocol strings; the regTimeout
			// int; stunServer and rport strings; then enabled and overrideAudioDest as ints.
			this.configureAccount(data.readString(), 
					data.readString(), 
					data.readString(), 
					data.readInt(), 
					data.readString(), 
					data.readString(), 
					0 != data.readInt(), 
					0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_registerAccountWithDomain: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.registerAccountWithDomain(data.readString(), 0 != data.readInt(), data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_getRegistrationState: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.getRegistrationState();
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_hangUpCall: {
			data.enforceInterface(DESCRIPTOR);
			this.hangUpCall(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallMuted: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallMuted(data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getCallNumber: {
			data.enforceInterface(DESCRIPTOR);
			final String result = this.getCallNumber(data.readInt());
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_holdCall: {
			data.enforceInterface(DESCRIPTOR);
			this.holdCall(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_matchesAccount: {
			data.enforceInterface(DESCRIPTOR);
			final boolean result = this.matchesAccount(data.readString(), 
					data.readString(), 
					data.readString(), 
					data.readString());
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_matchesAccountWithPort: {
			data.enforceInterface(DESCRIPTOR);
			final boolean result = this.matchesAccountWithPort(data.readString(), 
					data.readString(), 
					data.readString(), 
					data.readString(), 
					data.readString());
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_sendMessage: {
			data.enforceInterface(DESCRIPTOR);
			// The order is call id, text, then priority. The string sits between two ints, so
			// swapping them on either side would misread every value.
			this.sendMessage(data.readInt(), data.readString(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallVolume: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallVolume(data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallHold: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallHold(data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallRecording: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallRecording(data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_answerCall: {
			data.enforceInterface(DESCRIPTOR);
			this.answerCall(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_declineCall: {
			data.enforceInterface(DESCRIPTOR);
			this.declineCall(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallLabel: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallLabel(data.readInt(), data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getCallQuality: {
			data.enforceInterface(DESCRIPTOR);
			// getCallQuality is the only float result, written with writeFloat instead of
			// writeInt.
			final float result = this.getCallQuality(data.readInt());
			reply.writeNoException();
			reply.writeFloat(result);
			return true;
		}
		case TRANSACTION_setCallVideo: {
			data.enforceInterface(DESCRIPTOR);
			this.setCallVideo(data.readInt(), 0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isCallActive: {
			data.enforceInterface(DESCRIPTOR);
			final boolean result = this.isCallActive(data.readInt());
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_setSpeakerOn: {
			data.enforceInterface(DESCRIPTOR);
			this.setSpeakerOn(0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isNetworkAvailable: {
			data.enforceInterface(DESCRIPTOR);
			final boolean result = this.isNetworkAvailable();
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_setMicMuted: {
			data.enforceInterface(DESCRIPTOR);
			this.setMicMuted(0 != data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_transferCall: {
			data.enforceInterface(DESCRIPTOR);
			this.transferCall(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_removeAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.removeAccount(data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCodecPriority: {
			data.enforceInterface(DESCRIPTOR);
			this.setCodecPriority(data.readString(), data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_findCallByName: {
			data.enforceInterface(DESCRIPTOR);
			// The int comes before the string here, which is the reverse of string-keyed lookups
			// such as findAccountByUser.
			final int result = this.findCallByName(data.readInt(), data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_getAccountStatus: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.getAccountStatus(data.readString(), 0 != data.readInt());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_findAccountByUser: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.findAccountByUser(data.readString(), 0 != data.readInt());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_findAccountIndex: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.findAccountIndex(data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_getCodecPriority: {
			data.enforceInterface(DESCRIPTOR);
			final int result = this.getCodecPriority(data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		default:
			// Unknown codes fall through to Binder.onTransact, which handles the platform's own
			// codes and returns false for any others.
			return super.onTransact(code, data, reply, flags);
		}
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}

	/**
	 * A null binder gives null. queryLocalInterface finds the object attached by the constructor
	 * only when the binder lives in this process. In that case the caller gets the stub itself and
	 * calls its methods directly, with no parceling. Otherwise, every call goes through a
	 * SipServiceProxy wrapping the binder.
	 */
	public static ISipService asInterface(final IBinder obj) {
		if (null == obj) {
			return null;
		}
		final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
		if ((null != iface) && (iface instanceof ISipService)) {
			return (ISipService)iface;
		}
		return new SipServiceProxy(obj);
	}
}
