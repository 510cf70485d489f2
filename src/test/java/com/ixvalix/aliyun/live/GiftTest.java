/*
 * Robolectric tests of live gifts for viewer1 in room L2. They cover the gift panel's list and
 * balance, sending with its debit and combo count, the low-balance states, and gifts received from
 * another viewer. viewer2's gift is ordered over HTTP and then announced twice in the room's IM
 * group, to check that a room shows one order once. A fullscreen effect is checked by the file
 * cached on disk, and a face gift by the FaceStickerController snapshot turning on and then off
 * again.
 */
package com.ixvalix.aliyun.live;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.alivc.auibeauty.beauty.FaceStickerController;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.interaction.app.LiveActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiftTest extends LiveTestSupport {

    private LiveActivity viewerRoom() {
        LiveActivity room = openRoom("openViewer", login("viewer1", "{\"liveId\":\"L2\"}"));
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("进入了直播间"));
        return room;
    }

    /**
     * The gift entry is taken to be the bottom bar's last child.
     */
    private static View giftEntry(LiveActivity room) {
        ViewGroup bar = room.findViewById(R.id.room_bottom_layout);
        return bar.getChildAt(bar.getChildCount() - 1);
    }

    private static View panel() {
        return dialogWith("送礼物");
    }

    /** Taps the panel's grid cell of the gift named name. */
    private static void pick(String name) {
        View view = withText(panel(), name);
        // Climbs from the gift's label to the nearest ancestor with a click listener, which is the
        // grid cell.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private LiveActivity openPanel() {
        LiveActivity room = viewerRoom();
        // On each poll the panel is reopened if missing, until it shows the starting balance of
        // 100.
        waitFor(() -> {
            if (panel() == null) {
                giftEntry(room).performClick();
            }
            return panel() != null && texts(panel()).contains("可复投能量肽  100");
        });
        return room;
    }

    @Test
    public void panelListsTheGiftsAndTheBalance() {
        openPanel();
        String texts = texts(panel());
        assertTrue(texts, texts.contains("玫瑰\n10 可复投") && texts.contains("火箭\n520 可复投"));

        // With no gifts on the server, a new room's entry tap must report that none are available.
        server.gifts.clear();
        LiveActivity empty = viewerRoom();
        // A tap while the room's own gift fetch runs only says it is loading, so it is repeated.
        waitFor(() -> {
            giftEntry(empty).performClick();
            return "暂无可用礼物".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void sendingDebitsTheBalanceAndShowsTheCombo() {
        LiveActivity room = openPanel();
        pick("玫瑰");
        withText(panel(), "赠送").performClick();
        // One rose costs 10, so the balance reads 90 on both the panel and the server.
        waitFor(() -> texts(panel()).contains("可复投能量肽  90"));
        assertEquals(new BigDecimal(90), server.users.get("viewer1").path("reinvest_balance").decimalValue());
        waitFor(() -> withText(panel(), "赠送") != null);
        withText(panel(), "赠送").performClick();
        // The second send is shown as the same combo with the count x2.
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("送出 玫瑰\nx2"));

        waitFor(() -> withText(panel(), "赠送") != null);
        pick("火箭");
        // The rocket's 520 exceeds the balance of 90, so the send button reads "余额不足" and is
        // disabled.
        View send = withText(panel(), "余额不足");
        assertFalse(send.isEnabled());

        // The balance is zeroed only on the server, so the panel still offers the rose and the
        // server's refusal must surface as a toast.
        server.users.get("viewer1").put("reinvest_balance", 0);
        pick("玫瑰");
        withText(panel(), "赠送").performClick();
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** viewer2 sends a gift through the stand-in's HTTP side and tells the room. */
    private void giftFromViewer2(long giftId) throws Exception {
        // Tops up viewer2 so the order cannot fail on balance.
        server.users.get("viewer2").put("reinvest_balance", 10000);
        JSONObject order = http("tok-viewer2", "/api/live/sendLiveGift", "{\"live_id\":\"L2\",\"gift_id\":" + giftId
                + ",\"quantity\":1,\"client_request_id\":\"gift_" + System.nanoTime() + "\"}").getJSONObject("data");
        JSONObject message = new JSONObject();
        message.put("group_id", "group_L2");
        message.put("type", 10007);
        // The IM message carries the order JSON returned by the HTTP call as its data.
        message.put("data", order.toJSONString());
        http("tok-viewer2", "/im/join", "{\"group_id\":\"group_L2\"}");
        http("tok-viewer2", "/im/send", message.toJSONString());
        // The same message is sent a second time to check that a repeated order is dropped.
        http("tok-viewer2", "/im/send", message.toJSONString());
    }

    @Test
    public void everyRoomShowsAReceivedGiftOnceAndPlaysFullscreenEffects() throws Exception {
        LiveActivity room = viewerRoom();
        giftFromViewer2(1);
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("观众小米\n送出 玫瑰\nx1"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Idling lets the duplicate arrive; it must not raise the count to x2.
        assertFalse("a repeated order shows once", texts(room.getWindow().getDecorView()).contains("x2"));

        giftFromViewer2(2);
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("送出 火箭"));
        // The rocket's effect is saved in this cache folder, which must end up holding exactly one
        // .webm file of 36 bytes.
        File effects = new File(room.getCacheDir(), "qmag_gift_effects");
        waitFor(() -> effects.listFiles() != null && effects.listFiles().length == 1
                && effects.listFiles()[0].getName().endsWith(".webm") && effects.listFiles()[0].length() == 36);
    }

    @Test
    public void theAnchorWearsAFaceGiftForItsDuration() throws Exception {
        liveAnchorRoom();
        // The snapshot version is recorded first, so the face gift must be seen to bump it.
        long before = FaceStickerController.snapshot().version;
        giftFromViewer2(3);
        waitFor(() -> FaceStickerController.snapshot().enabled);
        assertTrue(new File(FaceStickerController.snapshot().materialPath).isDirectory());
        assertTrue(FaceStickerController.snapshot().version > before);
        // Idles past the face gift's duration, after which the sticker must be off again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertFalse(FaceStickerController.snapshot().enabled);
    }
}
