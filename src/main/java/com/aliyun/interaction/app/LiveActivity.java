package com.aliyun.interaction.app;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The live room.
 */
public class LiveActivity extends AppCompatActivity {

    /**
     * Brings back the running anchor room of liveId and userId; false when there is none.
     */
    public static boolean resumeActiveAnchor(Activity activity, String liveId, String userId) {
        return false;
    }
}
