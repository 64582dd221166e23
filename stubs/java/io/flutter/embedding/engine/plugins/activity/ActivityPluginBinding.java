// Plain stand-in for the Flutter embedding's ActivityPluginBinding: the activity and its new-intent listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

/**
 * Only new-intent listeners here; the real binding also takes activity-result and permission
 * listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners;

    public ActivityPluginBinding(Activity activity, List<PluginRegistry.NewIntentListener> newIntentListeners) {
        this.activity = activity;
        this.newIntentListeners = newIntentListeners;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }
}
