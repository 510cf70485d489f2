/*
 * Shows gift notifications over an activity's content. Fullscreen gifts with an https WebM effect
 * are queued and played one at a time in a transparent WebView, and every accepted gift also
 * appears in one of two combo slots anchored above the comment panel. display is the entry point:
 * it moves to the main thread, drops empty or repeated order numbers, then sends the gift to the
 * effect queue or straight to a combo slot. When an effect ends, whether reported by the page
 * script through a JavaScript bridge, by a cache error or by a timeout, the next queued effect is
 * scheduled 120 ms later. release must be the last call; afterwards display, preload and the
 * effect chain do nothing.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.auiappserver.model.LiveGift;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Plays gift effects one at a time, while consecutive gifts accumulate in compact combo slots. */
final class GiftDisplayCoordinator {

    /**
     * Only a displayMode equal to this value can enter the effect queue; any other value goes
     * straight to a combo slot.
     */
    private static final int DISPLAY_FULLSCREEN = 2;
    /**
     * Time a slot stays up after its latest gift before fading. Each gift shown in the slot
     * restarts the countdown.
     */
    private static final long COMBO_VISIBLE_MS = 3200L;
    private static final float EFFECT_VOLUME = 0.0f;
    /**
     * These sizes feed positionComboSlots: one slot plus one gap gives the 48 dp vertical step
     * between slots.
     */
    private static final int COMBO_HEIGHT_DP = 42;
    private static final int COMBO_SLOT_GAP_DP = 6;
    private static final int COMBO_COMMENT_GAP_DP = 6;

    private final Activity activity;
    /**
     * Main-looper handler for thread hops, combo hide timers, effect timeouts and the delay
     * between effects. release clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The overlay refuses touches and is not clickable, so input reaches the room views
     * underneath.
     */
    private final FrameLayout overlay;
    private final View commentPanel;
    private final GiftEffectWebView effectView;
    private final FrameLayout comboLayer;
    /**
     * showCombo's last-resort choice compares index 0 and 1 directly, so it expects exactly two
     * slots.
     */
    private final ComboSlot[] comboSlots = new ComboSlot[2];
    /**
     * Insertion-ordered set of recent order numbers, capped at 200 by markOrderSeen evicting the
     * oldest.
     */
    private final Set<String> seenOrders = new LinkedHashSet<>();
    private final ArrayDeque<LiveGiftSendResponse> effectQueue = new ArrayDeque<>();
    private final View.OnLayoutChangeListener commentLayoutListener;
    private final View.OnLayoutChangeListener overlayLayoutListener;
    /**
     * True from the moment playNextEffect starts an effect until that effect's completion callback
     * runs, so only one effect plays at a time.
     */
    private boolean effectPlaying;
    private boolean released;
    /**
     * Kept non-negative and applied as a translation of the whole combo layer rather than through
     * slot margins.
     */
    private int inputPanelOffset;

    /**
     * commentPanel may be null. In that case the slots use a fixed anchor 224 dp above the
     * overlay's bottom.
     */
    GiftDisplayCoordinator(Activity activity) {
        this.activity = activity;
        overlay = new FrameLayout(activity) {
            @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        overlay.setClickable(false);
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commentPanel = activity.findViewById(R.id.room_message_layout);
        effectView = new GiftEffectWebView(activity);
        effectView.setVisibility(View.GONE);
        overlay.addView(effectView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        comboLayer = new FrameLayout(activity);
        comboLayer.setClipChildren(false);
        comboLayer.setClipToPadding(false);
        // The combo layer is added after the effect view, so combos draw over a playing effect.
        overlay.addView(comboLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < comboSlots.length; i++) {
            ComboSlot slot = new ComboSlot(activity);
            comboSlots[i] = slot;
            // Slots start at the top-left with a 12 dp left margin. Their vertical place comes
            // only from the top margins set by positionComboSlots.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(COMBO_HEIGHT_DP));
            params.gravity = Gravity.START | Gravity.TOP;
            params.leftMargin = dp(12);
            comboLayer.addView(slot, params);
        }
        // Both listeners re-anchor the slots when the comment panel or the overlay moves or
        // resizes. They are stored in fields so release can remove these exact instances.
        commentLayoutListener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) { positionComboSlots(); }
        };
        overlayLayoutListener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) { positionComboSlots(); }
        };
        if (commentPanel != null) commentPanel.addOnLayoutChangeListener(commentLayoutListener);
        overlay.addOnLayoutChangeListener(overlayLayoutListener);
        // Posted so it runs after the overlay has a height. Before that, positionComboSlots
        // returns early.
        overlay.post(new Runnable() { @Override public void run() { positionComboSlots(); } });
    }

    void display(final LiveGiftSendResponse gift) {
        if (gift == null || released) return;
        // Calls from other threads are re-posted as the same call on the main looper, where the
        // released check runs again.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() { @Override public void run() { display(gift); } });
            return;
        }
        // Gifts with an empty order number are dropped entirely, as are repeats of any of the last
        // 200 orders.
        if (!markOrderSeen(gift.orderNo)) return;
        // A fullscreen gift whose effect fails isValidEffect is shown only as a combo.
        if (gift.displayMode == DISPLAY_FULLSCREEN && isValidEffect(gift)) {
            effectQueue.offer(gift);
            // While an effect is playing this call does nothing, and the new gift waits in the
            // queue.
            playNextEffect();
        } else {
            showCombo(gift);
        }
    }

    /**
     * Warms the effect cache for at most three gifts, using the same filter as isValidEffect. List
     * order decides which three.
     */
    void preload(List<LiveGift> gifts) {
        if (released || gifts == null || gifts.isEmpty()) return;
        int scheduled = 0;
        for (LiveGift gift : gifts) {
            if (gift == null
                    || gift.displayMode != DISPLAY_FULLSCREEN
                    || TextUtils.isEmpty(gift.effectUrl)
                    || !gift.effectUrl.startsWith("https://")
                    || !"webm".equalsIgnoreCase(gift.effectFormat)) continue;
            effectView.preload(gift.effectUrl);
            scheduled++;
            if (scheduled >= 3) return;
        }
    }

    void release() {
        // The flag is set first, so display, preload and playNextEffect refuse work even if called
        // during teardown.
        released = true;
        handler.removeCallbacksAndMessages(null);
        effectQueue.clear();
        if (commentPanel != null) commentPanel.removeOnLayoutChangeListener(commentLayoutListener);
        overlay.removeOnLayoutChangeListener(overlayLayoutListener);
        // Slots only stop their timers and animations here. Their views leave together with the
        // overlay.
        for (ComboSlot slot : comboSlots) slot.release();
        effectView.release();
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) parent.removeView(overlay);
    }

    /**
     * Returns true only for a non-empty order number not already held. For example, adding a new
     * 201st entry evicts the oldest one, so that order would be accepted again later.
     */
    private boolean markOrderSeen(String orderNo) {
        if (TextUtils.isEmpty(orderNo)) return false;
        if (!seenOrders.add(orderNo)) return false;
        while (seenOrders.size() > 200) {
            Iterator<String> iterator = seenOrders.iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        return true;
    }

    /**
     * Picks a slot in priority order: a visible slot with the same sender and gift, so the count
     * adds up; then a free slot; then the slot shown longest ago, with ties going to slot 0. For
     * example, if both are busy, slot 0 last shown at 1000 ms and slot 1 at 1500 ms, slot 0 is
     * replaced.
     */
    private void showCombo(LiveGiftSendResponse gift) {
        // Refreshes the anchor first, so a slot appearing now uses the current comment panel
        // position.
        positionComboSlots();
        ComboSlot target = null;
        for (ComboSlot slot : comboSlots) {
            if (slot.matches(gift)) { target = slot; break; }
        }
        if (target == null) {
            for (ComboSlot slot : comboSlots) {
                if (!slot.isShowingGift()) { target = slot; break; }
            }
        }
        if (target == null) {
            target = comboSlots[0].lastShownAt <= comboSlots[1].lastShownAt
                    ? comboSlots[0] : comboSlots[1];
        }
        target.showGift(gift);
    }

    /** Shifts the combo slots up by the input panel offset. */
    void setInputPanelOffset(int offsetPx) {
        inputPanelOffset = Math.max(0, offsetPx);
        positionComboSlots();
        comboLayer.animate().cancel();
        comboLayer.animate()
                .translationY(-inputPanelOffset)
                .setDuration(inputPanelOffset > 0 ? 180 : 150)
                .start();
    }

    /**
     * Slot i gets topMargin = anchorBottom - 48dp - i*48dp, never less than 96 dp, so slot 1 sits
     * directly above slot 0. For example, at density 2 with an overlay 1600 px tall and no panel,
     * anchorBottom is 1600-448 = 1152, slot 0 gets 1056 and slot 1 gets 960.
     */
    private void positionComboSlots() {
        // Until the overlay is laid out there is nothing to measure. The constructor's post and
        // the layout listeners retry later.
        if (overlay.getHeight() <= 0) return;
        int defaultBottom = dp(224);
        int anchorBottom = overlay.getHeight() - defaultBottom;
        // A panel with zero height leaves the fixed default anchor in use.
        if (commentPanel != null && commentPanel.getHeight() > 0) {
            int[] panelLocation = new int[2];
            int[] overlayLocation = new int[2];
            commentPanel.getLocationOnScreen(panelLocation);
            overlay.getLocationOnScreen(overlayLocation);
            // Anchor to the comment panel's untranslated top, relative to the overlay.
            anchorBottom = panelLocation[1] - overlayLocation[1] - Math.round(commentPanel.getTranslationY());
        }
        int commentTop = anchorBottom - dp(COMBO_HEIGHT_DP + COMBO_COMMENT_GAP_DP);
        int step = dp(COMBO_HEIGHT_DP + COMBO_SLOT_GAP_DP);
        for (int i = 0; i < comboSlots.length; i++) {
            ComboSlot slot = comboSlots[i];
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.getLayoutParams();
            int topMargin = Math.max(dp(96), commentTop - i * step);
            // A slot already in place is left alone: setting its params from this layout listener
            // would request another layout on every pass.
            if (params.topMargin == topMargin && params.bottomMargin == 0) continue;
            params.gravity = Gravity.START | Gravity.TOP;
            params.topMargin = topMargin;
            params.bottomMargin = 0;
            slot.setLayoutParams(params);
        }
    }

    /**
     * Requires a non-empty https URL and a webm format, ignoring case. preload repeats the same
     * test, so the two must change together.
     */
    private boolean isValidEffect(LiveGiftSendResponse gift) {
        return !TextUtils.isEmpty(gift.effectUrl)
                && gift.effectUrl.startsWith("https://")
                && "webm".equalsIgnoreCase(gift.effectFormat);
    }

    /**
     * The effect's gift is also shown as a combo when it starts. The completion callback clears
     * effectPlaying and polls again after 120 ms. The released check ends the chain.
     */
    private void playNextEffect() {
        if (effectPlaying || released) return;
        final LiveGiftSendResponse gift = effectQueue.poll();
        if (gift == null) return;
        effectPlaying = true;
        showCombo(gift);
        effectView.play(gift, new Runnable() {
            @Override public void run() {
                effectPlaying = false;
                handler.postDelayed(new Runnable() {
                    @Override public void run() { playNextEffect(); }
                }, 120);
            }
        });
        // effectView.play brings the WebView to the front, so the combo layer is raised back above
        // it.
        comboLayer.bringToFront();
    }

    private TextView label(int sp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        return textView;
    }

    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Converts dp to pixels at the screen density, rounding to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Plays transparent WebM gift effects in a WebView overlay. */
    private class GiftEffectWebView extends WebView {
        /**
         * Covers the time from play until the source reaches the page. dispatchPendingPlayback
         * then replaces it with a shorter watchdog.
         */
        private static final long DOWNLOAD_TIMEOUT_MS = 120_000L;

        private final GiftEffectCache effectCache;
        /**
         * Non-null exactly while a playback is active. finishEffect and release clear it.
         */
        private Runnable completion;
        private long playbackToken;
        private boolean pageReady;
        /**
         * The pending fields hold a resolved source until the page is ready. onReady or
         * markPageReady can dispatch it, and whichever happens last succeeds.
         */
        private String pendingSource;
        private long pendingDuration;
        private long pendingToken;
        private String activeRemoteUrl;
        /**
         * Reads playbackToken when it runs, so it always ends whichever playback is current.
         */
        private final Runnable timeoutTask = new Runnable() {
            @Override public void run() { finishEffect(playbackToken); }
        };

        GiftEffectWebView(Activity context) {
            super(context);
            effectCache = new GiftEffectCache(context.getApplicationContext());
            setBackgroundColor(Color.TRANSPARENT);
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The view stays transparent until the page reports prepared or started for the
            // current token.
            setAlpha(0f);
            setClickable(false);
            setFocusable(false);
            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // Never load insecure content into the player page.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // Readiness can arrive from onPageFinished and from the script's ready call.
                    // Repeats only retry dispatch.
                    markPageReady();
                }
            });
            setWebChromeClient(new WebChromeClient());
            // The script calls this bridge as GiftBridge, and release removes it by the same name.
            addJavascriptInterface(new EffectBridge(), "GiftBridge");
            // The player page loads once. Each effect reuses it through window.GiftPlayer.play
            // instead of reloading.
            loadDataWithBaseURL("file:///android_asset/qmag-gift-player/", playerHtml(),
                    "text/html", "UTF-8", null);
        }

        /**
         * Shows the view still transparent, arms the download timeout, then asks the cache for a
         * playable URL. A non-positive duration counts as 10 s for the watchdog.
         */
        void play(final LiveGiftSendResponse gift, final Runnable afterPlayback) {
            final long token = playbackToken + 1L;
            playbackToken = token;
            completion = afterPlayback;
            activeRemoteUrl = gift.effectUrl;
            // Paired with endPlayback in finishEffect. release calls effectCache.release instead.
            effectCache.beginPlayback();
            pendingSource = null;
            pendingDuration = gift.effectDurationMs > 0L ? gift.effectDurationMs : 10_000L;
            pendingToken = token;
            setAlpha(0f);
            setVisibility(View.VISIBLE);
            bringToFront();
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, DOWNLOAD_TIMEOUT_MS);
            effectCache.resolve(gift.effectUrl, new GiftEffectCache.Callback() {
                @Override public void onReady(String playableUrl) {
                    if (token != playbackToken || completion == null) return;
                    pendingSource = playableUrl;
                    dispatchPendingPlayback();
                }

                // A cache failure ends the effect at once, so the queue moves on instead of
                // waiting out the timeout.
                @Override public void onError() {
                    finishEffect(token);
                }
            });
        }

        void preload(String remoteUrl) {
            effectCache.prefetch(remoteUrl);
        }

        /**
         * Raising the token makes any callback still in flight a no-op. destroy comes last, and
         * the view cannot be used afterwards.
         */
        void release() {
            playbackToken++;
            completion = null;
            pendingSource = null;
            activeRemoteUrl = null;
            handler.removeCallbacks(timeoutTask);
            effectCache.release();
            setAlpha(0f);
            setVisibility(View.GONE);
            evaluateJavascript("window.GiftPlayer&&window.GiftPlayer.stop()", null);
            removeJavascriptInterface("GiftBridge");
            stopLoading();
            loadUrl("about:blank");
            destroy();
        }

        private void markPageReady() {
            pageReady = true;
            dispatchPendingPlayback();
        }

        /**
         * Runs only when the page is ready, a source is pending, a playback is active and the
         * pending token is current. Clearing pendingSource keeps a second trigger from replaying
         * it. JSONObject.quote turns the URL into a quoted script string.
         */
        private void dispatchPendingPlayback() {
            if (!pageReady || TextUtils.isEmpty(pendingSource) || completion == null
                    || pendingToken != playbackToken) return;
            String command = "window.GiftPlayer.play(" + JSONObject.quote(pendingSource)
                    + "," + pendingToken + ")";
            pendingSource = null;
            // Replace the download timeout with a playback watchdog.
            long watchdog = Math.max(6_000L, Math.min(45_000L, pendingDuration + 5_000L));
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, watchdog);
            evaluateJavascript(command, null);
        }

        /**
         * Both prepared and started lead here. The first matching call makes the effect visible,
         * and later ones change nothing.
         */
        private void revealFirstFrame(long token) {
            if (token != playbackToken || completion == null) return;
            setVisibility(View.VISIBLE);
            setAlpha(1f);
        }

        /**
         * The token is raised before anything else, so duplicate finishes (script end plus error,
         * or a late timeout) are ignored. completion is cleared before the callback runs.
         */
        private void finishEffect(long token) {
            if (token != playbackToken || completion == null) return;
            playbackToken++;
            handler.removeCallbacks(timeoutTask);
            pendingSource = null;
            // The URL is kept before clearing so endPlayback still receives it.
            String cachedRemoteUrl = activeRemoteUrl;
            activeRemoteUrl = null;
            setAlpha(0f);
            setVisibility(View.GONE);
            evaluateJavascript("window.GiftPlayer&&window.GiftPlayer.stop()", null);
            Runnable callback = completion;
            completion = null;
            effectCache.endPlayback(cachedRemoteUrl);
            callback.run();
        }

        /**
         * The page plays a muted inline video scaled to cover and anchored to the bottom. After
         * load it reports prepared and starts local sources at once; remote sources start when 0.7
         * s is buffered ahead or 700 ms have passed. A rejected play retries every 120 ms up to 25
         * tries, then finishes. Ending or an error reports finish with the playback token.
         */
        private String playerHtml() {
            return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\"><style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:transparent!important;pointer-events:none}video{position:absolute;inset:0;width:100vw;height:100vh;object-fit:cover;object-position:50% 100%;background:transparent!important;pointer-events:none}video::-webkit-media-controls,video::-webkit-media-controls-start-playback-button,video::-webkit-media-controls-overlay-play-button{display:none!important;-webkit-appearance:none}</style></head><body><video id=\"gift\" preload=\"auto\" playsinline webkit-playsinline controlslist=\"nodownload noplaybackrate noremoteplayback\" disablepictureinpicture></video><script>(function(){var v=document.getElementById('gift'),token=0,done=true,tries=0,playRequested=false,remote=false,preparedAt=0,bufferTimer=0;v.controls=false;v.defaultMuted=true;v.muted=true;v.volume=0.0;function clearBufferTimer(){if(bufferTimer){clearTimeout(bufferTimer);bufferTimer=0}}function stop(){done=true;playRequested=false;clearBufferTimer();try{v.pause();v.removeAttribute('src');v.load()}catch(e){}}function finish(){if(done)return;done=true;GiftBridge.finish(token)}function start(){if(done||playRequested)return;playRequested=true;var p=v.play();if(p&&p.catch){p.catch(function(){playRequested=false;tries++;if(!done&&tries<25){setTimeout(start,120)}else{finish()}})}}function bufferedAhead(){try{return v.buffered.length?v.buffered.end(v.buffered.length-1)-v.currentTime:0}catch(e){return 0}}function prepare(){if(done||playRequested)return;GiftBridge.prepared(token);if(!remote||bufferedAhead()>=0.7||Date.now()-preparedAt>=700){clearBufferTimer();start();return}clearBufferTimer();bufferTimer=setTimeout(prepare,80)}v.onloadeddata=function(){preparedAt=Date.now();prepare()};v.oncanplay=prepare;v.onprogress=prepare;v.onplaying=function(){GiftBridge.started(token)};v.onended=finish;v.onerror=finish;window.GiftPlayer={play:function(src,nextToken){stop();token=nextToken;done=false;tries=0;playRequested=false;remote=/^https?:/i.test(src);preparedAt=Date.now();v.muted=true;v.volume=0.0;v.src=src;v.load()},stop:stop};GiftBridge.ready()})();</script></body></html>";
        }

        /**
         * WebView calls these methods off the main thread. Each one posts its work to the
         * main-looper handler, where the token checks run.
         */
        private class EffectBridge {
            @JavascriptInterface public void ready() {
                handler.post(new Runnable() { @Override public void run() { markPageReady(); } });
            }

            @JavascriptInterface public void prepared(final long token) {
                handler.post(new Runnable() {
                    @Override public void run() { revealFirstFrame(token); }
                });
            }

            @JavascriptInterface public void started(final long token) {
                handler.post(new Runnable() {
                    @Override public void run() { revealFirstFrame(token); }
                });
            }

            @JavascriptInterface public void finish(final long token) {
                handler.post(new Runnable() {
                    @Override public void run() { finishEffect(token); }
                });
            }
        }

        /**
         * The effect view never consumes touches.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }
    }

    /**
     * Shows one sender's combo for one gift. key and comboCount identify and count the combo, and
     * lastShownAt lets showCombo find the slot shown longest ago.
     */
    private class ComboSlot extends LinearLayout {
        private final ImageView avatar;
        private final TextView avatarFallback;
        private final TextView nick;
        private final TextView action;
        private final TextView count;
        private final ImageView giftIcon;
        /**
         * Fades and slides the slot left, then resets key and count so it counts as free.
         * Cancelling this animation in showGift keeps the end action from running and wiping a
         * combo that just resumed.
         */
        private final Runnable hideTask = new Runnable() {
            @Override public void run() {
                animate().cancel();
                animate().alpha(0f).translationX(-dp(24)).setDuration(180)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                setVisibility(GONE);
                                key = null;
                                comboCount = 0;
                            }
                        }).start();
            }
        };
        private String key;
        private int comboCount;
        private long lastShownAt;

        ComboSlot(Activity context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(4), dp(3), dp(5), dp(3));
            setBackground(roundedBackground(Color.argb(216, 28, 29, 34), 18));
            setVisibility(GONE);
            FrameLayout avatarBox = new FrameLayout(context);
            addView(avatarBox, new LinearLayout.LayoutParams(dp(28), dp(28)));
            avatarFallback = label(11, Color.WHITE, true);
            avatarFallback.setGravity(Gravity.CENTER);
            avatarFallback.setBackground(roundedBackground(Color.rgb(73, 112, 139), 14));
            avatarBox.addView(avatarFallback, new FrameLayout.LayoutParams(dp(28), dp(28)));
            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            avatar.setClipToOutline(true);
            avatarBox.addView(avatar, new FrameLayout.LayoutParams(dp(28), dp(28)));

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(VERTICAL);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
            textParams.leftMargin = dp(5);
            textParams.rightMargin = dp(2);
            addView(textLayout, textParams);
            nick = label(11, Color.rgb(93, 203, 255), true);
            nick.setSingleLine(true);
            nick.setEllipsize(TextUtils.TruncateAt.END);
            nick.setMaxWidth(dp(78));
            textLayout.addView(nick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17)));
            action = label(10, Color.WHITE, false);
            action.setSingleLine(true);
            action.setEllipsize(TextUtils.TruncateAt.END);
            action.setMaxWidth(dp(78));
            textLayout.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17)));
            giftIcon = new ImageView(context);
            giftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(giftIcon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            count = label(14, Color.rgb(255, 196, 75), true);
            count.setGravity(Gravity.CENTER);
            count.setMinWidth(dp(24));
            addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)));
        }

        /**
         * Only a visible slot with a key can match, so a slot that has hidden never continues an
         * old combo.
         */
        boolean matches(LiveGiftSendResponse gift) {
            return isShowingGift() && TextUtils.equals(key, keyOf(gift));
        }

        boolean isShowingGift() { return getVisibility() == VISIBLE && !TextUtils.isEmpty(key); }

        /**
         * A matching visible combo adds the quantity, counting at least 1; for example, 3 then 5
         * shows x8. Any other gift resets the key, count, texts and images.
         */
        void showGift(LiveGiftSendResponse gift) {
            String targetKey = keyOf(gift);
            if (TextUtils.equals(key, targetKey) && isShowingGift()) {
                comboCount += Math.max(1, gift.quantity);
            } else {
                key = targetKey;
                comboCount = Math.max(1, gift.quantity);
                String nickValue = TextUtils.isEmpty(gift.senderNick) ? "观众" : gift.senderNick;
                nick.setText(nickValue);
                avatarFallback.setVisibility(View.GONE);
                action.setText("送出 " + (TextUtils.isEmpty(gift.giftName) ? "礼物" : gift.giftName));
                GiftImageLoader.load(avatar, gift.senderAvatar, R.drawable.avatar_1);
                GiftImageLoader.load(giftIcon, gift.iconUrl);
            }
            // Recorded on every gift, including combo additions, for showCombo's eviction choice.
            lastShownAt = System.currentTimeMillis();
            count.setText("x" + comboCount);
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, COMBO_VISIBLE_MS);
            // Cancel any running hide animation before showing again.
            animate().cancel();
            setVisibility(VISIBLE);
            setAlpha(1f);
            // Slides in when a new combo starts (the count equals this gift's quantity) or when
            // the slot is part-way through its hide slide. A continuing combo, for example at
            // count 8 with quantity 5, only pulses.
            if (getTranslationX() != 0f || comboCount <= Math.max(1, gift.quantity)) {
                setTranslationX(-dp(34));
                animate().translationX(0f).setDuration(220).start();
            }
            count.animate().cancel();
            count.setScaleX(1.28f);
            count.setScaleY(1.28f);
            count.animate().scaleX(1f).scaleY(1f).setDuration(170).start();
            giftIcon.animate().cancel();
            giftIcon.setScaleX(0.86f);
            giftIcon.setScaleY(0.86f);
            giftIcon.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
        }

        void release() {
            handler.removeCallbacks(hideTask);
            animate().cancel();
        }

        /**
         * Joins sender and gift ids with a colon. String concatenation turns a null id into the
         * text null.
         */
        private String keyOf(LiveGiftSendResponse gift) {
            return gift.senderId + ":" + gift.giftId;
        }

        /**
         * Returns the whole first code point, so a surrogate pair is never split. An empty value
         * gets a fixed fallback character.
         */
        private String firstAvatarLetter(String value) {
            if (TextUtils.isEmpty(value)) return "观";
            int codePoint = value.codePointAt(0);
            return new String(Character.toChars(codePoint));
        }
    }
}
