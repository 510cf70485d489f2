// Stand-in for the player engine that plays the live stream to the audience: a renderer that
// can't run here. Its picture is a plain placeholder view; it keeps whether it plays (public
// fields, so a run can read them).
package com.aliyun.auipusher;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LivePlayerService {

    public boolean playing;
    public int refreshCount;

    private final TextView pictureView;

    public LivePlayerService(Context context) {
        pictureView = new TextView(context);
        pictureView.setGravity(Gravity.CENTER);
        pictureView.setTextColor(Color.WHITE);
        pictureView.setBackgroundColor(Color.rgb(42, 56, 78));
    }

    public void startPlay(FrameLayout container) {
        container.addView(pictureView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playing = true;
        pictureView.setText("直播画面");
    }

    public void pausePlay() {
        playing = false;
        pictureView.setText("主播暂时离开，画面已暂停");
    }

    public void refreshPlay() {
        playing = true;
        refreshCount++;
        pictureView.setText("直播画面");
    }
}
