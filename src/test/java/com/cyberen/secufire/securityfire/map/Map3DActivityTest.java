/*
 * Checks the path from the terminal map into Map3DActivity: after a marker is tapped, the 3D
 * button starts the screen, its WebView loads the demo page from the base IP with JavaScript
 * enabled, and the toolbar's navigation button finishes it.
 */
package com.cyberen.secufire.securityfire.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.baidu.mapapi.map.BaiduMap;
import com.cyberen.secufire.securityfire.Host;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.ScreenTest;
import com.cyberen.secufire.securityfire.activity.TerminalMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Map3DActivityTest extends ScreenTest {

    @Test
    public void loadsThe3DPageWithJavaScriptAndBackCloses() throws Exception {
        TerminalMapActivity terminalMap = open("openTerminalMap", "baseIp", host.baseIp(), "userId", "u1001", "cityNo", "3301");
        BaiduMap map = awaitMarkers(terminalMap, 2);
        map.tap(map.getMarkers().get(0));
        terminalMap.findViewById(R.id.ll_map_3d).performClick();
        // Robolectric only records the intent that TerminalMapActivity started, so the intent is
        // built into a live activity here.
        Map3DActivity screen = Robolectric.buildActivity(Map3DActivity.class,
                shadowOf(terminalMap).getNextStartedActivity()).setup().get();

        WebView page = screen.findViewById(R.id.webview_map_3d);
        assertEquals(host.baseIp() + "/anxunPro/demo/cyberen.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // The first ImageButton that Host.find meets depth-first inside the toolbar is taken as
        // its navigation button.
        Toolbar toolbar = screen.findViewById(R.id.tbar);
        ((android.view.View) Host.find(toolbar, android.widget.ImageButton.class)).performClick();
        assertTrue(screen.isFinishing());
    }
}
