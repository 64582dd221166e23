// Plain stand-in for the Flutter embedding's v1 PluginRegistry interfaces.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
