/*
 * Robolectric tests of the live-commerce flow, checked against the server's in-memory state held
 * as Jackson nodes in server.commerce and server.users. They cover when the bottom-bar goods entry
 * shows and the anchor starting and ending an explanation while viewers see its card. They also
 * cover adding a delivery address through the province, city and district pickers, and buying an
 * item priced in two parts with a six-digit trade password. Helpers find views by text or hint
 * inside open dialogs, and waitFor polls until the server or the UI reaches the expected state.
 */
package com.ixvalix.aliyun.live;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.interaction.app.LiveActivity;
import com.aliyun.interaction.app.component.CommerceEntryComponent;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommerceTest extends LiveTestSupport {

    /**
     * The same colour value as LuckyBagJoinDialog's ACCENT; it is checked against highlighted
     * button text.
     */
    private static final int ACCENT = Color.rgb(232, 62, 77);

    /**
     * Scans the bottom bar for the CommerceEntryComponent by type, and fails the test if there is
     * none.
     */
    private static View entry(LiveActivity room) {
        ViewGroup bar = room.findViewById(R.id.room_bottom_layout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof CommerceEntryComponent) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no commerce entry");
    }

    /**
     * The shop node of live L2. Tests change it directly and read it back to check the server's
     * side effects.
     */
    private ObjectNode shop() {
        return (ObjectNode) server.commerce.get("L2");
    }

    private LiveActivity viewerRoom(String liveId) {
        return openRoom("openViewer", login("viewer1", "{\"liveId\":\"" + liveId + "\"}"));
    }

    @Test
    public void entryShowsOnlyWithGoodsAndThePanelListsThem() throws Exception {
        // A freshly created live with no goods, whose entry must stay hidden.
        String empty = http("tok-anchor1", "/api/live/createLive", "{\"title\":\"空直播\"}").getJSONObject("data").getString("id");
        LiveActivity bare = viewerRoom(empty);
        waitFor(() -> true);
        assertFalse(entry(bare).isShown());

        LiveActivity room = viewerRoom("L2");
        waitFor(() -> entry(room).isShown());
        entry(room).performClick();
        waitFor(() -> dialogWith("直播好物") != null);
        String panel = texts(dialogWith("直播好物"));
        // Passing the panel text as the message prints every text on failure.
        assertTrue(panel, panel.contains("有机小米礼盒") && panel.contains("已售 3 件") && panel.contains("库存 20"));
        assertTrue(panel, panel.contains("养生花茶"));
    }

    @Test
    public void theAnchorExplainsAndViewersSeeTheCard() throws Exception {
        LiveActivity anchor = liveAnchorRoom();
        waitFor(() -> shown(anchor, R.id.anchor_commerce));
        anchor.findViewById(R.id.anchor_commerce).performClick();
        tap("开始讲解");
        // Waits until the server records goods 11 as the one being explained.
        waitFor(() -> shop().path("currentGoodsId").asInt() == 11);
        waitFor(() -> "已开始讲解".equals(ShadowToast.getTextOfLatestToast()));
        // The end-explanation buttons on their pale background read in the accent colour.
        assertEquals(ACCENT, ((TextView) withText(dialogWith("结束讲解"), "结束讲解")).getCurrentTextColor());
        tap("有机小米礼盒");
        assertEquals(ACCENT, ((TextView) withText(dialogWith("商品介绍"), "结束讲解")).getCurrentTextColor());

        LiveActivity room = viewerRoom("L2");
        waitFor(() -> texts(room.getWindow().getDecorView()).contains("主播正在讲解"));
        // A request with only the live id ends the explanation: the viewer's card must disappear
        // and currentGoodsId must become null.
        http("tok-anchor1", "/api/live/explainLiveCommerce", "{\"liveId\":\"L2\"}");
        waitFor(() -> !texts(room.getWindow().getDecorView()).contains("主播正在讲解"));
        assertTrue(shop().get("currentGoodsId").isNull());
    }

    @Test
    public void viewerOpensTheDetailAndAddsAnAddress() {
        // Clears viewer1's saved addresses so the purchase form starts with none.
        server.users.get("viewer1").withArray("addresses").removeAll();
        LiveActivity room = viewerRoom("L2");
        waitFor(() -> entry(room).isShown());
        entry(room).performClick();
        tap("购买");
        String detail = texts(dialogWith("商品介绍"));
        assertTrue(detail, detail.contains("东北黑土地小米") && detail.contains("2kg装") && detail.contains("图文详情"));
        tap("立即购买");
        waitFor(() -> dialogWith("确认购买") != null);
        tap("暂无收货地址");
        assertEquals(ACCENT, ((TextView) withText(dialogWith("+  新增收货地址"), "+  新增收货地址")).getCurrentTextColor());
        tap("+  新增收货地址");
        View form = dialogWith("新增收货地址");
        ((EditText) hinted(form, "收货人姓名")).setText("阿青");
        ((EditText) hinted(form, "11位手机号码")).setText("13800000000");
        ((EditText) hinted(form, "街道、门牌号、楼栋和房间号")).setText("建国路1号");
        tap("保存并使用");
        assertEquals("请选择完整的省市区", ShadowToast.getTextOfLatestToast());
        tap("请选择省、市、区");
        // "北京市" is picked twice: once in the province list, then again in the city list that opens
        // next.
        tap("北京市");
        waitFor(() -> dialogWith("选择城市") != null);
        tap("北京市");
        tap("朝阳区");
        tap("保存并使用");
        waitFor(() -> server.users.get("viewer1").withArray("addresses").size() == 1);
        assertEquals("朝阳区", server.users.get("viewer1").withArray("addresses").get(0).path("area").asText());
    }

    @Test
    public void viewerBuysATwoPartItemWithItsTradePasswordAndViewsTheOrder() throws Exception {
        ((ObjectNode) shop().withArray("goods").get(0)).put("voucherPrice", 36).put("fuelPrice", 4);
        LiveActivity room = viewerRoom("L2");
        waitFor(() -> entry(room).isShown());
        entry(room).performClick();
        tap("购买");
        tap("立即购买");
        tap("+");
        View form = dialogWith("确认购买");
        assertTrue(texts(form), texts(form).contains("商城券 72 + 燃料值 8"));
        EditText password = (EditText) hinted(form, "请输入支付密码");
        password.setText("123");
        tap("确认购买");
        // A password shorter than six digits is rejected on the field itself, with an error
        // message.
        assertEquals("请输入6位支付密码", password.getError().toString());
        password.setText("654321");
        tap("确认购买");
        // The server rejects 654321 with a wrong-password toast and accepts 123456.
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password.setText("123456");
        tap("确认购买");
        waitFor(() -> dialogWith("购买成功") != null);
        String success = texts(dialogWith("购买成功"));
        // Balances fall by the total: 428 + 72 is 500 vouchers and 92 + 8 is 100 fuel before the
        // purchase. soldNum rises from 3 to 5.
        assertTrue(success, success.contains("实付  商城券 72 + 燃料值 8") && success.contains("剩余  商城券 428 + 燃料值 92"));
        assertEquals(new BigDecimal(428), server.users.get("viewer1").path("voucher_balance").decimalValue());
        assertEquals(new BigDecimal(92), server.users.get("viewer1").path("fuel_balance").decimalValue());
        assertEquals(5, shop().withArray("goods").get(0).path("soldNum").asInt());

        // With checkActivities on, starting an activity that nothing resolves throws, so the order
        // screen cannot open and the fallback toast must show.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("查看订单");
        waitFor(() -> "暂时无法打开订单，请稍后在订单列表中查看".equals(ShadowToast.getTextOfLatestToast()));
    }
}
