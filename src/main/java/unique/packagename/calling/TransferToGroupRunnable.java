/*
 * Transfers each external call in the signaling client's URI-to-call-id map to a URI built from a
 * fixed prefix followed by the group id.
 */
package unique.packagename.calling;

import com.jalvatra.sip.SipUri;

import java.util.Map;

class TransferToGroupRunnable implements Runnable {
    final CreateGroupChatTask task;
    final String groupId;

    TransferToGroupRunnable(CreateGroupChatTask task, String groupId) {
        this.task = task;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        for (Map.Entry<SipUri, Integer> entry : task.activity.appRtcClient.getCallsMapUri().entrySet()) {
            // Calls whose URI is not external stay where they are.
            if (entry.getKey().isExternal()) {
                // Each transfer goes through the activity using that call's id as the map value.
                task.activity.transferCall(entry.getValue(), new SipUri("88881" + groupId));
            }
        }
    }
}
