/*
 * Shows a lottery entry icon in a live room and runs a lottery through three statuses: ready (0),
 * open (1) and drawn (2). The inner Component receives room lifecycle callbacks and events, polls
 * the app server for the current lottery, and listens for group messages of type 10012. Server
 * replies and messages all flow into applyLottery, which stores currentLottery, toggles the icon,
 * posts the availability event and refreshes an open detail dialog. Owner actions (open, draw) and
 * viewer actions (join) call the server and then publish a signal so other clients refetch or
 * merge counts. The destroyed flag, set in onActivityDestroy, makes every later success callback
 * return without touching state or UI.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.Lottery;
import com.aliyun.auiappserver.model.LotteryRequest;
import com.aliyun.auipusher.LiveContext;

import java.util.UUID;

/**
 * 直播抽奖入口。
 */
public class LiveLotteryComponent extends FrameLayout implements ComponentHolder {

    /**
     * Event this component listens for in onEvent; EVENT_LOTTERY_AVAILABILITY is the one it posts,
     * with a single boolean argument.
     */
    private static final String EVENT_OPEN_LOTTERY_CREATOR = "qmag_live_open_lottery_creator";
    private static final String EVENT_LOTTERY_AVAILABILITY = "qmag_live_lottery_availability_changed";
    /**
     * Used both to filter incoming raw messages and to tag outgoing signals in publishSignal, so
     * senders and receivers must agree on it.
     */
    private static final int LOTTERY_MESSAGE_TYPE = 10012;
    /**
     * Codes compared against Lottery.status; only OPEN and DRAWN make the entry icon visible.
     */
    private static final int STATUS_READY = 0;
    private static final int STATUS_OPEN = 1;
    private static final int STATUS_DRAWN = 2;
    /**
     * Poll intervals: 8 s while the last known lottery is open, 20 s otherwise; the first poll
     * after entering the room always waits the idle interval.
     */
    private static final long IDLE_REFRESH_MS = 20000L;
    private static final long ACTIVE_REFRESH_MS = 8000L;

    /**
     * Resolved once in the constructor; when the context chain holds no Activity it is null, and
     * every dialog method returns without showing anything.
     */
    private final Activity hostActivity;
    private final Component component = new Component();
    /**
     * Bound to the main looper so refreshTask runs on the UI thread, where the views and dialogs
     * it reaches are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself below; the chain ends once polling is cleared (drawn
            // lottery or destroy) or destroyed is set.
            if (!polling || destroyed) {
                return;
            }
            // The delay chosen next reads currentLottery before this request returns, so it
            // reflects the previous response; a request skipped because one is still loading still
            // reschedules.
            component.fetchCurrent(false);
            long delay = currentLottery != null && currentLottery.status == STATUS_OPEN
                    ? ACTIVE_REFRESH_MS
                    : IDLE_REFRESH_MS;
            handler.postDelayed(this, delay);
        }
    };

    /**
     * Last value passed to applyLottery, possibly null; the message listener also raises its
     * participantCount in place.
     */
    private Lottery currentLottery;
    private SimpleOnMessageListener messageListener;
    private LotteryOpenDialog openDialog;
    private LotteryDetailDialog detailDialog;
    private LotteryDrawConfirmDialog drawDialog;
    private LotteryResultDialog resultDialog;
    private boolean polling;
    /**
     * In-flight guards: while a request of that kind is pending, further calls from clicks, polls
     * or messages are dropped, not queued.
     */
    private boolean loading;
    private boolean resultLoading;
    private boolean destroyed;
    /**
     * Id of the last result dialog shown, so repeated polls or signals for the same drawn lottery
     * do not reopen it unless forced.
     */
    private String automaticallyShownResultId;

    public LiveLotteryComponent(Context context) {
        this(context, null, 0);
    }

    public LiveLotteryComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the view in code and starts hidden until applyLottery sees an open or drawn lottery.
     */
    public LiveLotteryComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hostActivity = resolveActivity(context);
        setVisibility(GONE);
        setClickable(true);
        setFocusable(true);
        setForegroundGravity(Gravity.CENTER);

        ImageView entry = new ImageView(context);
        entry.setImageResource(R.drawable.qmag_live_lottery);
        entry.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A 58 dp square icon; at density 3.0 dp(58) gives 174 px.
        addView(entry, new LayoutParams(
                dp(58),
                dp(58),
                Gravity.CENTER
        ));
        // A click is an explicit request, so the server reply decides which dialog opens.
        setOnClickListener(v -> component.fetchCurrent(true));
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    /**
     * Inner class so it shares the outer view's fields; it adapts BaseComponent lifecycle and
     * events to the lottery flow.
     */
    private class Component extends BaseComponent {

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    // Only lottery-type messages with data are handled; a parsed lottery from
                    // another liveId is ignored.
                    if (message == null || message.type != LOTTERY_MESSAGE_TYPE || TextUtils.isEmpty(message.data)) {
                        return;
                    }
                    try {
                        Lottery lottery = JSON.parseObject(message.data, Lottery.class);
                        if (lottery == null || !TextUtils.equals(getLiveId(), lottery.liveId)) {
                            return;
                        }
                        // A drawn signal fetches the result passively, so showResult shows it at
                        // most once per lottery id.
                        if (lottery.status == STATUS_DRAWN && !TextUtils.isEmpty(lottery.id)) {
                            fetchResult(lottery.id, false);
                            return;
                        }
                        // 非主播端同一抽奖进行中时只合并参与人数
                        if (currentLottery != null
                                && !currentLottery.owner
                                && TextUtils.equals(currentLottery.id, lottery.id)
                                && lottery.status == STATUS_OPEN) {
                            // Max-merge keeps an out-of-order signal from lowering the count:
                            // current 5, signal 3 keeps 5 with no redraw; signal 7 stores 7 and
                            // rebuilds a showing detail dialog.
                            boolean participantChanged = lottery.participantCount > currentLottery.participantCount;
                            currentLottery.participantCount = Math.max(
                                    currentLottery.participantCount,
                                    lottery.participantCount
                            );
                            if (participantChanged && detailDialog != null && detailDialog.isShowing()) {
                                showDetails(currentLottery);
                            }
                            return;
                        }
                        // Any other signal (new id, status change, or an owner client) falls back
                        // to a full passive refetch, as does a parse failure.
                        fetchCurrent(false);
                    } catch (Exception ignored) {
                        fetchCurrent(false);
                    }
                }
            };
            // Registered once here and removed in onActivityDestroy.
            getMessageService().addMessageListener(messageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // Polling runs only when needPlayback() is false; removing callbacks first keeps a
            // second room entry from starting a second refresh chain.
            polling = !needPlayback();
            handler.removeCallbacks(refreshTask);
            fetchCurrent(false);
            if (polling) {
                handler.postDelayed(refreshTask, IDLE_REFRESH_MS);
            }
        }

        /**
         * Every server call carries this client's liveId and userId; a null lotteryId is used when
         * asking for the current lottery.
         */
        private LotteryRequest request(String lotteryId) {
            LotteryRequest request = new LotteryRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.lotteryId = lotteryId;
            return request;
        }

        /**
         * explicitShow is true for the icon click and the creator event, false for polls and
         * messages; it decides whether a dialog or error toast may appear.
         */
        private void fetchCurrent(final boolean explicitShow) {
            if (loading || destroyed || needPlayback()) {
                return;
            }
            loading = true;
            AppServerApi.instance()
                    .fetchCurrentLottery(request(null))
                    .invoke(new InteractionCallback<Lottery>() {
                        @Override
                        public void onSuccess(Lottery lottery) {
                            loading = false;
                            if (destroyed) {
                                return;
                            }
                            // True when there is no lottery, it has no liveId, or its liveId
                            // matches this room.
                            boolean sameLive = lottery == null
                                    || TextUtils.isEmpty(lottery.liveId)
                                    || TextUtils.equals(getLiveId(), lottery.liveId);
                            // On a passive fetch an owner's open lottery from another live is
                            // treated as none: state cleared, icon hidden, availability false.
                            if (!explicitShow && lottery != null && lottery.owner
                                    && lottery.status == STATUS_OPEN && !sameLive) {
                                applyLottery(null);
                                return;
                            }
                            applyLottery(lottery);
                            // Dialog choice: null gives a toast; owner with a ready lottery, or an
                            // open one from another live, gets the open dialog; drawn fetches the
                            // result forced; anything else, such as a viewer's open lottery, gets
                            // the detail dialog.
                            if (explicitShow) {
                                if (lottery == null) {
                                    showToast("后台尚未给当前主播配置抽奖活动");
                                } else if (lottery.owner
                                        && (lottery.status == STATUS_READY
                                        || (lottery.status == STATUS_OPEN && !sameLive))) {
                                    showOpen(lottery);
                                } else if (lottery.status == STATUS_DRAWN) {
                                    fetchResult(lottery.id, true);
                                } else {
                                    showDetails(lottery);
                                }
                            } else if (lottery != null && lottery.status == STATUS_DRAWN) {
                                showResult(lottery, false);
                            }
                        }

                        @Override
                        public void onError(InteractionError error) {
                            // Cleared on both paths; without it fetchCurrent would return early
                            // forever.
                            loading = false;
                            if (explicitShow) {
                                showToast(errorText(error, "抽奖信息加载失败，请重试"));
                            }
                        }
                    });
        }

        /**
         * True only when this client owns a ready or open lottery of this live.
         */
        private void notifyAvailability(Lottery lottery, boolean sameLive) {
            postEvent(EVENT_LOTTERY_AVAILABILITY,
                    lottery != null && lottery.owner && sameLive
                            && (lottery.status == STATUS_READY || lottery.status == STATUS_OPEN));
        }

        private boolean belongsToCurrentRoom(Lottery lottery) {
            return lottery == null
                    || TextUtils.isEmpty(lottery.liveId)
                    || TextUtils.equals(getLiveId(), lottery.liveId);
        }

        /**
         * The template's id, possibly null, is sent with a fresh clientRequestId on each call.
         */
        private void open(Lottery template) {
            LotteryRequest request = request(template == null ? null : template.id);
            request.clientRequestId = uniqueRequestId("lottery_open_");
            AppServerApi.instance()
                    .openLottery(request)
                    .invoke(new InteractionCallback<Lottery>() {
                        @Override
                        public void onSuccess(Lottery lottery) {
                            if (destroyed || lottery == null) {
                                return;
                            }
                            // State is applied before the signal, so publishSignal sends the
                            // status and count the server returned.
                            applyLottery(lottery);
                            if (openDialog != null) {
                                openDialog.dismiss();
                                openDialog = null;
                            }
                            publishSignal(lottery);
                            showToast("抽奖已发出");
                        }

                        @Override
                        public void onError(InteractionError error) {
                            // On failure the open dialog stays up with submit re-enabled.
                            if (openDialog != null) {
                                openDialog.setSubmitting(false);
                            }
                            showToast(errorText(error, "抽奖发出失败，请重试"));
                        }
                    });
        }

        private void join(Lottery lottery) {
            // A lottery without an id cannot be joined and is ignored silently.
            if (lottery == null || TextUtils.isEmpty(lottery.id)) {
                return;
            }
            AppServerApi.instance()
                    .joinLottery(request(lottery.id))
                    .invoke(new InteractionCallback<Lottery>() {
                        @Override
                        public void onSuccess(Lottery updated) {
                            if (destroyed || updated == null) {
                                return;
                            }
                            // After joining, the detail dialog is rebuilt with the server's state
                            // and a signal lets other viewers merge the new count.
                            applyLottery(updated);
                            showDetails(updated);
                            publishSignal(updated);
                            showToast("参与成功，等待主播开奖");
                        }

                        @Override
                        public void onError(InteractionError error) {
                            if (detailDialog != null) {
                                detailDialog.setSubmitting(false);
                            }
                            showToast(errorText(error, "参与失败，请重试"));
                        }
                    });
        }

        private void confirmDraw(final Lottery lottery) {
            // At most one confirm dialog at a time; confirming runs draw with the lottery captured
            // here.
            if (hostActivity == null || hostActivity.isFinishing() || lottery == null
                    || (drawDialog != null && drawDialog.isShowing())) {
                return;
            }
            drawDialog = new LotteryDrawConfirmDialog(hostActivity, () -> draw(lottery));
            drawDialog.setOnDismissListener(d -> {
                // Identity check so a late dismiss of an older dialog never clears a newer
                // reference.
                if (drawDialog == d) {
                    drawDialog = null;
                }
            });
            drawDialog.show();
        }

        private void draw(Lottery lottery) {
            LotteryRequest request = request(lottery.id);
            request.clientRequestId = uniqueRequestId("lottery_draw_");
            AppServerApi.instance()
                    .drawLottery(request)
                    .invoke(new InteractionCallback<Lottery>() {
                        @Override
                        public void onSuccess(Lottery drawn) {
                            if (destroyed || drawn == null) {
                                return;
                            }
                            // applyLottery stops polling for a drawn lottery; the detail and
                            // confirm dialogs then close, and the result is shown unforced so
                            // later drawn signals for this id do not reopen it.
                            applyLottery(drawn);
                            dismissDetail();
                            if (drawDialog != null) {
                                drawDialog.dismiss();
                                drawDialog = null;
                            }
                            publishSignal(drawn);
                            showResult(drawn, false);
                        }

                        @Override
                        public void onError(InteractionError error) {
                            if (drawDialog != null) {
                                drawDialog.setSubmitting(false);
                            }
                            showToast(errorText(error, "开奖失败，请重试"));
                        }
                    });
        }

        private void fetchResult(String lotteryId, final boolean explicitShow) {
            // Separate guard from loading, so a result fetch can run while a current-lottery fetch
            // is pending.
            if (destroyed || resultLoading || TextUtils.isEmpty(lotteryId)) {
                return;
            }
            resultLoading = true;
            AppServerApi.instance()
                    .fetchLotteryResult(request(lotteryId))
                    .invoke(new InteractionCallback<Lottery>() {
                        @Override
                        public void onSuccess(Lottery result) {
                            // Cleared before the destroyed check so the guard never stays set.
                            resultLoading = false;
                            if (destroyed || result == null) {
                                return;
                            }
                            applyLottery(result);
                            showResult(result, explicitShow);
                        }

                        @Override
                        public void onError(InteractionError error) {
                            resultLoading = false;
                            if (explicitShow) {
                                showToast(errorText(error, "开奖结果加载失败，请重试"));
                            }
                        }
                    });
        }

        private void publishSignal(Lottery lottery) {
            if (lottery == null || TextUtils.isEmpty(getGroupId())) {
                return;
            }
            // The signal carries only id, liveId, status and count, which is all the receiving
            // listener reads.
            Lottery signal = new Lottery();
            signal.id = lottery.id;
            signal.liveId = getLiveId();
            signal.status = lottery.status;
            signal.participantCount = lottery.participantCount;
            SendMessageToGroupRequest message = new SendMessageToGroupRequest();
            message.groupId = getGroupId();
            message.msgType = LOTTERY_MESSAGE_TYPE;
            message.msgLevel = 1;
            message.data = JSON.toJSONString(signal);
            message.skipAudit = true;
            message.skipMuteCheck = true;
            message.noStorage = true;
            // The send outcome is not acted on; clients that poll also pick up the change on their
            // next refresh.
            getMessageService().getMessageService().sendMessageToGroup(message,
                    new InteractionCallback<SendMessageToGroupResponse>() {
                        @Override
                        public void onSuccess(SendMessageToGroupResponse response) {
                        }

                        @Override
                        public void onError(InteractionError error) {
                        }
                    });
        }

        private String uniqueRequestId(String prefix) {
            // E.g. "lottery_open_" followed by the 32 hex characters left when the four hyphens
            // are removed from the UUID text.
            return prefix + UUID.randomUUID().toString().replace("-", "");
        }

        private String errorText(InteractionError error, String fallback) {
            // The fallback is used only when there is no error or no msg; otherwise the server
            // text wins.
            if (error == null || TextUtils.isEmpty(error.msg)) {
                return fallback;
            }
            String text = error.msg.trim();
            // JSON-looking text yields its "message", else "msg", else the trimmed raw text:
            // {"msg":"x"} gives "x", and an unparseable "{bad" is returned as is.
            if (text.startsWith("{")) {
                try {
                    JSONObject json = JSON.parseObject(text);
                    String message = json.getString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = json.getString("msg");
                    }
                    if (!TextUtils.isEmpty(message)) {
                        return message;
                    }
                } catch (Exception ignored) {
                }
            }
            return text;
        }

        @Override
        public void onEvent(String event, Object... args) {
            // Only an owner outside playback reacts, with an explicit fetch that can open the
            // creator dialog.
            if (EVENT_OPEN_LOTTERY_CREATOR.equals(event) && isOwner() && !needPlayback()) {
                fetchCurrent(true);
            }
        }

        @Override
        public void onActivityDestroy() {
            // Set first so callbacks still in flight return early;
            // removeCallbacksAndMessages(null) drops refreshTask and anything else queued on this
            // handler.
            destroyed = true;
            polling = false;
            handler.removeCallbacksAndMessages(null);
            if (openDialog != null) {
                openDialog.dismiss();
                openDialog = null;
            }
            dismissDetail();
            if (drawDialog != null) {
                drawDialog.dismiss();
                drawDialog = null;
            }
            if (resultDialog != null) {
                resultDialog.dismiss();
                resultDialog = null;
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
                messageListener = null;
            }
        }
    }

    /**
     * Single place that changes currentLottery: store, post availability, set visibility, then
     * react to the new status.
     */
    private void applyLottery(Lottery lottery) {
        Lottery previous = currentLottery;
        currentLottery = lottery;
        boolean sameLive = component.belongsToCurrentRoom(lottery);
        component.notifyAvailability(lottery, sameLive);
        setVisibility(lottery != null && (lottery.status == STATUS_OPEN || lottery.status == STATUS_DRAWN)
                ? VISIBLE : GONE);
        // With no lottery the icon hides and any detail dialog closes.
        if (lottery == null) {
            dismissDetail();
            return;
        }
        // A drawn lottery ends polling for good in this component; nothing restarts it until
        // onEnterRoomSuccess.
        if (lottery.status == STATUS_DRAWN) {
            polling = false;
            handler.removeCallbacks(refreshTask);
        }
        // E.g. previous 4 and new 5 counts as changed; with no previous lottery nothing counts as
        // changed.
        boolean participantChanged = previous != null
                && previous.participantCount != lottery.participantCount;
        // A showing detail dialog closes once drawn and is rebuilt when the count or joined flag
        // changes.
        if (detailDialog != null && detailDialog.isShowing()) {
            if (lottery.status == STATUS_DRAWN) {
                dismissDetail();
            } else if (participantChanged
                    || (previous != null && previous.joined != lottery.joined)) {
                showDetails(lottery);
            }
        }
    }

    private void showOpen(Lottery lottery) {
        if (hostActivity == null || hostActivity.isFinishing() || lottery == null) {
            return;
        }
        // Only one open dialog; submitting calls open with this lottery as template.
        if (openDialog != null && openDialog.isShowing()) {
            return;
        }
        openDialog = new LotteryOpenDialog(hostActivity, lottery,
                () -> component.open(lottery));
        openDialog.setOnDismissListener(d -> {
            if (openDialog == d) {
                openDialog = null;
            }
        });
        openDialog.show();
    }

    private void showDetails(Lottery lottery) {
        if (hostActivity == null || hostActivity.isFinishing() || lottery == null) {
            return;
        }
        // Details always replace the current dialog rather than update it.
        dismissDetail();
        detailDialog = new LotteryDetailDialog(hostActivity, lottery, new LotteryDetailDialog.Listener() {
            @Override
            public void onJoin(Lottery lottery) {
                component.join(lottery);
            }

            @Override
            public void onDraw(Lottery lottery) {
                component.confirmDraw(lottery);
            }

            @Override
            public void onShowResult(Lottery lottery) {
                component.fetchResult(lottery.id, true);
            }
        });
        // The old dialog's listener runs after the new one is assigned: it clears only its own.
        detailDialog.setOnDismissListener(d -> {
            if (detailDialog == d) {
                detailDialog = null;
            }
        });
        detailDialog.show();
    }

    private void showResult(Lottery lottery, boolean force) {
        if (hostActivity == null || hostActivity.isFinishing() || lottery == null) {
            return;
        }
        // force skips the once-per-id rule; the id is recorded even when forced, which then
        // suppresses passive reshows.
        if (!force && TextUtils.equals(automaticallyShownResultId, lottery.id)) {
            return;
        }
        automaticallyShownResultId = lottery.id;
        // A showing result dialog is replaced; the identity check in the listener keeps its
        // dismiss from clearing the new one.
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        resultDialog = new LotteryResultDialog(hostActivity, lottery);
        resultDialog.setOnDismissListener(d -> {
            if (resultDialog == d) {
                resultDialog = null;
            }
        });
        resultDialog.show();
    }

    private void dismissDetail() {
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }
    }

    private int dp(float value) {
        // Rounds to whole pixels for layout sizes.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Activity resolveActivity(Context context) {
        Context current = context;
        // Walks ContextWrapper base contexts until an Activity appears; the self-reference check
        // stops a loop that would never end.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) {
                break;
            }
            current = next;
        }
        // A chain ending in a non-Activity context yields null.
        return current instanceof Activity ? (Activity) current : null;
    }
}
