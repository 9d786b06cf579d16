/*
 * Renders link events in a gallery layout that shows headline, description, host and icon, but no
 * message body. bindView follows the same steps as LinkEventEntry without the body text, parses
 * the URL as stored, and hands rows that have no headline to saveForProcessing. No click handling
 * is defined in this class.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkGalleryEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode,
                        IEntryCache cache) {
        // The cast below relies on inflateWrappedView leaving a ViewHolder from
        // getViewHolderInstance as the view's tag.
        final View result = inflateWrappedView(inflater, parent, cursor,
                R.layout.link_gallery_attachment_item, mode, cache);

        final ViewHolder viewHolder = (ViewHolder) result.getTag();

        viewHolder.headline = (TextView) result.findViewById(R.id.headline);
        viewHolder.description = (TextView) result.findViewById(R.id.description);
        viewHolder.uri = (TextView) result.findViewById(R.id.url);
        viewHolder.image = (ImageView) result.findViewById(R.id.image);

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
            Uri uri = Uri.parse(eventData.getUrl());
            String host = uri.getHost();
            viewHolder.uri.setText(host);
        }

        // A missing icon link hides the image, so a recycled row shows no stale icon.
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


        // Rows without a headline go to saveForProcessing, except while a transaction is pending
        // or after an error.
        if (TextUtils.isEmpty(eventData.getHeadLine()) && !eventData.isPendingTransaction()
                && !eventData.isError()) {
            eventData.saveForProcessing(context);
        }
    }


    public static class ViewHolder extends EventEntry.ViewHolder {

        ImageView image;
        TextView headline;
        TextView description;
        TextView uri;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

}
