/*
 * Runs one of the module's methods inside Robolectric and prints what it produces. main passes the
 * command-line arguments through a system property into the single test. The test builds a host
 * Activity, calls the named method with a callback that prints JSON, then pumps the main looper
 * for the given seconds, launching each explicit Activity that the current one starts. The last
 * Activity reached is dumped as text, and drawn to a PNG when native graphics is on.
 */
package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.alivc.auibeauty.queenbeauty.QueenBeautyManager;
import com.aliyun.android.libqueen.QueenEngine;
import com.aliyun.android.libqueen.algorithm.AutoFaceShapeData;
import com.aliyun.auipusher.LiveContext;
import com.melranix.queen.menu.action.OnBlackTechnologyAction;
import com.melranix.queen.menu.action.OnFaceShapeAutoActionHelper;
import com.melranix.queen.menu.model.bean.TabInfo;
import com.melranix.queen.menu.model.bean.TabItemInfo;
import com.melranix.queen.param.QueenParam;
import com.melranix.queen.param.QueenParamHolder;
import com.ixvalix.aliyun.live.QmagAliyunLiveModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, with Robolectric as the Android host: an Activity stands for the
 * uni-app page, the module is called as a page would call it, each Activity the module starts is
 * launched, every callback's JSON is printed, then the screen reached (its texts, and a PNG where
 * Robolectric's native graphics runs: Linux x86_64).
 * Run: example/run METHOD ['JSON options'] [seconds the screen stays open, default 2]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] arguments) {
        // The test runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("example.args", JSON.toJSONString(arguments));
        // NATIVE graphics is only switched on for Linux x86_64, and must be set before the runner
        // starts so Robolectric reads it; the same property later decides whether a PNG is
        // written.
        if (System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // Runs the one test; each failure's stack trace is printed, and the exit code is 0 on
        // success, 1 otherwise.
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Reverses main's encoding, since the property holds a JSON array of strings such as
        // ["openAnchor","{}"]; args[0], the method name, is required.
        String[] args = JSON.parseArray(System.getProperty("example.args"), String.class).toArray(new String[0]);
        String method = args[0];
        // Options default to an empty object and seconds to 2; seconds may be fractional, so 0.5
        // gives 500 ms of pumping.
        JSONObject options = args.length > 1 ? JSON.parseObject(args[1]) : new JSONObject();
        double seconds = args.length > 2 ? Double.parseDouble(args[2]) : 2;
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        QmagAliyunLiveModule module = new QmagAliyunLiveModule();
        // The instance wraps the first Activity; Activities launched later in the loop don't
        // replace it.
        module.mUniSDKInstance = new UniSDKInstance(current);
        UniJSCallback callback = data -> System.out.println("callback: " + JSON.toJSONString(data));
        if (method.equals("clearSession")) {
            module.clearSession(callback);
        } else if (method.equals("beautyMenu")) {
            // An anchor's room as openAnchor opens it; the beauty menu's part runs once it is up.
            module.openAnchor(options, callback);
        } else if (method.equals("launch")) {
            // As a launcher would: the Activity named by "activity", the other options as extras.
            Intent intent = new Intent().setClassName(current, options.getString("activity"));
            // Every option, the activity key included, becomes a String extra:
            // {"activity":"a.B","n":3} adds extras activity="a.B" and n="3".
            options.forEach((key, value) -> intent.putExtra(key, String.valueOf(value)));
            current.startActivity(intent);
        } else {
            // Any other name must match a public method taking (JSONObject, UniJSCallback);
            // otherwise getMethod throws NoSuchMethodException, and an exception inside the method
            // fails the test wrapped in InvocationTargetException.
            QmagAliyunLiveModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                    .invoke(module, options, callback);
        }
        // Each pass advances the main looper 50 ms of simulated time, then sleeps 50 ms of real
        // time so other threads can post work; the default 2 seconds gives about 20 passes.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only the current Activity's starts are read, one per pass; once current moves on,
            // starts still queued on the previous one are not read.
            Intent next = shadowOf(current).getNextStartedActivity();
            // An intent with no component, such as one built from an action alone, is printed but
            // not launched.
            if (next != null && next.getComponent() == null) {
                System.out.println("intent: " + next.getAction());
            } else if (next != null) {
                // A class that isn't an Activity fails here with ClassCastException; the new
                // Activity gets the intent as its launch intent and becomes current.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("started: " + type.getSimpleName());
                current = Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(50);
        }
        // The final Activity must be the room, since beautyMenu reads its liveContext field.
        if (method.equals("beautyMenu")) {
            beautyMenu(current, options);
        }
        View root = current.getWindow().getDecorView();
        System.out.println("screen: " + current.getClass().getSimpleName());
        print(root);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File png = new File("target/example-" + method + ".png");
            // Sized from the decor view's laid-out size; createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + png.getAbsolutePath());
        } else {
            System.out.println("png: none (Robolectric's native graphics runs on Linux x86_64 only)");
        }
    }

    /**
     * The part of the tabbed beauty menu, which isn't in this project: it builds the black-technology
     * tab from options.items (none, body, auto-reshape), lists it and taps each item as the menu
     * would. The camera's part hands the room's beauty engine options.detections ({status, yaw,
     * pitch}, radians) while the auto-reshape guide shows.
     */
    private static void beautyMenu(Activity room, JSONObject options) {
        // Reaches the room's private liveContext by reflection, then casts its pusher's beauty to
        // QueenBeautyManager to get the public engine; another beauty type fails with
        // ClassCastException.
        QueenEngine engine = ((QueenBeautyManager) ReflectionHelpers.<LiveContext>getField(room, "liveContext")
                .getLiveService().getPusherService().getBeauty()).engine;
        // options.items is required, and its order is also the order of the taps below.
        List<String> chosen = options.getJSONArray("items").toJavaList(String.class);
        TabInfo tab = new TabInfo();
        tab.tabType = 7;
        if (chosen.contains("body")) {
            TabItemInfo body = new TabItemInfo();
            body.itemId = 4;
            body.itemType = tab.tabType;
            body.itemName = "@body";
            tab.tabItemInfoList.add(body);
        }
        if (chosen.contains("auto-reshape")) {
            tab.tabItemInfoList.add(OnFaceShapeAutoActionHelper.createAutoReshapeItem(tab.tabType, 1));
        }
        OnBlackTechnologyAction action = new OnBlackTechnologyAction();
        // What is printed and tapped is the list getItemList returns, not the tab's list directly.
        List<TabItemInfo> list = action.getItemList(tab);
        list.forEach(item -> System.out.println("menu item: " + item.itemId + " " + item.itemName));
        OnFaceShapeAutoActionHelper helper = new OnFaceShapeAutoActionHelper();
        System.out.print("before the taps, ");
        // A baseline before any tap, so each later printout shows what one more tap changed.
        printQueenParam(engine);
        for (String name : chosen) {
            // A name maps to an item name by prefixing @ and turning - into _: body gives @body,
            // auto-reshape gives @auto_reshape; a name with no listed item throws
            // NoSuchElementException.
            TabItemInfo item = list.stream().filter(i -> i.itemName.equals("@" + name.replace('-', '_'))).findFirst().get();
            System.out.println("tap: " + item.itemName);
            action.onAcitonClick(item);
            if (item.itemName.equals("@auto_reshape")) {
                helper.doActionForAutoReshape();
                // The latest dialog Robolectric recorded, read right after doActionForAutoReshape,
                // is taken as the guide; the 200 ms idle lets its posted work run.
                Dialog guide = ShadowDialog.getLatestDialog();
                idle(200);
                // options.detections is required once auto-reshape is tapped; each report gets 50
                // ms of looper time so the guide's text can change before it is printed.
                for (AutoFaceShapeData detection : options.getJSONArray("detections").toJavaList(AutoFaceShapeData.class)) {
                    engine.reportFaceShape(detection);
                    idle(50);
                    System.out.println("detection status " + detection.status + ", guide says:");
                    print(guide.getWindow().getDecorView());
                }
                // Counts from 50 because the last report already had a 50 ms idle, and polling
                // stops at 3000 ms; a guide that closes after three more polls gives 200.
                long shown = 50;
                for (; guide.isShowing() && shown < 3000; shown += 50) {
                    idle(50);
                }
                System.out.println(guide.isShowing() ? "guide still open" : "guide closed " + shown + " ms after the last detection");
            }
            idle(200);
            printQueenParam(engine);
        }
    }

    private static void printQueenParam(QueenEngine engine) {
        // Reads the shared holder the taps change, printed beside the engine's own params map to
        // compare the two.
        QueenParam.FaceShapeRecord shape = QueenParamHolder.getQueenParam().faceShapeRecord;
        System.out.println("QueenParam: faceShape " + (shape.enableFaceShape ? "on" : "off") + " thinFace " + shape.thinFaceParam
                + " bigEye " + shape.bigEyeParam + " lowerJaw " + shape.lowerJawParam + " hairLine " + shape.hairLineParam
                + ", bodySegment " + (QueenParamHolder.getQueenParam().bodyShapeRecord.enableBodySegment ? "on" : "off")
                + " (engine: thinFace " + engine.params.get("thinFace") + ", bodySegment " + engine.params.get("bodySegment") + ")");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Walks the tree depth first; component holders are listed even when hidden, but a hidden
     * view's subtree is never visited, so none of its texts print.
     */
    private static void print(View view) {
        if (view instanceof ComponentHolder || view instanceof MultiComponentHolder) {
            System.out.println("  [component] " + view.getClass().getSimpleName() + (view.isShown() ? "" : " (hidden)"));
        }
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view with an id gets its resource entry name as a prefix, as in "title: Hello".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
