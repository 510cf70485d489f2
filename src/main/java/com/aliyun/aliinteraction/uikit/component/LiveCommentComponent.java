/*
 * Builds a horizontal bar with a single-line text field and a send label, and turns the typed text
 * into a group message of the comment type. The keyboard's send action and a tap on the label both
 * reach sendInput, and other components can send through the SEND_COMMENT event; all of these
 * paths meet in sendComment. Window insets drive liftInput, which raises the parent view above the
 * keyboard and announces the new offset. A MODERATION_STATE_CHANGED event sets the muted flag that
 * blocks sending.
 */
package com.aliyun.aliinteraction.uikit.component;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson.JSONObject;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveModerationState;

/**
 * The comment input of the audience's bottom bar; the keyboard lifts the bar.
 */
public class LiveCommentComponent extends LinearLayout implements ComponentHolder {
    private final Component component = new Component();
    private final EditText input;
    /**
     * This is the last applied lift in pixels. It starts at 0, so an inset update that leaves the
     * offset unchanged does no work.
     */
    private int inputOffset;

    public LiveCommentComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.ilr_bg_anchor_profile);
        input = new EditText(context);
        input.setHint("说点什么…");
        input.setHintTextColor(Color.parseColor("#99FFFFFF"));
        input.setTextColor(Color.WHITE);
        input.setTextSize(14);
        input.setBackground(null);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Returns true for every action id, so any editor action the field reports sends the text
        // and is consumed here.
        input.setOnEditorActionListener((v, actionId, event) -> {
            component.sendInput();
            return true;
        });
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView send = new TextView(context);
        send.setText("发送");
        send.setTextColor(Color.parseColor("#FF4D6A"));
        send.setPadding(AppUtil.dp(10), AppUtil.dp(6), AppUtil.dp(10), AppUtil.dp(6));
        send.setOnClickListener(v -> component.sendInput());
        addView(send);
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            // The lift is the IME inset less the navigation bar inset. For example, an IME inset
            // of 900 with a bar of 120 lifts by 780, while a hidden keyboard gives 0 minus 120,
            // which is clamped to 0.
            int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    - insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            component.liftInput(Math.max(0, keyboard));
            // Passes the insets on unchanged.
            return insets;
        });
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        /**
         * Stays false until a moderation state event arrives, and only MODERATION_STATE_CHANGED
         * changes it.
         */
        private boolean muted;

        @Override
        public void onEvent(String event, Object... args) {
            if (LiveSessionActions.SEND_COMMENT.equals(event) && args.length > 0 && args[0] instanceof String) {
                sendComment((String) args[0], false);
            } else if (LiveSessionActions.MODERATION_STATE_CHANGED.equals(event) && args.length > 0
                    && args[0] instanceof LiveModerationState) {
                muted = ((LiveModerationState) args[0]).muted;
            }
        }

        private void liftInput(int offset) {
            if (offset == inputOffset) {
                return;
            }
            inputOffset = offset;
            ((View) getParent()).setTranslationY(-offset);
            postEvent(LiveSessionActions.INPUT_PANEL_OFFSET_CHANGED, offset);
        }

        private void sendInput() {
            sendComment(input.getText().toString(), true);
        }

        private void sendComment(String text, boolean fromInput) {
            // Drops the send before onInit has set liveContext, and also drops null text or text
            // that is only spaces, such as "   ".
            if (liveContext == null || text == null || TextUtils.isEmpty(text.trim())) {
                return;
            }
            // A muted user gets a toast and nothing is sent, whichever path the text came from.
            if (muted) {
                showToast("你已被禁言，暂时无法发言");
                return;
            }
            JSONObject comment = new JSONObject();
            comment.put("live_id", getLiveId());
            // The body is JSON with live_id and the trimmed content, which is the shape
            // LiveMessageComponent parses back.
            comment.put("content", text.trim());
            SendMessageToGroupRequest request = new SendMessageToGroupRequest();
            request.groupId = getGroupId();
            request.msgType = LiveMessageComponent.COMMENT_MESSAGE_TYPE;
            request.msgLevel = 1;
            request.data = comment.toJSONString();
            getMessageService().getMessageService().sendMessageToGroup(request,
                    new InteractionCallback<SendMessageToGroupResponse>() {
                        @Override
                        public void onSuccess(SendMessageToGroupResponse data) {
                            // Only text typed here is cleared after a successful send. Text from
                            // the SEND_COMMENT event leaves the field as it was, and on error the
                            // field keeps its text in either case.
                            if (fromInput) {
                                input.setText("");
                            }
                        }

                        @Override
                        public void onError(InteractionError error) {
                            showToast(error.msg);
                        }
                    });
        }
    }
}
