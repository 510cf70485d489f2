// Stand-in for the beauty engine's SDK (a renderer that can't run here): its algorithm listener.
package com.aliyun.android.libqueen;

public class Algorithm {

    public interface OnAlgDetectListener {
        int onAlgDetectFinish(int algType, Object data);
    }
}
