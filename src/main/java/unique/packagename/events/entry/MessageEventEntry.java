/*
 * Renders text message rows in an event list. newView inflates the plain message layout through
 * inflateWrappedView, stores the body and tiny component views in the holder tagged on the view,
 * and builds an emoticon image getter from the inflater's context. bindView runs the base bind
 * first and then sets the body text. That text is the event's "data1" value with non-breaking
 * spaces appended, formatted as HTML, converted with the emoticon getter so emoticon images
 * resolve, decorated, and passed to highlightText with the search query.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;

/**
 * Entry that represents text message. Used both for incoming and outgoing messages
 */
public class MessageEventEntry extends EventEntry {

    /**
     * Built in newView and read in setText, so newView must have run for at least one row before
     * any bind. Each newView call replaces it, and every row of this entry then shares the latest
     * getter.
     */
    private EmotIconsImageGetter mEmotIconsImageGetter;

    /**
     * Returning the subclass holder here is what lets newView and bindView cast the view tag to
     * MessageEventEntry.ViewHolder.
     */
    @Override
    protected MessageEventEntry.ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new MessageEventEntry.ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
                        IEntryCache cache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.message_plain_item, viewMode, cache);
        // The tag set during inflation must be a MessageEventEntry.ViewHolder, or this cast
        // throws.
        MessageEventEntry.ViewHolder holder = (MessageEventEntry.ViewHolder) view.getTag();
        holder.body = (TextView) view.findViewById(R.id.messages_list_row_text);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery eventsSearchQuery, IEntryCache cache) {
        super.bindView(view, context, cursor, eventsSearchQuery, cache);
        // setText reads holder.data and holder.body, so it runs only after the base bind and after
        // newView filled in body.
        setText((MessageEventEntry.ViewHolder) view.getTag(), eventsSearchQuery);
    }

    private void setText(MessageEventEntry.ViewHolder holder, EventsSearchQuery searchQuery) {
        Spanned spanned;
        // The two branches differ only in how many entities follow the text. Both read the message
        // from the "data1" value of the holder's data.
        if(holder.data.isIncoming()) {
            // The &#160; entities survive the whitespace collapsing of Html.fromHtml. Incoming
            // text gets 15 of them and outgoing text gets 19.
            spanned = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getData("data1") +
                            " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"),
                    mEmotIconsImageGetter, null);
        } else {
            spanned = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getData("data1") +
                            " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"),
                    mEmotIconsImageGetter, null);
        }
        // highlightText writes the result into the body view, applying the query given to
        // bindView.
        highlightText(holder.body, StringDecorator.getDecoratedString(spanned), searchQuery);
    }

    /**
     * Adds only the body view. tinyComponent, which newView also assigns, comes from the base
     * holder.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        public TextView body;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
