/*
 * Checks the room's comment and message flow through the IM group group_L2. Joins and comments
 * appear as rows in room_message_list, sent comments reach the server's message log, and raw type
 * 10042 messages reach listeners with sender info. The package-level helpers rows and observe are
 * also used by other tests; observe adds a listening component to the activity's private
 * components list.
 */
package com.ixvalix.aliyun.live;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alivc.auicommon.core.base.MessageModel;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.interaction.app.LiveActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LiveMessageTest extends LiveTestSupport {

    private static final String VIEWER2 = "tok-viewer2";

    @Test
    public void commentsAndJoinsReachEveryRoom() throws Exception {
        LiveActivity room = openViewerRoom();
        http(VIEWER2, "/im/join", "{\"group_id\":\"group_L2\"}");
        waitFor(() -> rows(room).contains("观众小米 进入了直播间"));
        // seen is the seq of the newest stored message, so poll(seen) returns only what arrives
        // after it.
        long seen = lastSeq();

        // A blank comment goes first; only one type 10001 message arriving after seen shows it was
        // not posted.
        send(room, "   ");
        send(room, "主播好");
        waitFor(() -> rows(room).contains("viewer1：主播好"));
        JSONArray after = poll(seen);
        assertEquals(1, after.size());
        assertEquals(10001, after.getJSONObject(0).getIntValue("type"));
        assertEquals("viewer1", after.getJSONObject(0).getJSONObject("sender").getString("user_id"));

        // data is a JSON string inside the body, and the room shows it as nickname：content.
        http(VIEWER2, "/im/send", "{\"group_id\":\"group_L2\",\"type\":10001,\"data\":\"{\\\"live_id\\\":\\\"L2\\\",\\\"content\\\":\\\"晚上好\\\"}\"}");
        waitFor(() -> rows(room).contains("观众小米：晚上好"));
    }

    @Test
    public void rawMessagesCarryTheirSenderAndRowsPickTheirUser() throws Exception {
        LiveActivity room = openViewerRoom();
        List<AUIMessageModel<String>> raw = new ArrayList<>();
        ReflectionHelpers.<com.aliyun.auipusher.LiveContext>getField(room, "liveContext").getMessageService()
                .addMessageListener(new SimpleOnMessageListener() {
                    @Override
                    public void onRawMessageReceived(AUIMessageModel<String> message) {
                        // Only type 10042 is recorded, so other room traffic does not reach raw.
                        if (message.type == 10042) {
                            raw.add(message);
                        }
                    }
                });
        http(VIEWER2, "/im/join", "{\"group_id\":\"group_L2\"}");
        http(VIEWER2, "/im/send", "{\"group_id\":\"group_L2\",\"type\":10042,\"data\":\"{}\"}");
        waitFor(() -> !raw.isEmpty());
        assertEquals("viewer2", raw.get(0).senderInfo.userId);
        assertEquals("观众小米", raw.get(0).senderInfo.userNick);

        List<Object[]> events = observe(room, "qmag_live_moderation_user_selected");
        RecyclerView list = room.findViewById(R.id.room_message_list);
        waitFor(() -> list.getChildCount() > 0);
        // Tapping the newest row publishes the moderation event with a MessageModel whose userId
        // must be viewer2.
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals("viewer2", ((MessageModel) events.get(0)[0]).userId);
    }

    @Test
    public void sendCommentEventSendsItsText() throws Exception {
        LiveActivity room = openViewerRoom();
        long seen = lastSeq();
        // The send-comment event, posted through the component at room_online_count, makes the
        // room send the text as viewer1's comment.
        component(room, R.id.room_online_count).postEvent("qmag_live_send_comment", "抢福袋");
        waitFor(() -> rows(room).contains("viewer1：抢福袋"));
        assertTrue(poll(seen).getJSONObject(0).getString("data").contains("抢福袋"));
    }

    private LiveActivity openViewerRoom() {
        // The room is opened through the module directly; the helper waits for a callback result,
        // takes the LiveActivity started from page, then waits for viewer1's own join row.
        module.openViewer(login("viewer1", "{\"liveId\":\"L2\"}"), callback);
        waitFor(() -> !results.isEmpty());
        LiveActivity room = started(page, LiveActivity.class);
        waitFor(() -> rows(room).contains("viewer1 进入了直播间"));
        return room;
    }

    private void send(LiveActivity room, String text) {
        // The comment box is the first child of room_bottom_layout, with the EditText at index 0
        // and the send button at index 1; a layout change there breaks this helper.
        android.view.ViewGroup comment = (android.view.ViewGroup) ((android.view.ViewGroup) room.findViewById(R.id.room_bottom_layout)).getChildAt(0);
        ((EditText) comment.getChildAt(0)).setText(text);
        comment.getChildAt(1).performClick();
    }

    private long lastSeq() throws Exception {
        JSONArray all = poll(0);
        // On an empty log the index size - 1 is -1, so this fails rather than returning a seq.
        return all.getJSONObject(all.size() - 1).getLongValue("seq");
    }

    private JSONArray poll(long after) throws Exception {
        return http(VIEWER2, "/im/poll", "{\"group_id\":\"group_L2\",\"after\":" + after + "}")
                .getJSONObject("data").getJSONArray("messages");
    }

    static String rows(LiveActivity room) {
        RecyclerView list = room.findViewById(R.id.room_message_list);
        StringBuilder text = new StringBuilder();
        // Only rows currently attached to the RecyclerView are read, and each child is cast to
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Records the args of every room event named event. */
    static List<Object[]> observe(LiveActivity room, String event) {
        List<Object[]> seen = new ArrayList<>();
        // The listener is appended to the activity's private components list, so it sees only
        // events dispatched after this call, and the returned list fills as they arrive.
        List<IComponent> components = ReflectionHelpers.getField(room, "components");
        components.add(new BaseComponent() {
            @Override
            public void onEvent(String name, Object... args) {
                if (event.equals(name)) {
                    seen.add(args);
                }
            }
        });
        return seen;
    }
}
