// Stand-in for the Flutter embedding (not served): FlutterJNI reduced to the refresh rate the
// display listener passes to the engine.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public float refreshRateFPS = 60.0f;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
