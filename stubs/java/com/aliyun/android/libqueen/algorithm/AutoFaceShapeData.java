// Stand-in for the beauty engine's SDK (a renderer that can't run here): one automatic
// face-shape detection.
package com.aliyun.android.libqueen.algorithm;

public class AutoFaceShapeData {

    /** 0 looking for a face, 1 face found but turned, 2 matched. */
    public int status;

    /** Head turn, in radians. */
    public float yaw;

    /** Head tilt, in radians. */
    public float pitch;
}
