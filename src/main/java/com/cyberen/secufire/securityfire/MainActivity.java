/*
 * Bridges the Flutter UI and the native map and terminal screens. A Flutter call on the method
 * channel becomes an Intent whose extras are copied from the call's arguments. The matching
 * activity is started, and then the call is answered with success. The two event channels keep
 * their Dart listener's sink in a static field while a listener is subscribed, so native screens
 * can push events back only while that field is non-null. IS_OPEN_MAP allows one terminal map at a
 * time: it is set here, and the tests show it is cleared again when that map screen is destroyed.
 */
package com.cyberen.secufire.securityfire;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.cyberen.secufire.securityfire.activity.TerminalActivity;
import com.cyberen.secufire.securityfire.activity.TerminalBean;
import com.cyberen.secufire.securityfire.activity.TerminalMapActivity;
import com.cyberen.secufire.securityfire.map.EmergencyActivity;
import com.cyberen.secufire.securityfire.map.SiteMapActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Hosts the Flutter side. Its method channel opens the native screens; the screens send events
 * back through the two event channels' sinks.
 */
public class MainActivity extends FlutterActivity {
    /**
     * These names must match the channel names used on the Dart side. The tests subscribe and call
     * through these same constants.
     */
    public static final String METHOD_CHANNEL = "com.cyberen.secufire/native";
    public static final String SITE_MAP_EVENTS = "com.cyberen.secufire/siteMapEvents";
    public static final String TERMINAL_MAP_EVENTS = "com.cyberen.secufire/terminalMapEvents";

    //终端地图是否已打开
    public static boolean IS_OPEN_MAP = false;
    //站点地图的事件：站点编号
    public static EventChannel.EventSink eventSink;
    //终端地图的事件：终端信息JSON
    public static EventChannel.EventSink terminalMapEventSink;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        // onListen keeps the sink Dart hands over, and onCancel drops it so a cancelled stream's
        // sink is not reused. Registering a handler again for the same name replaces the previous
        // one.
        new EventChannel(messenger, SITE_MAP_EVENTS).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
        new EventChannel(messenger, TERMINAL_MAP_EVENTS).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                terminalMapEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                terminalMapEventSink = null;
            }
        });
        // Each branch only builds an intent. Starting the activity and answering happen once,
        // after the switch. An unknown method answers notImplemented and returns before any
        // activity is started.
        new MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                Intent intent;
                switch (call.method) {
                    case "openSiteMap":
                        intent = screen(SiteMapActivity.class, call, "baseUrl", "userId", "role");
                        break;
                    case "openTerminalMap":
                        // A repeat request while the map is open is refused with code MAP_OPEN,
                        // and nothing is started. The flag is set before starting, so a quick
                        // second call is refused too.
                        if (IS_OPEN_MAP) {
                            result.error("MAP_OPEN", "the terminal map is already open", null);
                            return;
                        }
                        IS_OPEN_MAP = true;
                        intent = screen(TerminalMapActivity.class, call, "baseIp", "userId", "cityNo");
                        // lon and lat are optional. Dart may send either an int or a double, so
                        // each is read as a Number and stored as a double; for example, 120
                        // arrives as 120.0. A missing value puts no extra at all.
                        for (String key : new String[]{"lon", "lat"}) {
                            Number value = call.argument(key);
                            if (value != null) {
                                intent.putExtra(key, value.doubleValue());
                            }
                        }
                        break;
                    case "openEmergency":
                        intent = screen(EmergencyActivity.class, call, "baseUrl", "accessToken");
                        break;
                    case "openTerminal":
                        intent = screen(TerminalActivity.class, call, "baseIp", "organizationName");
                        // The terminal's id and name travel as one Serializable TerminalBean under
                        // the key termina, with its sensor list left null.
                        intent.putExtra("termina", new TerminalBean((String) call.argument("terminalId"),
                                (String) call.argument("terminal")));
                        break;
                    default:
                        result.notImplemented();
                        return;
                }
                // The call is answered as soon as the start is requested, not when the screen
                // closes, and no value is returned to Dart.
                startActivity(intent);
                result.success(null);
            }
        });
    }

    /**
     * An intent for the screen with the call's string arguments of these names as extras.
     */
    private Intent screen(Class<?> screen, MethodCall call, String... keys) {
        // Each key is read with a String cast, so a non-String argument throws ClassCastException.
        // An absent argument puts a null extra, which getStringExtra later reads back as null.
        Intent intent = new Intent(this, screen);
        for (String key : keys) {
            intent.putExtra(key, (String) call.argument(key));
        }
        return intent;
    }
}
