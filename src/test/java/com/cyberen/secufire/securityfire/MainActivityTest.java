/*
 * Checks the method channel from the Flutter side. Each call goes through the host, the next
 * started activity is captured, and host.answers collects the channel's answers in call order.
 * Further tests check the one-terminal-map rule and the two event sinks.
 */
package com.cyberen.secufire.securityfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyberen.secufire.securityfire.activity.TerminalBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends ScreenTest {

    /**
     * Arguments alternate key and value. Returns null when the call started no activity, which is
     * how refused and unknown calls are detected.
     */
    private Intent call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        host.call(method, arguments);
        return shadowOf(host.main).getNextStartedActivity();
    }

    @Test
    public void opensEachScreenWithTheExtrasItReads() {
        Intent site = call("openSiteMap", "baseUrl", "http://b/", "userId", "u", "role", "r");
        assertEquals("com.cyberen.secufire.securityfire.map.SiteMapActivity", site.getComponent().getClassName());
        assertEquals("http://b/ u r", site.getStringExtra("baseUrl") + " " + site.getStringExtra("userId") + " " + site.getStringExtra("role"));

        // lon is sent as an int to check that whole numbers are widened to doubles.
        Intent map = call("openTerminalMap", "baseIp", "http://b", "userId", "u", "cityNo", "3301", "lon", 120, "lat", 30.5);
        assertEquals("http://b u 3301", map.getStringExtra("baseIp") + " " + map.getStringExtra("userId") + " " + map.getStringExtra("cityNo"));
        assertEquals(120.0, map.getDoubleExtra("lon", 0), 0);
        assertEquals(30.5, map.getDoubleExtra("lat", 0), 0);

        Intent emergency = call("openEmergency", "baseUrl", "http://b/", "accessToken", "t");
        assertEquals("http://b/ t", emergency.getStringExtra("baseUrl") + " " + emergency.getStringExtra("accessToken"));

        Intent terminal = call("openTerminal", "baseIp", "http://b", "terminalId", "T01", "terminal", "终端", "organizationName", "单位");
        TerminalBean bean = (TerminalBean) terminal.getSerializableExtra("termina");
        assertEquals("T01 终端", bean.getTerminalId() + " " + bean.getTerminal());
        assertEquals("http://b 单位", terminal.getStringExtra("baseIp") + " " + terminal.getStringExtra("organizationName"));

        // An unknown method starts nothing, and its notImplemented is the fifth answer after four
        // successes.
        assertNull(call("openElsewhere"));
        assertEquals("[success, success, success, success, notImplemented]", host.answers.toString());
    }

    @Test
    public void terminalMapOpensOnceUntilItCloses() {
        Intent first = call("openTerminalMap", "baseIp", host.baseIp(), "userId", "u1001", "cityNo", "3301");
        assertNull(call("openTerminalMap", "baseIp", host.baseIp(), "userId", "u1001", "cityNo", "3301"));
        assertEquals("[success, MAP_OPEN]", host.answers.toString());

        // Building and destroying the map screen with the first intent clears the flag, so the
        // third open succeeds.
        Robolectric.buildActivity(com.cyberen.secufire.securityfire.activity.TerminalMapActivity.class, first).setup().destroy();
        call("openTerminalMap", "baseIp", host.baseIp(), "userId", "u1001", "cityNo", "3301");
        assertEquals("[success, MAP_OPEN, success]", host.answers.toString());
    }

    @Test
    public void eventsReachTheFlutterListenersUntilTheyCancel() {
        // Both sinks are non-null because ScreenTest subscribes listeners before each test.
        // success on each sink lands in the matching list.
        MainActivity.eventSink.success("S01");
        MainActivity.terminalMapEventSink.success("{}");
        assertEquals("[S01] [{}]", siteMapEvents + " " + terminalMapEvents);

        // Cancelling the site-map stream clears only that sink.
        host.dart().cancel(MainActivity.SITE_MAP_EVENTS);
        assertNull(MainActivity.eventSink);
    }
}
