/*
 * A Host is built first, because its constructor starts the server and sets the permissions and
 * the position before MainActivity is set up. After that, call sends a method over MainActivity's
 * channel and records how it answered, and openStarted builds the screen that the call started.
 * The static helpers poll the main looper, search view trees depth-first and render a screen as
 * text, as Start does once a screen is open.
 */
package com.cyberen.secufire.securityfire;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Does the host's part for the app under Robolectric: starts the back-end replacement on a free
 * loopback port, grants the location permission and sets the device's position as a device would,
 * builds MainActivity, plays the Dart side on its channels and opens the screens it starts.
 */
public class Host {
    /**
     * The server is started on port 0, so the system picks a free port; baseIp reads the real port
     * back from it.
     */
    public final BackendServer server;
    public final MainActivity main;
    /**
     * Holds one entry per answered call in arrival order: "success", the error code or
     * "notImplemented". Result values and error messages are not kept.
     */
    public final List<Object> answers = new ArrayList<>();

    /**
     * The permissions and the last known fix, with 20 m accuracy, are set before MainActivity is
     * built, so they already hold when it and the screens it opens are set up.
     */
    public Host(double latitude, double longitude) throws IOException {
        server = new BackendServer(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public String baseIp() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String baseUrl() {
        return baseIp() + "/";
    }

    public DartExecutor dart() {
        return main.getFlutterEngine().getDartExecutor();
    }

    /** Calls a method on MainActivity's channel as the Dart side would; the answer goes to answers. */
    public void call(String method, Map<String, Object> arguments) {
        dart().invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, new io.flutter.plugin.common.MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add("success");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add(errorCode);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
    }

    /** Builds the screen that MainActivity last started, as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T openStarted() throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off Robolectric's queue. If nothing new was
        // started, it gives null and the next line throws NullPointerException, as it also does
        // for an intent without a component.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The cast is unchecked, so if the caller expects the wrong class, a ClassCastException
        // appears only at the call site.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while answers and markers arrive. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds 25 ms apart, about five seconds, and then returns
        // false. Start passes a condition that is always false and uses the loop as a fixed wait
        // of that length.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives work on other threads time to post back before the next idle.
            Thread.sleep(25);
        }
        return false;
    }

    public static BaiduMap map(Activity screen) {
        View map = find(screen.getWindow().getDecorView(), MapView.class);
        // Returns null when the screen has no MapView, which describe checks for.
        return map == null ? null : ((MapView) map).getMap();
    }

    /**
     * The search is pre-order: the view itself is tested before its children, in index order, so
     * the first match in layout order wins.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: its texts, the markers and info window on the map, and the toasts. */
    public static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        texts(screen.getWindow().getDecorView(), out);
        BaiduMap map = map(screen);
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                // Each marker must have MarkerOptions with a resource-based icon, or the cast or
                // the entry-name lookup fails.
                MarkerOptions options = (MarkerOptions) marker.getOptions();
                out.append("marker ").append(marker.getPosition()).append(' ')
                        .append(screen.getResources().getResourceEntryName(options.getIcon().getResourceId())).append('\n');
            }
            InfoWindow window = map.getInfoWindow();
            if (window != null) {
                out.append("info window at ").append(window.getPosition()).append(":\n");
                texts(window.getView(), out);
            }
        }
        // ShadowToast counts toasts since its last reset, not per screen, so this may show a toast
        // from before the screen opened.
        if (ShadowToast.shownToastCount() > 0) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; a view with empty text is left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Text over several lines is folded onto one, so "a\nb" prints as "  a | b".
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", " | ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
