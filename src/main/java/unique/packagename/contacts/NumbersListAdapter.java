/*
 * Renders one list row per Phone of a contact, with the phone type label, the number, in-app call,
 * video and SMS buttons or an invite button, native call and SMS buttons, and per-number call and
 * SMS rates. getView inflates or reuses a row, caches its views in a ViewHolder, then runs
 * handleContactView: the in-app or invite branch first, then the shared fields and rate lookup,
 * then the native row. Rates come from mRatesMap, which is the caller's map and is read by
 * normalized number. Missing rates show progress bars and trigger checkRate, and setObtainedRate
 * stores answers by prefix. mIsCheckingRates gates whether stored rates are shown, and
 * resetRatesCheck clears it. mHandler switches a row to share mode.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler.RateInfo;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;

public class NumbersListAdapter extends BaseAdapter {

    private static final String TAG = "NumberListAdapter";

    private Phone[] mPhones;
    private LayoutInflater mLayoutInflater;
    private static final int MSG_UPDATE_VIEW_SHARE_MODE = 1;
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * builds the adapter. A MSG_UPDATE_VIEW_SHARE_MODE message must carry the row's ViewHolder in
     * obj.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_VIEW_SHARE_MODE:
                setShareFieldVisibility((ViewHolder) msg.obj);
                break;
            default:
                break;
            }
        }
    };
    /**
     * The constructor replaces this with the map it is given, so rates added by setObtainedRate go
     * into that caller's map instance.
     */
    public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();
    /**
     * Stays false until setupSmsCheckrate finds no rate for a row. While it is false, both rate
     * texts stay hidden even if the map already holds the number.
     */
    private boolean mIsCheckingRates = false;
    final Contact mContact;
    Activity mActivity;
    private boolean mIsVideoToChoosePossible;
    private ICheckRateHandler mCheckRateHandler;
    FoundUser mFoundUser;

    public NumbersListAdapter(final Activity activity, final Phone[] phones, final Contact contact,
            final HashMap<String, ICheckRateHandler.RateInfo> ratesMap, final FoundUser foundUser,
            final boolean isVideoToChoosePossible) {
        super();
        mRatesMap = ratesMap;
        mIsVideoToChoosePossible = isVideoToChoosePossible;
        mLayoutInflater = LayoutInflater.from(activity);
        mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        mActivity = activity;
        mPhones = phones;
        mContact = contact;
        mFoundUser = foundUser;
    }

    public void resetRatesCheck(){
        mIsCheckingRates=false; 
    }
    @Override
    public int getCount() {
        return mPhones.length;
    }

    @Override
    public Object getItem(final int position) {
        return mPhones[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Phone phone = (Phone) getItem(position);
        if (convertView == null) {
            // Inflated without a parent, so the list adds the row itself.
            convertView = mLayoutInflater.inflate(R.layout.contact_info_number_row_new, null);
            convertView.setFocusable(true);
            final ViewHolder holder = new ViewHolder();
            setupHolderViewsIds(convertView, holder);
            handleContactView(holder, phone, convertView);
            convertView.setTag(holder);
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            handleContactView(holder, phone, convertView);
        }

        return convertView;
    }

    private void setupHolderViewsIds(final View convertView, final ViewHolder holder) {
        holder.type = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
        holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);
        holder.mInviteLayout = (LinearLayout) convertView.findViewById(R.id.contact_info_invite_layout);
        holder.mInvite = (ImageView) convertView.findViewById(R.id.contact_info_invite_btn);
        // Starts hidden and is shown later only by setVippieFildsVisibility(false) or
        // setShareFieldVisibility.
        holder.mInviteLayout.setVisibility(View.GONE);

        holder.mFreeRow = (LinearLayout) convertView.findViewById(R.id.vippie_free_row);
        holder.mFreeCall = (ImageView) convertView.findViewById(R.id.vippie_freecall);
        holder.mFreeVideo = (ImageView) convertView.findViewById(R.id.vippie_freevid);
        holder.mFreeSms = (ImageView) convertView.findViewById(R.id.vippie_freesms);
        holder.mNativeRow = (LinearLayout) convertView.findViewById(R.id.contact_int_row);
        holder.mNativeCall = (LinearLayout) convertView.findViewById(R.id.contact_int_call);
        holder.mNativeSms = (LinearLayout) convertView.findViewById(R.id.contact_int_sms);
        holder.mCheckrateCallProgress = (ProgressBar) convertView.findViewById(R.id.contact_checkrate_call_progress);
        holder.mCheckrateSmsProgress = (ProgressBar) convertView.findViewById(R.id.contact_checkrate_sms_progress);
        holder.mCallRate = (TextView) convertView.findViewById(R.id.call_rate);
        holder.mSmsRate = (TextView) convertView.findViewById(R.id.sms_rate);
        holder.mShare = (LinearLayout) convertView.findViewById(R.id.contact_share);
    }

    private void handleContactView(final ViewHolder holder, final Phone phone, final View convertView) {
        // A phone counts as a non-subscriber number only when it is external and no search result
        // is attached. A FoundUser always gets the in-app buttons.
        if (phone.isExternal() && mFoundUser == null) {
            handleNonVippieNumberContactView(holder, phone, convertView);
            // The share area is hidden on every bind, so a recycled row never keeps share mode
            // from an earlier setShareFieldVisibility call.
            setFieldVisibility(false, holder.mShare);
        } else {
            setFieldVisibility(false, holder.mShare);
            handleVippieNumberContactView(holder, phone, convertView);
        }
        handleCommonContactViewFields(holder, phone);
        handleNativeNumberRows(holder, phone);
    }

    public void handleCommonContactViewFields(final ViewHolder holder, final Phone phone) {
        setNativeCallOnClickListener(holder, phone);
        setNativeSmsOnClickListener(holder, phone);
        setupCheckrate(holder, phone);
        holder.number.setText(phone.getUri().getUriString());
    }

    private void setupInvate(final ViewHolder holder, final Phone phone) {
        // This runs after setVippieFildsVisibility(false) has made the invite layout visible. For
        // a contact with exactly one phone it hides it again. Otherwise it only attaches the
        // listener.
        if (mContact.getPhones().size() == 1) {
            holder.mInviteLayout.setVisibility(View.GONE);
        } else {

            holder.mInvite.setOnClickListener(provideInviteOnClickListener(phone.getUri().getUriString()));

        }
    }

    private OnClickListener provideInviteOnClickListener(final String number) {
        return new OnClickListener() {

            @Override
            public void onClick(final View v) {
                invite(mActivity, number);
            }

        };
    }

    /**
     * Sends an invitation text to the given number through TellFriendUtils.tellBySms.
     */
    static void invite(final Activity activity, final String number) {
        final TellFriendUtils tellFriendUtils = new TellFriendUtils(activity);
        tellFriendUtils.tellBySms(number);
    }

    private void handleNonVippieNumberContactView(final ViewHolder holder, final Phone phone,
            final View convertView) {
        // case when this phone is not vippie subscriber
        // simply show typeName of phone here
        holder.type.setText(getPhoneTypeResorce(phone.getType(), phone.getTypeName()));

        setVippieFildsVisibility(holder, false);
        setupInvate(holder, phone);

        convertView.setVisibility(View.VISIBLE);
    }

    private void handleVippieNumberContactView(final ViewHolder holder, final Phone phone,
            final View convertView) {
        // case when this phone is vippie subscriber
        // show typeName of phone here
        holder.type.setText(getPhoneTypeResorce(phone.getType(), phone.getTypeName()));

        setFreeActionsOnCLickListeners(holder, phone);
        setVippieFildsVisibility(holder, true);

        // Don't display video button if video isn't possible
        if (!mIsVideoToChoosePossible) {
            // This only hides the button; nothing in this adapter shows it again on a recycled
            // row.
            holder.mFreeVideo.setVisibility(View.GONE);
        }

        convertView.setVisibility(View.VISIBLE);
    }

    private void handleNativeNumberRows(final ViewHolder holder, final Phone phone) {
        // Example: a non-external phone that isGsmCallable reports true shows the native row. With
        // a FoundUser whose phone number is empty, the row is hidden whatever the phone says.
        boolean isCallable = phone.isExternal() || phone.isGsmCallable();
        if (mFoundUser != null) {
            if (mFoundUser != null && TextUtils.isEmpty(mFoundUser.getPhoneNumber())) {
                isCallable = false;
            }
        }

        setNativeFildsVisibility(holder, isCallable);
    }

    private void setupCheckrate(final ViewHolder holder, final Phone phone) {
        final String num = phone.getNormalizedNumber();
        setupCallCheckrate(holder, num);
        setupSmsCheckrate(holder, num);
    }

    private void setupCallCheckrate(final ViewHolder holder, final String num) {
        // Example: on the first bind mIsCheckingRates is false, so the call rate is hidden here
        // even if mRatesMap holds the number. setupSmsCheckrate then sets the flag, and later
        // binds can show it.
        if (mIsCheckingRates && mRatesMap.containsKey(num)) {
            final RateInfo rateInfo = mRatesMap.get(num);
            // rateInfo.mRate is formatted as currency by Money.
            final String callRate = Money.getFormatedValueCurrency(rateInfo.mRate);
            holder.mCallRate.setText(callRate);
            holder.mCallRate.setVisibility(View.VISIBLE);
            holder.mCallRate.invalidate();
        } else {
            holder.mCallRate.setVisibility(View.GONE);
        }
    }

    private void setupSmsCheckrate(final ViewHolder holder, final String num) {
        if (mIsCheckingRates && mRatesMap.containsKey(num)) {
            final RateInfo rateInfo = mRatesMap.get(num);
            final String smsRateString = Money.getFormatedValueCurrency(rateInfo.mSmsRate);
            holder.mSmsRate.setText(smsRateString);
            holder.mSmsRate.setVisibility(View.VISIBLE);
            // Both progress bars are hidden only here, when a rate is found. The call-rate branch
            // never touches them.
            holder.mCheckrateCallProgress.setVisibility(View.GONE);
            holder.mCheckrateSmsProgress.setVisibility(View.GONE);
        } else {
            holder.mCheckrateCallProgress.setVisibility(View.VISIBLE);
            holder.mCheckrateSmsProgress.setVisibility(View.VISIBLE);
            holder.mCallRate.setVisibility(View.GONE);
            holder.mSmsRate.setVisibility(View.GONE);

            // Every bind of a row whose number is missing from the map sends a new request, even
            // when the flag is already true.
            mIsCheckingRates = true;
            // The request is made for the normalized number with "int" put in front. For example,
            // normalized "48123" is checked as "int48123".
            checkRate("int" + num);
        }
    }

    protected final void checkRate(final String number) {
        // An empty or null number sends no request.
        if (number == null || number.length() == 0) {
            return;
        }

        try {
            final AndroidSettings settings = VippieApplication.getSettings();
            // The check uses the stored account user name and password. Any exception is only
            // logged, so the row keeps showing its progress bars.
            mCheckRateHandler.check(mActivity, settings.getUserName(), settings.getPassword(), number);
        } catch (final Exception exc) {
            Log.e(TAG, "", exc);
        }
    }

    private void setNativeFildsVisibility(final ViewHolder holder, final boolean isForegin) {
        setFieldVisibility(isForegin, holder.mNativeRow);
    }

    private void setVippieFildsVisibility(final ViewHolder holder, final boolean isVippieNumber) {
        setFieldVisibility(isVippieNumber, holder.mFreeRow);
        setFieldVisibility(!isVippieNumber, holder.mInviteLayout);
    }

    protected void setNumberChooseFieldsVisibility(final ViewHolder holder) {
        // INVISIBLE keeps the space the SMS buttons take, so the other buttons in the row stay
        // where they are.
        holder.mFreeSms.setVisibility(View.INVISIBLE);
        holder.mNativeSms.setVisibility(View.INVISIBLE);
    }

    public void setShareFieldVisibility(final ViewHolder holder) {
        setFieldVisibility(true, holder.mShare);
        // Passing false hides the in-app row and also makes the invite layout visible.
        setVippieFildsVisibility(holder, false);
        setNativeFildsVisibility(holder, false);

    }

    /**
     * A null view is ignored. false means GONE, so a hidden field takes no space.
     */
    private void setFieldVisibility(final boolean visibility, final View field) {
        if (field != null) {
            if (visibility) {
                field.setVisibility(View.VISIBLE);
            } else {
                field.setVisibility(View.GONE);
            }
        }
    }

    private void setFreeActionsOnCLickListeners(final ViewHolder holder, final Phone phone) {

        holder.mFreeCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                SipUri phoneNumber;
                // For a search result the call goes to a SipUri built from the found user's login
                // and phone number. Otherwise the row's Phone is dialled directly.
                if (mFoundUser != null) {
                    phoneNumber = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");
                } else {
                    phoneNumber = phone;
                }
                CallActivity.makeOutgoingSipToSipCall(mActivity, phoneNumber.buildFormattedUri(), mContact,
                        false);
            }
        });
        holder.mFreeVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                SipUri phoneNumber;
                if (mFoundUser != null) {
                    phoneNumber = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");

                } else {
                    phoneNumber = phone;
                }
                // Same target choice as the call button, with the video flag set.
                CallActivity.makeOutgoingSipToSipCall(mActivity, phoneNumber.buildFormattedUri(), mContact,
                        /* initiate video */
                        true);
            }
        });
        holder.mFreeSms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, phone, mContact));
            }
        });

    }

    private void setNativeCallOnClickListener(final ViewHolder holder, final Phone phone) {
        holder.mNativeCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // buildFormattedUri(true) gives the URI form handed to the SIP-to-GSM call.
                CallActivity.makeOutgoingSipToGsmCall(mActivity, phone.buildFormattedUri(true), mContact);
            }
        });
    }

    private void setNativeSmsOnClickListener(final ViewHolder holder, final Phone phone) {
        final OnClickListener smsListener = getNativeSmsOnClickListener(phone);
        holder.mNativeSms.setOnClickListener(smsListener);
    }

    // important : phone cannot be reused here, we need this to be external
    private OnClickListener getNativeSmsOnClickListener(final Phone phone) {
        return new OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    // The clone is marked external, so the Phone in mPhones, which this listener
                    // captures, is left unchanged. If cloning fails, the error is logged and no
                    // screen opens.
                    final Phone foregingPhone = (Phone) phone.clone();
                    foregingPhone.setExternal(true);
                    mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, foregingPhone, mContact));
                } catch (final CloneNotSupportedException e) {
                    Log.e(TAG, "Cannot clone object");
                }
            }
        };
    }

    private CharSequence getPhoneTypeResorce(final int type, final String label) {
        // Uses the Android contacts helper, which needs resources to localize the standard type
        // names.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), type, label);
    }

    public void setObtainedRate(final RateInfo rateInfo) {

        // A null result is ignored. An existing entry for the same prefix is replaced. The new
        // rate only appears after a later bind.
        if (rateInfo != null) {
            final String prefix = rateInfo.mPrefix;
            mRatesMap.put(prefix, rateInfo);
        }
    }

    /**
     * Holds the views of one inflated row, looked up once in setupHolderViewsIds and kept as the
     * row's tag for reuse.
     */
    class ViewHolder {

        TextView type;
        TextView number;
        ImageView mFreeCall;
        ImageView mFreeVideo;
        ImageView mFreeSms;

        LinearLayout mInviteLayout;
        ImageView mInvite;

        LinearLayout mNativeCall;
        LinearLayout mNativeSms;
        LinearLayout mNativeRow;
        LinearLayout mFreeRow;

        ProgressBar mCheckrateCallProgress;
        ProgressBar mCheckrateSmsProgress;

        TextView mCallRate;
        TextView mSmsRate;
        LinearLayout mShare;
    }
}
