/*
 * Drives LiveActivity through the anchor's and the audience's live flows under Robolectric:
 * editing the room before start, starting the push, the in-room anchor controls, pausing in the
 * background, a device conflict, and ending a live. Each test opens a room through helpers from
 * LiveTestSupport and acts on views or dialogs. It then uses waitFor until the main looper
 * settles, and checks pusher or player flags, toasts and the server's live records. The pusher and
 * service are reached through the activity's private liveContext field by reflection, so pusher
 * and service break if that field is renamed.
 */
package com.ixvalix.aliyun.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.LivePlayerService;
import com.aliyun.auipusher.LivePusherService;
import com.aliyun.auipusher.LiveService;
import com.aliyun.interaction.app.LiveActivity;
import com.aliyun.interaction.app.LiveEndedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoingLiveTest extends LiveTestSupport {

    /** Serves the picked images' types; their bytes come from ShadowContentResolver. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : "image/gif";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private LiveActivity anchorRoom() {
        // The login payload sets the title 新品首发, which the share test later finds in the shared
        // text.
        return openRoom("openAnchor", login("anchor1", "{\"title\":\"新品首发\",\"notice\":\"今晚八点\"}"));
    }

    private static LiveService service(LiveActivity room) {
        // Reads the activity's private liveContext field reflectively, so the name here must match
        // the field in LiveActivity.
        return ReflectionHelpers.<LiveContext>getField(room, "liveContext").getLiveService();
    }

    private static LivePusherService pusher(LiveActivity room) {
        return service(room).getPusherService();
    }

    private static void click(Activity room, int id) {
        room.findViewById(id).performClick();
        // The condition is already true, so waitFor is called only for its own side effects before
        // the caller asserts on what the click did.
        waitFor(() -> true);
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere; the cast fails with ClassCastException if
        // that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void prestartEditsTitleNoticeAndCover() throws Exception {
        LiveActivity room = anchorRoom();
        String liveId = last().getString("liveId");
        // The start button showing 开始视频直播 marks the pre-start screen as ready for editing.
        waitFor(() -> text(room, R.id.start_live).equals("开始视频直播"));
        EditText title = room.findViewById(R.id.room_title);
        // A one-character title fails the 2-character minimum. The next title has 37 characters
        // (three runs of ten plus seven) and fails the 36-character maximum. Each failure is
        // reported by a toast instead of starting the live.
        title.setText("好");
        click(room, R.id.start_live);
        assertEquals("直播标题至少需要2个字", ShadowToast.getTextOfLatestToast());
        title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七");
        click(room, R.id.start_live);
        assertEquals("直播标题不能超过36个字", ShadowToast.getTextOfLatestToast());

        // The intro tool opens a dialog whose custom view holds the EditText as its first child;
        // confirming it must update both the on-screen tips and the server's notice.
        click(room, R.id.tool_intro);
        ((EditText) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("抽奖送好礼");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(room, R.id.room_tips).equals("抽奖送好礼"));
        assertEquals("抽奖送好礼", server.lives.get(liveId).path("notice").asText());

        // The provider supplies only the types; the bytes for each URI are registered on the
        // shadow resolver next.
        ShadowContentResolver.registerProviderInternal("picked", new Images());
        ShadowContentResolver resolver = shadowOf(room.getContentResolver());
        Uri gif = Uri.parse("content://picked/moving.gif");
        resolver.registerInputStream(gif, new ByteArrayInputStream(new byte[]{1}));
        Uri png = Uri.parse("content://picked/cover.png");
        resolver.registerInputStream(png, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        click(room, R.id.cover_picker);
        // The picker is launched for a result with ACTION_PICK. The same intent is answered twice:
        // first with the GIF, which is refused with a format toast, then with the PNG, after which
        // the server's cover_url ends in .png.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gif));
        waitFor(() -> "封面仅支持JPG、PNG或WebP图片".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png));
        waitFor(() -> "直播封面已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.lives.get(liveId).path("cover_url").asText().endsWith(".png"));
    }

    @Test
    public void prestartControlsReachThePusher() {
        LiveActivity room = anchorRoom();
        LivePusherService pusher = pusher(room);
        // The first camera tap leaves cameraOpened false, and while the camera is off,
        // switch_camera is refused with the 请先开启摄像头 toast.
        click(room, R.id.tool_camera);
        assertFalse(pusher.cameraOpened);
        click(room, R.id.switch_camera);
        assertEquals("请先开启摄像头", ShadowToast.getTextOfLatestToast());
        click(room, R.id.tool_camera);
        click(room, R.id.switch_camera);
        assertFalse(pusher.frontCamera);
        // Muting the mic also relabels the tool to 开启声音.
        click(room, R.id.tool_mic);
        assertTrue(pusher.mutePush);
        assertEquals("开启声音", text(room, R.id.tool_mic_label));
        // One mirror tap must set both the preview and the pushed stream mirrored.
        click(room, R.id.tool_mirror);
        assertTrue(pusher.previewMirror && pusher.pushMirror);
    }

    /** Starts the anchor's live: the countdown, then the push. */
    private LiveActivity startedAnchorRoom() {
        return goLive(anchorRoom());
    }

    @Test
    public void startPushesAndTheRoomGoesLive() {
        LiveActivity room = anchorRoom();
        // The observer is attached before goLive so the live-started event cannot be missed.
        List<Object[]> started = LiveMessageTest.observe(room, "qmag_live_started");
        goLive(room);
        String liveId = last().getString("liveId");
        assertTrue(pusher(room).pushing);
        assertFalse(shown(room, R.id.preview_ready_layer));
        // Status 1 on the server record means started; the ending test expects 2 after the anchor
        // stops.
        waitFor(() -> server.lives.get(liveId).path("status").asInt() == 1);
        waitFor(() -> !started.isEmpty());
    }

    @Test
    public void anchorControlsMuteSwitchShareAndOpenPanels() {
        server.lotteries.clear();
        LiveActivity room = startedAnchorRoom();
        assertTrue(shown(room, R.id.anchor_controls));
        click(room, R.id.anchor_mute);
        assertTrue(pusher(room).mutePush);
        assertEquals("已静音", text(room, R.id.anchor_mute_label));
        click(room, R.id.anchor_switch_camera);
        assertFalse(pusher(room).frontCamera);
        click(room, R.id.anchor_switch_camera);
        // The second switch comes within the 500 ms window, so frontCamera keeps the value from
        // the first switch.
        assertFalse("a second tap within 500 ms is ignored", pusher(room).frontCamera);
        click(room, R.id.anchor_share);
        Intent chooser = shadowOf(room).getNextStartedActivity();
        // The share action starts a chooser whose wrapped intent carries the room title in
        // EXTRA_TEXT.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("新品首发"));

        assertFalse(shown(room, R.id.anchor_lottery));
        // The lottery and commerce buttons stay hidden until these availability events are posted
        // through the component at room_online_count.
        component(room, R.id.room_online_count).postEvent("qmag_live_lottery_availability_changed", true);
        component(room, R.id.room_online_count).postEvent("qmag.live.action.COMMERCE_AVAILABILITY_CHANGED", true);
        assertTrue(shown(room, R.id.anchor_lottery) && shown(room, R.id.anchor_commerce));
        List<Object[]> lottery = LiveMessageTest.observe(room, "qmag_live_open_lottery_creator");
        List<Object[]> commerce = LiveMessageTest.observe(room, "qmag.live.action.OPEN_COMMERCE_PANEL");
        List<Object[]> bag = LiveMessageTest.observe(room, "qmag_live_open_lucky_bag_creator");
        click(room, R.id.anchor_lottery);
        click(room, R.id.anchor_commerce);
        click(room, R.id.anchor_lucky_bag);
        // The check uses the total across the three observers, so a total of 3 is what the three
        // clicks together must produce.
        assertEquals(3, lottery.size() + commerce.size() + bag.size());
    }

    @Test
    public void sessionMonitorPausesInTheBackgroundAndLeavesOnAConflict() throws Exception {
        LiveActivity room = startedAnchorRoom();
        String liveId = last().getString("liveId");
        // A second viewer joins the IM group, and the looper is advanced 10 seconds until the
        // online count reads 1人在线.
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_" + liveId + "\"}");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(room, R.id.room_online_count).equals("1人在线"));

        // onStop and onStart are called directly by reflection, not through the lifecycle
        // controller. Stopping must mark stream_state PAUSED, close the camera, and post a PAUSED
        // state message that viewer2's poll can read.
        ReflectionHelpers.callInstanceMethod(room, "onStop");
        waitFor(() -> server.lives.get(liveId).path("stream_state").asText().equals("PAUSED"));
        assertFalse(pusher(room).cameraOpened);
        // The poll text is the messages' JSON, where each data field is itself an escaped JSON
        // string, hence the escaped quotes in the match.
        waitFor(() -> poll(liveId).contains("\"state\\\":\\\"PAUSED"));
        ReflectionHelpers.callInstanceMethod(room, "onStart");
        waitFor(() -> server.lives.get(liveId).path("stream_state").asText().equals("ACTIVE"));

        // The anchor's account starts the same live on another device.
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/api/live/startLive").openConnection();
        // The same bearer token with a different X-Device-Id makes the server see the live started
        // on a second device.
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.setRequestProperty("Authorization", "Bearer tok-anchor1");
        other.setRequestProperty("X-Device-Id", "another-phone");
        other.getOutputStream().write(("{\"id\":\"" + liveId + "\"}").getBytes());
        assertEquals(200, other.getResponseCode());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> "该账号正在其他设备使用直播".equals(ShadowToast.getTextOfLatestToast()));
        // After the conflict toast, another 600 ms lets the room finish itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(room.isFinishing());
        // The first controller is driven through pause, stop and destroy, so teardown must stop
        // the push in both the pusher and the service.
        controllers.get(0).pause().stop().destroy();
        waitFor(() -> !pusher(room).pushing && !service(room).isPushing());
    }

    private String poll(String liveId) {
        // Any failure of the poll request becomes an AssertionError, which is unchecked, so the
        // waitFor lambda above can call this without handling checked exceptions.
        try {
            JSONArray messages = http("tok-viewer2", "/im/poll", "{\"group_id\":\"group_" + liveId + "\",\"after\":0}")
                    .getJSONObject("data").getJSONArray("messages");
            return messages.toJSONString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void audienceFollowsTheStreamStateAndLandsOnTheEndedPage() throws Exception {
        // Viewer1 watches L2 while anchor1 sends type 10011 stream-state messages into the group:
        // PAUSED stops the player, and ACTIVE restarts it with exactly one refresh.
        LiveActivity room = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        LivePlayerService player = ReflectionHelpers.<LiveContext>getField(room, "liveContext").getLiveService().getPlayerService();
        assertTrue(player.playing);
        http("tok-anchor1", "/im/join", "{\"group_id\":\"group_L2\"}");
        http("tok-anchor1", "/im/send", "{\"group_id\":\"group_L2\",\"type\":10011,\"data\":\"{\\\"live_id\\\":\\\"L2\\\",\\\"state\\\":\\\"PAUSED\\\"}\"}");
        waitFor(() -> !player.playing);
        http("tok-anchor1", "/im/send", "{\"group_id\":\"group_L2\",\"type\":10011,\"data\":\"{\\\"live_id\\\":\\\"L2\\\",\\\"state\\\":\\\"ACTIVE\\\"}\"}");
        waitFor(() -> player.playing && player.refreshCount == 1);

        // Ending L2 over HTTP finishes the viewer's room and opens the ended page with L2's title,
        // without the host-only settlement section.
        http("tok-anchor1", "/api/live/endLive", "{\"id\":\"L2\"}");
        waitFor(room::isFinishing);
        LiveEndedActivity ended = started(room, LiveEndedActivity.class);
        assertEquals("今晚一起聊健康", text(ended, R.id.live_ended_room_title));
        assertFalse(shown(ended, R.id.live_ended_host_settlement));
    }

    @Test
    public void anchorEndsTheLiveAndSeesItsSettlement() throws Exception {
        LiveActivity room = startedAnchorRoom();
        String liveId = last().getString("liveId");
        // The stop button asks for confirmation; only the positive button ends the live.
        click(room, R.id.room_stop);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(room::isFinishing);
        assertFalse(pusher(room).pushing || service(room).isPushing());
        // Status 2 marks the live as ended on the server.
        assertEquals(2, server.lives.get(liveId).path("status").asInt());
        LiveEndedActivity ended = started(room, LiveEndedActivity.class);
        // The host status view hides once the settlement has loaded, and only then are the zero
        // gift and viewer counts read.
        waitFor(() -> !shown(ended, R.id.live_ended_host_status));
        assertEquals("0", text(ended, R.id.live_ended_gifts));
        assertEquals("0", text(ended, R.id.live_ended_viewers));
    }
}
