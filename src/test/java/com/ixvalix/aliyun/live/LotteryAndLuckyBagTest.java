/*
 * Tests the lottery and lucky-bag flows of live L2 between an anchor room and viewer rooms,
 * driving the UI by dialog text and checking server.lotteries and users' reinvest_balance.
 * Accounts without a room act through lotteryAs or plain http calls: lotteryAs calls the REST
 * endpoint, joins the IM group and sends a room message, so open rooms update as if that user had
 * acted in the room. Countdown-driven results need both real time and looper time to pass.
 */
package com.ixvalix.aliyun.live;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.interaction.app.LiveActivity;
import com.aliyun.interaction.app.component.LiveLotteryComponent;
import com.aliyun.interaction.app.component.LiveLuckyBagComponent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LotteryAndLuckyBagTest extends LiveTestSupport {

    /** A user's account acts through the stand-in's HTTP side, then tells the room (message 10012). */
    private void lotteryAs(String token, String call) throws Exception {
        // The REST reply's data supplies status and participant_count, which are copied into the
        // 10012 message, so rooms receive the server's own numbers.
        JSONObject lottery = http(token, "/api/live/" + call,
                "{\"live_id\":\"L2\",\"lottery_id\":\"LT1\"}").getJSONObject("data");
        http(token, "/im/join", "{\"group_id\":\"group_L2\"}");
        JSONObject message = new JSONObject();
        message.put("group_id", "group_L2");
        message.put("type", 10012);
        // The message's data is a JSON string nested inside the message, not an object.
        message.put("data", "{\"id\":\"LT1\",\"liveId\":\"L2\",\"status\":" + lottery.getIntValue("status")
                + ",\"participantCount\":" + lottery.getIntValue("participant_count") + "}");
        http(token, "/im/send", message.toJSONString());
    }

    @Test
    public void anchorOpensTheLotteryAndViewersJoinIt() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        waitFor(() -> shown(anchor, R.id.anchor_lottery));
        anchor.findViewById(R.id.anchor_lottery).performClick();
        // Confirming in the creator dialog opens the first lottery record (status 1) for L2.
        tap("确认发出抽奖");
        waitFor(() -> server.lotteries.get(0).path("status").asInt() == 1);
        assertEquals("L2", server.lotteries.get(0).path("live_id").asText());

        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        // The entry is located by type in the viewer's decor view and is only clicked once it is
        // shown.
        LiveLotteryComponent entry = find(viewer.getWindow().getDecorView(), LiveLotteryComponent.class);
        waitFor(entry::isShown);
        entry.performClick();
        tap("立即参与");
        waitFor(() -> "参与成功，等待主播开奖".equals(ShadowToast.getTextOfLatestToast()));
        // After joining, the server holds one participant and the open detail dialog shows the
        // count as "1 人已参与".
        assertEquals(1, server.lotteries.get(0).withArray("participants").size());
        waitFor(() -> dialogWith("1 人已参与") != null);

        // Another viewer joins: the open detail dialog follows; the draw closes it for the result.
        lotteryAs("tok-viewer2", "joinLottery");
        waitFor(() -> dialogWith("2 人已参与") != null);
        // The draw closes the detail dialog that was showing "2 人已参与" and opens the winners list.
        lotteryAs("tok-anchor1", "drawLottery");
        waitFor(() -> dialogWith("2 人已参与") == null && dialogWith("中奖名单") != null);
    }

    @Test
    public void withNoLotteryTheAnchorIsTold() {
        // With no lotteries on the server, the anchor has none configured, so the open-creator
        // event yields the not-configured toast.
        server.lotteries.clear();
        LiveActivity anchor = liveAnchorRoom();
        // A tap while the room's own first fetch is in flight is dropped, so it is repeated.
        waitFor(() -> {
            component(anchor, R.id.room_online_count).postEvent("qmag_live_open_lottery_creator");
            return "后台尚未给当前主播配置抽奖活动".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void theDrawShowsWinnersAndTheWinnersPrize() throws Exception {
        // Before any room exists, the anchor opens LT1 and viewer2 joins over HTTP, so the
        // anchor's room starts with an open lottery and one participant.
        lotteryAs("tok-anchor1", "openLottery");
        http("tok-viewer2", "/api/live/joinLottery", "{\"live_id\":\"L2\",\"lottery_id\":\"LT1\"}");
        LiveActivity anchor = liveAnchorRoom();
        LiveLotteryComponent entry = find(anchor.getWindow().getDecorView(), LiveLotteryComponent.class);
        waitFor(entry::isShown);
        entry.performClick();
        // The label is tapped twice, each time in the topmost dialog showing it; the draw then
        // sets status 2 and lists 观众小米.
        tap("立即开奖");
        tap("立即开奖");
        waitFor(() -> dialogWith("中奖名单") != null);
        assertTrue(texts(dialogWith("中奖名单")).contains("观众小米"));
        assertEquals(2, server.lotteries.get(0).path("status").asInt());

        // LT1 is reset to open with no winners or participants, so at the second draw viewer1,
        // joined over HTTP, is the only participant and its room shows the win with the prize
        // name.
        server.lotteries.get(0).put("status", 1).remove("winners");
        ((com.fasterxml.jackson.databind.node.ArrayNode) server.lotteries.get(0).withArray("participants")).removeAll();
        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        LiveLotteryComponent viewerEntry = find(viewer.getWindow().getDecorView(), LiveLotteryComponent.class);
        waitFor(viewerEntry::isShown);
        http("tok-viewer1", "/api/live/joinLottery", "{\"live_id\":\"L2\",\"lottery_id\":\"LT1\"}");
        lotteryAs("tok-anchor1", "drawLottery");
        waitFor(() -> dialogWith("恭喜中奖") != null);
        assertTrue(texts(dialogWith("恭喜中奖")).contains("有机小米礼盒"));
    }

    @Test
    public void anchorSendsALuckyBagWithinItsBalanceAndAViewerJoinsIt() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        // The form is filled by hint. A total of 2000 is over the balance and is refused with a
        // toast; 100 is accepted and the balance drops to 900, so anchor1 started with 1000.
        anchor.findViewById(R.id.anchor_lucky_bag).performClick();
        waitFor(() -> dialogWith("发福袋") != null);
        View form = dialogWith("发福袋");
        ((EditText) hinted(form, "参与口令，如：主播好")).setText("主播好");
        ((EditText) hinted(form, "福袋总额")).setText("2000");
        ((EditText) hinted(form, "中奖人数")).setText("2");
        tap("发出福袋");
        assertEquals("福袋总额需大于0且不超过余额", ShadowToast.getTextOfLatestToast());
        ((EditText) hinted(form, "福袋总额")).setText("100");
        tap("发出福袋");
        waitFor(() -> "福袋已发出".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new BigDecimal(900), server.users.get("anchor1").path("reinvest_balance").decimalValue());

        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        LiveLuckyBagComponent bag = find(viewer.getWindow().getDecorView(), LiveLuckyBagComponent.class);
        // The bag's countdown text must be a single line from 02:00 to 03:59, matched with the
        // trailing newline that texts adds.
        waitFor(() -> bag.isShown() && texts(bag).matches("0[23]:\\d\\d\\n"));
        bag.performClick();
        tap("一键发送口令参与");
        waitFor(() -> "参与成功，等待开奖".equals(ShadowToast.getTextOfLatestToast()));
        // Joining sends the bag's password as a chat message, shown as "viewer1：主播好" because login
        // sets nick to the user id.
        waitFor(() -> LiveMessageTest.rows(viewer).contains("viewer1：主播好"));
    }

    @Test
    public void theResultShowsTheWinnersAmountWhenTheCountdownEnds() throws Exception {
        // A 2-second bag of 50 with one winner, created over HTTP before the viewer enters.
        http("tok-anchor1", "/api/live/createLuckyBag", "{\"live_id\":\"L2\",\"title\":\"福袋\",\"required_comment\":\"冲\","
                + "\"total_amount\":50,\"winner_count\":1,\"duration_seconds\":2}");
        LiveActivity viewer = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        LiveLuckyBagComponent bag = find(viewer.getWindow().getDecorView(), LiveLuckyBagComponent.class);
        waitFor(bag::isShown);
        bag.performClick();
        tap("一键发送口令参与");
        waitFor(() -> "参与成功，等待开奖".equals(ShadowToast.getTextOfLatestToast()));
        // The real sleep lets the server's 2 s deadline pass in wall time, and idleFor runs the
        // room's looper-driven countdown, so both clocks have run out before the result is
        // expected.
        Thread.sleep(2100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> dialogWith("恭喜中奖") != null);
        assertTrue(texts(dialogWith("恭喜中奖")).contains("获得 50 可复投能量肽"));
        // viewer1 wins all 50 and ends at 150, so it held 100; compareTo is used so the decimal's
        // scale does not affect the result.
        assertEquals(0, new BigDecimal(150).compareTo(server.users.get("viewer1").path("reinvest_balance").decimalValue()));
    }
}
