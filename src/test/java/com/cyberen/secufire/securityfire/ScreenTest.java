/*
 * Base for the screen tests under Robolectric. Before each test a fresh host starts, and listeners
 * on both event channels collect what native code sends into two lists. After each test the server
 * stops and the static terminal-map flag is cleared, because statics survive from one test to the
 * next. Helpers open a screen through the method channel and poll for asynchronous results such as
 * markers, toasts and dialogs.
 */
package com.cyberen.secufire.securityfire;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the app as MainActivity joins it, against the back-end replacement; the device is at (30.27, 120.16). */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Host host;
    protected final List<Object> siteMapEvents = new ArrayList<>();
    protected final List<Object> terminalMapEvents = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new Host(30.27, 120.16);
        host.dart().listen(MainActivity.SITE_MAP_EVENTS, siteMapEvents::add);
        host.dart().listen(MainActivity.TERMINAL_MAP_EVENTS, terminalMapEvents::add);
    }

    /**
     * IS_OPEN_MAP is static. Without this reset, a test that opened the terminal map would make
     * the next test's open fail with MAP_OPEN.
     */
    @After
    public void stopHost() {
        host.server.stop();
        MainActivity.IS_OPEN_MAP = false;
    }

    /**
     * Sends the call and returns the activity the host builds from the started intent. The
     * caller's type decides the unchecked cast, so a wrong type fails at the assignment with
     * ClassCastException.
     */
    protected <T extends Activity> T open(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        host.call(method, arguments);
        return host.openStarted();
    }

    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Host.await(condition));
    }

    /**
     * Waits until exactly count markers are shown, not at least count.
     */
    protected static BaiduMap awaitMarkers(Activity screen, int count) throws InterruptedException {
        BaiduMap map = Host.map(screen);
        await(() -> map.getMarkers().size() == count);
        return map;
    }

    /**
     * Returns the latest toast once any toast has been shown. Tests expecting a second toast reset
     * ShadowToast first, or they would get the old text.
     */
    protected static String awaitToast() throws InterruptedException {
        await(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The window shown last, such as a popup. */
    protected static View lastWindow() {
        // Throws IndexOutOfBoundsException when no window is attached.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet. Otherwise it reads the standard message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
