/*
 * Stand-in for the native PJSIP library (libpjsipjni) that PJSIPWrapper and SipRTCClient declare their
 * native methods for. Each JNI function only forwards to the static method of the same name and
 * signature in the Java engine stubs.sip.SipEngine, which speaks SIP over UDP through JAIN-SIP.
 */
#include <jni.h>

#define ENGINE "stubs/sip/SipEngine"

static jmethodID find(JNIEnv *e, jclass *c, const char *name, const char *sig) {
	*c = (*e)->FindClass(e, ENGINE);
	return *c ? (*e)->GetStaticMethodID(e, *c, name, sig) : NULL;
}

#define CALL(T, K, name, sig, ...) { jclass c; jmethodID m = find(e, &c, name, sig); \
	return m ? (T) (*e)->CallStatic##K##Method(e, c, m, ##__VA_ARGS__) : (T) 0; }
#define VOID(name, sig, ...) { jclass c; jmethodID m = find(e, &c, name, sig); \
	if (m) (*e)->CallStaticVoidMethod(e, c, m, ##__VA_ARGS__); }
#define PJ(T, name) JNIEXPORT T JNICALL Java_com_jalvatra_pjsipwrapper_PJSIPWrapper_##name
#define RTC(T, name) JNIEXPORT T JNICALL Java_com_jalvatra_calling_SipRTCClient_##name

PJ(jint, main)(JNIEnv *e, jclass k) CALL(jint, Int, "main", "()I")
PJ(jint, init)(JNIEnv *e, jclass k, jobject a0, jint a1, jstring a2, jboolean a3, jboolean a4, jboolean a5) CALL(jint, Int, "init", "(Ljava/lang/Object;ILjava/lang/String;ZZZ)I", a0, a1, a2, a3, a4, a5)
PJ(jint, create)(JNIEnv *e, jclass k) CALL(jint, Int, "create", "()I")
PJ(jint, release)(JNIEnv *e, jclass k) CALL(jint, Int, "release", "()I")
PJ(jint, registerAccount)(JNIEnv *e, jclass k, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jboolean a6, jboolean a7, jboolean a8, jstring a9) CALL(jint, Int, "registerAccount", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZZLjava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9)
PJ(jintArray, getAccounts)(JNIEnv *e, jclass k) CALL(jintArray, Object, "getAccounts", "()[I")
PJ(jint, removeAccount)(JNIEnv *e, jclass k, jint a0) CALL(jint, Int, "removeAccount", "(I)I", a0)
PJ(jint, subscribeForPresence)(JNIEnv *e, jclass k, jstring a0, jboolean a1) CALL(jint, Int, "subscribeForPresence", "(Ljava/lang/String;Z)I", a0, a1)
PJ(jint, publishMyPresence)(JNIEnv *e, jclass k, jint a0, jint a1, jstring a2) CALL(jint, Int, "publishMyPresence", "(IILjava/lang/String;)I", a0, a1, a2)
PJ(void, setIceEnabled)(JNIEnv *e, jclass k, jboolean a0) VOID("setIceEnabled", "(Z)V", a0)
PJ(void, setTurnServer)(JNIEnv *e, jclass k, jboolean a0, jstring a1, jstring a2, jstring a3, jstring a4) VOID("setTurnServer", "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a0, a1, a2, a3, a4)
PJ(void, setStunServer)(JNIEnv *e, jclass k, jstring a0) VOID("setStunServer", "(Ljava/lang/String;)V", a0)
PJ(void, setOutboundProxy)(JNIEnv *e, jclass k, jstring a0) VOID("setOutboundProxy", "(Ljava/lang/String;)V", a0)
PJ(void, setUserAgent)(JNIEnv *e, jclass k, jstring a0) VOID("setUserAgent", "(Ljava/lang/String;)V", a0)
PJ(void, setTransportSecurity)(JNIEnv *e, jclass k, jint a0, jint a1, jstring a2) VOID("setTransportSecurity", "(IILjava/lang/String;)V", a0, a1, a2)
PJ(void, setCodecPriority)(JNIEnv *e, jclass k, jstring a0, jint a1, jint a2) VOID("setCodecPriority", "(Ljava/lang/String;II)V", a0, a1, a2)
PJ(jint, setPresencePublish)(JNIEnv *e, jclass k, jboolean a0) CALL(jint, Int, "setPresencePublish", "(Z)I", a0)
PJ(void, setTunnelIP)(JNIEnv *e, jclass k, jstring a0) VOID("setTunnelIP", "(Ljava/lang/String;)V", a0)
PJ(void, setTunnelPort)(JNIEnv *e, jclass k, jint a0) VOID("setTunnelPort", "(I)V", a0)
PJ(void, setTunnelAddresses)(JNIEnv *e, jclass k, jstring a0, jint a1, jstring a2, jint a3, jstring a4, jint a5) VOID("setTunnelAddresses", "(Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;I)V", a0, a1, a2, a3, a4, a5)
PJ(void, addToConference)(JNIEnv *e, jclass k, jint a0) VOID("addToConference", "(I)V", a0)
PJ(void, removeFromConference)(JNIEnv *e, jclass k, jint a0) VOID("removeFromConference", "(I)V", a0)
PJ(jintArray, getCalls)(JNIEnv *e, jclass k) CALL(jintArray, Object, "getCalls", "()[I")
PJ(jint, getCurrentCall)(JNIEnv *e, jclass k) CALL(jint, Int, "getCurrentCall", "()I")
PJ(jint, makeCall)(JNIEnv *e, jclass k, jint a0, jstring a1, jboolean a2, jboolean a3) CALL(jint, Int, "makeCall", "(ILjava/lang/String;ZZ)I", a0, a1, a2, a3)
PJ(jint, makeCallToParking)(JNIEnv *e, jclass k, jint a0, jstring a1, jboolean a2, jstring a3) CALL(jint, Int, "makeCallToParking", "(ILjava/lang/String;ZLjava/lang/String;)I", a0, a1, a2, a3)
PJ(jint, answerCall)(JNIEnv *e, jclass k, jint a0, jint a1, jboolean a2) CALL(jint, Int, "answerCall", "(IIZ)I", a0, a1, a2)
PJ(jint, hangupCall)(JNIEnv *e, jclass k, jint a0) CALL(jint, Int, "hangupCall", "(I)I", a0)
PJ(jint, transferCall)(JNIEnv *e, jclass k, jint a0, jstring a1) CALL(jint, Int, "transferCall", "(ILjava/lang/String;)I", a0, a1)
PJ(jint, transferCalls)(JNIEnv *e, jclass k, jint a0, jint a1) CALL(jint, Int, "transferCalls", "(II)I", a0, a1)
PJ(jstring, getCallInfo)(JNIEnv *e, jclass k, jint a0) CALL(jstring, Object, "getCallInfo", "(I)Ljava/lang/String;", a0)
PJ(jstring, getCallLocalSDP)(JNIEnv *e, jclass k, jint a0) CALL(jstring, Object, "getCallLocalSDP", "(I)Ljava/lang/String;", a0)
PJ(jstring, getCallRemoteSDP)(JNIEnv *e, jclass k, jint a0) CALL(jstring, Object, "getCallRemoteSDP", "(I)Ljava/lang/String;", a0)
PJ(jint, dialDTMF)(JNIEnv *e, jclass k, jint a0, jstring a1, jint a2) CALL(jint, Int, "dialDTMF", "(ILjava/lang/String;I)I", a0, a1, a2)
PJ(jint, setCallHold)(JNIEnv *e, jclass k, jint a0, jboolean a1) CALL(jint, Int, "setCallHold", "(IZ)I", a0, a1)
PJ(jint, setCallVideo)(JNIEnv *e, jclass k, jint a0, jboolean a1) CALL(jint, Int, "setCallVideo", "(IZ)I", a0, a1)
PJ(jint, sendInfo)(JNIEnv *e, jclass k, jint a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) CALL(jint, Int, "sendInfo", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5)
PJ(jint, sendSMS)(JNIEnv *e, jclass k, jint a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6) CALL(jint, Int, "sendSMS", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6)
PJ(jint, sendPresenceSubscribeRequestResponse)(JNIEnv *e, jclass k, jint a0, jstring a1, jboolean a2) CALL(jint, Int, "sendPresenceSubscribeRequestResponse", "(ILjava/lang/String;Z)I", a0, a1, a2)
PJ(jint, rlmiSubscribeToList)(JNIEnv *e, jclass k, jint a0, jstring a1) CALL(jint, Int, "rlmiSubscribeToList", "(ILjava/lang/String;)I", a0, a1)
PJ(jint, rlmiUnsubscribeFromList)(JNIEnv *e, jclass k, jint a0, jstring a1) CALL(jint, Int, "rlmiUnsubscribeFromList", "(ILjava/lang/String;)I", a0, a1)
RTC(jboolean, isCallAllowed)(JNIEnv *e, jclass k, jint a0) CALL(jboolean, Boolean, "isCallAllowed", "(I)Z", a0)
RTC(jstring, onIncomingUiConnected)(JNIEnv *e, jclass k, jint a0) CALL(jstring, Object, "onIncomingUiConnected", "(I)Ljava/lang/String;", a0)
RTC(void, onLocalAnswerReady)(JNIEnv *e, jclass k, jint a0) VOID("onLocalAnswerReady", "(I)V", a0)
