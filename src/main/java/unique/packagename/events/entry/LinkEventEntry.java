package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkEventEntry extends EventEntry {

    /**
     * One getter per entry object, replaced on every newView call and used by all later binds, so
     * every row formats with the most recently created getter.
     */
    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode,
                        IEntryCache cache) {
        final View result = inflateWrappedView(inflater, parent, cursor,
                R.layout.link_attachment_item, mode, cache);

        final ViewHolder viewHolder = (ViewHolder) result.getTag();

        viewHolder.headline = (TextView) result.findViewById(R.id.headline);
        viewHolder.description = (TextView) result.findViewById(R.id.description);
        viewHolder.uri = (TextView) result.findViewById(R.id.url);
        viewHolder.image = (ImageView) result.findViewById(R.id.image);
        viewHolder.body = (TextView) result.findViewById(R.id.message_body);


        viewHolder.tinyComponent = (FrameLayout) result.findViewById(R.id.tiny_component);

        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, final IEntryCache cache) {
        super.bindView(view, context, cursor, searchQuery, cache);

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        LinkEventData eventData = (LinkEventData) viewHolder.data;

        if (TextUtils.isEmpty(eventData.getUrl())) {
            viewHolder.uri.setText("");
        } else {
            Uri uri = Uri.parse(eventData.getUrl().startsWith("http") ? eventData.getUrl()
                    : "http://" + eventData.getUrl());
            String host = uri.getHost();
            viewHolder.uri.setText(host);
        }

        // A missing icon link hides the image, so no icon from a recycled row stays visible.
        if (TextUtils.isEmpty(eventData.getIconLink())) {
            viewHolder.image.setVisibility(View.GONE);
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(eventData.getIconLink(), viewHolder.image);
        }

        // Falls back to the raw URL when the headline is null or empty.
        if (TextUtils.isEmpty(eventData.getHeadLine())) {
            viewHolder.headline.setText(eventData.getUrl());
        } else {
            viewHolder.headline.setText(eventData.getHeadLine());
        }

        viewHolder.description.setText(eventData.getDescription());

        setFormattedAndDecoratedText(viewHolder, searchQuery);

        // Rows without a headline go to saveForProcessing, except while a transaction is pending
        // or after an error.
        if (TextUtils.isEmpty(eventData.getHeadLine()) && !eventData.isPendingTransaction()
                && !eventData.isError()) {
            eventData.saveForProcessing(context);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, EventsSearchQuery searchQuery) {
        LinkEventData eventData = (LinkEventData) holder.data;

        String messageBody = eventData.getMessageBody();

        String messageHtml = MessageHtmlFormater.formatAsHtml(messageBody);
        // The emoticon getter serves as the Html.ImageGetter for img tags in the formatted HTML;
        // no tag handler is given.
        final Spanned spanned = Html.fromHtml(messageHtml, mEmotIconsImageGetter, null);
        CharSequence text = StringDecorator.getDecoratedString(spanned);
        highlightText(holder.body, text, searchQuery);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object action) {
        ViewHolder holder = (ViewHolder) view.getTag();
        LinkEventData eventData = (LinkEventData) holder.data;
        final String url = eventData.getUrl();
        if (!TextUtils.isEmpty(url)) {
            final String websiteUrl = url.startsWith("http") ? url : "http://" + url;
            final Intent it = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(websiteUrl));
            activity.startActivity(it);
        }
    }

    public static class ViewHolder extends EventEntry.ViewHolder {

        ImageView image;
        TextView headline;
        TextView description;
        TextView uri;
        TextView body;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

}
