/*
 * Drives QmagAliyunLiveModule's openAnchor and openViewer through the host harness and checks both
 * the callback JSON and the LiveActivity the page then starts. The tests cover an anchor creating,
 * resuming and reopening a live, a viewer entering a live and reacting to room events, and each
 * side leaving. Results are cross-checked against the live records in server.lives, so a test can
 * prove what actually reached the server and not only what the room shows.
 */
package com.ixvalix.aliyun.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.interaction.app.LiveActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveRoomTest extends LiveTestSupport {

    @Test
    public void anchorGetsANewLiveInItsPrestartRoomAndResumesIt() {
        // The first call removes "nick" from otherwise valid options, so the module must reject it
        // before any network work; the error is the synchronous first callback.
        JSONObject noNick = login("anchor1", "{\"title\":\"新品首发\"}");
        noNick.remove("nick");
        module.openAnchor(noNick, callback);
        assertEquals("nick不能为空", last().getString("message"));

        // Options with a title but no liveId create a new live, and the room opens in its
        // pre-start state: ready layer shown, content layer GONE, and the title taken from the
        // options.
        LiveActivity room = openRoom("openAnchor", login("anchor1", "{\"title\":\"新品首发\"}"));
        String liveId = last().getString("liveId");
        assertTrue(liveId.startsWith("L"));
        assertTrue(shown(room, R.id.preview_ready_layer));
        assertEquals(View.GONE, room.findViewById(R.id.preview_content_layer).getVisibility());
        assertEquals("新品首发", text(room, R.id.view_title));

        // Passing the new liveId back for the same anchor returns that same id and brings the
        // existing room forward with FLAG_ACTIVITY_REORDER_TO_FRONT instead of creating another
        // live.
        module.openAnchor(login("anchor1", "{\"liveId\":\"" + liveId + "\"}"), callback);
        assertEquals(liveId, last().getString("liveId"));
        Intent resumed = shadowOf(page).getNextStartedActivity();
        assertTrue((resumed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        module.openAnchor(login("anchor1", "{\"liveId\":\"L404\"}"), callback);
        // An unknown liveId is rejected only after a server answer, so the test waits for the
        // fourth callback (missing nick, new live, resume, this one) before reading the error.
        waitFor(() -> results.size() == 4);
        assertEquals("直播间不存在", last().getString("message"));
    }

    @Test
    public void anchorReopensItsRunningLiveInThePrestartRoomAndPushesAgain() {
        // started_at is captured before reopening so that going live again can be shown to keep
        // the live's original start time.
        long startedAt = server.lives.get("L2").path("started_at").asLong();
        LiveActivity room = openRoom("openAnchor", login("anchor1", "{\"liveId\":\"L2\"}"));
        assertTrue(shown(room, R.id.preview_ready_layer));
        goLive(room);
        // heartbeat_at appearing on L2's record shows the room reported to the server after
        // goLive; the reflected liveContext field then confirms its pusher service is pushing.
        waitFor(() -> server.lives.get("L2").has("heartbeat_at"));
        assertTrue(ReflectionHelpers.<LiveContext>getField(room, "liveContext").getLiveService().getPusherService().pushing);
        assertEquals("L2", last().getString("liveId"));
        assertEquals(startedAt, server.lives.get("L2").path("started_at").asLong());
    }

    @Test
    public void viewerSeesTheLiveAndItsTitleChanges() {
        // Without a liveId the viewer call fails synchronously; with an unknown id the failure
        // arrives later, as the second callback.
        module.openViewer(login("viewer1", null), callback);
        assertEquals("liveId不能为空", last().getString("message"));
        module.openViewer(login("viewer1", "{\"liveId\":\"L404\"}"), callback);
        waitFor(() -> results.size() == 2);
        assertEquals("直播间不存在", last().getString("message"));

        LiveActivity room = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        assertEquals("L2", last().getString("liveId"));
        assertTrue(shown(room, R.id.preview_content_layer));
        assertEquals("今晚一起聊健康", text(room, R.id.view_title));
        assertEquals("主播小林", text(room, R.id.view_anchor));
        assertEquals("1.3万 本场点赞", text(room, R.id.view_like_count));
        // The online count is waited for because it is filled after the open callback has already
        // been delivered.
        waitFor(() -> text(room, R.id.room_online_count).equals("1人在线"));
        assertEquals("✕", text(room, R.id.room_stop));

        // An event posted through a room component reaches the title and online-count views; here
        // the component held at room_online_count sends both, and 42L is shown as "42人在线".
        component(room, R.id.room_online_count).postEvent("qmag_live_title_changed", "换个话题");
        assertEquals("换个话题", text(room, R.id.view_title));
        component(room, R.id.room_online_count).postEvent("qmag_live_online_count_changed", 42L);
        assertEquals("42人在线", text(room, R.id.room_online_count));
    }

    @Test
    public void audienceLeavesByStopOrBackAndTheAnchorEndsTheLive() {
        LiveActivity room = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        // For a viewer, the stop button and Back both finish the room without a confirmation
        // dialog.
        room.findViewById(R.id.room_stop).performClick();
        assertTrue(room.isFinishing());
        LiveActivity again = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        again.onBackPressed();
        assertTrue(again.isFinishing());

        // The anchor's stop button reads differently and asks for confirmation; only after the
        // positive button does the server mark L2 ended, with status 2 and a nonzero ended_at.
        LiveActivity anchor = liveAnchorRoom();
        assertEquals("结束直播", text(anchor, R.id.room_stop));
        anchor.findViewById(R.id.room_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.lives.get("L2").path("status").asInt() == 2);
        assertNotEquals(0, server.lives.get("L2").path("ended_at").asLong());
    }
}
