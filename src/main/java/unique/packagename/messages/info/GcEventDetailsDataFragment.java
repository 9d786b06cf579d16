/*
 * Shows, for one group-chat message, which members have read it and which have only received it.
 * The event comes from the fragment arguments, and its number selects the group whose login-keyed
 * member map is loaded before an HTTP request for the message's info is started. The JSON array in
 * the response is parsed into one record per member, each holding optional delivery and read
 * dates. Read members fill one card and delivered-but-unread members fill the other. Each row
 * starts partly collapsed and expands or collapses its dates and labels on tap.
 */
package unique.packagename.messages.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcMessageInfoAction;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

public class GcEventDetailsDataFragment extends Fragment {

    /**
     * Bundle key shared by newInstance, which stores the event, and onCreateView, which reads it
     * back.
     */
    private static final String P_EXTRA_MESSAGE = "msg";
    private static final String TAG = "GcEventDetailsDataFragm";
    /**
     * Filled in onCreateView before the request starts and read later by the response callback.
     * The row helpers call get(login) without a null check, so the filter in setupInfoList is what
     * keeps them from getting null.
     */
    Map<String,GroupChatMemberData> mGroupChatMembersMap;

    /**
     * Root of the layout. Card lookups go through it, so setupInfoList works only after
     * onCreateView has set it.
     */
    private View inflatedView;

    /**
     * The event travels as a Parcelable in the arguments Bundle, so it is still there when the
     * system recreates the fragment.
     */
    public static GcEventDetailsDataFragment newInstance(final EventData event) {
        GcEventDetailsDataFragment instance = new GcEventDetailsDataFragment();
        Bundle b = new Bundle();
        b.putParcelable(P_EXTRA_MESSAGE, event);
        instance.setArguments(b);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.message_info_gc_data, container, false);
        // Relies on the fragment having been built through newInstance; otherwise there are no
        // arguments to read.
        final EventData event = getArguments().getParcelable(P_EXTRA_MESSAGE);
        // The member map is loaded synchronously here so that it is ready before the asynchronous
        // response arrives.
        mGroupChatMembersMap = GroupEntityImpl.getInstance().fetchGroup(getContext(), event.getNumber())
                .getLoginMembersMap();
        // The request runs in the background. The view is returned at once and the cards are
        // filled in when the response comes back.
        downloadGcMessageInfo(event);
        return inflatedView;
    }

    private void downloadGcMessageInfo(EventData event) {
        final GcMessageInfoAction action = new GcMessageInfoAction(event.getNumber(), event.getConfId());
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                // The callback touches views and getContext, so it does nothing unless the request
                // succeeded and the fragment is still attached.
                if (response.getStatus() == HttpActionResponse.Status.OK && isAdded()) {
                    try {
                        // The response payload is expected to be a JSONArray. Any malformed
                        // element aborts the whole parse, which is only logged, and both cards are
                        // then left as the layout defines them.
                        final GcEventDetailsDataFragment.GroupMessageInfoResponse messageinfo = new GcEventDetailsDataFragment.GroupMessageInfoResponse((JSONArray) response.getObj());

                        // With an empty map every row would be skipped, yet a card with a
                        // non-empty list would still be made visible with no rows. Skipping both
                        // calls avoids that.
                        if(!mGroupChatMembersMap.isEmpty()) {
                            // The two lists are disjoint, so each member appears in at most one
                            // card.
                            setupReadBy(messageinfo.getReadOnly());
                            setupDeliveredTo(messageinfo.getDeliveredOnly());
                        }

                    } catch (JSONException | ParseException e) {
                        Log.e(TAG, "Parse groupchat message info failed", e);
                    }
                }
            }
        };
        task.execute(action);
    }

    final void setupDeliveredTo(final List<RemoteMemberInfo> confirmedOnly) {
        setupInfoList(confirmedOnly, R.id.messages_deliveredto_cardview, R.id.messages_gc_deliveredto_rows);
    }

    final void setupReadBy(final List<RemoteMemberInfo> readList) {
        setupInfoList(readList, R.id.messages_readby_cardview, R.id.messages_gc_readby_rows);
    }

    /**
     * Card visibility follows the unfiltered list, so a card stays visible with no rows when all
     * of its members are missing from the map. removeAllViews keeps repeated calls from
     * duplicating rows.
     */
    private void setupInfoList(final List<RemoteMemberInfo> list, final int cardsviewId, final int rowsId) {
        final View cardView = inflatedView.findViewById(cardsviewId);
        cardView.setVisibility(list.isEmpty()?View.GONE:View.VISIBLE);
        final LinearLayout rows = (LinearLayout) cardView.findViewById(rowsId);
        rows.removeAllViews();

        for (RemoteMemberInfo info : list) {
            // Skips logins that are not in the member map, because every helper in
            // updateSingleItem dereferences the map entry.
            if (mGroupChatMembersMap.get(info.login) == null) {
                continue;
            }
            View view = getLayoutInflater(null).inflate(R.layout.message_info_gc_row, null);
            updateSingleItem(info, view);
            rows.addView(view);
        }
    }

    /**
     * Order matters: dates are written and unread rows hide their read section before
     * setupLayoutMorph collapses the row and adds its tap toggle.
     */
    private void updateSingleItem(final RemoteMemberInfo info, final View view) {
        updateSingleItemDeliveredSections(info, view);
        updateSingleItemReadSection(info, view);
        updateSingleItemDisplayName(info, view);
        updateSingleItemAvatar(info, view);
        setupLayoutMorph(info, view);
        updateSingleItemFirstLastName(info, view);
    }

    /**
     * For a read row, the delivered date and label and the read label are hidden, leaving only the
     * read date. A first tap finds the read label hidden and shows all four; a second tap hides
     * all but the read date again. For a confirmed-only row, only the delivered label is hidden
     * and taps toggle it. Other rows get no listener.
     */
    private void setupLayoutMorph(final RemoteMemberInfo info, final View view) {
        if(info.isRead()){
            hideDelivered(view);
            hideReadLabel(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReadLabelVisible(view)) {
                        hideDelivered(view);
                        hideReadLabel(view);
                    }else{
                        showRead(view);
                        showDelivered(view);
                    }
                }
            });
        } else if(info.isConfirmed()){
            hideDeliveredLabel(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDeliveredLabelVisible(view)) {
                        hideDeliveredLabel(view);
                    }else{
                        showDelivered(view);
                    }
                }
            });
        }
    }

    /**
     * If the member has no confirmation, the delivered date view keeps whatever text the layout
     * gives it.
     */
    private void updateSingleItemDeliveredSections(final RemoteMemberInfo info, final View view) {
        if (info.isConfirmed()) {
            findTvAndSetDate(R.id.message_info_gc_delivered_date, info.confirmed, view);
        }
    }

    /**
     * An unread row hides both its read date and its read label.
     */
    private void updateSingleItemReadSection(final RemoteMemberInfo info, final View view) {
        if (info.isRead()) {
            findTvAndSetDate(R.id.message_info_gc_read_date, info.read, view);
        } else {
            hideRead(view);
        }
    }

    /**
     * Only members without a bound contact get a name lookup, keyed by login. A non-empty result
     * is shown prefixed with "~ "; otherwise the name view stays as the layout sets it.
     */
    private void updateSingleItemFirstLastName(final RemoteMemberInfo info, final View view) {
        final TextView nameView = (TextView) view.findViewById(R.id.message_info_gc_name);
        // bindContact is called again in each helper rather than once per row.
        final GroupChatMemberData groupChatMemberData = mGroupChatMembersMap.get(info.login).bindContact();
        final Contact contact = groupChatMemberData.getContact();

        if(contact == null){
            final NonContactNameManager nonContactNameManager = new NonContactNameManager(getContext(), new NonContactNameManager.IUnknownNumbers() {
                @Override
                public void onName(String number, String name) {
                    if(!TextUtils.isEmpty(name)) {
                        nameView.setText("~ " + name);
                        nameView.setVisibility(View.VISIBLE);
                    }
                }
            });

            nonContactNameManager.loadName(groupChatMemberData.getDisplayName(), info.login);
        }

    }

    private void updateSingleItemDisplayName(final RemoteMemberInfo info, final View view) {
        final TextView displayNameView = (TextView) view.findViewById(R.id.message_info_gc_displayname);
        final GroupChatMemberData member = mGroupChatMembersMap.get(info.login).bindContact();
        displayNameView.setText(member.getDisplayName());
    }

    /**
     * A bound contact supplies both the thumbnail and the name passed to the loader. Without one,
     * a null photo URI and the member's display name are passed instead.
     */
    private void updateSingleItemAvatar(final RemoteMemberInfo info, final View view) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.avatar_image);
        final GroupChatMemberData groupChatMemberData = mGroupChatMembersMap.get(info.login).bindContact();
        final Contact contact = groupChatMemberData.getContact();
        if(contact!=null) {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), imageView, contact.getDisplayName());
        }else{
            AppImageLoader.getInstance().displayPhoto(null, imageView, groupChatMemberData.getDisplayName());
        }
    }

    final void hideReadLabel(final View view) {
        setReadLabelVisibility(view, false);
    }

    private void showReadLabel(final View view) {
        setReadLabelVisibility(view, true);
    }

    private void setReadLabelVisibility(final View view, final boolean visible) {
        view.findViewById(R.id.message_info_gc_read_label).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    final boolean isReadLabelVisible(final View view) {
        return view.findViewById(R.id.message_info_gc_read_label).getVisibility() ==View.VISIBLE;
    }

    private void hideRead(final View view) {
        setReadVisibility(view, false);
    }

    final void showRead(final View view) {
        setReadVisibility(view, true);
    }

    /**
     * Toggles the read date and its label together, whereas hideReadLabel and showReadLabel touch
     * only the label.
     */
    private void setReadVisibility(final View view, final boolean visible) {
        view.findViewById(R.id.message_info_gc_read_date).setVisibility(visible?View.VISIBLE:View.GONE);
        setReadLabelVisibility(view, visible);
    }


    final void hideDelivered(final View view) {
        setDeliveredVisibility(view, false);
    }

    final void showDelivered(final View view) {
        setDeliveredVisibility(view, true);
    }

    private void setDeliveredLabelVisibility(final View view, final boolean visible) {
        view.findViewById(R.id.message_info_gc_delivered_label).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    final boolean isDeliveredLabelVisible(final View view) {
        return view.findViewById(R.id.message_info_gc_delivered_label).getVisibility() ==View.VISIBLE;
    }

    final void hideDeliveredLabel(final View view) {
        setDeliveredLabelVisibility(view, false);
    }

    private void showDeliveredLabel(final View view) {
        setDeliveredLabelVisibility(view, true);
    }

    /**
     * Same pairing for delivery: the date and the label change together here, and
     * setDeliveredLabelVisibility changes only the label.
     */
    private void setDeliveredVisibility(final View view, final boolean visible) {
        view.findViewById(R.id.message_info_gc_delivered_date).setVisibility(visible?View.VISIBLE:View.GONE);
        setDeliveredLabelVisibility(view, visible);
    }

    /**
     * Writes the date as a single-line date-and-time string into the TextView with the given id
     * inside the row.
     */
    private void findTvAndSetDate(final int id, final Date date, final View view) {
        if(view!=null) {
            ((TextView) view.findViewById(id)).setText(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getContext(), date));
        }
    }

    /**
     * Parsed response: one record per array element, kept in array order. A null array yields an
     * empty list.
     */
    class GroupMessageInfoResponse {

        public final List<GcEventDetailsDataFragment.RemoteMemberInfo> list;

        GroupMessageInfoResponse(final JSONArray jsonArray) throws ParseException, JSONException {
            list = new ArrayList<GcEventDetailsDataFragment.RemoteMemberInfo>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(new GcEventDetailsDataFragment.RemoteMemberInfo(jsonArray.getJSONObject(i)));
                }
            }
        }

        /**
         * Members who received the message but have not read it. Read members are left out, so
         * they are shown only in the read card.
         */
        List<GcEventDetailsDataFragment.RemoteMemberInfo> getDeliveredOnly() {
            final List<GcEventDetailsDataFragment.RemoteMemberInfo> delivered = new ArrayList<GcEventDetailsDataFragment.RemoteMemberInfo>();
            for (RemoteMemberInfo info : list) {
                if (info.isConfirmed() && !info.isRead()) {
                    delivered.add(info);
                }
            }
            return delivered;
        }

        /**
         * Includes every read member whether or not a confirmation date was sent.
         */
        List<GcEventDetailsDataFragment.RemoteMemberInfo> getReadOnly() {
            final List<GcEventDetailsDataFragment.RemoteMemberInfo> readOnly = new ArrayList<GcEventDetailsDataFragment.RemoteMemberInfo>();
            for (GcEventDetailsDataFragment.RemoteMemberInfo memberInfo : list) {
                if (memberInfo.isRead()) {
                    readOnly.add(memberInfo);
                }
            }
            return readOnly;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("GroupMessageInfoResponse{");
            sb.append(", list=").append(list);
            sb.append('}');
            return sb.toString();
        }
    }

    class RemoteMemberInfo {

        final String login;
        final Date confirmed;
        final Date read;

        /**
         * Key "l" is required, and getString throws if it is missing. "cf" and "rd" are optional:
         * optString returns an empty string when they are absent, and extractDate turns that into
         * null.
         */
        RemoteMemberInfo(final JSONObject jsonObject) throws ParseException, JSONException {
            login = jsonObject.getString("l");
            confirmed = extractDate(jsonObject.optString("cf"));
            read = extractDate(jsonObject.optString("rd"));
        }

        /**
         * A non-null confirmation date is what marks the message as delivered to this member.
         */
        public boolean isConfirmed() {
            return confirmed != null;
        }

        public boolean isRead() {
            return read != null;
        }

        // the 'T' date/time separator is replaced by a space before parsing as UTC
        private Date extractDate(final String date) throws ParseException {
            // An empty or absent value returns null, which isConfirmed and isRead read as "not
            // yet". Only the first "T" is replaced.
            if (!TextUtils.isEmpty(date)) {
                return DateAndTimeFormater.parseToDateFromUTC(date.replaceFirst("T", " "));
            }
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("MemberInfo{");
            sb.append("login='").append(login).append('\'');
            sb.append(", confirmed=")
                    .append(confirmed);
            sb.append(", read=")
                    .append(read);
            sb.append('}');
            return sb.toString();
        }
    }
}
