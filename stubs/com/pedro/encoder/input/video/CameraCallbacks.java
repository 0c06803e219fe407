// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): the camera's callbacks.
package com.pedro.encoder.input.video;

public interface CameraCallbacks {
    void onCameraChanged(CameraHelper.Facing facing);
    void onCameraOpened();
    void onCameraError(String error);
    void onCameraDisconnected();
}
