/*
 * Contract for mapping event rows to view types and the entry objects that render them, and for
 * reporting the current view mode. Each ViewMode constant carries a dimension resource giving the
 * font size of photo initials.
 */
package unique.packagename.events.entry;

import android.database.Cursor;
import android.support.annotation.DimenRes;

import com.jalvatra.vippie2.R;

import java.util.Collection;

public interface IEntryTypeProvider {

    int getViewTypeCount();

    int getIndexOfType(Integer type, Integer eventId, Cursor cursor);

    EventEntry getEntryByType(Integer type, Integer eventId);

    Collection<EventEntry> getEventTypeMap();

    ViewMode getViewMode();

    enum  ViewMode {

        /**
         * COMMON and IN_THREAD share the big initials font size; only STARRED uses the small one.
         */
        COMMON(R.dimen.initial_font_size_big),
        IN_THREAD(R.dimen.initial_font_size_big),
        STARRED(R.dimen.initial_font_size_small);

        @DimenRes
        private int photoInitialFontSizeDimen;

        ViewMode(@DimenRes int photoInitialFontSizeDimen) {
            this.photoInitialFontSizeDimen = photoInitialFontSizeDimen;
        }

        final public int getPhotoInitialFontSizeDimen() {
            return photoInitialFontSizeDimen;
        }
    }
}
