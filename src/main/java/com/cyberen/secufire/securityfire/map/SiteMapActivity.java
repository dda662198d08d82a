/*
 * Shows stations on a map, lets the user search them by keyword and marks the device's own
 * position. On create it initialises the map SDK, reads userId, role and baseUrl from the
 * launching intent, fetches the station list and starts locating. Network answers arrive on OkHttp
 * worker threads and are passed as Message objects to MyHandler, which parses them on the main
 * thread, replaces staffSynthesizeBean and has marker() build the markers on a background thread.
 * Tapping a marker or a search result fills an InfoWindow and a bottom panel, recentres the map
 * and records currStationId, which the detail button sends through MainActivity.eventSink before
 * opening MainActivity. Location goes through requestLocation, which checks the permission before
 * location() starts the location client and the compass.
 */
package com.cyberen.secufire.securityfire.map;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyberen.secufire.securityfire.MainActivity;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.map.bean.OrientationSensor;
import com.cyberen.secufire.securityfire.map.bean.StaffSynthesizeBean;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.functions.Action1;

/**
 * Station map screen. It loads the station list as map markers, searches stations by keyword, and
 * shows the device location. The order of stations in staffSynthesizeBean is tied to the markers:
 * each marker's extraInfo holds its station's index in that list.
 */
public class SiteMapActivity extends AppCompatActivity implements View.OnClickListener, BaiduMap.OnMarkerClickListener {

    /**
     * Message codes: the two list codes are sent by loadData and the two search codes by
     * getStationSynthesize; MyHandler switches on them and ignores any other value.
     */
    private static final int GETTERMINALMAP_SUCC = 2;
    private static final int GETTERMINALMAP_FAIL = 3;
    private static final int GETSTAFFSYNTHESIZE_SUCC = 4;
    private static final int GETSTAFFSYNTHESIZE_FAIL = 5;

    private Toolbar toolbar;
    private BaiduMap mBaiduMap;
    private MapView mapView;

    //map在下方情况下，适当放大缩小地图，地图上的图标等
    private int map_padd = 0;
    //marker在上方情况下，地图中心偏离点
    private int marker_margin = 0;

    /**
     * Prefix of every request URL; the endpoint name is appended straight after it with no
     * separator of its own.
     */
    private String baseUrl;
    /**
     * userId and role go unencoded into both request query strings; a missing intent extra stays
     * null and is written into the URL as the text null.
     */
    private String userId;
    private String role;

    /**
     * Handle of the most recent request from either loadData or getStationSynthesize; a newer
     * request overwrites it, so onDestroy and onMarkerClick can cancel only the latest one.
     */
    private Call call;
    /**
     * Set before the list request is sent and cleared in both of its callbacks on the OkHttp
     * thread, so a refresh while a load is in flight is dropped, not queued.
     */
    private boolean loading = false;
    /**
     * Station list from the latest list answer, or null if that answer failed to parse; marker()
     * and onMarkerClick depend on its order, and a search pick may append to it.
     */
    private StaffSynthesizeBean staffSynthesizeBean;
    /**
     * Built during construction on the main thread, so messages sent from OkHttp callbacks are
     * handled on the main thread.
     */
    private MyHandler handler = new MyHandler(this);

    private int staffSynthesizeYOffset = 999999;
    /**
     * Created once in location(), started on the first valid fix and stopped in onDestroy.
     */
    private OrientationSensor mOrientationSensor;
    private ExecutorService executorService;
    private TextView tv_infowindow_title;
    private RelativeLayout rl_location;
    /**
     * Position of the last tapped marker, used when tv_title is tapped; both stay 0 until a marker
     * is tapped, and a search pick does not update them.
     */
    private double markClicked_latitude;
    private double markClicked_longitude;
    private RelativeLayout rl_msg;
    private TextView tv_msg;
    private LinearLayout ll_terminal_top;
    private TextView tv_title;
    /**
     * InfoWindow content, inflated on first use and reused for every marker tap or search pick
     * with only its title text changed.
     */
    private View inflate;
    private SearchView mSearchView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The privacy agreements and initialisation come before setContentView, whose layout holds
        // the MapView.
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        SDKInitializer.initialize(getApplicationContext());

        setContentView(R.layout.activity_sitemap);

        userId = getIntent().getStringExtra("userId");
        role = getIntent().getStringExtra("role");
        baseUrl = getIntent().getStringExtra("baseUrl");



        // Order matters: findView fills the view fields that initView uses, and initView sets
        // mBaiduMap, which the list answer and location() both draw on.
        findView();
        initView();
        loadData();
        // Starts locating at once; if the permission is not yet granted it is requested first.
        requestLocation(true);
    }

    /**
     * Only looks views up and attaches the detail listener; tv_detail stays local because onClick
     * tells it apart by id.
     */
    private void findView() {
        toolbar = findViewById(R.id.tbar);
        mapView = findViewById(R.id.mapview);
        rl_location = findViewById(R.id.rl_location);
        rl_msg = findViewById(R.id.rl_msg);
        tv_msg = findViewById(R.id.tv_msg);
        tv_title = findViewById(R.id.tv_title);
        ll_terminal_top = findViewById(R.id.ll_terminal_top);

        TextView tv_detail = findViewById(R.id.tv_detail);

        tv_detail.setOnClickListener(this);
    }

    /**
     * Reloads the whole list; while a load is pending this does nothing because of the loading
     * guard in loadData.
     */
    private void refresh() {
        loadData();
    }

    /**
     * Requests the full station list for this user and role with the filter parameters sent empty;
     * the body is posted to the handler as GETTERMINALMAP_SUCC, or GETTERMINALMAP_FAIL on a
     * network error.
     */
    private void loadData() {
        if (loading) return;
        loading = true;

        String url = baseUrl + "getStationList.do?stationName=&address=&chargerName=&chargerPhone=&role=" + role + "&userId=" + userId;
        Log.d("TAG", "url: " + url);

        // A new client with 60-second connect and read timeouts is built for each request.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(60, TimeUnit
                .SECONDS).readTimeout(60, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);

        Request request = requestBuilder.build();

        call = client.newCall(request);

        // enqueue runs the callbacks on an OkHttp worker thread, so no view or map work is done
        // here; everything goes through the handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading = false;

                // A cancelled call is not reported.
                if (!call.isCanceled()) handler.sendEmptyMessage(GETTERMINALMAP_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status arrives here, so a non-success reply is still posted as SUCC and
                // left to parse in the handler to reject if its body is not the list JSON.
                loading = false;

                // body().string() reads the whole body on this worker thread; the text travels to
                // the handler as msg.obj.
                handler.sendMessage(Message.obtain(handler, GETTERMINALMAP_SUCC, response
                        .body().string()));
            }
        });
    }

    /**
     * Keyword search: page 1 with a limit of 9999 asks for all matches at once, and only field is
     * URL-encoded; the answer goes to the handler as GETSTAFFSYNTHESIZE_SUCC or
     * GETSTAFFSYNTHESIZE_FAIL.
     */
    private void getStationSynthesize(String field) {
        String url = baseUrl + "getStationSynthesize.do?userId=" + userId + "&role=" + role + "&page=" + 1 + "&limit=" + 9999 + "&field=" + Uri.encode(field);
        Log.d("TAG", "url: " + url);

        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(60, TimeUnit
                .SECONDS).readTimeout(60, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);

        Request request = requestBuilder.build();

        call = client.newCall(request);

        // There is no guard like loading here, so each submitted query sends its own request and
        // each successful answer with matches opens its own popup.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("TAG", "onFailure: ");
                if (!call.isCanceled()) handler.sendEmptyMessage(GETSTAFFSYNTHESIZE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                handler.sendMessage(Message.obtain(handler, GETSTAFFSYNTHESIZE_SUCC,
                        response.body().string()));
            }
        });
    }

    /**
     * Toolbar menu handler: menu_refresh reloads the list, and every item is reported as handled
     * by returning true.
     */
    private class MyOnMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_refresh) {
                refresh();
            }
            return true;
        }
    }

    private void marker() {
        // A single thread runs the batches one at a time in the order marker() was called.
        if (executorService == null) executorService = Executors.newSingleThreadExecutor();
        // The stations are copied here on the main thread, so a search pick that appends to the
        // list, or a load that replaces it, does not change this batch.
        final StaffSynthesizeBean loaded = staffSynthesizeBean;
        final List<StaffSynthesizeBean.DataBean> data = new ArrayList<>(loaded.getData());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<OverlayOptions> overlayOptionsList = new ArrayList<>();

                // Entries with an empty or non-numeric lat or lon get no marker. The loop index is
                // still kept in extraInfo, so markers keep their list index even when some entries
                // are skipped.
                for (int i = 0; i < data.size(); i++) {
                    // A MarkerOptions is made for every entry, but only those whose lat and lon
                    // both pass isCoordinate are added to the batch.
                    MarkerOptions markerOptions = new MarkerOptions();

                    if (isCoordinate(data.get(i).getLat()) && isCoordinate(data.get(i).getLon())) {
                        double lat = Double.parseDouble(data.get(i).getLat());
                        double lon = Double.parseDouble(data.get(i).getLon());

                        LatLng latLng = new LatLng(lat, lon);

                        // Every station gets the same marker_normal icon; the station is told
                        // apart only by the index in extraInfo.
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_normal);

                        markerOptions.icon(icon);
                        markerOptions.position(latLng);
                        //区分每个marker的标记
                        Bundle extraInfo = new Bundle();
                        extraInfo.putInt("index", i);
                        markerOptions.extraInfo(extraInfo);
                        //标题中存储marker的经纬度
                        markerOptions.title(data.get(i).getLat() + " " + data.get(i).getLon());
                        overlayOptionsList.add(markerOptions);
                    }

                }

                // Added on the main thread, unless a later load has replaced the stations.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check is by object identity, so any later list answer, which parses
                        // into a new object, drops this batch even if its stations are the same.
                        if (loaded == staffSynthesizeBean) mBaiduMap.addOverlays(overlayOptionsList);
                    }
                });
            }
        });
    }

    /**
     * Starts one location fix. The first call builds the compass listener and the LocationClient;
     * later calls, from the location button, only restart the client, whose listener stops it
     * again after each fix.
     */
    private void location() {
        if (locationClient != null) {
            locationClient.start();
            return;
        }

        // Each heading from the sensor is stored in direction and, once a fix exists, the location
        // dot is redrawn at that fix with the new heading.
        mOrientationSensor = new OrientationSensor(this);
        mOrientationSensor.setOrientationListener(new OrientationSensor.OrientationSensorListener() {
            @Override
            public void getOrientation(float direction) {
                SiteMapActivity.this.direction = direction;

                // Before the first good fix there is no position to draw, so the heading is only
                // stored for the fix to use.
                if (bdLocation != null) {
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(SiteMapActivity.this.bdLocation.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                            .direction(SiteMapActivity.this.direction)
                            .latitude(SiteMapActivity.this.bdLocation.getLatitude())
                            .longitude(SiteMapActivity.this.bdLocation.getLongitude())
                            .build();

                            mBaiduMap.setMyLocationData(locData);

                    //定位标志
                    MyLocationConfiguration.LocationMode currentMode = MyLocationConfiguration.LocationMode.NORMAL;
                    mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(currentMode,
                            true, null,
                            0x223385FF,
                            0
                    ));
                }
            }
        });


        try {
                locationClient = new LocationClient(getApplicationContext());

                //注册定位结果监听
                locationClient.registerLocationListener(new BDAbstractLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // Stopped at once so that each start() gives one fix; the location button
                        // starts it again through location().
                        locationClient.stop();
                        // The casts truncate toward zero, so any position with both coordinates
                        // strictly between -1 and 1 counts as no fix; for example 0.4 and -0.7
                        // both become 0.
                        int longitude = (int) location.getLongitude();
                        int latitude = (int) location.getLatitude();

                        // A 0, 0 result is taken to mean location services are off, so the user is
                        // offered the system settings and nothing is drawn.
                        if (latitude == 0 && longitude == 0) {
                            //提示开启位置服务
                            openLocationSetting();
                        } else {
                            // bdLocation is null only before the first good fix and is never
                            // reset, so the compass is started just once.
                            if (bdLocation == null) {
                                mOrientationSensor.start();
                            }
                            //开启定位图层
                            mBaiduMap.setMyLocationEnabled(true);
                            // 构造定位数据
                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(location.getRadius())
                                    // 此处设置开发者获取到的方向信息，顺时针0-360
                                    .direction(direction)
                                    .latitude(location.getLatitude())
                                    .longitude(location.getLongitude())
                                    .build();

                            //设置定位数据
                            mBaiduMap.setMyLocationData(locData);

                            //定位标志
                            MyLocationConfiguration.LocationMode currentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                            mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(currentMode,
                                    true,
                                    null,
                                    0x223385FF,
                                    0
                            ));


                            // Stored after drawing, so the compass callback redraws from this fix
                            // from now on.
                            bdLocation = location;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        //通过LocationClientOption设置LocationClient相关参数
        LocationClientOption option = new LocationClientOption();
        // The options are applied to the client before start(); bd09ll results can be given to the
        // map as they are.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
        option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度，默认值gcj02
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(true);

        locationClient.setLocOption(option);
        locationClient.start();

        //地图UI实例
        UiSettings settings = mBaiduMap.getUiSettings();
        //是否显示指南针
        settings.setCompassEnabled(true);
        //允许俯视手势
        settings.setOverlookingGesturesEnabled(true);
    }

    private void initView() {
        // A small left and bottom padding keeps map controls off the edges; showGeneralInfo adds
        // the panel height to the bottom and close restores this value.
        map_padd = (int) getResources().getDimension(R.dimen.dp_6);

        rl_msg.setOnClickListener(this);
        rl_location.setOnClickListener(this);
        tv_title.setOnClickListener(this);



        // Making the toolbar the action bar lets onCreateOptionsMenu inflate the search and
        // refresh items into it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SiteMapActivity.this.finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new MyOnMenuItemClickListener());

        //mark的上半部分是空的，故为了定位准确，做如下处理
        getMarkHeight();

        // mBaiduMap is assigned only here, so every later map call needs initView to have run
        // first.
        mBaiduMap = mapView.getMap();
//        地图显示模式
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL); // 普通地图

        mBaiduMap.setOnMarkerClickListener(this);
        //只放大缩放地图，不偏移
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(11));
        //设置地图边距
        mBaiduMap.setViewPadding(map_padd, 0, 0, map_padd);
    }

    /**
     * The location button re-runs requestLocation, tv_detail hands the current station to
     * MainActivity, and tv_title recentres on the last tapped marker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_location:
                requestLocation(false);
                break;

            case R.id.tv_detail:
                // The id goes out through the static sink before MainActivity is started;
                // currStationId keeps its initial value until a marker or search result is picked.
                MainActivity.eventSink.success(currStationId);
                startActivity(new Intent(this,MainActivity.class));

                break;
            case R.id.tv_title:

                // Uses the stored marker position, so after a search pick this returns to the last
                // tapped marker, not to the searched station.
                LatLng ll = new LatLng(markClicked_latitude,
                        markClicked_longitude);

                MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus
                        .Builder()
                        .target(ll)
                        .build());
                // Only the target is set, so the current zoom is kept while the map pans over 300
                // ms.
                mBaiduMap.animateMapStatus(mapUpdate, 300);
                break;
        }
    }

    /**
     * The SearchView is looked up here because the menu exists only after onCreateOptionsMenu;
     * this runs each time the menu is prepared and sets the listener again on the same view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("TAG", "onQueryTextSubmit: "+ s);

                // Focus is cleared before sending the search, ending editing in the search field.
                mSearchView.clearFocus();
                getStationSynthesize(s);
                // Returning false leaves the SearchView's default submit action in place as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sitemap,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The MapView is destroyed with the activity, matching the onResume and onPause calls
        // below.
        mapView.onDestroy();

        if (call != null) call.cancel();

        // Dropping pending messages and posted runnables keeps late answers and marker batches
        // from touching the destroyed map.
        handler.removeCallbacksAndMessages(null);

        // The compass, a pending fix and the marker thread end with the screen.
        if (mOrientationSensor != null) mOrientationSensor.stop();
        if (locationClient != null) locationClient.stop();
        if (executorService != null) executorService.shutdownNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时必须调用mMapView. onResume ()
        mapView.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        mapView.onPause();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Cancels the latest request, whether a list load or a search; a cancelled call posts
        // nothing, and a cancelled list load still clears loading in onFailure.
        if (call != null) call.cancel();

        // extraInfo holds the station's index in staffSynthesizeBean data; marker() and the
        // search handler both keep that mapping.
        int index = marker.getExtraInfo().getInt("index");

        // For example, a list of five whose entry 1 lacks coordinates gives markers with indexes
        // 0, 2, 3 and 4, and a search pick appended next gets index 5.
        StaffSynthesizeBean.DataBean dataBean = staffSynthesizeBean.getData().get(index);
        currStationId = dataBean.getStation_id();
        markerClicked(marker, dataBean.getStation_name(), dataBean.getCharger_name(), dataBean
                .getAddress(), dataBean.getCharger_phone());

        // Returning false leaves the map's own marker-click handling to run after this.
        return false;
    }

    /**
     * Latest compass heading in degrees, 0 until the sensor's first reading; each fix and each
     * compass update pass it to the location dot.
     */
    private float direction = 0f;

    /**
     * Shows the station in the InfoWindow and the bottom panel, stores the marker position for
     * tv_title and pans the map onto the marker.
     */
    private void markerClicked(Marker marker, String station_name, String charger_name, String
            address, String charger_phone) {
        if (inflate == null ||
                tv_infowindow_title == null) {
            inflate = View.inflate(getApplicationContext(), R.layout.infowindow, null);
            tv_infowindow_title = inflate.findViewById(R.id.tv_infowindow_title);
        }

        tv_infowindow_title.setText(station_name);

        // 定义用于显示该InfoWindow的坐标点
        LatLng pt = new LatLng(marker.getPosition().latitude, marker
                .getPosition().longitude);


        // The window is offset by marker_margin, the icon height measured in getMarkHeight,
        // negated.
        InfoWindow mInfoWindow = new InfoWindow(inflate, pt, -marker_margin);
        mBaiduMap.showInfoWindow(mInfoWindow);

        tv_title.setText(station_name);

        // The panel text puts address, contact and phone on three lines; a null field appears as
        // the text null.
        tv_msg.setText("地址: "+ address+"\n联系人: "+ charger_name+"\n电话: "+ charger_phone);

        // The panel is shown before the pan starts, and its height reaches the map padding after
        // the next layout pass.
        showGeneralInfo();

        //点击marker的坐标
        markClicked_latitude = marker.getPosition().latitude;
        markClicked_longitude = marker.getPosition().longitude;

        LatLng ll = new LatLng(markClicked_latitude,
                markClicked_longitude);

        MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(ll)
                .build());
        mBaiduMap.animateMapStatus(mapUpdate, 300);
    }

    /**
     * Shows the panel and, after its next layout pass, sets the map's bottom padding to the panel
     * height plus map_padd; for example a 200 px panel with map_padd 18 gives a bottom padding of
     * 218.
     */
    private void showGeneralInfo() {
        if(rl_msg.getVisibility() == View.GONE) rl_msg.setVisibility(View.VISIBLE);

        ViewTreeObserver viewTreeObserver = ll_terminal_top.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removing the listener first makes the padding apply once per call; left
                // attached, it would reset the padding on every later layout and pile up with each
                // tap.
                ll_terminal_top.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = ll_terminal_top.getHeight();
                mBaiduMap.setViewPadding(map_padd, 0, 0, height + map_padd);
            }
        });
    }

    /**
     * Undoes showGeneralInfo: the panel is hidden, the bottom padding goes back to map_padd and
     * any InfoWindow is removed.
     */
    private void close() {
        //保持地图右侧缩放和地图中标题、图标等不会变动
        rl_msg.setVisibility(View.GONE);
        mBaiduMap.setViewPadding(map_padd, 0, 0, map_padd);
        //隐藏上一次的详细信息
        mBaiduMap.hideInfoWindow();
    }

    /**
     * Handles every network answer on the main thread; the weak reference is checked before any
     * case runs, and the cases then work on the outer activity's fields and methods.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mWeakReference;

        private MyHandler(Activity activity) {
            mWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Activity activity = mWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case GETTERMINALMAP_SUCC:
                        // Hides the panel and InfoWindow left over from the previous load, and its
                        // markers, which index into the list replaced here.
                        close();
                        mBaiduMap.clear();
                        String res = (String) msg.obj;
                        Log.d("TAG", "res: "+ res);

                        Gson gson = new Gson();
                        // Assigned even when parsing fails, so a failed answer leaves
                        // staffSynthesizeBean null and a later search pick then adds no marker.
                        staffSynthesizeBean = parse(gson, res);

                        // code 0 means success. An empty data list adds no markers. An empty body
                        // or one that is not the list's JSON is a failure.
                        if (staffSynthesizeBean == null) {
                            Toast.makeText(SiteMapActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        } else if (staffSynthesizeBean.getCode() == 0) {
                            // marker() adds the markers later from its background thread, so they
                            // appear after this message has been handled.
                            if(staffSynthesizeBean.getData() != null && staffSynthesizeBean.getData().size() > 0)  marker();
                        } else {
                            Toast.makeText(SiteMapActivity.this, staffSynthesizeBean.getMsg(), Toast
                                    .LENGTH_SHORT).show();
                        }
                        break;
                    // A network failure leaves the previous list, its markers and any open panel
                    // in place.
                    case GETTERMINALMAP_FAIL:
                        Toast.makeText(SiteMapActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        break;
                    case GETSTAFFSYNTHESIZE_SUCC:
                        // Search results are kept in their own bean; the main list changes only
                        // when a pick below appends to it.
                        final StaffSynthesizeBean bean = parse(new Gson(), (String) msg.obj);

                        if(bean != null && bean.getCode() == 0){
                            // A successful search with no matches shows nothing at all.
                            if(bean.getData().size() > 0){
                                // A new popup is built for each answer and anchored under the
                                // search view; a row's position is its index into bean's data.
                                ListPopupWindow listPopupWindow = new ListPopupWindow(SiteMapActivity.this);
                                listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                listPopupWindow.setAnchorView(mSearchView);
                                listPopupWindow.setAdapter(new PopupWindowAdapter(bean));
                                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        StaffSynthesizeBean.DataBean dataBean = bean.getData().get(position);

                                        // With no coordinates, or ones that are not numbers, the
                                        // popup stays open so another result can be picked.
                                        if(!isCoordinate(dataBean.getLat()) || !isCoordinate(dataBean.getLon())){
                                            Toast.makeText(SiteMapActivity.this, "无法定位该站点坐标", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Dismissed only once the pick has usable coordinates,
                                        // after the check above.
                                        if(listPopupWindow.isShowing()) listPopupWindow.dismiss();

                                        // Stored so the detail button sends this station even
                                        // though no marker was tapped.
                                        currStationId = dataBean.getStation_id();

                                        LatLng ll = new LatLng(Double.valueOf(dataBean.getLat()),
                                                Double.valueOf(dataBean.getLon()));

                                        MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                                                .target(ll)
                                                .build());
                                        mBaiduMap.animateMapStatus(mapUpdate, 300);

                                        // Matches by station_id to see whether the station is
                                        // already in the main list and so already has a marker.
                                        // Without a main list, from a load that failed or is still
                                        // pending, no marker can be indexed, so none is added.
                                        boolean hasList = staffSynthesizeBean != null && staffSynthesizeBean.getData() != null;
                                        boolean isExist = false;
                                        for (int i = 0; hasList && i < staffSynthesizeBean.getData().size(); i++) {
                                            // Matched by station_id, not by position, since the
                                            // search and list answers are ordered independently.
                                            if(staffSynthesizeBean.getData().get(i).getStation_id().equals(dataBean.getStation_id())){
                                                isExist = true;
                                                break;
                                            }
                                        }


                                        // Same lazy inflation as in markerClicked, so whichever
                                        // runs first creates the shared view.
                                        if (inflate == null ||
                                                tv_infowindow_title == null) {
                                            inflate = View.inflate(getApplicationContext(), R.layout.infowindow, null);
                                            tv_infowindow_title = inflate.findViewById(R.id.tv_infowindow_title);
                                        }

                                        tv_infowindow_title.setText(dataBean.getStation_name());

                                        // 定义用于显示该InfoWindow的坐标点
                                        LatLng pt = new LatLng(Double.valueOf(dataBean.getLat()), Double.valueOf
                                                (dataBean
                                                        .getLon()));

                                        InfoWindow mInfoWindow = new InfoWindow(inflate, pt, -marker_margin);
                                        mBaiduMap.showInfoWindow(mInfoWindow);

                                        tv_title.setText(dataBean.getStation_name());

                                        tv_msg.setText("地址: "+ dataBean.getAddress()+"\n联系人: "+ dataBean.getCharger_name()+"\n电话: "+ dataBean.getCharger_phone());

                                        showGeneralInfo();

                                        // A station already in the list keeps its existing marker,
                                        // but still gets the InfoWindow and panel above.
                                        if(isExist || !hasList) return;

                                        LatLng latLng = new LatLng(Double.valueOf(dataBean.getLat()), Double.valueOf
                                                (dataBean.getLon()));

                                        // 构建Marker图标
                                        BitmapDescriptor bitmap = BitmapDescriptorFactory
                                                .fromResource(R.mipmap.marker_normal);
                                        // 构建MarkerOption，用于在地图上添加Marker

                                        Bundle extraInfo = new Bundle();
                                        // For example, with 12 stations listed the new marker gets
                                        // index 12, and the add below makes the size 13 so that
                                        // get(12) in onMarkerClick returns this station.
                                        extraInfo.putInt("index", staffSynthesizeBean.getData().size());
                                        OverlayOptions option = new MarkerOptions()
                                                .position(latLng)
                                                .extraInfo(extraInfo)
                                                .icon(bitmap);

                                        // This must follow the index above. Otherwise
                                        // onMarkerClick would look up the wrong entry or run past
                                        // the end of the list.
                                        staffSynthesizeBean.getData().add(dataBean);
                                        // Unlike the markers from marker(), this one gets no
                                        // title.
                                        mBaiduMap.addOverlay(option);

                                    }
                                });

                                listPopupWindow.show();
                            }
                        }else {
                            // A parsed answer with a non-zero code shows the server's msg; an
                            // unparsable body shows the generic failure text.
                            Toast.makeText(SiteMapActivity.this, bean != null ? bean.getMsg() : "获取数据失败", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case GETSTAFFSYNTHESIZE_FAIL:
                        Toast.makeText(SiteMapActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The answer parsed, or null for an empty body or one that is not this JSON, such as an error
     * page.
     */
    private static StaffSynthesizeBean parse(Gson gson, String json) {
        try {
            return gson.fromJson(json, StaffSynthesizeBean.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Checks only that the text parses as a double: for example "114.05" passes, while an empty
     * string or "abc" fails, and no latitude or longitude range is checked.
     */
    private static boolean isCoordinate(String value) {
        if (TextUtils.isEmpty(value)) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the image's natural height in pixels is taken;
     * every InfoWindow is offset by it.
     */
    private void getMarkHeight() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.marker_tran);
        imageView.measure(0, 0);
        marker_margin = imageView.getMeasuredHeight();
    }

    /**
     * Goes straight to location() when the permission is already granted; otherwise asks for it,
     * and on denial either shows a toast, when the system would still show a rationale, or offers
     * the app settings screen when it would not.
     */
    private void requestLocation(boolean isCheckSetting) {
        //检测权限
        RxPermissions rxPermissions = new RxPermissions(this);
        if (rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            location();
        } else {
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION
            ).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    ActivityCompat.shouldShowRequestPermissionRationale(SiteMapActivity.this,
                            Manifest
                                    .permission.ACCESS_FINE_LOCATION);
                    if (aBoolean) {
                        location();
                    } else {
                        boolean needToCheck = ActivityCompat.shouldShowRequestPermissionRationale
                                (SiteMapActivity.this, Manifest.permission
                                        .ACCESS_FINE_LOCATION);
                        if (!needToCheck) {
                            openSetting();
                        } else {
                            Toast.makeText(SiteMapActivity.this, "该操作需要定位权限", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Offers the system location settings; the negative button only closes the dialog.
     */
    private void openLocationSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("开启位置服务，获取精准定位");

        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //开启位置服务
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers this app's details screen in system settings, where the location permission can be
     * granted; both the negative button and a cancel just close the dialog.
     */
    private void openSetting() {
        new AlertDialog.Builder(this)
                .setMessage("请求授权位置信息权限")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /**
     * Last good location fix, null until the first one; the compass callback redraws the dot from
     * it.
     */
    private BDLocation bdLocation;
    /**
     * Created once in location() and reused; the listener stops it after each fix and onDestroy
     * stops it too.
     */
    private LocationClient locationClient;
    /**
     * Station id for the detail button, set by a marker tap or a search pick.
     */
    private String currStationId = "";





    /**
     * Rows for the search popup, read straight from the search bean's data by position.
     */
    private class PopupWindowAdapter extends BaseAdapter {

        private StaffSynthesizeBean bean;

        PopupWindowAdapter(StaffSynthesizeBean bean) {
            this.bean = bean;
        }

        @Override
        public int getCount() {
            return bean.getData().size();
        }

        @Override
        public Object getItem(int i) {
            // Nothing uses the item object: the popup's click listener reads
            // bean.getData().get(position) itself.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // A recycled row brings its ViewHolder in its tag, so the lookups run only when a row
            // is first inflated.
            ViewHolder vHolder = null;
            if (view == null) {
                vHolder = new ViewHolder();
                view = LayoutInflater.from(SiteMapActivity.this).inflate(R.layout.item_staff, null);
                vHolder.v = view.findViewById(R.id.v);
                vHolder.tv = view.findViewById(R.id.tv);
                vHolder.tv1 = view.findViewById(R.id.tv1);
                vHolder.tv2 = view.findViewById(R.id.tv2);

                vHolder.tv3 = view.findViewById(R.id.tv3);

                view.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) view.getTag();
            }

            // v is hidden on the first row only and shown on every other row.
            if(i == 0) vHolder.v.setVisibility(View.GONE);
            else vHolder.v.setVisibility(View.VISIBLE);

            final StaffSynthesizeBean.DataBean data = bean.getData().get(i);

            vHolder.tv1.setText(bean.getData().get(i).getStation_name());
            vHolder.tv2.setText("负责人:"+data.getCharger_name());
            vHolder.tv3.setText("地址:"+data.getAddress());

            // Set on every bind, so a recycled row sends the id of the station it now shows; this
            // click opens MainActivity directly, unlike a row click, which picks the station on
            // the map.
            vHolder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.eventSink.success(data.getStation_id());
                    startActivity(new Intent(SiteMapActivity.this, MainActivity.class));
                }
            });
            return view;
        }

        class ViewHolder {
            private View v;
            private TextView tv, tv1, tv2, tv3;
        }
    }
}
