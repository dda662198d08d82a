package com.cyberen.secufire.securityfire;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app in Robolectric, its host here, and opens the screen named by -Dscreen
 * (siteMap, terminalMap, emergency or terminal) as the Flutter side would, against the back-end
 * replacement, then prints what the screen shows. -Dlat and -Dlon set the device's position.
 * Plain mvn test does not run it: mvn test -Dtest=Start -Dscreen=siteMap
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host(Double.parseDouble(System.getProperty("lat", "30.27")),
                Double.parseDouble(System.getProperty("lon", "120.16")));
        String screen = System.getProperty("screen", "siteMap");
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("baseUrl", host.baseUrl());
        arguments.put("baseIp", host.baseIp());
        arguments.put("userId", System.getProperty("userId", "u1001"));
        arguments.put("role", "admin");
        arguments.put("cityNo", System.getProperty("cityNo", "3301"));
        arguments.put("accessToken", System.getProperty("accessToken", "tk-7f3a9c"));
        arguments.put("terminalId", System.getProperty("terminalId", "T01"));
        arguments.put("terminal", System.getProperty("terminal", "1号配电箱"));
        arguments.put("organizationName", "滨江科技园");
        host.call("open" + Character.toUpperCase(screen.charAt(0)) + screen.substring(1), arguments);
        System.out.println("MainActivity answered: " + host.answers);
        Activity opened = host.openStarted();
        Host.await(() -> false);
        System.out.println(Host.describe(opened));
        host.server.stop();
    }
}
