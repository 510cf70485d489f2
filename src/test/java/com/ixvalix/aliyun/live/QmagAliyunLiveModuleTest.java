/*
 * Exercises the uni-app live module's page-callable methods against shared fixtures from
 * LiveTestSupport: setup's input checks and token handling, clearing the session, the host
 * settlement page's load and retry, clipboard change detection, and opening the audience's ended
 * page and the pending page. Each test calls a module method with a JSON argument, reads the
 * newest answer through last(), and then checks the activity that the call started on page.
 */
package com.ixvalix.aliyun.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.auicommon.common.roombase.Const;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.auiappserver.AppServerTokenManager;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.interaction.app.LiveEndedActivity;
import com.aliyun.interaction.app.LivePendingActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QmagAliyunLiveModuleTest extends LiveTestSupport {

    @Test
    public void setupChecksEachFieldAndSendsTheBearerToken() {
        // Each of the four required fields is removed in turn from a freshly built options object,
        // because remove changes it in place; setup must then answer code -1 with a message naming
        // that field, e.g. dropping "nick" gives "nick不能为空".
        for (String field : new String[]{"baseUrl", "token", "userId", "nick"}) {
            JSONObject options = login("anchor1", null);
            options.remove(field);
            module.setup(options, callback);
            assertEquals(-1, last().getIntValue("code"));
            assertEquals(field + "不能为空", last().getString("message"));
        }
        JSONObject options = login("anchor1", null);
        options.put("token", "  bearer tok-anchor1 ");
        module.setup(options, callback);
        assertEquals(0, last().getIntValue("code"));
        assertEquals("tok-anchor1", AppServerTokenManager.getAppServerToken());
        // The stand-in answers the settlement only to the anchor's token.
        LiveEndedActivity ended = openHostSettlement();
        // Waits until the status view is hidden, which the next test shows happens only after a
        // successful load, not after an error.
        waitFor(() -> !shown(ended, R.id.live_ended_host_status));
        assertEquals("321", text(ended, R.id.live_ended_likes));
    }

    @Test
    public void hostSettlementShowsTheServersFiguresAndRetriesAfterAnError() {
        module.setup(login("anchor1", null), callback);
        // clearSession must succeed and drop the stored user id; the settlement request that
        // follows then fails and the status view shows the retry text.
        module.clearSession(callback);
        assertEquals(0, last().getIntValue("code"));
        assertNull(Const.getUserId());
        LiveEndedActivity ended = openHostSettlement();
        waitFor(() -> text(ended, R.id.live_ended_host_status).equals("结算加载失败，点击重试"));

        // Logging in again before the click gives the retry a valid session; tapping the status
        // view is what starts the reload.
        module.setup(login("anchor1", null), callback);
        ended.findViewById(R.id.live_ended_host_status).performClick();
        waitFor(() -> !shown(ended, R.id.live_ended_host_status));
        // The duration is shown as two-digit hours, minutes and seconds.
        assertEquals("01:02:05", text(ended, R.id.live_ended_duration));
        assertEquals("2", text(ended, R.id.live_ended_viewers));
        assertEquals("3", text(ended, R.id.live_ended_gifts));
        assertEquals("71.8", text(ended, R.id.live_ended_gross));
        assertEquals("43.08", text(ended, R.id.live_ended_income));
    }

    private LiveEndedActivity openHostSettlement() {
        LiveModel live = new LiveModel();
        live.id = "L1";
        live.title = "周末好物分享";
        LiveEndedActivity.openHost(page, live);
        LiveEndedActivity ended = started(page, LiveEndedActivity.class);
        assertTrue(shown(ended, R.id.live_ended_host_settlement));
        return ended;
    }

    @Test
    public void clipboardSnapshotReadsANewClipOnly() {
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("code", "邀请码 8848");
        ReflectionHelpers.callInstanceMethod(clip.getDescription(), "setTimestamp",
                ReflectionHelpers.ClassParameter.from(long.class, 1234L));
        clipboard.setPrimaryClip(clip);
        long timestamp = clipboard.getPrimaryClipDescription().getTimestamp();

        // With no lastTimestamp, any clip counts as new, so its text is returned.
        module.getClipboardSnapshot(new JSONObject(), callback);
        assertTrue(last().getBooleanValue("changed"));
        assertEquals("邀请码 8848", last().getString("text"));

        // Passing back the stamp just seen reports changed false and an empty text, so the caller
        // receives a clip's text only once.
        module.getClipboardSnapshot(JSON.parseObject("{\"lastTimestamp\":" + timestamp + "}"), callback);
        assertFalse(last().getBooleanValue("changed"));
        assertEquals("", last().getString("text"));
    }

    @Test
    public void openEndedShowsTheAudiencePage() {
        // Without liveId the call fails with a message naming the field, before any page opens.
        module.openEnded(JSON.parseObject("{\"title\":\"周末好物分享\"}"), callback);
        assertEquals("liveId不能为空", last().getString("message"));

        module.openEnded(JSON.parseObject("{\"liveId\":\"L1\",\"title\":\"周末好物分享\",\"anchorNick\":\"主播小林\"}"), callback);
        assertEquals("L1", last().getString("liveId"));
        LiveEndedActivity ended = started(page, LiveEndedActivity.class);
        assertEquals("周末好物分享", text(ended, R.id.live_ended_room_title));
        assertEquals("主播小林", text(ended, R.id.live_ended_anchor));
        assertFalse(shown(ended, R.id.live_ended_host_settlement));
    }

    @Test
    public void openPendingFormatsTheScheduledTime() {
        // Three cases: a full ISO date-time becomes month, day and hh:mm; a value that does not
        // parse is shown as it is, with the T replaced by a space; no scheduledAt at all gives the
        // waiting text.
        String[][] cases = {
                {"\"scheduledAt\":\"2026-12-24T20:05:00\"", "预约时间  12月24日 20:05"},
                {"\"scheduledAt\":\"明晚T八点\"", "预约时间  明晚 八点"},
                {"\"title\":\"t\"", "开播时间待主播确认"},
        };
        for (String[] c : cases) {
            module.openPending(JSON.parseObject("{\"liveId\":\"L1\"," + c[0] + "}"), callback);
            assertEquals(0, last().getIntValue("code"));
            assertEquals(c[1], text(started(page, LivePendingActivity.class), R.id.live_pending_time));
        }
    }
}
