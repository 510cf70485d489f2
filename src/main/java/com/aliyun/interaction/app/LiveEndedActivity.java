/*
 * Shows the page after a live has ended, for either an audience member or the host. Static openers
 * pack the live's ID, title and anchor nickname into Intent extras, and onCreate reads them back
 * to fill the page. In host mode the page also asks the app server for the live's settlement
 * figures after a short delay and fills the stats views when they arrive. If that request fails,
 * the status text becomes a tap-to-retry button. The close button, the back button and system back
 * all finish with the same fade transition that the openers use.
 */
package com.aliyun.interaction.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveSettlement;

import java.math.BigDecimal;
import java.util.Locale;

public class LiveEndedActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the openers write them and onCreate reads them back, so both sides must
     * use the same constants.
     */
    private static final String EXTRA_TITLE = "qmag_live_ended_title";

    private static final String EXTRA_ANCHOR_NICK = "qmag_live_ended_anchor_nick";

    /**
     * Only openHost writes this key, so every audience entry reads it as false.
     */
    private static final String EXTRA_HOST = "qmag_live_ended_host";

    private static final String EXTRA_LIVE_ID = "qmag_live_ended_live_id";

    private boolean host;

    private String liveId;

    /**
     * Assigned only in host mode, so it stays null on the audience page.
     */
    private TextView status;

    /**
     * Audience entry from a LiveModel that finishes the calling activity. A null live sends null
     * extras, and onCreate then shows fallback text.
     */
    public static void open(Activity activity, LiveModel live) {
        openAudience(activity, live == null ? null : live.id,
                live == null ? null : live.title, live == null ? null : live.anchorNick, true);
    }

    /**
     * Audience entry that leaves the calling activity on the back stack.
     */
    public static void openFromApp(Activity activity, String liveId, String title,
                                   String anchorNick) {
        openAudience(activity, liveId, title, anchorNick, false);
    }

    /**
     * Does nothing if the caller is null or already finishing.
     */
    private static void openAudience(Activity activity, String liveId, String title,
                                     String anchorNick, boolean finishCurrent) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, LiveEndedActivity.class);
        intent.putExtra(EXTRA_LIVE_ID, liveId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ANCHOR_NICK, anchorNick);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (finishCurrent) {
            activity.finish();
        }
    }

    /**
     * Host entry: it always sets the host flag and always finishes the caller. With a null live no
     * ID is sent, so fetchSettlement shows its missing-ID message instead of making a request.
     */
    public static void openHost(Activity activity, LiveModel live) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, LiveEndedActivity.class);
        intent.putExtra(EXTRA_HOST, true);
        if (live != null) {
            intent.putExtra(EXTRA_LIVE_ID, live.id);
            intent.putExtra(EXTRA_TITLE, live.title);
            intent.putExtra(EXTRA_ANCHOR_NICK, live.anchorNick);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#0D0F12"));
        getWindow().setNavigationBarColor(Color.parseColor("#0D0F12"));
        setContentView(R.layout.qmag_activity_live_ended);

        // Extras that are missing from the Intent read as false or null here.
        host = getIntent().getBooleanExtra(EXTRA_HOST, false);
        liveId = getIntent().getStringExtra(EXTRA_LIVE_ID);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String anchorNick = getIntent().getStringExtra(EXTRA_ANCHOR_NICK);

        TextView heading = findViewById(R.id.live_ended_heading);
        TextView roomTitle = findViewById(R.id.live_ended_room_title);
        TextView anchor = findViewById(R.id.live_ended_anchor);
        TextView audienceMessage = findViewById(R.id.live_ended_audience_message);
        roomTitle.setText(TextUtils.isEmpty(title) ? "本场直播" : title);
        // The anchor line is hidden for the host and whenever no nickname was sent.
        if (host || TextUtils.isEmpty(anchorNick)) {
            anchor.setVisibility(View.GONE);
        } else {
            anchor.setText(anchorNick);
        }

        // Host mode only: status is assigned here, and tapping it re-runs fetchSettlement. The
        // first fetch is posted to the decor view to run 350 ms later.
        if (host) {
            heading.setText("本场直播已结束");
            audienceMessage.setVisibility(View.GONE);
            findViewById(R.id.live_ended_host_settlement).setVisibility(View.VISIBLE);
            TextView back = findViewById(R.id.live_ended_back);
            back.setText("完成");
            status = findViewById(R.id.live_ended_host_status);
            status.setOnClickListener(v -> fetchSettlement());
            getWindow().getDecorView().postDelayed(this::fetchSettlement, 350);
        }

        findViewById(R.id.live_ended_close).setOnClickListener(v -> finishWithTransition());
        findViewById(R.id.live_ended_back).setOnClickListener(v -> finishWithTransition());
    }

    private void fetchSettlement() {
        // Returns early on the audience page, when there is no ID, or while the page is finishing.
        // The missing-ID message needs status to be set, and status is set only in host mode.
        if (!host || TextUtils.isEmpty(liveId) || isFinishing()) {
            if (status != null && TextUtils.isEmpty(liveId)) {
                status.setText("结算信息缺少直播间 ID");
            }
            return;
        }
        status.setText("正在生成本场结算…");
        // Disabled while a request is pending, so taps cannot stack duplicate requests. onError, or
        // a reply with no settlement, enables it again for retry.
        status.setEnabled(false);
        LiveBusinessRequest request = new LiveBusinessRequest();
        request.id = liveId;
        // The callback can arrive after the user has left, so both branches check isFinishing
        // before touching views.
        AppServerApi.instance().fetchLiveSettlement(request)
                .invoke(new InteractionCallback<LiveSettlement>() {
                    @Override
                    public void onSuccess(LiveSettlement settlement) {
                        if (isFinishing()) {
                            return;
                        }
                        // A null settlement is treated like an error and re-enables status so the
                        // user can retry.
                        if (settlement != null) {
                            bindSettlement(settlement);
                        } else {
                            status.setEnabled(true);
                            status.setText("结算加载失败，点击重试");
                        }
                    }

                    @Override
                    public void onError(InteractionError error) {
                        if (isFinishing()) {
                            return;
                        }
                        status.setEnabled(true);
                        status.setText("结算加载失败，点击重试");
                    }
                });
    }

    /**
     * Fills the six stat views, then disables and hides status, because no retry is needed once
     * the figures are shown.
     */
    private void bindSettlement(LiveSettlement settlement) {
        findText(R.id.live_ended_duration).setText(duration(settlement.durationSeconds));
        findText(R.id.live_ended_viewers).setText(String.valueOf(settlement.viewerCount));
        findText(R.id.live_ended_likes).setText(String.valueOf(settlement.likeCount));
        findText(R.id.live_ended_gifts).setText(String.valueOf(settlement.giftQuantity));
        findText(R.id.live_ended_gross).setText(money(settlement.grossGiftAmount));
        findText(R.id.live_ended_income).setText(money(settlement.liveIncomeAmount));
        status.setEnabled(false);
        status.setVisibility(View.GONE);
    }

    private TextView findText(int id) {
        return findViewById(id);
    }

    /**
     * Splits the total into hours, minutes and seconds, and negative totals clamp to zero. For
     * example, 3725 gives 01:02:05. Hours are not wrapped at 24, so 90000 gives 25:00:00.
     */
    private String duration(long totalSeconds) {
        long safe = Math.max(0, totalSeconds);
        long hours = safe / 3600;
        long minutes = (safe % 3600) / 60;
        long seconds = safe % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * A null amount shows as 0. stripTrailingZeros drops fractional zeros, so 12.50 becomes 12.5.
     * toPlainString keeps whole amounts out of exponent form: 100.00 strips to 1E+2 but prints as
     * 100.
     */
    private String money(BigDecimal value) {
        if (value == null) {
            return "0";
        }
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * System back uses the same fade exit as the on-screen buttons.
     */
    @Override
    public void onBackPressed() {
        finishWithTransition();
    }

    /**
     * The transition is set right after finish so the fade applies to this page's exit.
     */
    private void finishWithTransition() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
