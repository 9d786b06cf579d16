/*
 * Implements the SIP presence manager by combining SIP presence publish and subscribe with HTTP
 * calls to a web presence endpoint. Every web call goes through sendRequest, which posts a method
 * name and optional JSON parameters, and runs as a task on mExecutor, so the public methods return
 * before any network work happens. Buddy-list results go to phonebook storage and last-active
 * results to local file storage. Per-user changes reach registered receivers as broadcasts whose
 * action is the changed prefix plus the login. open starts the executor, close and onClose
 * unregister the shared receiver, and privacy settings are sent and fetched as JSON and reported
 * through the optional listener.
 */
package unique.packagename.features.presence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISipPresenceManager.ISipPresenceListener;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.data.LastActive;
import unique.packagename.features.presence.data.Status;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.FastPostHttp.FullResponse;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.rlmi.IRlmiPresenceStorage;
import unique.packagename.rlmi.RlmiFilePresenceStorage;
import unique.packagename.rlmi.RlmiPhonebookPresenceStorage;
import unique.packagename.rlmi.RlmiPresenceManager;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.LooperExecutor;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WebPresenceManager implements ISipPresenceManager{

    private static final String TAG = "WebPresenceManager";
    /**
     * Appended to the server base URI by sendRequest, so every web presence call goes to one
     * endpoint and is told apart only by the method field.
     */
    private static final String SUFIX_URL = "/presence";

    /**
     * Form field names: m carries the method name and pm carries the JSON parameters serialised to
     * a string.
     */
    private static final String METHOD = "m";
    private static final String PARAMETERS = "pm";

    private static final String LOGIN = "l";
    private static final String STATUS = "s";
    private static final String TEXT_STATUS = "ts";

    /**
     * Method names sent in the m field; the first three also serve as keys in the keyed execute
     * calls.
     */
    private static final String SET_LAST_ACTIVE = "setLastActive";
    private static final String GET_LAST_ACTIVE = "getLastActive";
    private static final String GET_BUDDY_STATUS = "getCompanyBuddyStatus";
    private static final String SET_STATUS = "setStatus";
    private static final String SET_TEXT_STATUS = "setTextStatus";
	private static final String SET_SETTINGS = "setSettings";
	private static final String GET_SETTINGS = "getSettings";

    /**
     * Account user-data key holding the MD5 of the last handled buddy-list body, used to skip an
     * unchanged response.
     */
    private static final String PRESENCE_LAST_MD5_HASH = "presence_hash";

    Context context;
    
    /**
     * Single executor for every network and SIP task queued here; open calls requestStart on it
     * before queuing anything.
     */
    private LooperExecutor mExecutor = new LooperExecutor();

	/**
	 * Buddy-list statuses are stored in the phonebook storage, while last-active lookups and the
	 * values replayed to later subscribers use the file storage.
	 */
	IRlmiPresenceStorage mPhoneBookPresenceStorage;
    IRlmiPresenceStorage mLocalPresenceStorage;
	private SettingsPrivacyListener mSettingsPrivacyListener;
    
    public WebPresenceManager(Context context){
        this.context = context;
        mPhoneBookPresenceStorage = new RlmiPhonebookPresenceStorage(context);
        mLocalPresenceStorage = new RlmiFilePresenceStorage(context);
    }

    final FullResponse sendRequest(String method, JSONObject parameters){
        return sendRequest(method, parameters, null);
    }

    /**
     * Builds the form body and returns the full response directly; every caller here invokes it
     * from inside a task queued on mExecutor. Example: SET_STATUS with {"s":"busy"} posts
     * m=setStatus and pm={"s":"busy"}, while null parameters send only the m field.
     */
    final FullResponse sendRequest(String method, JSONObject parameters, List<FastPostHttpHeader> headers){
        final FastPostHttpUserAuth http = new FastPostHttpUserAuth();

        List<NameValuePair> data = new ArrayList<NameValuePair>(1);
        data.add(new BasicNameValuePair(METHOD, method));
        if(parameters!=null)
            data.add(new BasicNameValuePair(PARAMETERS, parameters.toString()));
        FullResponse response = http.requestFullResponse(data, VippieApplication.getWAServersProvider().createUri(SUFIX_URL), headers);
        return response;
    }

    /**
     * Account user-data keys: the expiry as epoch milliseconds, and the server Date value from the
     * last successful buddy-list fetch.
     */
    private static final String ACC_PRESENCE_EXPIRE = "pres_expire";
    private static final String ACC_PRESENCE_LAST_DATE = "pres_last_date";

    /**
     * Reference count of presence-changed registrations per URI; an entry exists only while its
     * count is at least one.
     */
    private Map<SipUri,Integer> mSubscribers = new HashMap<SipUri, Integer>();

    /**
     * Tells the server the user is active now. It is sent on open and close, with no parameters.
     */
    private void sendSetLastActive(){
        mExecutor.execute(SET_LAST_ACTIVE, 4000, new Runnable() {
            @Override
            public void run() {
                FullResponse response = sendRequest(SET_LAST_ACTIVE, null);
                Log.d(TAG, "method:"+SET_LAST_ACTIVE+" response:" +response.response);
            }
        });
    }

    /**
     * Entry without extra headers, used by the presence broadcast receiver.
     */
    final void sendGetLastActive(String login)throws JSONException{
        sendGetLastActive(login, null);
    }

    /**
     * The JSON is built before queuing, so a JSONException from put reaches the caller. The queued
     * task parses the reply into a LastActive, saves it in local storage under the login, and
     * broadcasts it. If the reply is not valid JSON or fails to parse, nothing is stored or
     * broadcast.
     */
    private void sendGetLastActive(final String login, final List<FastPostHttpHeader> headers)throws JSONException{
        final JSONObject jsonData = new JSONObject();
        jsonData.put(LOGIN, login);
        try {
            mExecutor.execute(GET_LAST_ACTIVE, 1000, new Runnable() {
                @Override
                public void run() {
                    FullResponse response = sendRequest(GET_LAST_ACTIVE, jsonData, headers);
                    Log.d(TAG, "method:"+GET_LAST_ACTIVE+" response:" +response.response);
                    try {
                        JSONObject jo = new JSONObject(response.response);
                        LastActive info = new LastActive(jo);
                        Map<String, PresenceInfo> pi = new HashMap<String, PresenceInfo>();
                        pi.put(login, info);
                        mLocalPresenceStorage.storePresenceInfo(pi);
                        notifyActiveChanged(login, info.getPresenceStatus(), info.getPresenceTimestamp());
                    } catch (JSONException e) {
                    } catch (ParseException e) {
                    }
                }
            });
        }
        catch(Exception e) {
            Log.w("WebPresence", e);
        }
    }

    /**
     * Maps the numeric status to the server's text: 2 becomes online, 5 busy, 4 away, and any
     * other value, such as 0, logged out. The request is then queued.
     */
    private void sendSetStatus(final int presenceStatus){
        try {
            final JSONObject jsonData = new JSONObject();
            switch (presenceStatus) {
                case 2:
                    jsonData.put(STATUS, "online");
                    break;
                case 5:
                    jsonData.put(STATUS, "busy");
                    break;
                case 4:
                    jsonData.put(STATUS, "away");
                    break;
                default:
                    jsonData.put(STATUS, "logged out");
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    FullResponse response = sendRequest(SET_STATUS, jsonData);
                    Log.d(TAG, "method:" + SET_STATUS + " response:" + response.response);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse json", e);
        }
    }
    
    /**
     * Queues the free-text status as the ts parameter; a failure while building the JSON is only
     * logged.
     */
    private void sendSetTextStatus(final String text){
        try {
            final JSONObject jsonData = new JSONObject();
            jsonData.put(TEXT_STATUS, text);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    FullResponse response = sendRequest(SET_TEXT_STATUS, jsonData);
                    Log.d(TAG, "method:"+SET_TEXT_STATUS+" response:"+response.response);
                }
            });
        }
        catch (Exception e) {
            Log.w("WebPresence", e);
        }
    }

    /**
     * Fetches the statuses of all buddies, but only once the stored expiry has passed. The whole
     * flow runs inside one queued task, and a missing account manager or account skips it.
     */
    private void sendGetBuddyListStatus(){
        mExecutor.execute(GET_BUDDY_STATUS, 3000, new Runnable() {
            @Override
            public void run() {
                AccountManager am = AccountManager.get(context);
                Account account = Authenticator.getAccount(context);
                if(am != null && account != null){
                    if(isLastCheckExpired(am, account)) {
                        // The Date saved from the last good response is sent back as
                        // If-Modified-Since, the standard HTTP conditional request header.
                        final List<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>();
                        final String lastCheckDate = am.getUserData(account, ACC_PRESENCE_LAST_DATE);
                        if(!TextUtils.isEmpty(lastCheckDate)){
                            headers.add(new FastPostHttpHeader("If-Modified-Since", lastCheckDate));
                        }
                        FullResponse response = sendRequest(GET_BUDDY_STATUS, null, headers);
                        // On any non-200 status, the saved date, expiry and hash stay untouched,
                        // so the next call repeats the same conditional request.
                        if(response.httpResponse!=200){
                            Log.w(TAG, "get buddy list wrong response status:"+response.httpResponse);
                        }
                        else {
                            Log.d(TAG, "get buddy list lastCheckDate:" + lastCheckDate + "|date:" + response.date + "|expires:" + response.expires);
                            if(!TextUtils.isEmpty(response.date)) {
                                am.setUserData(account, ACC_PRESENCE_LAST_DATE, response.date);
                            }
                            // An expires value of -1 is not saved, which leaves the previous
                            // expiry in place.
                            if(!TextUtils.isEmpty(response.expires) && !"-1".equals(response.expires)) {
                                saveExpireDate(am, account, response.expires);
                            }
                            if(!TextUtils.isEmpty(response.response)) {
                                // Identical bodies are detected by MD5; when the hash matches the
                                // stored one, parsing and storage are skipped.
                                boolean handle = true;
                                final String md5 = am.getUserData(account, PRESENCE_LAST_MD5_HASH);
                                String newMd5 = StringUtils.md5(response.response);
                                if(!StringUtils.isNullOrEmpty(md5) && md5.equals(newMd5)){
                                    handle = false; //the same we dont need to handle it
                                }

                                if(handle) {
                                    Log.d(TAG, "get buddy response: " + response.response);
                                    // The new hash is saved before parsing, so a body that then
                                    // fails to parse is also skipped the next time it arrives
                                    // unchanged.
                                    am.setUserData(account, PRESENCE_LAST_MD5_HASH, newMd5);
                                    try {
                                        JSONArray array = new JSONArray(response.response);
                                        // Each array element becomes a Status keyed by login. The
                                        // entry for the user's own login also updates the
                                        // profile's text, avatar timestamp and video data, which
                                        // are committed at once.
                                        String myLogin = MyProfileProvider.getProfile().getLogin();
                                        Map<String, PresenceInfo> pi = new HashMap<String, PresenceInfo>();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jo = array.getJSONObject(i);
                                            Status info = new Status(jo);
                                            pi.put(info.login, info);

                                            if(myLogin.equals(info.login)){
                                                IMyProfileEditor editor = MyProfileProvider.getProfile().edit();
                                                editor.setPresenceText(info.getPresenceText());
                                                editor.setAvatarTimestamp(info.avatarLastChange);
                                                updateMyProfileVideo(editor, info);
                                                editor.commitAndNotify(context);
                                            }
                                        }

                                        // All parsed statuses are stored together after the loop;
                                        // a JSONException anywhere drops the whole batch.
                                        mPhoneBookPresenceStorage.storePresenceInfo(pi);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only when the server's video timestamp differs from the profile's. It deletes the local
     * video file, evicts the thumbnail URL and the file video path from the image cache, and
     * records the new timestamp. The video file ID becomes the user's own login when a video
     * exists, and empty otherwise. The caller commits the editor.
     */
    final void updateMyProfileVideo(IMyProfileEditor editor, Status info){
        IMyProfile profile = MyProfileProvider.getProfile();
        if(profile.getVideoTimestamp() != info.getVideoProfileLastChange()){
            String myLogin = VippieApplication.getSettings().getUserName();
            StringBuilder builder = new StringBuilder(VippieApplication.getWAServersProvider().createUri("avatar/video/thumbnail"));
            builder.append("/");
            builder.append(myLogin);
            File videoFile = new File(profile.getVideoUri());
            if(videoFile.exists()){
                videoFile.delete();
            }
            String thumbStr = builder.toString();
            String videoStr = "file:/"+ AvatarManager.getFileContactVideo(myLogin).getPath();
            AppImageLoader.getInstance().removeFromCache(thumbStr);
            AppImageLoader.getInstance().removeFromCache(videoStr);
            editor.setProfileVideoTimestamp(info.getVideoProfileLastChange());
            if(info.hasVideoProfile) {
                editor.setVideoFileID(myLogin);
            }
            else {
                editor.setVideoFileID("");
            }
        }
    }

    /**
     * Parses the UTC expires value and stores it as epoch milliseconds. A time already in the past
     * is replaced by now plus five minutes; for example, a past value read at 12:00 stores the
     * millis of 12:05. A parse failure keeps the old stored value.
     */
    final void saveExpireDate(AccountManager am, Account account, String expires){
        Date expirationTime = null;
        try {
            expirationTime = DateAndTimeFormater.parseToDateFromUTC(expires);
            if(expirationTime.before(Calendar.getInstance().getTime())){
                Log.w(TAG, "Wrong expiration time. Set expiration to 5 minutes by default");
                Calendar checkTime = Calendar.getInstance();
                checkTime.add(Calendar.MINUTE, 5);
                expirationTime = checkTime.getTime();
                am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(expirationTime.getTime()));
            }
            else {
                am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(expirationTime.getTime()));
            }
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }
    }

    /**
    * @return true if expired
    */
    final boolean isLastCheckExpired(AccountManager am, Account account){
        // Defaults to expired, so a missing or unparseable value allows a fetch; only a stored
        // time strictly after now returns false.
        boolean ret = true;
        String expire = am.getUserData(account, ACC_PRESENCE_EXPIRE);
        if(!TextUtils.isEmpty(expire)){
            try {
                Date expirationTime = new Date(Long.parseLong(expire));
                if(expirationTime.after(Calendar.getInstance().getTime())){
                    ret = false;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Wrong expiration time. Return isLastCheckExpired as true");
            }
        }
        return ret;
    }

    @Override
    public void onAccounts(ISipManager sipManager) {

    }

    @Override
    public void onContacsChanged() {
        // Any contact change triggers a buddy-list fetch, still gated by the stored expiry.
        sendGetBuddyListStatus();
    }

    @Override
    public void onOpen(ISipManager sipManager) {
        // Registers the shared receiver for both presence actions, although onReceive acts only on
        // ACTION_SIP_PRESENCE; any exception from registering is only logged.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WebPresenceManager.ACTION_SIP_PRESENCE);
        filter.addAction(WebPresenceManager.ACTION_SIP_PRESENCE_NOTIFY);

        try {
            context.registerReceiver(mPresenceReceiver,  new IntentFilter(filter));
        } catch (Exception e) {
            Log.w(TAG, "Error registering presenceReceiver for presences- already registered?"+e);
        }
    }

    @Override
    public void onReady(ISipManager sipManager) {

    }

    @Override
    public void onClose(ISipManager sipManager) {
        // Only unregisters the receiver; unlike close, it sends no last-active update.
        release();
    }

    @Override
    public void onRegistrationStarted(ISipManager sipManager) {

    }

    @Override
    public void onRegistrationResult(ISipManager sipManager, int rc, int previousRegistrationState, String message) {
        // Publishes only on the transition into a 200 result, so a repeated 200 with an unchanged
        // state does not republish.
        if(previousRegistrationState != rc && rc == 200){
            publishMyPresence();
        }
    }

    private static final String ACTION_SIP_PRESENCE = "com.jalvatra.vippie2.SIP_PRESENCE";

    private static final String ACTION_SIP_PRESENCE_NOTIFY = "com.jalvatra.vippie2.SIP_PRESENCE_NOTIFY";

    /**
     * Called from PublishMyPresenceTask on the executor; failures from the SIP service are logged
     * and swallowed.
     */
    static void publishMyPresenceBlocking(int presenceStatus, String presenceText){
        try {
            SipManager.getService().publishMyPresence(presenceStatus, presenceText);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void addPresenceListener(ISipPresenceListener listener) {

    }

    @Override
    public PresenceInfo getPresenceInfo(SipUri uri, long timestamp) {
        // Looks up the URI's user part in phonebook storage; a null URI yields the shared null
        // presence info.
        if(uri!=null)
            return mPhoneBookPresenceStorage.getPresenceInfo(uri.getUser(), timestamp);

        return getNullPresenceInfo();
    }

    @Override
    public void refreshAllPresences() {
        // Same gated fetch as a contact change, so an unexpired stored time still prevents a
        // request.
        sendGetBuddyListStatus();
    }

    @Override
    public void registerPresenceChangedReceiver(Context context, SipUri uri, long timestamp,BroadcastReceiver receiver) {
        Log.d(TAG, "registerPresenceChangedReceiver on uri:" + uri);

        // The action is PRESENCE_CHANGED plus the user part, the same string notifyActiveChanged
        // builds, so each receiver hears only about its own user.
        context.registerReceiver(receiver, new  IntentFilter(PRESENCE_CHANGED + uri.getUser()));

        subscribe(uri, timestamp);
    }

    @Override
    public void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver) {
        Log.d(TAG, "unregisterPresenceChangedReceiver from uri:" + uri);
        // The receiver is unregistered before the count drops, and the SIP unsubscribe is queued
        // only when the last registration for the URI goes away.
        context.unregisterReceiver(receiver);

        unSubscribe(uri);
    }

    @Override
    public void removePresenceListener(ISipPresenceListener listener) {

    }

    @Override
    public void publishMyPresence(){
        publishMyPresence(false, false);
    }

    @Override
    public void publishMyPresence(boolean sendSetStatus, boolean sendSetTextStatus) {
        IMyProfile profile = MyProfileProvider.getProfile();
        if (sendSetStatus) {
            sendSetStatus(profile.getPresenceStatus());
        }
        if (sendSetTextStatus) {
            sendSetTextStatus(profile.getPresenceText());
        }

        mExecutor.execute(new PublishMyPresenceTask(profile.getPresenceStatus(), profile.getPresenceText()));
    }

    private PresenceInfo getNullPresenceInfo() {
        return RlmiPresenceManager.NULL_PRESENCE_INFO;
    }

    @Override
    public void open() {
        // The executor is started before the first tasks are queued. Then the user is marked
        // active, buddies are fetched and the receiver is registered.
        mExecutor.requestStart();
        sendSetLastActive();
        sendGetBuddyListStatus();
        init();
    }

    private synchronized void init(){

        try {
            context.registerReceiver(mPresenceReceiver,  new IntentFilter(ACTION_SIP_PRESENCE));
        } catch (Exception e) {
            Log.w(TAG, "Error registering presenceReceiver for presences- already registered?"+e);
        }

    }

    @Override
    public void close() {
        // Last-active is queued before release; the receiver is removed, but the executor is not
        // stopped here.
        sendSetLastActive();
        release();
    }

    /**
     * Action prefix and extra keys used in presence-changed broadcasts.
     */
    private static final String PRESENCE_CHANGED = "onPresenceChanged:";
    private static final String PRESENCE_CHANGED_STATUS_EXTRA = "onPresenceChangedStatusExtra";
    private static final String PRESENCE_CHANGED_TIMESTAMP_EXTRA = "onPresenceChangedTimestampExtra";
    /**
     * Broadcasts a status change to receivers registered for that login. The timestamp extra is
     * added only when it is positive, so a lastActive of 0 leaves receivers without it.
     */
    final void notifyActiveChanged(String login, int presenceStatus, long lastActive){
        Log.d(TAG, "notifyActiveChanged:"+login+" status:"+presenceStatus+" timestamp:"+lastActive);

        Intent intent = new Intent(PRESENCE_CHANGED + login);
        intent.putExtra(PRESENCE_CHANGED_STATUS_EXTRA, presenceStatus );
        if(lastActive > 0)
            intent.putExtra(PRESENCE_CHANGED_TIMESTAMP_EXTRA, lastActive );

        context.sendBroadcast(intent);
    }



    /**
     * The first registration for a URI queues the SIP subscribe and sets the count to 1. Later
     * ones only increment the count and replay the locally cached info at once. Example: the count
     * goes from 0 to 1 with a subscribe task, then from 1 to 2 with an immediate broadcast.
     */
    private void subscribe(SipUri uri, long timestamp){
        Integer value = mSubscribers.get(uri);
        int val = value!=null?value:0;
        if(val == 0){
            mExecutor.execute(new SubscribeForUserPresenceTask(this, uri, true));
            mSubscribers.put(uri, 1);
        }else{
            val++;
            mSubscribers.put(uri, val);

            PresenceInfo presenceInfo = mLocalPresenceStorage.getPresenceInfo(uri.getUser(), timestamp);
            notifyActiveChanged(uri.getUser(), presenceInfo.getPresenceStatus(), presenceInfo.getPresenceTimestamp());
        }
    }

    /**
     * Decrements the count; from 1 it queues the SIP unsubscribe and removes the entry, and a URI
     * with no entry is ignored.
     */
    private void unSubscribe(SipUri uri){
        Integer value = mSubscribers.get(uri);
        int val = value!=null?value:0;
        if(val > 1){
            val--;
            mSubscribers.put(uri, val);
        }else if(val == 1){
            mExecutor.execute(new SubscribeForUserPresenceTask(this, uri, false));
            mSubscribers.remove(uri);
        }
    }

    /**
     * Turns a SIP presence event carrying EXTRA_URI into a web last-active lookup for that user;
     * any other action, including the notify action, is ignored.
     */
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACTION_SIP_PRESENCE.equals(intent.getAction())){
                try {
                    String strUri = intent.getStringExtra("EXTRA_URI");
                    SipUri uri = SipUri.parse(strUri);
                    sendGetLastActive(uri.getUser());
                } catch (JSONException e) {
                    Log.e(TAG, "Problem sending web presence refresh action", e);
                }
            }
        }
    };

    /**
     * Exceptions, such as the one Android throws when unregistering a receiver that is not
     * registered, are logged and ignored, so close and onClose may both run.
     */
    private synchronized void release(){
        try {
            context.unregisterReceiver(mPresenceReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Unregistering presence receiver");
        }
    }

	@Override
	public void setSettingsPrivacyListener(SettingsPrivacyListener l) {
		// Replaces any earlier listener; null turns all privacy callbacks into no-ops.
		mSettingsPrivacyListener = l;
	}

	@Override
	public void sendSettingsPrivacy(Privacy p) {
		try {
			// Privacy is serialised with Gson and rewrapped as a JSONObject so that sendRequest
			// can send it as the pm parameter. A failure here reports an empty response to the
			// listener on the caller's thread.
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			String json = gson.toJson(p);
			final JSONObject jsonData = new JSONObject(json);
			
			mExecutor.execute(new Runnable() {
	                @Override
	                public void run() {
	                    FullResponse response = sendRequest(SET_SETTINGS, jsonData);
	                    // Only HTTP 200 counts as success, and the listener is called from inside
	                    // the queued task.
	                    if (response.httpResponse == 200) {
	                    	handleSendSettingsPrivacyResponseSuccessful();
	                    } else {
	                    	onErrorSettingsPrivacy(response);
	                    }
	                    Log.i(TAG,"WebPresence: setSettings response: "+response.response);
	                }
	            });
		} catch (Exception e) {
			Log.w("WebPresence", e);
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
	}

	@Override
	public void getSettingsPrivacy() {
		try {
			mExecutor.execute(new Runnable() {
	                @Override
	                public void run() {
	                	FullResponse response = sendRequest(GET_SETTINGS, null);
	                    if (response.httpResponse == 200) {
	                    	GsonBuilder builder = new GsonBuilder();
	            			Gson gson = builder.create();
	            			Privacy p;
	            			try {
	            				// A body that Gson cannot decode is reported as an error and
	            				// returns early, which skips the response log.
	            				p =gson.fromJson(response.response, Privacy.class);
	            			} catch (JsonParseException e) {
	            				Log.w(TAG, "WebPresence: cannot decode getSettings response", e);
	            				onErrorSettingsPrivacy(response);
	            				return;
	            			}
	                    	handleGetSettingsPrivacyResponse(p);
	                    } else {
	                    	onErrorSettingsPrivacy(response);
	                    }
	                    Log.i(TAG,"WebPresence: getSettings response: "+response.response);
	                }
	            });
		} catch (Exception e) {
			Log.w("WebPresence", e);
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
	}
	
	/**
	 * These three helpers forward to the listener only if one is set, so results are dropped when
	 * none is set.
	 */
	final void handleGetSettingsPrivacyResponse(Privacy p){
		if (mSettingsPrivacyListener!=null)
			mSettingsPrivacyListener.handleGetResponse(p);
	}
	
	final void onErrorSettingsPrivacy(FullResponse response){
		if (mSettingsPrivacyListener!=null)
			mSettingsPrivacyListener.onError(response);
	}
	
	final void handleSendSettingsPrivacyResponseSuccessful(){
		if (mSettingsPrivacyListener!=null)
			mSettingsPrivacyListener.handleSendResponseSuccessful();
	}

    /**
     * Queues each kind of web request once, using fixed sample values.
     */
    public void test(){
        sendGetBuddyListStatus();
        sendSetLastActive();
        try {
            sendGetLastActive("1234567");
            sendSetTextStatus("test anna nowak teraz dziala");
        } catch (JSONException e) {
            Log.e(TAG, "Problem sending w pweb presence action", e);
        }
    }

    /**
     * Listener for receiving responses for settings privacy
     */
    public interface SettingsPrivacyListener {

    	/**
    	 * this the case when send SendSettingsPrivacy was successful
    	 */
    	void handleSendResponseSuccessful();
    	/**
    	 * method fire after each call GetSettingsPrivacy method
    	 * @param p class of last settings privacy
    	 */
    	void handleGetResponse(Privacy p);
    	/**
    	 * error sending or getting a settings privacy information
    	 */
    	void onError(FullResponse response);
    	
    }
}
