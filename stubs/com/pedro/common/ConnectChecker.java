// Stand-in for RootEncoder 2.8.1 (its registry can't be reached here): the stream client's connection callbacks.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
