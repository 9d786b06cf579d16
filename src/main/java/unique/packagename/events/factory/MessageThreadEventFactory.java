/*
 * Keeps all message behaviour and overrides only getEntry, which returns the same entry type.
 */
package unique.packagename.events.factory;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;

public class MessageThreadEventFactory extends MessageEventFactory {

    @Override
    public EventEntry getEntry() {
        return new MessageEventEntry();
    }
}
