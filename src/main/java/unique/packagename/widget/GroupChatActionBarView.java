/*
 * Shows a group chat in an ActionBarView: avatar from a stored file or the subject, title from the
 * subject, and a subtitle listing the members. refresh runs avatar, title and member loading in
 * that order. The subtitle slot is shared with a speaking indicator. currentlySpeakingOn hides the
 * subtitle and shows who is speaking; currentlySpeakingOff hides the indicator and rebuilds the
 * member list.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalvatra.vippie2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatActionBarView extends ActionBarView {

    public GroupChatActionBarView(Context context) {
        super(context);
        init();
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void refresh(String threadId, GroupChatThreadData data) {
        loadAvatar(threadId, data);
        loadTitle(data);
        loadMembers(data);
    }

    public void loadAvatar(String threadId, GroupChatThreadData data) {
        // The avatar file is looked up as threadId plus ".jpg" in the avatars folder. If it is
        // absent, a null path is passed with the subject, or with an empty name when data is null.
        String avatarPath = StorageUtils.getFolder("avatars/") + threadId + ".jpg";
        File file = new File(avatarPath);
        if (file.exists()) {
            AppImageLoader.getInstance().displayPhoto(avatarPath, avatar, data!=null?data.getSubject():"", true);
        } else {
            if (data != null) {
                AppImageLoader.getInstance().displayPhoto(null, avatar, data.getSubject(), true);
            } else {
                AppImageLoader.getInstance().displayPhoto(null, avatar, "", true);
            }
        }
    }

    private void loadMembers(GroupChatThreadData data) {
        // Null data leaves the subtitle untouched.
        if (data != null) {
            List<String> names = new ArrayList<>();
            String userName = VippieApplication.getSettings().getUserName();

            // Only WAITING and JOINED members other than the current user are listed, and members
            // whose name resolves to null are skipped.
            for (GroupChatMemberData member : data.getMembers()) {
                switch (member.getStatus()) {
                    case WAITING:
                    case JOINED:
                        if (!userName.equals(member.getLogin())) {
                            String name = getMemberDisplayName(member);
                            if (name != null) {
                                names.add(name);
                            }
                        }
                        break;
                }
            }

            // Sorting happens before the "me" text is appended, so that text always comes last.
            // Contacts "Zoe Lane" and "Adam Ray" give "Adam, Zoe, " followed by the me text.
            Collections.sort(names);
            names.add(getContext().getString(R.string.gc_me_text));
            subTittle.setText(TextUtils.join(", ", names));
        }
    }

    /**
     * A contact name with a space yields its first word. A non-empty name without a space falls
     * back to the member's own display name, and an empty contact name yields null.
     */
    private String getMemberDisplayName(GroupChatMemberData member) {
        String name = member.bindContact().getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            if (name.contains(" ")) {
                return name.split(" ")[0];
            } else {
                return member.getDisplayName();
            }
        }
        return null;
    }

    public void loadTitle(GroupChatThreadData data) {
        if (data != null) {
            // A null or empty subject shows a generic new group chat string.
            if (TextUtils.isEmpty(data.getSubject())) {
                title.setText(R.string.push_notyfication_new_gc);
            } else {
                title.setText(data.getSubject());
            }
        }
    }

    public void loadTitle(String title) {
        this.title.setText(title);
    }

    public void currentlySpeakingOn(GroupChatThreadData data, String speakerLogin, String speakerDisplayName) {
        String meLogin = VippieApplication.getSettings().getUserName();
        // The current user gets a fixed string. Otherwise data must be non-null, and the name
        // resolved from the member list is preferred over the passed speakerDisplayName.
        if (meLogin.equals(speakerLogin)) {
            typingText.setText(R.string.conference_speaking_you);
        } else {
            GroupChatMemberData member = data.getMember(speakerLogin);
            String memberName = member != null ? getMemberDisplayName(member) : null;
            if (memberName != null) {
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, memberName));
            } else {
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, speakerDisplayName));
            }
        }
        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    public void currentlySpeakingOff(GroupChatThreadData data) {
        typingContainer.setVisibility(GONE);
        subTittle.setVisibility(VISIBLE);
        typing.stop();

        // Rebuilds the subtitle from current data now that it is visible again.
        loadMembers(data);
    }
}
