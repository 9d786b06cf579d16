/*
 * Declares three pick-mode constants, normal, single and multiple, without fields.
 */
package unique.packagename.messages.model;

public enum MsgThreadsPickMode{
	NORMAL,
	SINGLE,
	MULTIPLE;
}
