package com.example.bazi_flutter_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.common.app.aidl.AppUpdateService;
import com.util.gme.GMEService;
import com.util.media.MediaService;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Android host's and the Dart side's part for the start and the tests: starts MainActivity,
 * binds the app's services to real instances (Robolectric creates none on bindService), sends
 * calls on named channels and records what comes back on event channels.
 */
public final class Host {
    /** One reply of a method channel call. */
    public static final class Reply implements MethodChannel.Result {
        public Object value;
        public boolean done;
        public boolean notImplemented;
        public String error;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    /** The events received on one event channel. */
    public static final class Events extends ArrayList<Object> implements EventChannel.EventSink {
        @Override
        public void success(Object event) {
            add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            add("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void endOfStream() {
        }
    }

    private Host() {
    }

    /** Binds each of the app's services to a real instance, then starts MainActivity. */
    public static MainActivity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        bind(app, GMEService.class);
        bind(app, MediaService.class);
        bind(app, AppUpdateService.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void bind(Application app, Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    public static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends a call as the Dart side would and runs the main looper until it is answered. */
    public static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger(activity).invokeMethod(channel, method, arguments, reply);
        for (int i = 0; i < 500 && !reply.done; i++) {
            idle(10);
        }
        idle(0);
        return reply;
    }

    public static Events listen(MainActivity activity, String channel) {
        Events events = new Events();
        messenger(activity).listen(channel, null, events);
        return events;
    }

    /** Lets other threads work for a while, then runs what is due on the main looper. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A local HTTP server on the loopback address: the body at path, 404 elsewhere; counts requests. */
    public static HttpServer serve(String path, byte[] body, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** Arguments as the standard codec hands them over: keys and values in turn. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** JSON text as the standard codec would hand it over: maps, lists, strings, numbers. */
    public static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
