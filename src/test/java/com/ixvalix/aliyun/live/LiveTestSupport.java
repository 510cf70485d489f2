/*
 * Shared harness for the room tests. Before each test it starts an AppServerStandIn, builds a
 * plain Activity as the host page, and attaches a fresh QmagAliyunLiveModule whose callbacks all
 * land in results. A test builds options with login, calls the module through openRoom, then
 * launches the Activity the page started via started, which records its controller so the After
 * hook can tear it down before the server stops. Because server answers arrive on other threads,
 * waitFor pumps the Robolectric main looper in small steps until a condition holds. The static
 * helpers find views and shown dialogs by text, hint or type so tests can click through the UI.
 */
package com.ixvalix.aliyun.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.interaction.app.LiveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import standin.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part in tests: a page Activity holding the module, the app-server stand-in
 * on a free port, and the callbacks the module gave.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestSupport {

    /**
     * Recreated for every test, so live and lottery data changed by one test never carries into
     * the next.
     */
    protected AppServerStandIn server;
    protected Activity page;
    protected QmagAliyunLiveModule module;
    /**
     * Callback payloads in arrival order; last() reads the newest, and openRoom compares sizes to
     * detect a new one.
     */
    protected final List<JSONObject> results = new ArrayList<>();
    /**
     * Every payload is cast to JSONObject, so a module answer of any other type fails the test
     * with a ClassCastException.
     */
    protected final UniJSCallback callback = data -> results.add((JSONObject) data);

    @Before
    public void startHost() throws Exception {
        server = AppServerStandIn.start(0, 0);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new QmagAliyunLiveModule();
        // The module's SDK instance wraps the page, so Activities the module starts are recorded
        // on the page's shadow, where started and LiveRoomTest look for them.
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    /**
     * Every Activity launched through started, kept so teardown can take down rooms a test left
     * open; rooms already destroyed are skipped.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** A call to the stand-in's HTTP side, as another user (token) would make it. */
    protected JSONObject http(String token, String path, String body) throws Exception {
        // Always a POST with a Bearer token; path is appended directly to baseUrl, so it must
        // start with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Status 400 and above is read from the error stream, because getInputStream would throw;
        // an error answer such as ModerationTest's 403 still parses to JSON.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Options for a signed-in user of the stand-in's data file. */
    protected JSONObject login(String userId, String extra) {
        // A null extra yields empty options; the four login keys are written last, so they replace
        // any same key in extra. For example login("anchor1", null) gives token "tok-anchor1" and
        // userId and nick "anchor1".
        JSONObject options = JSON.parseObject(extra == null ? "{}" : extra);
        options.put("baseUrl", server.baseUrl());
        options.put("token", "tok-" + userId);
        options.put("userId", userId);
        options.put("nick", userId);
        return options;
    }

    /**
     * Throws IndexOutOfBoundsException when no callback has arrived yet.
     */
    protected JSONObject last() {
        return results.get(results.size() - 1);
    }

    /** Launches the Activity that the given one started last. */
    protected <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each start can be launched
        // once; a second call without a new start fails the assertNotNull.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no Activity started", intent);
        // setup runs the new Activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Opens a room through the module as a page would, and launches it. */
    protected LiveActivity openRoom(String method, JSONObject options) {
        // The size is taken before the call so the wait is for this call's own callback; the
        // assertion prints the whole payload when code is not 0. Any method name other than
        // "openAnchor" goes to openViewer.
        int before = results.size();
        if (method.equals("openAnchor")) {
            module.openAnchor(options, callback);
        } else {
            module.openViewer(options, callback);
        }
        waitFor(() -> results.size() > before);
        assertEquals(last().toJSONString(), 0, last().getIntValue("code"));
        return started(page, LiveActivity.class);
    }

    /** anchor1's room on its running live L2, live again after 开始视频直播 and the countdown. */
    protected LiveActivity liveAnchorRoom() {
        return goLive(openRoom("openAnchor", login("anchor1", "{\"liveId\":\"L2\"}")));
    }

    /** Taps 开始视频直播 in an anchor's pre-start room and runs the countdown until the room is live. */
    protected static LiveActivity goLive(LiveActivity room) {
        // The tap is made only once the button reads its start label, and the countdown must show
        // 3 right after it.
        waitFor(() -> text(room, R.id.start_live).equals("开始视频直播"));
        room.findViewById(R.id.start_live).performClick();
        assertEquals("3", text(room, R.id.time_down));
        // Advancing the main looper's clock by 2.6 s runs the countdown started at 3; waitFor then
        // keeps pumping until the content layer is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        waitFor(() -> shown(room, R.id.preview_content_layer));
        return room;
    }

    /** The room component that the view of id holds. */
    protected static BaseComponent component(Activity room, int id) {
        // Throws ClassCastException if the view at id is not a ComponentHolder or its component is
        // not a BaseComponent.
        return (BaseComponent) ((ComponentHolder) room.findViewById(id)).getComponent();
    }

    /** Runs the main looper until the condition holds (server answers arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 s of wall time. Each round advances the main looper 20 ms, checks the
        // condition, then sleeps 10 ms of real time so other threads can deliver. The check comes
        // after idling, so waitFor(() -> true) runs exactly one round and flushes pending
        // main-thread work.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait by failing the test.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The topmost dialog showing text. */
    protected static View dialogWith(String text) {
        // Shown dialogs are scanned newest first so the topmost match wins, and dialogs that have
        // been dismissed are skipped; the decor view is returned so callers can search its tree.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Taps the control of the topmost dialog that reads text. */
    protected static void tap(String text) {
        // The dialog is looked up again after the wait because waitFor returns nothing. The final
        // waitFor(() -> true) lets the click's main-thread effects run before tap returns.
        waitFor(() -> dialogWith(text) != null);
        View view = control(dialogWith(text), text);
        view.performClick();
        waitFor(() -> true);
    }

    protected static View control(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // From the TextView whose text matches exactly, parents are climbed until one has a
            // click listener, because the label itself is often not what handles the tap; the
            // climb stops at the root, whose parent is not a View.
            for (View target = view; target instanceof View; target = (View) target.getParent()) {
                if (target.hasOnClickListeners()) {
                    return target;
                }
                if (!(target.getParent() instanceof View)) {
                    break;
                }
            }
        }
        // Children are searched depth-first in order, so the first match in layout order is
        // returned; a label with no clickable ancestor yields null for that branch and the search
        // moves on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = control(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The EditText in view's tree whose hint is hint. */
    protected static View hinted(View view, String hint) {
        if (view instanceof android.widget.EditText && hint.contentEquals(((android.widget.EditText) view).getHint())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = hinted(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of type in view's tree. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is tested before its children, so a view of the
        // requested type returns itself.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown in view's tree, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither does its subtree. Each text ends
        // with a newline, so a tree holding only "02:59" yields "02:59\n", the form
        // LotteryAndLuckyBagTest's regex expects.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The shown view in view's tree whose text is text. */
    protected static View withText(View view, String text) {
        // Exact-text match found depth-first; visibility is not checked here, so only dialogWith's
        // isShowing test filters what is on screen.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean shown(Activity activity, int id) {
        // True for VISIBLE only; the view's own flag is read, so a VISIBLE view inside a hidden
        // parent still counts.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
