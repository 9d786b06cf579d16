/*
 * Base for attachment factories: matching, reply lookup and every dispatch are passed to the base
 * factory chosen by the event's type. Subclasses override only the steps they change. It also
 * supplies a synchronous original-file download that adds to the transferred byte count. It also
 * supplies an auto-download check that compares a preference with the connections currently
 * active.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.settings.preference.AutoDownloadPreference;

public abstract class SubEventFactory implements IEventFactory {

    /**
     * Looked up from the event's type on each call, so every delegated method routes by the data
     * passed in, not by this factory.
     */
    protected IBaseEventFactory getBaseFactory(EventData data) {
        return EventFactoryProvider.getBaseEventFactory(data.getType());
    }

    @Override
    public List<EventData> findMatched(ContentResolver cr, EventData data) {
        return getBaseFactory(data).findMatched(cr, data);
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
        return getBaseFactory(data).findReplayByConfirmationId(cr, data);
    }

    @Override
    public void dispatchIncomingEvent(Context mContext, EventData data) {
        getBaseFactory(data).dispatchIncomingEvent(mContext, data);
    }

    @Override
    public void dispatchOutgoingEvent(Context mContext, EventData data) {
        getBaseFactory(data).dispatchOutgoingEvent(mContext, data);
    }

    @Override
    public void dispatchEventConf(Context mContext, EventData data, IEventFactory.Status status, int statusCode) {
        getBaseFactory(data).dispatchEventConf(mContext, data, status, statusCode);
    }

    /**
     * Downloads the original synchronously, adds the downloaded size to the running count and
     * returns the downloader's status code unchanged.
     */
    int downloadFileFromServer(Context context, ImageAttachmentEventData imageEventData) {
        AttachmentDownloader.Result result =
                new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, imageEventData.getOrigPath(), imageEventData.getAttachmentSourceId(), imageEventData).runInSyncMode();
        imageEventData.setTransferredBytes(imageEventData.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new TinyEventEntry();
    }

    protected boolean checkAutodownload(AutoDownloadPreference.Type autodownload) {
        // Any preference value other than the two cases below leaves the result false, so no
        // auto-download. Wifi-and-3G accepts either connection; wifi-only needs wifi.
        boolean result = false;
        switch (autodownload) {
            case AUTODOWNLOAD_WIFI_AND_3G:
                result = VippieApplication.isMobileConnectionActive()
                        || VippieApplication.isWifiConectionActive();
                break;
            case AUTODOWNLOAD_WIFI:
                result = VippieApplication.isWifiConectionActive();
                break;
        }
        return result;
    }

}
