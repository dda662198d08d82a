/*
 * Runs SiteMapActivity against BackendServer and checks what the user sees: stations become
 * markers and the refresh item rebuilds them, a server refusal shows the server's own message
 * while a 404 or a dead server shows one generic message, and a tapped station fills the info
 * window and the panel and passes its detail on. Search results open in a separate window and
 * center the map, and the location features follow the GPS fix, the compass and the permission
 * answer. Each test opens the screen through the open helper and waits for markers, toasts or
 * dialogs before asserting.
 */
package com.cyberen.secufire.securityfire.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.cyberen.secufire.securityfire.Host;
import com.cyberen.secufire.securityfire.MainActivity;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.ScreenTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class SiteMapActivityTest extends ScreenTest {

    /**
     * Only the user id varies, so "nobody", which is not among the back end's users, makes every
     * station request come back refused.
     */
    private SiteMapActivity open(String userId) throws Exception {
        return open("openSiteMap", "baseUrl", host.baseUrl(), "userId", userId, "role", "admin");
    }

    /** A base URL whose path the back end lacks, so each request gets its plain-text 404 page. */
    private String missing() {
        // The trailing ? puts whatever the screen appends into the query string, so the path stays
        // /missing and BackendServer's handler falls through to its 404 branch.
        return host.baseIp() + "/missing?";
    }

    private Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.tbar);
    }

    @Test
    public void loadsStationsWithCoordinatesAsMarkersAndRefreshReloads() throws Exception {
        SiteMapActivity screen = open("u1001");
        BaiduMap map = awaitMarkers(screen, 3);
        // The third marker has no y offset and sits at its station's latitude, 30.32.
        assertEquals(0, map.getMarkers().get(2).getYOffset());
        assertEquals(30.32, map.getMarkers().get(2).getPosition().latitude, 1e-9);

        // The first marker object is kept so the reload can be told apart: afterwards the map must
        // hold three markers again and none of them may be the old object, so the markers were
        // rebuilt rather than kept.
        Marker old = map.getMarkers().get(0);
        // This runs the refresh menu item as if the user had chosen it.
        toolbar(screen).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        await(() -> map.getMarkers().size() == 3 && !map.getMarkers().contains(old));
    }

    @Test
    public void serverRefusalShowsItsMessageAndFailureShowsItsOwn() throws Exception {
        // For an unknown user the back end answers code 1 with its own message, and the toast
        // shows that text as it came.
        open("nobody");
        assertEquals("用户不存在", awaitToast());

        // Earlier toasts are cleared so that the next check sees only the toast from the next
        // open.
        ShadowToast.reset();
        // The plain-text 404 body is not the JSON answer the screen expects, and it gives the same
        // generic failure toast as a lost connection.
        open("openSiteMap", "baseUrl", missing(), "userId", "u1001", "role", "admin");
        assertEquals("获取数据失败", awaitToast());

        ShadowToast.reset();
        // With the server stopped the request cannot connect at all.
        host.server.stop();
        open("u1001");
        assertEquals("获取数据失败", awaitToast());
    }

    @Test
    public void tappedStationShowsWindowAndPanelAndItsDetailReachesFlutter() throws Exception {
        SiteMapActivity screen = open("u1001");
        BaiduMap map = awaitMarkers(screen, 3);
        map.tap(map.getMarkers().get(1));
        assertEquals("湖畔消防站", text(screen, R.id.tv_title));
        // The panel joins address, contact and phone on three lines.
        assertEquals("地址: 湖畔路5号\n联系人: 林芳\n电话: 13900000002", text(screen, R.id.tv_msg));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_msg).getVisibility());
        // Both the camera and the info window move onto the tapped station.
        assertEquals(30.255, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(30.255, map.getInfoWindow().getPosition().latitude, 1e-9);

        map.tap(map.getMarkers().get(0));
        // The map is moved away to 0,0 so that the title click can be seen to re-center on the
        // station tapped last, marker 0, at 30.287.
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(0, 0)).build()));
        screen.findViewById(R.id.tv_title).performClick();
        assertEquals(30.287, map.getMapStatus().target.latitude, 1e-9);

        // The detail button passes on the station tapped last, whose id S01 becomes the only entry
        // in siteMapEvents, and it starts MainActivity.
        screen.findViewById(R.id.tv_detail).performClick();
        assertEquals("[S01]", siteMapEvents.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private ListView search(SiteMapActivity screen, String keyword) throws Exception {
        // The search item may not be in the toolbar menu right away, so the helper waits for it
        // before reading its action view.
        Host.await(() -> toolbar(screen).getMenu().findItem(R.id.menu_search) != null);
        SearchView searchView = (SearchView) toolbar(screen).getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setQuery(keyword, true);
        // The result list is looked up in lastWindow, not in the activity's own views, and the
        // helper waits for it.
        await(() -> Host.find(lastWindow(), ListView.class) != null);
        ListView list = (ListView) Host.find(lastWindow(), ListView.class);
        // It also waits for rows to exist, since getChildAt and row clicks need laid-out child
        // views.
        await(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void searchListsMatchesAndPickingOneShowsIt() throws Exception {
        SiteMapActivity screen = open("u1001");
        BaiduMap map = awaitMarkers(screen, 3);
        ListView results = search(screen, "陈刚");
        assertEquals(2, results.getAdapter().getCount());
        // Picking the second result, at position 1, titles the panel with that station and centers
        // the map on 30.32, the same station as the third marker in the load test; the marker
        // count stays at three, so no marker is added.
        results.performItemClick(results.getChildAt(1), 1, 1);
        assertEquals("北站应急点", text(screen, R.id.tv_title));
        assertEquals(30.32, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(3, map.getMarkers().size());

        // A click on the tv view inside the first row records S01, just as the detail button does.
        results.getChildAt(0).findViewById(R.id.tv).performClick();
        assertEquals("[S01]", siteMapEvents.toString());
    }

    @Test
    public void pickingAResultWhenTheStationListFailedStillShowsIt() throws Exception {
        int port = host.server.getPort();
        // The port is read before stopping so that a server can come back on the same address the
        // screen was opened with.
        host.server.stop();
        SiteMapActivity screen = open("u1001");
        assertEquals("获取数据失败", awaitToast());
        // A new server on the freed port lets the search succeed after the station list has
        // failed.
        BackendServer again = new BackendServer(port);
        try {
            ListView results = search(screen, "北站");
            results.performItemClick(results.getChildAt(0), 0, 0);
            assertEquals("北站应急点", text(screen, R.id.tv_title));
        } finally {
            // Stopping it in finally frees the port even when an assertion fails.
            again.stop();
        }
    }

    @Test
    public void pickingAStationWithoutCoordinatesSaysSo() throws Exception {
        SiteMapActivity screen = open("u1001");
        awaitMarkers(screen, 3);
        ListView results = search(screen, "山南");
        // The first result for this keyword is a station without coordinates, so picking it gives
        // a toast and does not center the map.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals("无法定位该站点坐标", awaitToast());
    }

    @Test
    public void fixShowsMyLocationTurnedByTheCompass() throws Exception {
        // The orientation sensor is added before the screen opens so that the screen can register
        // for it during setup.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(compass);
        SiteMapActivity screen = open("u1001");
        BaiduMap map = Host.map(screen);
        await(() -> map.getMyLocationData() != null);
        assertEquals(30.27, map.getMyLocationData().latitude, 1e-9);
        assertEquals(MyLocationConfiguration.LocationMode.FOLLOWING, map.getMyLocationConfiguration().locationMode);

        // A reading whose first value is 135 becomes the location's direction, and the location
        // mode switches from FOLLOWING to NORMAL.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{135f, 0, 0}).build());
        assertEquals(135f, map.getMyLocationData().direction, 0);
        assertEquals(MyLocationConfiguration.LocationMode.NORMAL, map.getMyLocationConfiguration().locationMode);

        // Destroying the screen must unregister its compass listener, which leaves no sensor
        // listeners.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    @Test
    public void fixAtZeroAsksToOpenLocationSettings() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With the last known GPS fix cleared, the screen shows a dialog asking to turn on
        // location services and sets no location data.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        SiteMapActivity screen = open("u1001");
        await(() -> "开启位置服务，获取精准定位".equals(dialogMessage()));
        assertNull(Host.map(screen).getMyLocationData());
    }

    private void refuse(Activity screen) {
        // Robolectric records a permission request as an activity started for a result. Answering
        // it with the names and results under PackageManager's extra keys delivers a denial to the
        // screen, and idling the looper runs whatever the screen posts in response.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void refusedPermissionShowsAToastOrTheSettingsDialog() throws Exception {
        // While the rationale flag is true, a refused request ends in a toast; once it is false, a
        // new request from the location button is refused again and the settings dialog appears,
        // and location data stays unset.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SiteMapActivity screen = open("u1001");
        refuse(screen);
        assertEquals("该操作需要定位权限", awaitToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        screen.findViewById(R.id.rl_location).performClick();
        refuse(screen);
        assertEquals("请求授权位置信息权限", dialogMessage());
        assertTrue(Host.map(screen).getMyLocationData() == null);
    }
}
