/*
 * Declares an empty package-private class with no members or behavior.
 */
package unique.packagename.events.sync;

class EventsSyncAdapter$1
{
}
