/*
 * Tests the emergency map screen, opened with a base URL and an access token. After the fix at the
 * base class's position, nearby rescue resources load as markers. The tests cover failed loads,
 * and the line and info window for a tapped resource. They also cover relocating to a far fix, the
 * compass registration ending on destroy, distance rounding, and the building and contact panels.
 */
package com.cyberen.secufire.securityfire.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.ScreenTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class EmergencyActivityTest extends ScreenTest {

    /**
     * host.baseUrl is passed here, unlike the terminal screens, which get host.baseIp.
     */
    private EmergencyActivity open(String accessToken) throws Exception {
        return open("openEmergency", "baseUrl", host.baseUrl(), "accessToken", accessToken);
    }

    @Test
    public void nearbyResourcesShowAsMarkersAfterTheFix() throws Exception {
        // Three resources come back for the device position, and the markers keep the answer's
        // order. The first marker is titled with its resource name, and the third sits at its own
        // latitude.
        BaiduMap map = awaitMarkers(open("tk-7f3a9c"), 3);
        assertEquals("文苑消防中队", ((MarkerOptions) map.getMarkers().get(0).getOptions()).getTitle());
        assertEquals(30.305, map.getMarkers().get(2).getPosition().latitude, 1e-9);
    }

    @Test
    public void refusedTokenAndFailureSaySo() throws Exception {
        // A refused token, a base aimed at a path the server does not serve, and a stopped server
        // all end in the same failure toast.
        open("wrong");
        assertEquals("获取附近消防信息失败", awaitToast());

        // The toast shadow is reset between cases so that awaitToast waits for the new toast
        // instead of returning the previous one.
        org.robolectric.shadows.ShadowToast.reset();
        open("openEmergency", "baseUrl", host.baseIp() + "/missing?", "accessToken", "tk-7f3a9c");
        assertEquals("获取附近消防信息失败", awaitToast());

        org.robolectric.shadows.ShadowToast.reset();
        host.server.stop();
        open("tk-7f3a9c");
        assertEquals("获取附近消防信息失败", awaitToast());
    }

    /**
     * Returns the options of the first polyline among the overlays, or null when no line is drawn.
     */
    private static PolylineOptions line(BaiduMap map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay.getOptions() instanceof PolylineOptions) {
                return (PolylineOptions) overlay.getOptions();
            }
        }
        return null;
    }

    @Test
    public void tappedResourceShowsALineAndItsWindowUntilTheWindowIsTapped() throws Exception {
        BaiduMap map = awaitMarkers(open("tk-7f3a9c"), 3);
        // Tapping a second marker replaces the first one's line: three markers plus one line make
        // four overlays.
        map.tap(map.getMarkers().get(0));
        map.tap(map.getMarkers().get(1));
        assertEquals(4, map.getOverlays().size());
        // The line runs from the device position at latitude 30.27 to the tapped resource at
        // 30.26.
        assertEquals(30.27, line(map).getPoints().get(0).latitude, 1e-9);
        assertEquals(30.26, line(map).getPoints().get(1).latitude, 1e-9);
        View window = map.getInfoWindow().getView();
        assertEquals("湖滨微型站", ((TextView) window.findViewById(R.id.tv_if_org_title)).getText().toString());
        assertEquals("负责人：钱敏", ((TextView) window.findViewById(R.id.tv_if_org_leader)).getText().toString());
        assertEquals("  0571-10000002", ((TextView) window.findViewById(R.id.tv_if_org_phone)).getText().toString());
        assertEquals("地址：湖滨路3号", ((TextView) window.findViewById(R.id.tv_if_org_address)).getText().toString());
        String distance = ((TextView) window.findViewById(R.id.tv_if_org_distance)).getText().toString();
        // The distance is in metres with one or two decimals, from 1200 to 1299 metres for this
        // resource.
        assertTrue(distance, distance.matches("距离你大概有：12\\d\\d\\.\\d{1,2}米"));

        // Tapping the window removes both the window and the line.
        window.performClick();
        assertNull(map.getInfoWindow());
        assertNull(line(map));
    }

    @Test
    public void aFixElsewhereReplacesTheMarkersAndLeavingStopsTheCompass() throws Exception {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // An orientation sensor is added to the shadow manager so that OrientationSensor.start
        // finds one and registers its listener.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        EmergencyActivity screen = open("tk-7f3a9c");
        BaiduMap map = awaitMarkers(screen, 3);
        // A far last known GPS fix is set. The locate button reads it and reloads the resources
        // around it, and this position yields a single resource.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(30.45);
        far.setLongitude(120.45);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
        screen.findViewById(R.id.ll_yingji_location).performClick();
        await(() -> map.getMarkers().size() == 1);
        map.tap(map.getMarkers().get(0));
        assertEquals("远郊救援站", ((TextView) map.getInfoWindow().getView().findViewById(R.id.tv_if_org_title)).getText().toString());

        // The compass listener is registered while the screen lives and is gone after destroy.
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    private static BDLocation at(double latitude, double longitude) {
        BDLocation location = new BDLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void distanceIsInMetresRoundedToTwoDecimalsFromOneKilometre() throws Exception {
        EmergencyActivity screen = open("tk-7f3a9c");
        // 0.005 degrees of longitude at latitude 30.27 is about 480 m. Below 1000 m the value is
        // not rounded, so it keeps more than two decimals.
        double near = screen.getDistance(at(30.27, 120.16), at(30.27, 120.165));
        assertEquals(480.4, near, 1);
        assertFalse(Math.abs(near * 100 - Math.round(near * 100)) < 1e-6);
        // 0.01 degrees of latitude gives 1113.19 m. At 1000 m or more the value is rounded to
        // exactly two decimals, hence the zero tolerance.
        double far = screen.getDistance(at(30.27, 120.16), at(30.28, 120.16));
        assertEquals(1113.19, far, 0);
    }

    @Test
    public void panelButtonsToggleThePanelsAndTheTagsShow() throws Exception {
        EmergencyActivity screen = open("tk-7f3a9c");
        View building = screen.findViewById(R.id.rl_yingji_building_msg);
        // Each panel opens from its button and closes from its own close button.
        screen.findViewById(R.id.ll_yingji_building).performClick();
        assertEquals(View.VISIBLE, building.getVisibility());
        screen.findViewById(R.id.rl_yingji_building_colse).performClick();
        assertEquals(View.GONE, building.getVisibility());
        View contact = screen.findViewById(R.id.rl_yingji_contact_msg);
        screen.findViewById(R.id.ll_yingji_contact).performClick();
        assertEquals(View.VISIBLE, contact.getVisibility());
        screen.findViewById(R.id.rl_yingji_contact_colse).performClick();
        assertEquals(View.GONE, contact.getVisibility());

        ViewGroup buildings = screen.findViewById(R.id.flowlayout_building);
        ViewGroup floors = screen.findViewById(R.id.flowlayout_floor);
        // Eight building tags are shown, the eighth floor tag at index 7 reads 8F, and a tapped
        // floor tag becomes selected.
        assertEquals(8, buildings.getChildCount());
        assertEquals("住院部1", ((TextView) buildings.getChildAt(1)).getText().toString());
        assertEquals("8F", ((TextView) floors.getChildAt(7)).getText().toString());
        floors.getChildAt(2).performClick();
        assertTrue(floors.getChildAt(2).isSelected());
    }
}
