/*
 * Group chat message row that keeps all of MessageEventEntry's behaviour unchanged.
 */
package unique.packagename.events.entry;

public class GroupChatEventEntry extends MessageEventEntry {

}
