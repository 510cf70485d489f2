/*
 * Launches LiveUiPreviewActivity once for each preview state, passed as EXTRA_STATE, and checks
 * its sample texts and which layers are visible; no server or module is involved. Each state gets
 * its own Activity instance, and the audience preview is also checked to stay open when its stop
 * button is tapped.
 */
package com.ixvalix.aliyun.live;

import android.content.Intent;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.interaction.app.LiveUiPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixvalix.aliyun.live.LiveTestSupport.shown;
import static com.ixvalix.aliyun.live.LiveTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveUiPreviewTest {

    private static LiveUiPreviewActivity preview(String state) {
        // The state travels as an intent extra, so it has to be set before setup creates the
        // Activity.
        Intent intent = new Intent().putExtra(LiveUiPreviewActivity.EXTRA_STATE, state);
        return Robolectric.buildActivity(LiveUiPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsEachStatesSampleDataAndReactsToNoClick() {
        LiveUiPreviewActivity prestart = preview(LiveUiPreviewActivity.STATE_PRESTART);
        assertTrue(shown(prestart, R.id.preview_ready_layer));
        assertFalse(shown(prestart, R.id.preview_content_layer));
        assertEquals("星禾的直播", text(prestart, R.id.room_title));

        LiveUiPreviewActivity audience = preview(LiveUiPreviewActivity.STATE_AUDIENCE);
        assertEquals("今晚一起聊健康", text(audience, R.id.view_title));
        assertEquals("星禾主播", text(audience, R.id.view_anchor));
        assertEquals("128人在线", text(audience, R.id.room_online_count));
        assertTrue(shown(audience, R.id.room_bottom_layout));
        assertFalse(shown(audience, R.id.anchor_controls));
        // Unlike a real viewer room, tapping stop in the audience preview leaves the Activity
        // running.
        audience.findViewById(R.id.room_stop).performClick();
        assertFalse(audience.isFinishing());

        // The anchor state swaps the layers: anchor controls and push status are shown and the
        // audience bottom bar is hidden.
        LiveUiPreviewActivity anchor = preview(LiveUiPreviewActivity.STATE_ANCHOR);
        assertTrue(shown(anchor, R.id.anchor_controls));
        assertTrue(shown(anchor, R.id.room_push_status));
        assertFalse(shown(anchor, R.id.room_bottom_layout));
        assertEquals("结束直播", text(anchor, R.id.room_stop));
    }
}
