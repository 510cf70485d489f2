/*
 * Renders a live room's header: title, anchor nickname, like count and avatar. The room framework
 * reaches the inner component through getComponent. When the room is entered, that component
 * copies LiveModel fields into the views, reading the avatar URL out of the model's extend JSON,
 * and later events update the like count or title. The attach and detach callbacks keep the
 * detached flag current, so no avatar load starts while the view is off window.
 */
package com.aliyun.aliinteraction.uikit.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.LiveImageUrlResolver;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveContext;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInfoComponent extends RelativeLayout implements ComponentHolder {
    /**
     * The framework drives this inner component, and its callbacks only call the outer setters, so
     * every view update passes through them.
     */
    private final Component component = new Component();
    private final TextView title;
    private final TextView anchorNick;
    private final TextView likeCountView;
    private final ImageView avatarImage;
    /**
     * Keeps at most one fractional digit, e.g. 15000 / 10000 = 1.5 prints "1.5" while 10000 /
     * 10000 prints "1".
     */
    private final DecimalFormat countFormat = new DecimalFormat("0.#");
    private final RequestManager imageLoader;
    /**
     * Set on detach and cleared on attach; setAvatarImage returns early while it is true.
     */
    private boolean detached;

    public LiveInfoComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(AppUtil.dp(34.0F));
        setBackgroundResource(R.drawable.ilr_bg_anchor_profile);
        setClipToOutline(true);

        inflate(context, R.layout.ilr_view_live_info, this);

        title = findViewById(R.id.view_title);
        anchorNick = findViewById(R.id.view_anchor);
        likeCountView = findViewById(R.id.view_like_count);
        avatarImage = findViewById(R.id.avatar_image);
        // Built from the application context, so image requests are not tied to an activity's
        // lifecycle.
        imageLoader = Glide.with(context.getApplicationContext());
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setAnchorNick(String nick) {
        anchorNick.setText(nick);
    }

    public void setLikeCount(long count) {
        // A negative count is shown as 0.
        count = Math.max(0, count);
        String countString;
        // Example: 123456789 / 100000000 = 1.23456789, which formats as "1.2" plus the
        // hundred-million suffix; 15000 gives "1.5" plus the ten-thousand suffix; 9999 is printed
        // unchanged.
        if (count >= 100000000) {
            countString = countFormat.format(1.0 * count / 100000000) + "亿";
        } else if (count >= 10000) {
            countString = countFormat.format(1.0 * count / 10000) + "万";
        } else {
            countString = String.valueOf(count);
        }
        likeCountView.setText(countString + " 本场点赞");
    }

    public void setAvatarImage(String avatarUrl) {
        if (detached) {
            return;
        }

        // Cancels any earlier load and shows the default avatar first, so an empty resolved URL
        // leaves the placeholder rather than a previous room's image.
        imageLoader.clear(avatarImage);
        avatarImage.setImageResource(R.drawable.avatar_1);
        String resolvedUrl = LiveImageUrlResolver.resolve(avatarUrl);
        if (!TextUtils.isEmpty(resolvedUrl)) {
            imageLoader.load(resolvedUrl).into(avatarImage);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // Clears the request so a load finishing after detach does not write into this view.
        imageLoader.clear(avatarImage);
        super.onDetachedFromWindow();
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        @Override
        public void onInit(LiveContext context) {
            super.onInit(context);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel model) {
            setTitle(model.title);
            // An empty or null nickname falls back to the anchor id.
            setAnchorNick(TextUtils.isEmpty(model.anchorNick) ? model.anchorId : model.anchorNick);
            // Without metrics the like count view keeps its previous text.
            if (model.metrics != null) {
                setLikeCount(model.metrics.like_count);
            }

            String avatarUrl = null;
            // Malformed extend JSON is ignored and avatarUrl stays null; a missing key makes
            // optString return an empty string.
            if (!TextUtils.isEmpty(model.extend)) {
                try {
                    JSONObject extend = new JSONObject(model.extend);
                    avatarUrl = extend.optString("userAvatar");
                } catch (JSONException ignored) {
                }
            }
            // Called even when no URL was found, so the default avatar is still set.
            setAvatarImage(avatarUrl);
        }

        @Override
        public void onEvent(String evt, Object... args) {
            // Only a Number first argument is used, and longValue drops any fraction; a handled
            // count returns before the title check.
            if ("LikeCountChanged".equals(evt) && args.length > 0) {
                Object countObj = args[0];
                if (countObj instanceof Number) {
                    setLikeCount(((Number) countObj).longValue());
                    return;
                }
            }
            if (LiveSessionActions.LIVE_TITLE_CHANGED.equals(evt) && args.length > 0) {
                Object titleObj = args[0];
                // A title argument that is not a String is ignored.
                if (titleObj instanceof String) {
                    setTitle((String) titleObj);
                }
            }
        }
    }
}
