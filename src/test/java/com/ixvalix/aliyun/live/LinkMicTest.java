/*
 * Tests the link-mic flow in room L2 from both sides. A viewer applies, accepts an invitation and
 * controls its own mic and camera. The anchor enables link-mic, approves, mutes, promotes and
 * disconnects guests. Actions by the other party are reproduced in two steps: an HTTP call that
 * changes the server's meeting record and returns a revision, then an IM command of a numbered
 * type carrying that revision. Assertions read the meeting record through meeting() and the room's
 * LiveLinkMicPushManager from the private liveContext field.
 */
package com.ixvalix.aliyun.live;

import android.Manifest;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.auilinkmickit.LiveLinkMicNumComponent;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;
import com.aliyun.interaction.app.LiveActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinkMicTest extends LiveTestSupport {

    private JsonNode meeting() {
        // Jackson's path returns a missing node instead of null, so path(...).asText() chains on
        // this result give empty text rather than throwing when a field is absent.
        return server.lives.get("L2").path("meeting");
    }

    /** A room command from another user, as the IM service carries it. */
    private void command(String token, int type, String data) throws Exception {
        // The sender joins group_L2 before sending, so its command is posted into the room's
        // group.
        http(token, "/im/join", "{\"group_id\":\"group_L2\"}");
        // Building the body with JSONObject escapes the data string, which itself holds JSON.
        JSONObject message = new JSONObject();
        message.put("group_id", "group_L2");
        message.put("type", type);
        message.put("data", data);
        http(token, "/im/send", message.toJSONString());
    }

    @Test
    public void aViewerAppliesAndPublishesOnceTheAnchorAgrees() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        android.view.View icon = viewer.findViewById(R.id.link_mic_action_main_icon);
        // The icon is tapped only once it is laid out with a nonzero size; before link-mic is
        // enabled, the tap only gives the 主播暂未开启连线 toast.
        waitFor(() -> icon.isShown() && icon.getWidth() > 0 && icon.getHeight() > 0);
        icon.performClick();
        waitFor(() -> "主播暂未开启连线".equals(ShadowToast.getTextOfLatestToast()));

        connect(viewer);
        // Index 0 of members holds the anchor, so index 1 is the first guest.
        assertEquals("viewer1", meeting().withArray("members").get(1).path("user_id").asText());
        LiveLinkMicPushManager rtc = ReflectionHelpers.<LiveContext>getField(viewer, "liveContext").getLiveLinkMicPushManager();
        waitFor(() -> rtc.publishing);
        waitFor(() -> "CONNECTED".equals(meeting().withArray("members").get(1).path("state").asText()));
        waitFor(() -> texts(viewer.getWindow().getDecorView()).contains("观众阿青"));
    }

    @Test
    public void theAnchorOpensLinkMicCountsApplicationsAndApproves() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        LiveLinkMicNumComponent manage = find(anchor.getWindow().getDecorView(), LiveLinkMicNumComponent.class);
        manage.performClick();
        tap("开启观众连线");
        waitFor(() -> meeting().path("enabled").asBoolean());

        // nanoTime keeps each request id distinct across applications made against the same
        // server.
        String requestId = "r" + System.nanoTime();
        long revision = http("tok-viewer2", "/api/live/applyLinkMic", "{\"id\":\"L2\",\"request_id\":\"" + requestId
                + "\",\"mic_opened\":true,\"camera_opened\":true}").getJSONObject("data").getLongValue("revision");
        // The type 1006 command carries the revision returned by the HTTP apply, and the anchor's
        // manage_counter then shows one pending application.
        command("tok-viewer2", 1006, "{\"anchorId\":\"anchor1\",\"requestId\":\"" + requestId + "\",\"micOpened\":true,"
                + "\"cameraOpened\":true,\"revision\":" + revision + "}");
        TextView counter = anchor.findViewById(R.id.manage_counter);
        waitFor(() -> "1".contentEquals(counter.getText()));
        manage.performClick();
        tap("同意");
        waitFor(() -> meeting().withArray("members").size() == 2);
        assertEquals("viewer2", meeting().withArray("members").get(1).path("user_id").asText());
    }

    private static void tapUntil(String text, java.util.function.BooleanSupplier done) {
        // Each check clicks the named control only while done is false and a dialog with that text
        // is up, then advances the looper 300 ms, so a refused tap is simply tried again.
        waitFor(() -> {
            if (!done.getAsBoolean() && dialogWith(text) != null) {
                control(dialogWith(text), text).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            }
            return done.getAsBoolean();
        });
    }

    private String apply(String token) throws Exception {
        // This is the same two-step application as in the approval test, for the given token; the
        // request id is returned so the caller can later cancel or confirm it.
        String requestId = "r" + System.nanoTime();
        long revision = http(token, "/api/live/applyLinkMic", "{\"id\":\"L2\",\"request_id\":\"" + requestId
                + "\",\"mic_opened\":true,\"camera_opened\":true}").getJSONObject("data").getLongValue("revision");
        command(token, 1006, "{\"anchorId\":\"anchor1\",\"requestId\":\"" + requestId + "\",\"micOpened\":true,"
                + "\"cameraOpened\":true,\"revision\":" + revision + "}");
        return requestId;
    }

    @Test
    public void theAnchorSeesCancelsMutesAndKicksGuests() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        LiveLinkMicNumComponent manage = find(anchor.getWindow().getDecorView(), LiveLinkMicNumComponent.class);
        manage.performClick();
        tap("开启观众连线");
        waitFor(() -> meeting().path("enabled").asBoolean());
        TextView counter = anchor.findViewById(R.id.manage_counter);

        String cancelled = apply("tok-viewer2");
        waitFor(() -> "1".contentEquals(counter.getText()));
        // The cancel mirrors apply: an HTTP cancel, then a type 1007 command with its revision.
        // The counter then either hides or drops back to 0.
        long revision = http("tok-viewer2", "/api/live/cancelLinkMicApplication", "{\"id\":\"L2\",\"request_id\":\""
                + cancelled + "\"}").getJSONObject("data").getLongValue("revision");
        command("tok-viewer2", 1007, "{\"anchorId\":\"anchor1\",\"requestId\":\"" + cancelled + "\",\"revision\":" + revision + "}");
        waitFor(() -> !counter.isShown() || "0".contentEquals(counter.getText()));

        String requestId = apply("tok-viewer2");
        waitFor(() -> "1".contentEquals(counter.getText()));
        tap("同意");
        waitFor(() -> meeting().withArray("members").size() == 2);
        // After approval the guest confirms over HTTP. The type 1009 command passes its
        // rtc_pull_url from the meeting record, after which the anchor's view shows the guest's
        // nickname 观众小米.
        revision = http("tok-viewer2", "/api/live/confirmLinkMic", "{\"id\":\"L2\",\"request_id\":\"" + requestId + "\"}")
                .getJSONObject("data").getLongValue("revision");
        command("tok-viewer2", 1009, "{\"rtcPullUrl\":\"" + meeting().withArray("members").get(1).path("rtc_pull_url").asText()
                + "\",\"requestId\":\"" + requestId + "\",\"revision\":" + revision + "}");
        waitFor(() -> texts(anchor.getWindow().getDecorView()).contains("观众小米"));

        manage.performClick();
        tap("静音");
        // Muting from the anchor's sheet shows on the server as mic_opened false for the guest.
        waitFor(() -> !meeting().withArray("members").get(1).path("mic_opened").asBoolean());
        // An operation on a guest whose last one is still in flight is refused as busy, so the
        // sheet's buttons are tapped until the stand-in shows the change.
        tapUntil("设为主画面", () -> "viewer2".equals(meeting().path("main_user_id").asText()));
        tapUntil("断开", () -> meeting().withArray("members").size() == 1);
        tapUntil("关闭观众连线", () -> !meeting().path("enabled").asBoolean());
    }

    /** viewer1's room, linked with the anchor: applied, approved and publishing. */
    private LiveActivity connectedViewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        connect(viewer);
        return viewer;
    }

    /** The anchor opens link-mic, viewer applies from its room and the anchor agrees. */
    private void connect(LiveActivity viewer) throws Exception {
        // Link-mic is enabled over HTTP, then announced with a type 1014 command (FLOATING layout,
        // anchor1 as main), so the viewer's room learns it is open.
        long revision = http("tok-anchor1", "/api/live/updateMeetingInfo", "{\"id\":\"L2\",\"enabled\":true}")
                .getJSONObject("data").getLongValue("revision");
        command("tok-anchor1", 1014, "{\"enabled\":true,\"layout\":\"FLOATING\",\"mainUserId\":\"anchor1\",\"revision\":" + revision + "}");
        // The icon is tapped on every check until the 申请连线 dialog appears, because a tap made
        // before the 1014 command arrives does not open it.
        waitFor(() -> {
            viewer.findViewById(R.id.link_mic_action_main_icon).performClick();
            return dialogWith("申请连线") != null;
        });
        tap("申请连线");
        waitFor(() -> meeting().withArray("applications").size() == 1
                && "申请已发送，等待主播处理".equals(ShadowToast.getTextOfLatestToast()));
        // The request id comes from the server's single application. Agreeing over HTTP and then
        // sending a type 1008 command tells the viewer it was approved; the wait ends when viewer1
        // is the CONNECTED second member.
        String requestId = meeting().withArray("applications").get(0).path("request_id").asText();
        revision = http("tok-anchor1", "/api/live/handleLinkMicApplication", "{\"id\":\"L2\",\"request_id\":\""
                + requestId + "\",\"agree\":true}").getJSONObject("data").getLongValue("revision");
        command("tok-anchor1", 1008, "{\"agree\":true,\"userId\":\"viewer1\",\"requestId\":\"" + requestId + "\",\"revision\":" + revision + "}");
        waitFor(() -> meeting().withArray("members").size() == 2
                && "CONNECTED".equals(meeting().withArray("members").get(1).path("state").asText()));
    }

    @Test
    public void aGuestLeavingClosesTheStage() throws Exception {
        LiveActivity viewer = connectedViewer();
        // For a connected guest, the main icon opens a dialog with 结束连线; confirming it removes the
        // guest from members and stops its publishing.
        waitFor(() -> {
            viewer.findViewById(R.id.link_mic_action_main_icon).performClick();
            return dialogWith("结束连线") != null;
        });
        tap("结束连线");
        tap("确定");
        waitFor(() -> meeting().withArray("members").size() == 1);
        LiveLinkMicPushManager rtc = ReflectionHelpers.<LiveContext>getField(viewer, "liveContext").getLiveLinkMicPushManager();
        waitFor(() -> !rtc.publishing);
    }

    @Test
    public void theAnchorInvitesAnOnlineViewerWhoAccepts() throws Exception {
        // viewer2 joins the group first so it is online and can be listed for invitation as 观众小米.
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_L2\"}");
        LiveActivity anchor = liveAnchorRoom();
        LiveLinkMicNumComponent manage = find(anchor.getWindow().getDecorView(), LiveLinkMicNumComponent.class);
        manage.performClick();
        tap("开启观众连线");
        waitFor(() -> meeting().path("enabled").asBoolean());
        tap("邀请观众连线");
        waitFor(() -> dialogWith("观众小米") != null);
        tap("邀请");
        waitFor(() -> meeting().withArray("applications").size() == 1);
        // An invitation made from the anchor's sheet is stored as an application whose source is
        // ANCHOR_INVITATION.
        assertEquals("ANCHOR_INVITATION", meeting().withArray("applications").get(0).path("source").asText());

        // The invited viewer's own room: viewer1, invited through the stand-in's HTTP side.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        String requestId = "inv" + System.nanoTime();
        long revision = http("tok-anchor1", "/api/live/inviteLinkMic", "{\"id\":\"L2\",\"request_id\":\"" + requestId
                + "\",\"target_user_id\":\"viewer1\"}").getJSONObject("data").getLongValue("revision");
        // The type 1014 command carrying the invitation's revision is what brings up 主播邀请你连线 in
        // viewer1's room.
        command("tok-anchor1", 1014, "{\"enabled\":true,\"layout\":\"FLOATING\",\"mainUserId\":\"anchor1\",\"revision\":" + revision + "}");
        waitFor(() -> dialogWith("主播邀请你连线") != null);
        tap("接受");
        waitFor(() -> meeting().withArray("members").size() == 2
                && "viewer1".equals(meeting().withArray("members").get(1).path("user_id").asText()));
        LiveLinkMicPushManager rtc = ReflectionHelpers.<LiveContext>getField(viewer, "liveContext").getLiveLinkMicPushManager();
        waitFor(() -> rtc.publishing);
    }

    @Test
    public void theGuestControlsItsOwnMicAndCamera() throws Exception {
        LiveActivity viewer = connectedViewer();
        LiveLinkMicPushManager rtc = ReflectionHelpers.<LiveContext>getField(viewer, "liveContext").getLiveLinkMicPushManager();
        waitFor(() -> {
            viewer.findViewById(R.id.link_mic_action_main_icon).performClick();
            return dialogWith("连线控制") != null;
        });
        // Flipping the camera changes rtc at once, so it is asserted directly. Muting and
        // camera-off must also reach the server record, so they are waited for.
        tap("翻转");
        assertTrue(!rtc.frontCamera);
        tap("静音");
        waitFor(() -> !meeting().withArray("members").get(1).path("mic_opened").asBoolean());
        waitFor(() -> rtc.micMuted);
        tap("关闭摄像头");
        waitFor(() -> rtc.cameraMuted && !meeting().withArray("members").get(1).path("camera_opened").asBoolean());
    }

    @Test
    public void theAudioSeatShowsTheGuestAndTheAnchorDisconnectsIt() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        find(anchor.getWindow().getDecorView(), LiveLinkMicNumComponent.class).performClick();
        tap("开启观众连线");
        waitFor(() -> meeting().path("enabled").asBoolean());
        String requestId = apply("tok-viewer2");
        // This is the same approve-and-confirm sequence as in the guest-management test, here
        // checked through the anchor's audio seat.
        tap("同意");
        waitFor(() -> meeting().withArray("members").size() == 2);
        long revision = http("tok-viewer2", "/api/live/confirmLinkMic", "{\"id\":\"L2\",\"request_id\":\"" + requestId + "\"}")
                .getJSONObject("data").getLongValue("revision");
        command("tok-viewer2", 1009, "{\"rtcPullUrl\":\"" + meeting().withArray("members").get(1).path("rtc_pull_url").asText()
                + "\",\"requestId\":\"" + requestId + "\",\"revision\":" + revision + "}");
        com.aliyun.interaction.app.component.LiveAudioLinkSeatComponent seat =
                find(anchor.getWindow().getDecorView(), com.aliyun.interaction.app.component.LiveAudioLinkSeatComponent.class);
        waitFor(() -> seat.isShown() && "观众小米".contentEquals(((TextView) seat.findViewById(R.id.audio_link_nickname)).getText()));
        // A type 1004 command with micOpened false, reusing the confirm revision, makes the seat
        // show its muted badge.
        command("tok-viewer2", 1004, "{\"micOpened\":false,\"requestId\":\"" + requestId + "\",\"revision\":" + revision + "}");
        waitFor(() -> seat.findViewById(R.id.audio_link_muted).isShown());

        // Disconnecting from the seat both hides it and removes the guest from the server's
        // members.
        seat.findViewById(R.id.audio_link_disconnect).performClick();
        waitFor(() -> !seat.isShown() && meeting().withArray("members").size() == 1);
    }
}
