/*
 * Tests the terminal map screen, opened through the method channel for a city, with an optional
 * lon and lat. They check the organization markers and their icons, and locating the device versus
 * centring on a given position. They also check the error toasts, the tapped organization's panel
 * with its 3D and dial actions, and the terminal list reached by closing that panel. The last
 * checks cover the list's swipe gestures and the JSON sent to Flutter when a terminal is tapped.
 */
package com.cyberen.secufire.securityfire.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.map.MarkerOptions;
import com.cyberen.secufire.securityfire.MainActivity;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.ScreenTest;
import com.cyberen.secufire.securityfire.map.Map3DActivity;

import org.json.JSONObject;
import org.junit.Test;

public class TerminalMapActivityTest extends ScreenTest {

    /**
     * A null lon or lat arrives at the channel as a missing number, so no extra is put for it.
     */
    private TerminalMapActivity open(String userId, Double lon, Double lat) throws Exception {
        return open("openTerminalMap", "baseIp", host.baseIp(), "userId", userId, "cityNo", "3301", "lon", lon, "lat", lat);
    }

    /**
     * Reads the resource id of the icon each marker was made with, through its options.
     */
    private static int icon(BaiduMap map, int marker) {
        return ((MarkerOptions) map.getMarkers().get(marker).getOptions()).getIcon().getResourceId();
    }

    @Test
    public void loadsOrganizationsAsMarkersWithWarningOnesAbnormalAndLocates() throws Exception {
        TerminalMapActivity screen = open("u1001", null, null);
        // City 3301 yields two organizations. The first has a non-zero status count, so it gets
        // the abnormal icon, while the second gets the normal icon with no vertical offset.
        BaiduMap map = awaitMarkers(screen, 2);
        assertEquals(R.mipmap.marker_abnormal, icon(map, 0));
        assertEquals(R.mipmap.marker_normal, icon(map, 1));
        assertEquals(0, map.getMarkers().get(1).getYOffset());
        // With no lon and lat given, the screen locates the device and sets location data on the
        // map.
        await(() -> map.getMyLocationData() != null);

        // A toolbar refresh must replace every marker: two markers come back, and the old first
        // marker object is no longer among them.
        Marker old = map.getMarkers().get(0);
        ((Toolbar) screen.findViewById(R.id.tbar)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        await(() -> map.getMarkers().size() == 2 && !map.getMarkers().contains(old));
    }

    @Test
    public void organizationsWithoutNumericCoordinatesGetNoMarker() throws Exception {
        // Calls the base open directly because no lon or lat is sent. City 3302 has only one
        // organization with numeric coordinates.
        TerminalMapActivity screen = open("openTerminalMap", "baseIp", host.baseIp(), "userId", "u1001", "cityNo", "3302");
        BaiduMap map = awaitMarkers(screen, 1);
        map.tap(map.getMarkers().get(0));
        assertEquals("东港办公楼", text(screen, R.id.tv_title));
    }

    @Test
    public void givenPositionCentresTheMapWithoutLocating() throws Exception {
        // A given position becomes the map centre, and location data stays null.
        TerminalMapActivity screen = open("u1001", 120.5, 30.5);
        BaiduMap map = awaitMarkers(screen, 2);
        assertEquals(30.5, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(120.5, map.getMapStatus().target.longitude, 1e-9);
        assertNull(map.getMyLocationData());
    }

    @Test
    public void serverRefusalShowsItsMessageAndFailureShowsItsOwn() throws Exception {
        // For user nobody the server refuses, and its msg is shown as the toast. The flag is
        // cleared by hand because the first screen is never destroyed.
        open("nobody", null, null);
        assertEquals("用户不存在", awaitToast());
        MainActivity.IS_OPEN_MAP = false;

        // With the server down, the screen's own failure text is shown instead.
        host.server.stop();
        open("u1001", null, null);
        assertEquals("获取数据失败", awaitToast());
    }

    @Test
    public void tappedOrganizationShowsWindowPanelAndDialer() throws Exception {
        TerminalMapActivity screen = open("u1001", null, null);
        BaiduMap map = awaitMarkers(screen, 2);
        // The first marker fills the panel with the name, address and contact. The info window
        // sits at that organization's latitude.
        map.tap(map.getMarkers().get(0));
        assertEquals("滨江科技园", text(screen, R.id.tv_title));
        assertEquals("地址: 滨江区星河路1号\n联系人: 王明", text(screen, R.id.tv_msg));
        assertEquals(30.2084, map.getInfoWindow().getPosition().latitude, 1e-9);
        // The 3D entry is shown for this organization and hidden for the second one. Clicking it
        // passes baseIp on to the 3D screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_map_3d).getVisibility());

        screen.findViewById(R.id.ll_map_3d).performClick();
        Intent map3d = shadowOf(screen).getNextStartedActivity();
        assertEquals(Map3DActivity.class.getName(), map3d.getComponent().getClassName());
        assertEquals(host.baseIp(), map3d.getStringExtra("baseIp"));

        screen.findViewById(R.id.tv_phone).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer is opened with the contact phone as a tel: URI; the number is not called
        // directly.
        assertEquals("tel:13800000001", dial.getDataString());

        map.tap(map.getMarkers().get(1));
        assertEquals("西湖文化中心", text(screen, R.id.tv_title));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_map_3d).getVisibility());
        // After the map is moved to (0, 0), tapping the title recentres it on the selected
        // organization.
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(0, 0)).build()));
        screen.findViewById(R.id.tv_title).performClick();
        assertEquals(30.2741, map.getMapStatus().target.latitude, 1e-9);
    }

    /**
     * Tapping a marker and then the panel's close button loads that organization's terminals into
     * the bottom list. The wait ends when the list part becomes visible.
     */
    private ListView terminals(TerminalMapActivity screen, int marker) throws Exception {
        BaiduMap map = awaitMarkers(screen, 2);
        map.tap(map.getMarkers().get(marker));
        screen.findViewById(R.id.rl_close).performClick();
        ListView list = screen.findViewById(R.id.lv_orginfo);
        await(() -> screen.findViewById(R.id.ll_terminal_bottom).getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Sends a down event, then a move along y only. No up event is sent.
     */
    private static void swipe(View view, float from, float to) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, to, 0));
    }

    @Test
    public void organizationTerminalsOpenInTheSwipedListAndATapReachesFlutter() throws Exception {
        TerminalMapActivity screen = open("u1001", null, null);
        ListView list = terminals(screen, 1);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.shape_terminal_offline,
                shadowOf(row.findViewById(R.id.v_status).getBackground()).getCreatedFromResId());

        View top = screen.findViewById(R.id.ll_terminal_top);
        // Dragging down by 20 hides the list part, and dragging up by 20 shows it again.
        swipe(top, 500, 520);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_terminal_bottom).getVisibility());
        swipe(top, 500, 480);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_terminal_bottom).getVisibility());

        // Tapping the first terminal sends its row as JSON on the terminal-map channel and starts
        // MainActivity.
        list.performItemClick(null, 0, 0);
        JSONObject terminal = new JSONObject((String) terminalMapEvents.get(0));
        assertEquals("T04", terminal.getString("terminalNo"));
        assertEquals("西湖文化中心", terminal.getString("organizationName"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningOrganizationListsOnlyAlarmingTerminals() throws Exception {
        // For the warning organization only terminals in an alarm state are listed: a single one,
        // T01.
        ListView list = terminals(open("u1001", null, null), 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("T01", ((OrgInfoBean.TerminalListBean) list.getAdapter().getItem(0)).getTerminalNo());
    }

    @Test
    public void terminalsFailureSaysSo() throws Exception {
        TerminalMapActivity screen = open("u1001", null, null);
        BaiduMap map = awaitMarkers(screen, 2);
        map.tap(map.getMarkers().get(1));
        // The server stops after the marker tap but before the close button, so only the terminal
        // request fails.
        host.server.stop();
        screen.findViewById(R.id.rl_close).performClick();
        assertEquals("获取终端信息失败", awaitToast());
    }
}
