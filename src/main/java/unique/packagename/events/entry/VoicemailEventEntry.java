/*
 * Renders a voicemail row in the calls-log layout and, on click, dials the voicemail by its id.
 * newView reuses the holder that the wrapped view carries as its tag and attaches the description
 * view; bindView runs the base binding, then writes the description from holder.data.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.text.SimpleDateFormat;

import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class VoicemailEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Cursor cursor,
            IEntryTypeProvider.ViewMode viewMode,
            IEntryCache cache) {
        View view = inflateWrappedView(layoutInflater, viewGroup, cursor, R.layout.callslog_list_row, viewMode, cache);
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.name = (TextView)view.findViewById(R.id.name);
        holder.date = (TextView)view.findViewById(R.id.date);
        holder.description = (TextView)view.findViewById(R.id.calllog_row_status);
        // The details button keeps its space while hidden; the external section is removed from
        // the layout.
        view.findViewById(R.id.callslog_list_button_details).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.callslog_list_row_external).setVisibility(View.GONE);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery query, IEntryCache cache) {
        super.bindView(view, context, cursor, query, cache);
        setDescription((ViewHolder)view.getTag(), context);
    }

    @Override
    protected SimpleDateFormat getDateFormatter() {
        // A new formatter on each call: day.month.year, with no time.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    private void setDescription(ViewHolder holder, Context context){
        // Example: 3725 seconds gives 1 h, 2 min and 5 s, shown as (01:02:05).
        final int durationSec = ((VoicemailEventData)holder.data).getCallDuration();
        final int hours = durationSec / 3600;
        final int minutes = (durationSec % 3600) / 60;
        final int seconds = durationSec % 60;

        // Pads to two digits; hours of 100 or more print in full.
        final String hoursStr = (hours < 10 ? "0" : "") + hours;
        final String minStr = (minutes < 10 ? "0" : "") + minutes;
        final String secStr = (seconds < 10 ? "0" : "") + seconds;

        holder.description.setText(context.getString(R.string.voicemail_notification_title) + String.format(" (%s:%s:%s)", hoursStr, minStr, secStr));
    }

    @Override
    public void onItemClick(View view, Activity activity, Object actionListener) {
        ViewHolder holder = (ViewHolder)view.getTag();
        VoicemailEventData data = (VoicemailEventData) holder.data;
        // Dials a SIP URI whose user part is the prefix plus the voicemail id, with the voicemail
        // display name.
        CallActivity.makeOutgoingCall(activity, new SipUri("950msg" + data.getVoiceMailId(), activity.getString(R.string.call_voicemail_displayname)).buildFormattedUri(), holder.contact, false);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        /**
         * Set in newView and written in setDescription.
         */
        TextView description;

        public ViewHolder(IEntryCache cache) {super(cache);}
    }
}
