/*
 * Registers the app's six native plugin classes with the Capacitor bridge, then lets
 * BridgeActivity build it.
 */
package cn.alnolio.wave;

import android.os.Bundle;

import cn.alnolio.wave.plugins.AppUpdatePlugin;
import cn.alnolio.wave.plugins.FusionAuthPlugin;
import cn.alnolio.wave.plugins.OperatorDutyPlugin;
import cn.alnolio.wave.plugins.WebBundlePlugin;
import cn.alnolio.wave.widget.WavePushPlugin;
import cn.alnolio.wave.widget.WaveWidgetPlugin;

import com.getcapacitor.BridgeActivity;

/** App entry: the Capacitor bridge with the app's six plugins. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(FusionAuthPlugin.class);
        registerPlugin(OperatorDutyPlugin.class);
        registerPlugin(WebBundlePlugin.class);
        registerPlugin(WavePushPlugin.class);
        registerPlugin(WaveWidgetPlugin.class);
        // Registration must come first: BridgeActivity.onCreate creates the bridge from the
        // plugins registered so far, so a plugin added after this call would not reach the web
        // layer.
        super.onCreate(savedInstanceState);
    }
}
