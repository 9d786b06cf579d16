/*
 * Event object carrying the id of a video file whose seen state changed.
 */
package unique.packagename.messages.groupchat;

public class GroupVideoSeenChange {

    private String filleId = "";

    public GroupVideoSeenChange(String fileId) {
        this.filleId = fileId;
    }

    public String getFilleId() {
        return filleId;
    }

}
