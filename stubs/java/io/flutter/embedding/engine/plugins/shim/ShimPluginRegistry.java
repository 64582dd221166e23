// Plain stand-in for the Flutter embedding's ShimPluginRegistry: v1 registrars over a v2 engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * The plugin key is ignored, so a repeated key gives a second registrar; the real registry
     * throws IllegalStateException for a key already in use.
     */
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        ShimRegistrar registrar = new ShimRegistrar();
        engine.getPlugins().add(registrar);
        return registrar;
    }

    private static class ShimRegistrar implements PluginRegistry.Registrar, FlutterPlugin, ActivityAware {
        private BinaryMessenger messenger;
        private Activity activity;

        @Override
        public BinaryMessenger messenger() {
            return messenger;
        }

        @Override
        public Activity activity() {
            return activity;
        }

        @Override
        public void onAttachedToEngine(FlutterPluginBinding binding) {
            messenger = binding.getBinaryMessenger();
        }

        @Override
        public void onDetachedFromEngine(FlutterPluginBinding binding) {
            messenger = null;
        }

        @Override
        public void onAttachedToActivity(ActivityPluginBinding binding) {
            activity = binding.getActivity();
        }

        @Override
        public void onDetachedFromActivityForConfigChanges() {
            activity = null;
        }

        @Override
        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
            activity = binding.getActivity();
        }

        @Override
        public void onDetachedFromActivity() {
            activity = null;
        }
    }
}
