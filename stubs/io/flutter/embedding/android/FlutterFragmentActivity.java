// Stand-in for the Flutter embedding (not served): a FragmentActivity that creates its engine in
// onCreate and hands it to configureFlutterEngine. engineState tells whether the engine came from
// the host (then the generated plugins are not registered again).
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    protected EngineState engineState;

    public static final class EngineState {
        public final FlutterEngine engine;
        public final Config config;

        EngineState(FlutterEngine engine, boolean fromHost) {
            this.engine = engine;
            this.config = new Config(fromHost);
        }
    }

    public static final class Config {
        public final boolean skipPluginRegistration;

        Config(boolean skipPluginRegistration) {
            this.skipPluginRegistration = skipPluginRegistration;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineState = new EngineState(new FlutterEngine(this), false);
        configureFlutterEngine(engineState.engine);
        engineState.engine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (engineState != null) engineState.engine.getPlugins().detachFromActivity();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return engineState == null ? null : engineState.engine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
