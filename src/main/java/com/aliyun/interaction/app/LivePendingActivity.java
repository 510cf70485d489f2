/*
 * Shows a waiting page for a live that has not started, using the title, anchor nickname and
 * scheduled time that openFromApp passes as Intent extras. onCreate fills each view with its
 * extra, or with fixed fallback text when the extra is empty. The schedule is shortened to month,
 * day, hour and minute when it begins with a recognised date-time form. Close, back and the system
 * back key all finish with a fade.
 */
package com.aliyun.interaction.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aliyun.aliinteraction.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page shown for a live that has not started yet.
 */
public class LivePendingActivity extends AppCompatActivity {

    /**
     * Extra keys that openFromApp writes and onCreate reads back, so both sides must use the same
     * constants.
     */
    private static final String EXTRA_TITLE = "qmag_live_pending_title";

    private static final String EXTRA_ANCHOR_NICK = "qmag_live_pending_anchor_nick";

    private static final String EXTRA_SCHEDULED_AT = "qmag_live_pending_scheduled_at";

    private static final String EXTRA_LIVE_ID = "qmag_live_pending_live_id";

    /**
     * Matches, from the start only, a four-digit year, a two-digit month and day, a T or
     * whitespace separator, then a two-digit hour and minute. Because the pattern is not anchored
     * at the end, seconds or a zone suffix after the minutes are ignored.
     */
    private static final Pattern DATE_TIME_PATTERN =
            Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[T\\s](\\d{2}):(\\d{2})");

    /**
     * Null or finishing callers are ignored. Unlike the ended page, the caller is not finished, so
     * back returns to it.
     */
    public static void openFromApp(Activity activity, String liveId, String title,
                                   String anchorNick, String scheduledAt) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, LivePendingActivity.class);
        intent.putExtra(EXTRA_LIVE_ID, liveId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ANCHOR_NICK, anchorNick);
        intent.putExtra(EXTRA_SCHEDULED_AT, scheduledAt);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#0D0F12"));
        getWindow().setNavigationBarColor(Color.parseColor("#0D0F12"));
        setContentView(R.layout.qmag_activity_live_pending);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String anchorNick = getIntent().getStringExtra(EXTRA_ANCHOR_NICK);
        String scheduledAt = getIntent().getStringExtra(EXTRA_SCHEDULED_AT);

        TextView roomTitle = findViewById(R.id.live_pending_room_title);
        TextView anchor = findViewById(R.id.live_pending_anchor);
        TextView time = findViewById(R.id.live_pending_time);

        // Empty or null title and nickname fall back to fixed text, so these views are never
        // blank.
        roomTitle.setText(TextUtils.isEmpty(title) ? "本场直播" : title);
        anchor.setText(TextUtils.isEmpty(anchorNick) ? "焕生纪主播" : anchorNick);
        time.setText(formatScheduledAt(scheduledAt));

        findViewById(R.id.live_pending_close).setOnClickListener(v -> finishWithTransition());
        findViewById(R.id.live_pending_back).setOnClickListener(v -> finishWithTransition());
    }

    /**
     * A null or empty value gives a fixed pending notice. Matching runs on the trimmed value, and
     * on a match the year is dropped and groups 2 to 5 supply month, day, hour and minute.
     */
    private String formatScheduledAt(String scheduledAt) {
        if (TextUtils.isEmpty(scheduledAt)) {
            return "开播时间待主播确认";
        }
        String value = scheduledAt.trim();
        Matcher matcher = DATE_TIME_PATTERN.matcher(value);
        // Because of the ^ anchor, find succeeds only at the start of the trimmed value. Otherwise
        // the untrimmed input is shown with every T replaced by a space.
        if (!matcher.find()) {
            return "预约时间  " + scheduledAt.replace('T', ' ');
        }
        return "预约时间  "
                + matcher.group(2) + "月"
                + matcher.group(3) + "日 "
                + matcher.group(4) + ":"
                + matcher.group(5);
    }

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
