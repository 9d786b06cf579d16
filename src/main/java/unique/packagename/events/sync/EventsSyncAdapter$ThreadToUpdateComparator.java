package unique.packagename.events.sync;

import java.util.Comparator;

import unique.packagename.events.data.thread.ThreadData;

class EventsSyncAdapter$ThreadToUpdateComparator implements
        Comparator<ThreadData>
{
    @Override
    public int compare(final ThreadData object1, final ThreadData object2)
    {
        // Compares only the archived flag: 0 when equal, otherwise 1 in either order.
        return object1.isArchived() == object2.isArchived()?0:1;
    }
}
