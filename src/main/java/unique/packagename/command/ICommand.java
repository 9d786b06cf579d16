package unique.packagename.command;

import android.content.Context;

/**
 * A command the server sends in the history ("siplink" events): number is the event's number,
 * data1 its text.
 */
public interface ICommand {

	void processCommand(Context context, String number, String data1);
}
