/*
 * Runs the floating lucky-bag badge of a live room: an icon above a countdown to the current bag's
 * draw, hidden while no bag is known. The inner Component gets room lifecycle callbacks. It
 * listens for group messages of type 10008 that carry a bag, and on entering a non-playback room
 * it starts two main-thread loops: a 500 ms countdown tick and a 3 s server refresh. Bags from the
 * server fetch, the group message, joining and creating all pass through applyBag, which stores
 * the bag and a server clock offset. Once the draw is due, the refresh or a tap fetches the
 * result, shows it once per bag and hides the badge; onActivityDestroy stops the loops, dismisses
 * dialogs and removes the listener.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveWallet;
import com.aliyun.auiappserver.model.LuckyBag;
import com.aliyun.auiappserver.model.LuckyBagCreateRequest;
import com.aliyun.auiappserver.model.LuckyBagRequest;
import com.aliyun.auiappserver.model.LuckyBagResult;
import com.aliyun.auipusher.LiveContext;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

public class LiveLuckyBagComponent extends LinearLayout implements ComponentHolder {
    /**
     * Message type written by publishBag and matched by the listener, so sender and receivers must
     * use the same value.
     */
    private static final int LUCKY_BAG_MESSAGE_TYPE = 10008;
    private static final long REFRESH_INTERVAL_MS = 3000;

    private final Component component = new Component();
    private final TextView countdownView;
    /**
     * Both runnables are posted here, so the countdown and the refresh touch the views on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SimpleOnMessageListener messageListener;
    /**
     * Null means no bag is shown; every path that sets it to null also hides the view.
     */
    private LuckyBag currentBag;
    private long serverOffsetMs;
    /**
     * Set only in onEnterRoomSuccess and cleared on destroy; when false, both loops stop
     * re-posting themselves.
     */
    private boolean polling;
    /**
     * Guards fetchCurrent against overlapping requests and is cleared in both callbacks, so a
     * failed request does not block later refreshes.
     */
    private boolean loading;
    /**
     * Same guard for fetchResult, which can be started by both the refresh loop and a tap.
     */
    private boolean resultLoading;
    private boolean destroyed;
    /**
     * Id of the last bag whose result dialog was shown, so repeated result fetches for one bag
     * open the dialog only once.
     */
    private String shownResultBagId;
    private LuckyBagCreateDialog createDialog;
    private LuckyBagJoinDialog joinDialog;

    /**
     * Redraws the countdown every 500 ms, so the shown second changes at most about half a second
     * late.
     */
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!polling || destroyed) {
                return;
            }
            updateCountdown();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Picks a request by state: with no bag it looks for one, once the draw is due it asks for the
     * result, and otherwise it fetches the current bag again to pick up server changes.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!polling || destroyed) {
                return;
            }
            if (currentBag == null) {
                component.fetchCurrent();
            } else if (remainingMs() <= 0) {
                component.fetchResult(currentBag.id);
            } else {
                component.fetchCurrent();
            }
            // Re-posts after every branch; the loading flags make a tick a no-op while the
            // previous request is still pending.
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public LiveLuckyBagComponent(Context context) {
        this(context, null);
    }

    public LiveLuckyBagComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the badge in code: a 52 dp icon with a 22 dp countdown pill below it.
     */
    public LiveLuckyBagComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Stays hidden until updateCountdown finds a bag.
        setVisibility(GONE);
        setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.qmag_live_lucky_bag);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(iconView, new LayoutParams(dp(52), dp(52)));

        countdownView = new TextView(context);
        countdownView.setTextColor(0xFFFFFFFF);
        countdownView.setTextSize(11);
        countdownView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setMinWidth(dp(50));
        countdownView.setPadding(dp(7), 0, dp(7), 0);
        // Radius 11 dp is half the 22 dp height, which rounds the ends into a pill; the high alpha
        // byte keeps the dark background slightly see-through.
        countdownView.setBackground(rounded(0xBE1C1D22, 11));
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(22));
        // Negative margin pulls the pill 4 dp up over the icon's bottom edge.
        timeParams.topMargin = -dp(4);
        addView(countdownView, timeParams);

        setOnClickListener(v -> component.openCurrentBag());
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    /**
     * Adapter between the room lifecycle and the outer view; it reads and writes the outer fields
     * directly.
     */
    private class Component extends BaseComponent {
        /**
         * Id made by showCreator for each new create dialog and reused by every submit from that
         * dialog.
         */
        private String createRequestId;

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Drops messages of other types, with empty data, or for another live id; a parse
            // failure is swallowed so one bad message doesn't break listening.
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    if (message == null || message.type != LUCKY_BAG_MESSAGE_TYPE || TextUtils.isEmpty(message.data)) {
                        return;
                    }
                    try {
                        LuckyBag bag = JSON.parseObject(message.data, LuckyBag.class);
                        if (bag != null && TextUtils.equals(getLiveId(), bag.liveId)) {
                            applyBag(bag);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            getMessageService().addMessageListener(messageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // Playback rooms get no loops. Clearing the handler first keeps a repeated room entry
            // from running the tick and refresh twice.
            polling = !needPlayback();
            handler.removeCallbacksAndMessages(null);
            if (polling) {
                handler.post(tickTask);
                handler.post(refreshTask);
            }
        }

        /**
         * Builds the shared request body; fetchCurrent passes a null bag id.
         */
        private LuckyBagRequest request(String bagId) {
            LuckyBagRequest request = new LuckyBagRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.bagId = bagId;
            return request;
        }

        private void fetchCurrent() {
            if (loading || destroyed) {
                return;
            }
            loading = true;
            AppServerApi.instance().fetchCurrentLuckyBag(request(null)).invoke(new InteractionCallback<LuckyBag>() {
                @Override
                public void onSuccess(LuckyBag data) {
                    loading = false;
                    if (destroyed) {
                        return;
                    }
                    // Null data hides the badge only when nothing is shown; a known bag stays
                    // until its result settles.
                    if (data != null) {
                        applyBag(data);
                    } else if (currentBag == null) {
                        setVisibility(GONE);
                    }
                }

                @Override
                public void onError(InteractionError error) {
                    loading = false;
                }
            });
        }

        /**
         * Ignores bags without an id, otherwise replaces the current bag whatever its id, and
         * redraws at once instead of waiting for the next tick.
         */
        private void applyBag(LuckyBag bag) {
            if (bag == null || TextUtils.isEmpty(bag.id)) {
                return;
            }
            currentBag = bag;
            // Offset between server clock and local clock, used for the countdown
            serverOffsetMs = bag.serverTime > 0 ? bag.serverTime - System.currentTimeMillis() : 0L;
            updateCountdown();
        }

        /**
         * Once the draw is due, a tap fetches the result instead of opening the join dialog; a
         * dialog already showing is not reopened.
         */
        private void openCurrentBag() {
            if (currentBag == null || activity == null || activity.isFinishing()) {
                return;
            }
            if (remainingMs() <= 0) {
                fetchResult(currentBag.id);
                return;
            }
            if (joinDialog != null && joinDialog.isShowing()) {
                return;
            }
            joinDialog = new LuckyBagJoinDialog(activity, currentBag, isOwner(), new LuckyBagJoinDialog.OnJoinListener() {
                @Override
                public void onJoin(LuckyBag bag) {
                    joinBag(bag);
                }
            });
            joinDialog.show();
        }

        /**
         * On success it posts the bag's required comment as a SEND_COMMENT event and closes the
         * dialog; on failure the dialog stays open and is re-enabled so the user can retry.
         */
        private void joinBag(LuckyBag bag) {
            AppServerApi.instance().joinLuckyBag(request(bag.id)).invoke(new InteractionCallback<LuckyBag>() {
                @Override
                public void onSuccess(LuckyBag data) {
                    if (destroyed || data == null) {
                        return;
                    }
                    applyBag(data);
                    postEvent(LiveSessionActions.SEND_COMMENT, data.requiredComment);
                    if (joinDialog != null) {
                        joinDialog.dismiss();
                        joinDialog = null;
                    }
                    showToast("参与成功，等待开奖");
                }

                @Override
                public void onError(InteractionError error) {
                    if (joinDialog != null) {
                        joinDialog.setJoining(false);
                    }
                    showToast(error != null && !TextUtils.isEmpty(error.msg) ? error.msg : "参与失败，请重试");
                }
            });
        }

        /**
         * Owners in a live room only, and only when no bag is still counting down; the wallet is
         * fetched first so the dialog can show the balance, and a null wallet counts as zero.
         */
        private void openCreator() {
            if (!isOwner() || needPlayback() || activity == null || activity.isFinishing()) {
                return;
            }
            if (currentBag != null && remainingMs() > 0) {
                showToast("当前福袋尚未开奖");
                return;
            }
            AppServerApi.instance().fetchLiveWallet().invoke(new InteractionCallback<LiveWallet>() {
                @Override
                public void onSuccess(LiveWallet data) {
                    showCreator(data == null ? BigDecimal.ZERO : data.reinvestBalance);
                }

                @Override
                public void onError(InteractionError error) {
                    showToast(error != null && !TextUtils.isEmpty(error.msg) ? error.msg : "余额加载失败");
                }
            });
        }

        /**
         * Returns quietly if the activity is gone by the time the balance arrives.
         */
        private void showCreator(BigDecimal balance) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // One id per create dialog, so a retry from it sends the same id. Example: "bag_"
            // plus 32 hex characters gives 36 characters.
            createRequestId = "bag_" + UUID.randomUUID().toString().replace("-", "");
            createDialog = new LuckyBagCreateDialog(activity, balance, new LuckyBagCreateDialog.OnCreateListener() {
                @Override
                public void onCreate(String title, String requiredComment, BigDecimal totalAmount, int winnerCount, int durationSeconds) {
                    createBag(title, requiredComment, totalAmount, winnerCount, durationSeconds);
                }
            });
            createDialog.show();
        }

        /**
         * Sends the id from showCreator, so two submits from one dialog carry the same
         * clientRequestId.
         */
        private void createBag(String title, String requiredComment, BigDecimal totalAmount, int winnerCount, int durationSeconds) {
            LuckyBagCreateRequest request = new LuckyBagCreateRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.clientRequestId = createRequestId;
            request.title = title;
            request.requiredComment = requiredComment;
            request.totalAmount = totalAmount;
            request.winnerCount = winnerCount;
            request.durationSeconds = durationSeconds;
            AppServerApi.instance().createLuckyBag(request).invoke(new InteractionCallback<LuckyBag>() {
                @Override
                public void onSuccess(LuckyBag data) {
                    if (destroyed || data == null) {
                        return;
                    }
                    applyBag(data);
                    // The dialog is closed only after success; on failure setSubmitting(false)
                    // re-enables it with the same request id.
                    if (createDialog != null) {
                        createDialog.dismiss();
                        createDialog = null;
                    }
                    // The group broadcast happens only after the server has accepted the bag.
                    publishBag(data);
                    showToast("福袋已发出");
                }

                @Override
                public void onError(InteractionError error) {
                    if (createDialog != null) {
                        createDialog.setSubmitting(false);
                    }
                    showToast(error != null && !TextUtils.isEmpty(error.msg) ? error.msg : "福袋发放失败，请重试");
                }
            });
        }

        /**
         * Broadcasts the bag as JSON under the lucky-bag type to the room group. Both callbacks
         * are empty, so a failed send is not reported; viewers' refresh loop still fetches the
         * current bag from the server.
         */
        private void publishBag(LuckyBag bag) {
            SendMessageToGroupRequest request = new SendMessageToGroupRequest();
            request.groupId = getGroupId();
            request.msgType = LUCKY_BAG_MESSAGE_TYPE;
            request.msgLevel = 1;
            request.data = JSON.toJSONString(bag);
            request.skipAudit = true;
            request.skipMuteCheck = true;
            request.noStorage = true;
            getMessageService().getMessageService().sendMessageToGroup(request, new InteractionCallback<SendMessageToGroupResponse>() {
                @Override
                public void onSuccess(SendMessageToGroupResponse data) {
                }

                @Override
                public void onError(InteractionError error) {
                }
            });
        }

        /**
         * An unsettled result is ignored, so the refresh loop keeps asking every 3 s until the
         * server settles it.
         */
        private void fetchResult(String bagId) {
            if (resultLoading || destroyed || TextUtils.isEmpty(bagId)) {
                return;
            }
            resultLoading = true;
            AppServerApi.instance().fetchLuckyBagResult(request(bagId)).invoke(new InteractionCallback<LuckyBagResult>() {
                @Override
                public void onSuccess(LuckyBagResult data) {
                    resultLoading = false;
                    if (destroyed || data == null || !data.settled) {
                        return;
                    }
                    // The dialog is shown at most once per bag id and only while the activity is
                    // alive.
                    if (!TextUtils.equals(shownResultBagId, data.bagId) && activity != null && !activity.isFinishing()) {
                        shownResultBagId = data.bagId;
                        new LuckyBagResultDialog(activity, data, isOwner()).show();
                    }
                    // Clears only when the result belongs to the shown bag, so a newer bag applied
                    // during the request stays on screen.
                    if (currentBag != null && TextUtils.equals(currentBag.id, data.bagId)) {
                        currentBag = null;
                        setVisibility(GONE);
                    }
                }

                @Override
                public void onError(InteractionError error) {
                    resultLoading = false;
                }
            });
        }

        @Override
        public void onEvent(String eventName, Object... args) {
            // Only the creator event is handled; other events are ignored.
            if (LiveSessionActions.OPEN_LUCKY_BAG_CREATOR.equals(eventName)) {
                openCreator();
            }
        }

        @Override
        public void onActivityDestroy() {
            // Success callbacks that arrive after this check the flag and return, so late
            // responses touch no views or dialogs.
            destroyed = true;
            polling = false;
            handler.removeCallbacksAndMessages(null);
            if (createDialog != null) {
                createDialog.dismiss();
                createDialog = null;
            }
            if (joinDialog != null) {
                joinDialog.dismiss();
                joinDialog = null;
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
                messageListener = null;
            }
        }
    }

    // Time left until the draw, measured against the server clock
    private long remainingMs() {
        // Example: drawAt 20,000, local time 9,200 and offset 800 give 10,000 ms left; with no bag
        // it returns 0.
        return currentBag == null ? 0 : currentBag.drawAt - (System.currentTimeMillis() + serverOffsetMs);
    }

    /**
     * Hides the badge when there is no bag; otherwise shows a status label once the draw is due
     * and mm:ss before that.
     */
    private void updateCountdown() {
        if (currentBag == null) {
            setVisibility(GONE);
            return;
        }
        long remain = Math.max(0, remainingMs());
        // Round up so the countdown only shows 00:00 once the draw is due
        long seconds = (remain + 999) / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        countdownView.setText(remain <= 0
                ? "开奖中"
                : String.format(Locale.CHINA, "%02d:%02d", minutes, seconds));
        setVisibility(VISIBLE);
    }

    /**
     * Makes the rounded background, with the radius converted from dp.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(float dp) {
        // Converts dp to whole pixels; at density 3, dp(52) is 156 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
