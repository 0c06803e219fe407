// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): which way the camera faces.
package com.pedro.encoder.input.video;

public final class CameraHelper {
    private CameraHelper() {}

    public enum Facing { BACK, FRONT }
}
