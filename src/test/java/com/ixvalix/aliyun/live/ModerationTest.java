/*
 * Checks moderation on live L2: making an admin, muting, kicking and blacklisting, and who may do
 * each. act performs a moderation step for another account: it calls performModerationAction over
 * HTTP, then sends a 10009 room message so open rooms react. Results are read back from the
 * moderation lists on L2's server record. Rooms are opened through room, which waits for an entry
 * row in the chat before any action starts.
 */
package com.ixvalix.aliyun.live;

import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.interaction.app.LiveActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModerationTest extends LiveTestSupport {

    /**
     * The 10009 message carries liveId, targetUserId and action as a nested JSON string; the actor
     * joins group_L2 before sending.
     */
    private void act(String token, String target, String action) throws Exception {
        http(token, "/api/live/performModerationAction",
                "{\"live_id\":\"L2\",\"target_user_id\":\"" + target + "\",\"action\":\"" + action + "\"}");
        http(token, "/im/join", "{\"group_id\":\"group_L2\"}");
        http(token, "/im/send", "{\"group_id\":\"group_L2\",\"type\":10009,\"data\":\"{\\\"liveId\\\":\\\"L2\\\",\\\"targetUserId\\\":\\\""
                + target + "\\\",\\\"action\\\":\\\"" + action + "\\\"}\"}");
    }

    /**
     * with and withArray create missing nodes, so an absent moderation list reads as empty and the
     * user as not listed.
     */
    private boolean listed(String list, String userId) {
        return server.lives.get("L2").with("moderation").withArray(list).findValuesAsText("id").contains(userId);
    }

    private LiveActivity room(String user) {
        // anchor1's room is L2 taken live again through liveAnchorRoom; any other user enters as a
        // viewer.
        LiveActivity room = user.equals("anchor1") ? liveAnchorRoom() : openRoom("openViewer", login(user, "{\"liveId\":\"L2\"}"));
        waitFor(() -> LiveMessageTest.rows(room).contains("进入了直播间"));
        return room;
    }

    /**
     * Only the message list's current children are searched; each is cast to TextView, matched by
     * substring, and the first match is clicked.
     */
    private static void tapRow(LiveActivity room, String text) {
        RecyclerView list = room.findViewById(R.id.room_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((android.widget.TextView) list.getChildAt(i)).getText().toString().contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theOwnerSeesTheAudienceAndMakesAViewerAdmin() throws Exception {
        // viewer2 joins the IM group over HTTP so it is in the audience without opening a room.
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_L2\"}");
        LiveActivity anchor = room("anchor1");
        // The tap on the online count is repeated until the audience dialog lists 观众小米.
        waitFor(() -> {
            anchor.findViewById(R.id.room_online_count).performClick();
            return dialogWith("观众小米") != null;
        });
        tap("观众小米");
        tap("设为管理员");
        waitFor(() -> "设置管理员成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed("admins", "viewer2"));

        // viewer2, now an admin, can mute viewer1, while viewer1, a plain viewer, gets 403 when
        // trying to kick.
        act("tok-viewer2", "viewer1", "MUTE");
        assertTrue("an admin manages others", listed("muted", "viewer1"));
        assertEquals(403, http("tok-viewer1", "/api/live/performModerationAction",
                "{\"live_id\":\"L2\",\"target_user_id\":\"viewer2\",\"action\":\"KICK\"}").getIntValue("code"));
    }

    @Test
    public void aRevokedAdminIsRefusedWithTheStandInsWord() throws Exception {
        // viewer1 is made an admin before entering, so its tap on the online count opens the
        // audience list, unlike the plain viewer in aMutedViewersCommentsAreRefused.
        act("tok-anchor1", "viewer1", "GRANT_ADMIN");
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_L2\"}");
        LiveActivity viewer = room("viewer1");
        waitFor(() -> {
            viewer.findViewById(R.id.room_online_count).performClick();
            return dialogWith("在线观众") != null;
        });
        assertTrue(texts(dialogWith("在线观众")).contains("观众小米"));
        ShadowDialog.getLatestDialog().onBackPressed();
        http("tok-viewer2", "/im/send", "{\"group_id\":\"group_L2\",\"type\":10001,\"data\":\"{\\\"live_id\\\":\\\"L2\\\",\\\"content\\\":\\\"你好\\\"}\"}");
        waitFor(() -> LiveMessageTest.rows(viewer).contains("观众小米：你好"));
        waitFor(() -> {
            tapRow(viewer, "观众小米：你好");
            return dialogWith("踢出直播间") != null;
        });
        // The revoke goes over HTTP only, with no 10009 message, so the room still offers the
        // kick, and the refusal toast comes back from the kick request.
        http("tok-anchor1", "/api/live/performModerationAction",
                "{\"live_id\":\"L2\",\"target_user_id\":\"viewer1\",\"action\":\"REVOKE_ADMIN\"}");
        tap("踢出直播间");
        waitFor(() -> "没有管理权限".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMutedViewersCommentsAreRefused() throws Exception {
        LiveActivity viewer = room("viewer1");
        act("tok-anchor1", "viewer1", "MUTE");
        waitFor(() -> listed("muted", "viewer1"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The comment box is the bottom layout's first child: child 0 is the EditText and child 1
        // the send control. Sending is retried until the mute toast appears, and after UNMUTE
        // until the message shows in the list.
        ViewGroup comment = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.room_bottom_layout)).getChildAt(0);
        waitFor(() -> {
            ((EditText) comment.getChildAt(0)).setText("说句话");
            comment.getChildAt(1).performClick();
            return "你已被禁言，暂时无法发言".equals(ShadowToast.getTextOfLatestToast());
        });
        act("tok-anchor1", "viewer1", "UNMUTE");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> {
            ((EditText) comment.getChildAt(0)).setText("又能说话了");
            comment.getChildAt(1).performClick();
            return LiveMessageTest.rows(viewer).contains("viewer1：又能说话了");
        });
        // waitFor(() -> true) flushes one looper round so any dialog the tap would open has had a
        // chance to appear.
        viewer.findViewById(R.id.room_online_count).performClick();
        waitFor(() -> true);
        assertNull("a plain viewer's tap opens nothing", dialogWith("在线观众"));
    }

    @Test
    public void kickedAndBlacklistedViewersLeaveAndCannotComeBack() throws Exception {
        LiveActivity viewer = room("viewer1");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        act("tok-anchor1", "viewer1", "KICK");
        // The kick shows a dialog; acknowledging it finishes the room, and a new openViewer call
        // is refused with the kick message.
        waitFor(() -> dialogWith("你已被移出直播间") != null);
        tap("我知道了");
        assertTrue(viewer.isFinishing());
        module.openViewer(login("viewer1", "{\"liveId\":\"L2\"}"), callback);
        waitFor(() -> "你已被移出直播间，请稍后再进入".equals(last().getString("message")));

        // Emptying the kicked list lets viewer1 enter again, so the blacklist can be tested in the
        // same test.
        server.lives.get("L2").with("moderation").with("kicked").removeAll();
        LiveActivity again = room("viewer1");
        act("tok-anchor1", "viewer1", "BLACKLIST");
        waitFor(() -> dialogWith("你已被主播拉黑") != null);
        tap("我知道了");
        assertTrue(again.isFinishing());
        module.openViewer(login("viewer1", "{\"liveId\":\"L2\"}"), callback);
        waitFor(() -> "你已被主播拉黑，无法进入直播间".equals(last().getString("message")));
        // After UNBLACKLIST, room must open successfully, since openRoom asserts code 0.
        act("tok-anchor1", "viewer1", "UNBLACKLIST");
        room("viewer1");
    }

    @Test
    public void aChatRowOpensTheUserDialogForItsUser() throws Exception {
        LiveActivity anchor = room("anchor1");
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_L2\"}");
        // The entry row for viewer2 is awaited and then tapped, retrying until the user dialog
        // offering 设为管理员 opens for 观众小米.
        waitFor(() -> LiveMessageTest.rows(anchor).contains("观众小米 进入了直播间"));
        waitFor(() -> {
            tapRow(anchor, "观众小米 进入了直播间");
            return dialogWith("设为管理员") != null;
        });
        assertTrue(texts(dialogWith("设为管理员")).contains("观众小米"));
    }
}
