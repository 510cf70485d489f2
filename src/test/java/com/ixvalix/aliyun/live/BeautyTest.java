/*
 * Robolectric tests that open an anchor room and check that beauty choices reach the QueenEngine
 * behind the room's QueenBeautyManager. The choices come from menu presets, the slider, a face
 * sticker, the automatic face-shape guide and the black-technology tab. Each test drives the UI or
 * a helper, then advances the main Looper so posted work runs before reading engine.params, a map
 * keyed by parameter name. The engine is reached by reflection on the activity's liveContext
 * field. Presets are also checked to survive into a newly opened room through BeautyProfileStore.
 */
package com.ixvalix.aliyun.live;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alivc.auibeauty.beauty.FaceStickerController;
import com.alivc.auibeauty.queenbeauty.BeautyProfileStore;
import com.alivc.auibeauty.queenbeauty.QueenBeautyManager;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.android.libqueen.QueenEngine;
import com.aliyun.android.libqueen.algorithm.AutoFaceShapeData;
import com.aliyun.auibeauty.LiveBeautyEntryComponent;
import com.aliyun.auibeauty.LiveBeautyMenuComponent;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.interaction.app.LiveActivity;
import com.melranix.queen.menu.action.OnBlackTechnologyAction;
import com.melranix.queen.menu.action.OnFaceShapeAutoActionHelper;
import com.melranix.queen.menu.model.bean.TabInfo;
import com.melranix.queen.menu.model.bean.TabItemInfo;
import com.melranix.queen.param.QueenParam;
import com.melranix.queen.param.QueenParamHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BeautyTest extends LiveTestSupport {

    private LiveActivity anchorRoom() {
        return openRoom("openAnchor", login("anchor1", "{\"title\":\"美颜测试\"}"));
    }

    /**
     * Reads the beauty manager through the room's private liveContext. It then idles the main
     * Looper 200 ms so queued parameter updates are applied before the engine is returned, so
     * every read also flushes pending work.
     */
    private static QueenEngine engine(LiveActivity room) {
        QueenBeautyManager manager = (QueenBeautyManager) ReflectionHelpers.<LiveContext>getField(room, "liveContext")
                .getLiveService().getPusherService().getBeauty();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return manager.engine;
    }

    /**
     * Clicks the view showing the text, then idles 400 ms so posted menu and engine updates
     * finish.
     */
    private static void tapText(LiveActivity room, String text) {
        control(room.getWindow().getDecorView(), text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void presetsReachTheEngineAndSurviveARestart() {
        LiveActivity room = anchorRoom();
        LiveBeautyMenuComponent menu = find(room.getWindow().getDecorView(), LiveBeautyMenuComponent.class);
        waitFor(() -> find(room.getWindow().getDecorView(), LiveBeautyEntryComponent.class).isShown());
        find(room.getWindow().getDecorView(), LiveBeautyEntryComponent.class).performClick();
        waitFor(menu::isShown);
        // "关闭" is the off preset, so skin buffing must drop to 0.
        tapText(room, "关闭");
        assertEquals(0f, engine(room).params.get("skinBuffing"), 0f);
        tapText(room, "自然");
        // The "自然" preset sets skin buffing to 0.22 and also reaches face shaping, with thin face
        // at 0.08.
        assertEquals(0.22f, engine(room).params.get("skinBuffing"), 0.001f);
        assertEquals(0.08f, engine(room).params.get("thinFace"), 0.001f);
        tapText(room, "上镜");
        float camera = engine(room).params.get("skinBuffing");
        tapText(room, "清透");
        float clear = engine(room).params.get("skinBuffing");
        // Only the order of the two presets is checked: the "上镜" preset smooths more than the "清透"
        // preset, and "清透" is not off.
        assertTrue(camera > clear && clear > 0);
        assertEquals(BeautyProfileStore.Preset.CLEAR, BeautyProfileStore.getPreset(room));

        // Resets the shared in-memory record, so the reopened room can only get the clear value
        // from the stored profile.
        QueenParamHolder.getQueenParam().basicBeautyRecord = new QueenParam.BasicBeautyRecord(-1);
        LiveActivity restarted = anchorRoom();
        assertEquals(clear, engine(restarted).params.get("skinBuffing"), 0.001f);
    }

    @Test
    public void aSliderSetsTheStoredValueAndTheEnginesAndBackCloses() {
        LiveActivity room = anchorRoom();
        LiveBeautyMenuComponent menu = find(room.getWindow().getDecorView(), LiveBeautyMenuComponent.class);
        // Opens the menu through a posted event rather than the entry button, which tests the
        // event path.
        component(room, R.id.room_online_count).postEvent("BeautyClicked");
        waitFor(menu::isShown);
        room.findViewById(R.id.beauty_tab_beauty).performClick();
        tapText(room, "磨皮");
        SeekBar seekBar = room.findViewById(R.id.beauty_parameter_seekbar);
        // Calls SeekBar's internal setter with fromUser true and animate false, so the change
        // listener runs as it would for a finger drag.
        ReflectionHelpers.callInstanceMethod(seekBar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, 40),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        assertEquals(40, BeautyProfileStore.getParameter(BeautyProfileStore.Parameter.SMOOTH));
        // Slider progress 40 maps to 0.40 on the engine. Editing a value also moves the stored
        // preset to CUSTOM.
        assertEquals(0.40f, engine(room).params.get("skinBuffing"), 0.001f);
        assertEquals(BeautyProfileStore.Preset.CUSTOM, BeautyProfileStore.getPreset(room));

        // Back must close only the menu and leave the room running.
        room.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(menu.isShown());
        assertFalse(room.isFinishing());
    }

    @Test
    public void aFaceStickerReachesTheEngineAndIsCleared() {
        LiveActivity room = anchorRoom();
        // The controller call alone, with no menu, must reach the engine with both the enable flag
        // and the path.
        FaceStickerController.show("/data/stickers/glasses");
        assertTrue(engine(room).stickerEnabled);
        assertEquals("/data/stickers/glasses", engine(room).stickerPath);
        FaceStickerController.clear();
        assertFalse(engine(room).stickerEnabled);
    }

    @Test
    public void autoFaceShapeFollowsDetectionsAndBlackTechnologyChangesParameters() {
        LiveActivity room = anchorRoom();
        OnFaceShapeAutoActionHelper helper = new OnFaceShapeAutoActionHelper();
        // Opens the auto-reshape guide dialog, which the following reports update.
        helper.doActionForAutoReshape();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        QueenEngine engine = engine(room);
        AutoFaceShapeData data = new AutoFaceShapeData();
        // A report with the data's initial values must show the instruction to face the camera.
        engine.reportFaceShape(data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("请正对镜头，保持面部在画面中央", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        data.status = 1;
        // Yaw is reported in radians and shown in degrees, so toRadians(10) displays as 10.0.
        data.yaw = (float) Math.toRadians(10);
        engine.reportFaceShape(data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Yaw: 10.0\nPitch: 0.0", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        // Status 2 is reported twice, 500 ms apart. Once 600 ms more have passed, the guide must
        // be closed.
        data.status = 2;
        engine.reportFaceShape(data);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        engine.reportFaceShape(data);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(dialog.isShowing());
        // The second match's close leaves a guide opened again in the meantime.
        helper.doActionForAutoReshape();
        Dialog again = ShadowDialog.getLatestDialog();
        // Idles past the pending close from the second match; the newly opened guide must still be
        // showing afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(again.isShowing());

        OnBlackTechnologyAction action = new OnBlackTechnologyAction();
        TabInfo tab = new TabInfo();
        tab.tabType = 7;
        // The tab holds the auto-reshape item and a body item with id 4. The action's list is
        // expected to add a none item (id -1) in front, giving three items.
        tab.tabItemInfoList.add(OnFaceShapeAutoActionHelper.createAutoReshapeItem(7, 1));
        TabItemInfo body = new TabItemInfo();
        body.itemId = 4;
        tab.tabItemInfoList.add(body);
        List<TabItemInfo> items = action.getItemList(tab);
        assertEquals(-1, items.get(0).itemId);
        // A second call must still give three items, so building the list must not add the none
        // item to the tab itself.
        assertEquals(3, action.getItemList(tab).size());
        // Item 4 turns body segmentation on, which appears as 1 in the params map.
        action.onAcitonClick(body);
        assertEquals(1f, engine(room).params.get("bodySegment"), 0f);
        // Turns face shaping on in the shared params, so the none click can be seen to clear both
        // it and body segmentation.
        QueenParamHolder.getQueenParam().faceShapeRecord.thinFaceParam = 0.3f;
        QueenParamHolder.getQueenParam().faceShapeRecord.enableFaceShape = true;
        action.onAcitonClick(items.get(0));
        assertEquals(0f, engine(room).params.get("thinFace"), 0f);
        assertEquals(0f, engine(room).params.get("bodySegment"), 0f);
    }
}
