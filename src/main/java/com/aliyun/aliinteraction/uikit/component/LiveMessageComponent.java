/*
 * Keeps a bounded list of display rows and shows them in a RecyclerView pinned to its bottom. Once
 * onInit runs, a message listener turns group joins, and comment-type raw messages for the current
 * live, into rows through addRow. Each row holds the sender's userId and a display string. Tapping
 * a row posts MODERATION_USER_SELECTED with that row for another component to act on.
 */
package com.aliyun.aliinteraction.uikit.component;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.auicommon.core.base.MessageModel;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.message.JoinGroupMessage;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auipusher.LiveContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's message list: comments and joins; tapping a row picks its user for moderation.
 */
public class LiveMessageComponent extends FrameLayout implements ComponentHolder {

    /** A comment: {"live_id", "content"}. */
    public static final int COMMENT_MESSAGE_TYPE = 10001;
    /**
     * This is the cap on kept rows; past it the oldest row is dropped.
     */
    private static final int MAX_ROWS = 200;

    private final Component component = new Component();
    private final List<MessageModel> rows = new ArrayList<>();
    /**
     * Set in onFinishInflate from the inflated layout, which must contain a view with the id
     * room_message_list; addRow reads it.
     */
    private RecyclerView list;

    public LiveMessageComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = findViewById(R.id.room_message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short list anchored at the bottom, next to the newest row.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RowAdapter());
    }

    private void addRow(MessageModel row) {
        rows.add(row);
        // Removing index 0 keeps the newest rows; for example, the 201st add drops the first row
        // and leaves 200.
        if (rows.size() > MAX_ROWS) {
            rows.remove(0);
        }
        // A full refresh is used because both an insert and a removal may have happened; the
        // scroll then shows the newest row.
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(rows.size() - 1);
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setBackgroundResource(R.drawable.ilr_bg_anchor_profile);
            text.setPadding(AppUtil.dp(8), AppUtil.dp(4), AppUtil.dp(8), AppUtil.dp(4));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = AppUtil.dp(4);
            text.setLayoutParams(params);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MessageModel row = rows.get(position);
            ((TextView) holder.itemView).setText(row.content);
            // The listener is set on every bind because a recycled holder would otherwise keep the
            // listener for an older row.
            holder.itemView.setOnClickListener(v -> component.postEvent(LiveSessionActions.MODERATION_USER_SELECTED, row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private class Component extends BaseComponent {
        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Registered in onInit because it needs getMessageService, which reads liveContext.
            getMessageService().addMessageListener(new SimpleOnMessageListener() {
                @Override
                public void onJoinGroup(AUIMessageModel<JoinGroupMessage> message) {
                    addRow(new MessageModel(message.senderInfo.userId, nick(message) + " 进入了直播间"));
                }

                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    // Only comment-type messages with a body are parsed; everything else that
                    // reaches the raw callback is skipped.
                    if (message.type != COMMENT_MESSAGE_TYPE || TextUtils.isEmpty(message.data)) {
                        return;
                    }
                    JSONObject comment = JSON.parseObject(message.data);
                    // Comments whose live_id differs from the current live are dropped, even when
                    // they arrive in this group.
                    if (TextUtils.equals(getLiveId(), comment.getString("live_id"))) {
                        addRow(new MessageModel(message.senderInfo.userId, nick(message) + "：" + comment.getString("content")));
                    }
                }
            });
        }

        private String nick(AUIMessageModel<?> message) {
            // Falls back to the userId when the nickname is empty or null, so the row still names
            // the sender.
            return TextUtils.isEmpty(message.senderInfo.userNick) ? message.senderInfo.userId : message.senderInfo.userNick;
        }
    }
}
