package example;

import android.app.Activity;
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
import com.ixvalix.aliyun.live.QmagAliyunLiveModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
        if (System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = JSON.parseArray(System.getProperty("example.args"), String.class).toArray(new String[0]);
        String method = args[0];
        JSONObject options = args.length > 1 ? JSON.parseObject(args[1]) : new JSONObject();
        double seconds = args.length > 2 ? Double.parseDouble(args[2]) : 2;
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        QmagAliyunLiveModule module = new QmagAliyunLiveModule();
        module.mUniSDKInstance = new UniSDKInstance(current);
        UniJSCallback callback = data -> System.out.println("callback: " + JSON.toJSONString(data));
        if (method.equals("clearSession")) {
            module.clearSession(callback);
        } else if (method.equals("launch")) {
            // As a launcher would: the Activity named by "activity", the other options as extras.
            Intent intent = new Intent().setClassName(current, options.getString("activity"));
            options.forEach((key, value) -> intent.putExtra(key, String.valueOf(value)));
            current.startActivity(intent);
        } else {
            QmagAliyunLiveModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                    .invoke(module, options, callback);
        }
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("intent: " + next.getAction());
            } else if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("started: " + type.getSimpleName());
                current = Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(50);
        }
        View root = current.getWindow().getDecorView();
        System.out.println("screen: " + current.getClass().getSimpleName());
        print(root);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File png = new File("target/example-" + method + ".png");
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

    private static void print(View view) {
        if (view instanceof ComponentHolder || view instanceof MultiComponentHolder) {
            System.out.println("  [component] " + view.getClass().getSimpleName() + (view.isShown() ? "" : " (hidden)"));
        }
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
