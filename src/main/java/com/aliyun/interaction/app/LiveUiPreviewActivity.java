/*
 * Shows a fixed, non-interactive mock of the live room screen, chosen by an intent extra: the
 * pre-start layer with a sample title and cover, or the live layer set up for an anchor or an
 * audience member. onCreate inflates the live layout, picks the layer, fills it through
 * configureLiveState and addSampleMessages, then walks the whole view tree with disableActions.
 * Any value other than the pre-start one, including a missing extra, gives the live layer, and
 * only the anchor value turns on the anchor controls.
 */
package com.aliyun.interaction.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.component.LiveCountInfoComponent;
import com.aliyun.aliinteraction.uikit.component.LiveInfoComponent;
import com.aliyun.aliinteraction.uikit.component.LiveStopComponent;
import com.aliyun.aliinteraction.uikit.uibase.activity.AppBaseActivity;
import com.aliyun.auilinkmickit.LinkMicFeature;

public class LiveUiPreviewActivity extends AppBaseActivity {

    public static final String EXTRA_STATE = "preview_state";
    public static final String STATE_PRESTART = "prestart";
    public static final String STATE_AUDIENCE = "audience";
    public static final String STATE_ANCHOR = "anchor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ilr_activity_live);

        View contentLayer = findViewById(R.id.preview_content_layer);
        View readyLayer = findViewById(R.id.preview_ready_layer);
        // May be null when the extra is absent; the equals calls below are made on the constants,
        // so null simply selects the audience live view.
        String state = getIntent().getStringExtra(EXTRA_STATE);
        ViewGroup root = findViewById(android.R.id.content);
        // The first child of the content frame is the inflated layout root; it later receives the
        // sample message list, so it must be a RelativeLayout or the cast in the else branch
        // throws ClassCastException.
        View content = root.getChildAt(0);
        content.setBackgroundResource(R.drawable.live_bg);

        if (STATE_PRESTART.equals(state)) {
            contentLayer.setVisibility(View.GONE);
            readyLayer.setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.room_title);
            if (title != null) {
                title.setText("星禾的直播");
            }
            ImageView cover = findViewById(R.id.item_cover);
            if (cover != null) {
                cover.setImageResource(R.mipmap.ic_launcher_general);
            }
        } else {
            readyLayer.setVisibility(View.GONE);
            contentLayer.setVisibility(View.VISIBLE);
            final boolean anchor = STATE_ANCHOR.equals(state);
            configureLiveState(anchor);
            // Applies the same state again 1200 ms later, overwriting whatever these views were
            // set to in the meantime.
            contentLayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    configureLiveState(anchor);
                }
            }, 1200L);
            addSampleMessages((RelativeLayout) content);
        }

        // Preview only: no view in the tree reacts to clicks.
        disableActions(content);
    }

    /**
     * Fills the live-layer views with fixed sample values and shows either the anchor or the
     * audience controls. With link mic enabled, an anchor sees anchor_link_mic and not
     * preview_link_mic_action, an audience member the reverse; with it disabled both stay hidden.
     */
    private void configureLiveState(boolean anchor) {
        LiveInfoComponent liveInfo = findViewById(R.id.room_live_info);
        liveInfo.setAnchorNick("星禾主播");
        liveInfo.setTitle("今晚一起聊健康");
        liveInfo.setAvatarImage(null);

        LiveCountInfoComponent count = findViewById(R.id.room_online_count);
        count.setViewCount(128L);

        LiveStopComponent quit = findViewById(R.id.room_stop);
        quit.setAnchorStyle(anchor);
        findViewById(R.id.room_push_status).setVisibility(anchor ? View.VISIBLE : View.GONE);
        findViewById(R.id.anchor_controls).setVisibility(anchor ? View.VISIBLE : View.GONE);
        findViewById(R.id.anchor_link_mic).setVisibility(anchor && LinkMicFeature.isEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.room_bottom_layout).setVisibility(anchor ? View.GONE : View.VISIBLE);
        findViewById(R.id.preview_link_mic_action).setVisibility(anchor || !LinkMicFeature.isEnabled() ? View.GONE : View.VISIBLE);
        findViewById(R.id.room_message_layout).setVisibility(View.GONE);
    }

    /**
     * Adds a vertical list pinned bottom-start in root, 300 dp wide with 12 dp side margins and a
     * 94 dp bottom margin, holding three chat lines in insertion order.
     */
    private void addSampleMessages(RelativeLayout root) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(dp(12), 0, dp(12), dp(94));
        root.addView(list, params);

        list.addView(createMessage("欢迎来到直播间", "#79E3FF"));
        list.addView(createMessage("小禾：主播晚上好", "#FFFFFFFF"));
        list.addView(createMessage("用户1024 进入了直播间", "#B8FFFFFF"));
    }

    /**
     * color must be a string Color.parseColor accepts, where eight hex digits are read as alpha
     * then RGB and six give an opaque color; anything else throws IllegalArgumentException.
     */
    private TextView createMessage(String text, String color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setBackgroundResource(R.drawable.qmag_live_chip_bg);
        textView.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(5);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Recursively clears the click flags on view and every descendant. It runs last in onCreate
     * because setting a click listener marks a view clickable again, so listeners attached
     * afterwards would undo it; views added later are not covered.
     */
    private void disableActions(View view) {
        view.setClickable(false);
        view.setLongClickable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableActions(group.getChildAt(i));
            }
        }
    }

    /**
     * Converts dp to pixels for the current density and truncates; at density 2.75, dp(10) gives
     * 27.5, stored as 27.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
