/*
 * Shows a city's organizations as markers on a map, lets the user open a panel for a tapped
 * organization and load that organization's terminals into a list, and tracks the device's own
 * position and heading. onCreate prepares the map, then starts location and a GET to
 * getTerminalMap.do. Each OkHttp callback hands the raw body string to MyHandler, which parses it
 * with Gson on the main thread. marker() then builds the marker options on a single worker thread
 * and posts them back to be added. A marker tap fills the panel, and rl_close drives a POST to
 * getAllOrgInfo.do through the TERMINAL_WINDOW state kept in status. The call field always holds
 * the latest request of either kind, so a marker tap or onDestroy can cancel whichever one is
 * pending.
 */
package com.cyberen.secufire.securityfire.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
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
import com.cyberen.secufire.securityfire.map.Map3DActivity;
import com.cyberen.secufire.securityfire.map.bean.OrientationSensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the click listener for the panel views and as the map's marker-click listener.
 * These callbacks run on the main thread, as do MyHandler's messages.
 */
public class TerminalMapActivity extends AppCompatActivity implements View.OnClickListener, BaiduMap.OnMarkerClickListener {

    private static final String TAG = "TerminalMapActivity";
    private String cityNo, userId;
    /**
     * markClicked_latitude/longitude hold the last tapped marker's position, which tv_title
     * re-centers on. intent_lat/lon come from the launching intent; when both are non-zero the map
     * starts there instead of asking for a location fix.
     */
    private double markClicked_longitude, markClicked_latitude, intent_lon, intent_lat;
    private TextView tv_msg, tv_phone, tv_title, tv_detail, tv_infowindow_title;
    private MapView mapView;
    private RelativeLayout rl_location, rl_msg, rl_close;
    private Toolbar toolbar;
    private BaiduMap mBaiduMap;
    private LinearLayout ll_terminal_top, ll_terminal_bottom, ll_map_3d;
    private View v_arrow, inflate;
    private OrientationSensor mOrientationSensor;
    private boolean showAll = true;
    /**
     * map_padd is the dp_6 dimension in pixels, used as the map's left and bottom padding.
     * marker_margin is the measured height of the marker_tran image, used as the info window's
     * upward offset.
     */
    private int map_padd = 0, marker_margin = 0;
    /**
     * Holds the last parsed map response; marker indices refer into its organization and status
     * lists. It is replaced, possibly with null, on each GETTERMINALMAP_SUCC.
     */
    private OrgnizationBean orgnizationBean;
    /**
     * Set while a map request is pending so loadData ignores repeat calls. Both callbacks and the
     * setup catch clear it again.
     */
    private boolean loading = false;
    /**
     * Created while the activity is constructed on the main thread, so the handler's messages and
     * posted Runnables run there.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * Last heading from the orientation sensor, reused when a location fix arrives so the location
     * arrow keeps its direction.
     */
    private float direction = 0.0f;
    /**
     * Backing list of MyAdapter. getOrgInfo clears it when a request starts, and GETORGINFO_SUCC
     * refills it.
     */
    private List<OrgInfoBean.TerminalListBean> terminals = new ArrayList<>();
    private MyAdapter orgInfoAdapter;
    private ListView lv_orginfo;
    /**
     * Organization number of the last tapped marker. It stays empty until a tap, and getOrgInfo
     * posts it as orgNo.
     */
    private String markClicked_No = "";
    //当前选中的机构是否告警
    boolean isWarning = false;
    /**
     * Prefix for both endpoint URLs; it is also passed on to Map3DActivity.
     */
    private String baseIp;
    /**
     * Only the most recent request is kept here. Starting another one drops the handle to the
     * previous one, which can then no longer be cancelled.
     */
    private Call call;
    /**
     * Created lazily in marker() as a single-thread executor, so marker batches are built one at a
     * time in the order submitted.
     */
    private ExecutorService executorService;

    /**
     * Values for Message.what, sent from the OkHttp callbacks and dispatched in
     * MyHandler.handleMessage.
     */
    private static final int GETORGINFO_SUCC = 0, GETORGINFO_FAIL = 1, GETTERMINALMAP_SUCC = 2, GETTERMINALMAP_FAIL = 3;

    private LocationClient locationClient;
    /**
     * Last accepted location fix. It stays null until the first fix with non-zero coordinates,
     * which also starts the orientation sensor.
     */
    private BDLocation bdLocation;

    //图标区域的当前状态
    enum TERMINAL_WINDOW {CLOSE, ARROW_TOP, ARROW_BOTTOM, LOADING, LOAD_FAIL}

    /**
     * arrow_status and close set this field. TerminalTopTouchListener and arrowAction branch on
     * it.
     */
    private TERMINAL_WINDOW status = TERMINAL_WINDOW.CLOSE;

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        MainActivity.IS_OPEN_MAP = false;
        if (call != null) {
            call.cancel();
        }
        // A null token removes every pending message and Runnable, including a marker batch
        // already posted back, so none of them touch the views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (mOrientationSensor != null) {
            mOrientationSensor.stop();
        }
        // A fix still pending is dropped, and the marker thread ends.
        if (locationClient != null) {
            locationClient.stop();
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The privacy agreements and SDK initialization run before setContentView, so the MapView
        // in the layout is created after the SDK is set up.
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.setAgreePrivacy(this.getApplicationContext(), true);
        SDKInitializer.initialize(this.getApplicationContext());
        setContentView(R.layout.activity_terminalmap);
        userId = getIntent().getStringExtra("userId");
        // Missing extras default to 0, which location() treats as having no starting point.
        intent_lon = getIntent().getDoubleExtra("lon", 0);
        intent_lat = getIntent().getDoubleExtra("lat", 0);
        cityNo = getIntent().getStringExtra("cityNo");
        baseIp = getIntent().getStringExtra("baseIp");
        Log.d("TAG", "cityNo: " + cityNo);
        // findView must come first because initView uses the views and sets mBaiduMap. location()
        // and the handler for loadData's result both rely on mBaiduMap.
        findView();
        initView();
        //定位，加载网络地图数据
        location();
        loadData();
    }

    /**
     * 初始化视图
     */
    private void findView() {
        toolbar = findViewById(R.id.tbar);
        mapView = findViewById(R.id.mapview);
        rl_location = findViewById(R.id.rl_location);
        rl_msg = findViewById(R.id.rl_msg);
        tv_msg = findViewById(R.id.tv_msg);
        tv_phone = findViewById(R.id.tv_phone);
        tv_title = findViewById(R.id.tv_title);
        rl_close = findViewById(R.id.rl_close);
        lv_orginfo = findViewById(R.id.lv_orginfo);
        ll_terminal_bottom = findViewById(R.id.ll_terminal_bottom);
        ll_terminal_top = findViewById(R.id.ll_terminal_top);
        v_arrow = findViewById(R.id.v_arrow);
        tv_detail = findViewById(R.id.tv_detail);
        ll_map_3d = findViewById(R.id.ll_map_3d);
    }

    private void refresh() {
        // Delegates to loadData, so a refresh tapped while a map request is pending is ignored.
        loadData();
    }

    /**
     * 加载组织机构地图数据
     */
    private void loadData() {
        //当前正在加载数据？
        if (loading) {
            return;
        }
        // Set before the request is built, so a second tap during setup or while waiting returns
        // early.
        loading = true;
        String url = baseIp + "/anxunPro/app/getTerminalMap.do?userId=" + userId + "&cityNo=" + cityNo;
        Log.d("TAG", "url: " + url);
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            // A new client is built for every call, with connect, write and read timeouts of 180
            // seconds each.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(180, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS).build();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            // Kept in the field so onMarkerClick and onDestroy can cancel it.
            call = client.newCall(builder.build()); //得到任务
            //enQueue添加并执行异步任务
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // A cancel also lands here, which clears loading without showing a toast.
                    loading = false;
                    //任务被取消,不提示
                    if (!call.isCanceled())
                        handler.sendEmptyMessage(GETTERMINALMAP_FAIL);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    loading = false;
                    // The body is forwarded whatever the HTTP status. If Gson cannot parse it, or
                    // it is empty so Gson returns null, the handler takes its failure branch.
                    handler.sendMessage(Message.obtain(handler, GETTERMINALMAP_SUCC, response.body().string()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
            // Here call is the field, which can still hold an earlier request if setup failed
            // before newCall.
            if (call == null || !call.isCanceled())
                handler.sendEmptyMessage(GETTERMINALMAP_FAIL);
        }
    }

    /**
     * 获取组织机构下所有的终端信息
     *
     * @param orgNo 组织机构编号
     */
    private void getOrgInfo(String orgNo) {
        //显示加载视图
        arrow_status(TERMINAL_WINDOW.LOADING);
        // The list is cleared and redrawn before the request starts, so it never shows the
        // previous organization's terminals while loading.
        terminals.clear();
        //立即刷新列表
        orgInfoAdapter.notifyDataSetChanged();
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(180, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .build();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("orgNo", orgNo);
            Request request = new Request.Builder()
                    .url(baseIp + "/anxunPro/app/getAllOrgInfo.do")
                    .post(builder.build())
                    .build();
            call = client.newCall(request); //得到任务
            //enQueue添加并执行异步任务
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    //任务被取消,不提示
                    if (!call.isCanceled())
                        handler.sendEmptyMessage(GETORGINFO_FAIL);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Reading the body and posting it means the handler does all parsing and view
                    // work on the main thread.
                    String json = response.body().string();
                    handler.sendMessage(Message.obtain(handler, GETORGINFO_SUCC, json));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // As in loadData, this checks the field, which may still refer to an earlier request.
            if (call == null || !call.isCanceled())
                handler.sendEmptyMessage(GETORGINFO_FAIL);
        }
    }

    /**
     * 设置箭头方向
     *
     * @param status 视图状态
     */
    private void arrow_status(TERMINAL_WINDOW status) {
        this.status = status;
        v_arrow.clearAnimation();
        switch (status) {
            case CLOSE:
                tv_detail.setVisibility(View.VISIBLE);
                v_arrow.setVisibility(View.INVISIBLE);
                break;
            case ARROW_TOP:
                tv_detail.setVisibility(View.INVISIBLE);
                v_arrow.setVisibility(View.VISIBLE);
                v_arrow.setBackgroundResource(R.mipmap.arrow_top);
                break;
            case ARROW_BOTTOM:
                tv_detail.setVisibility(View.INVISIBLE);
                v_arrow.setVisibility(View.VISIBLE);
                v_arrow.setBackgroundResource(R.mipmap.arrow_bottom);
                break;
            case LOADING:
                tv_detail.setVisibility(View.VISIBLE);
                v_arrow.setVisibility(View.INVISIBLE);
                break;
            case LOAD_FAIL:
                tv_detail.setVisibility(View.VISIBLE);
                v_arrow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Turns the current bean's organizations into markers on the worker thread. Entries without
     * usable coordinates are skipped, and the whole batch is handed back to the main thread.
     */
    private void marker() {
        if (executorService == null)
            executorService = Executors.newSingleThreadExecutor();
        // The batch is built from the bean as it is now, even if a refresh replaces the field.
        final OrgnizationBean orgnizationBean = this.orgnizationBean;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // organizationList and getStatusCount() are indexed in parallel by i, so the
                // status list must have an entry for every organization that reaches the status
                // check.
                List<OrgnizationBean.OrganizationListBean> organizationList = orgnizationBean.getOrganizationList();
                //存放标记点的图标和坐标
                List<OverlayOptions> list_options = new ArrayList<>();
                for (int i = 0; i < organizationList.size(); i++) {
                    MarkerOptions options = new MarkerOptions();
                    if (organizationList.get(i).getCustom2() != null && organizationList.get(i).getCustom1() != null
                            && !TextUtils.isEmpty(organizationList.get(i).getCustom2().trim()) && !TextUtils.isEmpty(organizationList.get(i).getCustom1().trim())) {
                        // custom2 is used as latitude and custom1 as longitude. Both must be
                        // present and non-blank after trim, or the entry gets no marker. An entry
                        // whose values are not numbers gets none either.
                        LatLng point;
                        try {
                            // Example: custom2 " 30.5 " and custom1 "114.3" give LatLng(30.5,
                            // 114.3), extraInfo index i, and title "114.3  30.5 ", because the
                            // title uses the untrimmed strings.
                            point = new LatLng(Double.parseDouble(organizationList.get(i).getCustom2().trim()),
                                    Double.parseDouble(organizationList.get(i).getCustom1().trim()));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Status 0 gets the normal icon. Any other value gets the abnormal icon
                        // and zIndex 1, which draws it above normal markers whose zIndex is left
                        // unset.
                        if (orgnizationBean.getStatusCount().get(i).getStatus() == 0) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_normal));
                        } else {
                            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_abnormal));
                            options.zIndex(1);
                        }
                        options.position(point);
                        // extraInfo records the organization's index in the list.
                        Bundle extraInfo = new Bundle();
                        extraInfo.putInt("index", i);
                        options.extraInfo(extraInfo);
                        options.title(organizationList.get(i).getCustom1() + " " + organizationList.get(i).getCustom2());
                        list_options.add(options);
                    }
                }
                // All markers from this batch are added in one call, on the main thread, unless a
                // refresh has replaced the bean they index into.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (orgnizationBean == TerminalMapActivity.this.orgnizationBean)
                            mBaiduMap.addOverlays(list_options);
                    }
                });
            }
        });
    }

    private void location() {
        //方向传感器
        mOrientationSensor = new OrientationSensor(this);
        //定位目标，方向等信息
        mOrientationSensor.setOrientationListener(new OrientationSensor.OrientationSensorListener() {
            @Override
            public void getOrientation(float direction) {
                // Every heading update rebuilds the location data from the last accepted fix, so
                // the arrow rotates in place. Until a fix exists, only the heading is stored.
                TerminalMapActivity.this.direction = direction;
                if (bdLocation != null) {
                    //构造定位数据
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(bdLocation.getRadius())
                            .direction(direction)
                            .latitude(bdLocation.getLatitude())
                            .longitude(bdLocation.getLongitude())
                            .build();
                    //设置定位数据
                    mBaiduMap.setMyLocationData(locData);
                    // NORMAL mode means heading updates never move the camera, whereas a new fix
                    // uses FOLLOWING. The arguments enable direction, use the default icon, and
                    // give the accuracy circle's fill and stroke colors.
                    MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;
                    MyLocationConfiguration configuration = new MyLocationConfiguration(locationMode, true, null, 0x223385FF, 0);
                    mBaiduMap.setMyLocationConfiguration(configuration);
                }
            }
        });
        try {
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // Stopping at once makes each start() in this class deliver one fix;
                    // rl_location starts it again on demand.
                    locationClient.stop();
                    // The casts truncate toward zero, so a fix counts as failed when both
                    // coordinates lie strictly between -1 and 1. For example, 0.4 and 0.7 both
                    // become 0, and the dialog appears.
                    int longitude = (int) bdLocation.getLongitude();
                    int latitude = (int) bdLocation.getLatitude();
                    if (latitude == 0 && longitude == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TerminalMapActivity.this);
                        builder.setMessage("开启位置服务，获取精准定位");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks for fine and coarse location with request code 200.
                                ActivityCompat.requestPermissions(TerminalMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Only the first accepted fix starts the sensor, because bdLocation is
                        // assigned at the end of this branch.
                        if (TerminalMapActivity.this.bdLocation == null)
                            mOrientationSensor.start();
                        mBaiduMap.setMyLocationEnabled(true);
                        // 构造定位数据
                        MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(bdLocation.getRadius())
                                .direction(direction)
                                .latitude(bdLocation.getLatitude())
                                .longitude(bdLocation.getLongitude())
                                .build();
                        // 设置定位数据
                        mBaiduMap.setMyLocationData(locData);
                        // FOLLOWING keeps the camera on each new fix.
                        MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        MyLocationConfiguration configuration = new MyLocationConfiguration(locationMode, true, null, 0x223385FF, 0);
                        mBaiduMap.setMyLocationConfiguration(configuration);
                        TerminalMapActivity.this.bdLocation = bdLocation;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocationClientOption option = new LocationClientOption();
        // Uses battery-saving mode and bd09ll coordinates, the coordinate type of the map's LatLng
        // values.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("bd09ll");
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(true);
        locationClient.setLocOption(option);
        UiSettings settings = mBaiduMap.getUiSettings();
        //设置罗盘
        settings.setCompassEnabled(true);
        //设置俯视手势
        settings.setOverlookingGesturesEnabled(true);
        // Both values must be non-zero. A point with a latitude of exactly 0, for example, is
        // treated as absent, and a location fix is requested instead.
        if (intent_lat != 0 && intent_lon != 0) {
            LatLng ll = new LatLng(intent_lat, intent_lon);
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build());
            mBaiduMap.animateMapStatus(u, 300);
        } else
            locationClient.start();
    }

    /**
     * 初始化所有View
     */
    private void initView() {
        // getDimension returns pixels as a float, and the cast truncates it.
        map_padd = (int) getResources().getDimension(R.dimen.dp_6);
        tv_phone.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        rl_location.setOnClickListener(this);
        rl_close.setOnClickListener(this);
        ll_map_3d.setOnClickListener(this);
        // Swipes on the top part of the panel expand or collapse the terminal list.
        ll_terminal_top.setOnTouchListener(new TerminalTopTouchListener());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TerminalMapActivity.this.finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new MyOnMenuItemClickListener());
        orgInfoAdapter = new MyAdapter();
        lv_orginfo.setAdapter(orgInfoAdapter);
        lv_orginfo.setOnItemClickListener(new TerminalItemClick());

        // Measured before any marker can be tapped, so marker_margin is ready for the first info
        // window.
        getMarkHeight();
        mBaiduMap = mapView.getMap();

        //普通地图模式
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //设置marker被点击的事件
        mBaiduMap.setOnMarkerClickListener(this);
        // Starting zoom level 11, applied without animation.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(11.0f));
        //设置padd，实质上改变了地图中心位置坐标
        mBaiduMap.setViewPadding(map_padd, 0, 0, map_padd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_map_3d:
                Intent intent = new Intent(this, Map3DActivity.class);
                intent.putExtra("baseIp", baseIp);
                startActivity(intent);
                break;
            case R.id.rl_close:
                arrowAction();
                break;
            case R.id.rl_location:
                // 开始定位
                locationClient.start();
                break;
            case R.id.tv_phone:
                Intent dial = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                dial.setData(Uri.parse("tel:" + tv_phone.getText().toString()));
                startActivity(dial);
                break;
            case R.id.tv_title:
                // Re-centers on the last tapped marker. Before any tap, both fields are 0.
                LatLng ll = new LatLng(markClicked_latitude, markClicked_longitude);
                MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build());
                mBaiduMap.animateMapStatus(u, 300);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sitemap, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 点击标记监听，
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (call != null)
            call.cancel();
        // The index was stored by marker(). It matches the current bean, because batches built
        // from a replaced bean are never added and the map is cleared on each new response.
        int index = marker.getExtraInfo().getInt("index");
        OrgnizationBean.OrganizationListBean organizationListBean = orgnizationBean.getOrganizationList().get(index);
        markClicked_No = organizationListBean.getOrganizationNo();
        // For a non-zero status the state becomes LOAD_FAIL and showGeneralInfo keeps it. rl_close
        // then fetches terminals just as it does from CLOSE, and the result is filtered to alarm
        // terminals.
        if (orgnizationBean.getStatusCount().get(index).getStatus() != 0) {
            arrow_status(TERMINAL_WINDOW.LOAD_FAIL);
            isWarning = true;
        } else {
            isWarning = false;
        }
        System.out.println("------------------->>  orgNo   " + markClicked_No);
        // The 3D entry is shown only for one fixed organization number and hidden for every other
        // one.
        ll_map_3d.setVisibility("8686735".equals(markClicked_No) ? View.VISIBLE : View.GONE);
        // The info window view is inflated once and reused; later taps only change its title.
        if (inflate == null || tv_infowindow_title == null) {
            inflate = View.inflate(getApplicationContext(), R.layout.infowindow, null);
            tv_infowindow_title = inflate.findViewById(R.id.tv_infowindow_title);
        }
        tv_infowindow_title.setText(organizationListBean.getOrganizationName());
        LatLng ll = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        // The negative offset of marker_margin lifts the window above the marker icon.
        InfoWindow info = new InfoWindow(inflate, ll, -marker_margin);
        mBaiduMap.showInfoWindow(info);
        tv_title.setText(organizationListBean.getOrganizationName());
        tv_msg.setText("地址: " + organizationListBean.getAddress() + "\n" + "联系人: " + organizationListBean.getContacts());
        tv_phone.setText(organizationListBean.getContactWay());
        showGeneralInfo(isWarning);
        markClicked_latitude = marker.getPosition().latitude;
        markClicked_longitude = marker.getPosition().longitude;
        LatLng ll1 = new LatLng(markClicked_latitude, markClicked_longitude);
        MapStatusUpdate u1 = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll1).build());
        mBaiduMap.animateMapStatus(u1, 300);
        return false;
    }

    /**
     * 显示终端视图
     */
    private void showGeneralInfo(boolean flag) {
        if (rl_msg.getVisibility() == View.GONE) {
            rl_msg.setVisibility(View.VISIBLE);
        }
        //监听布局是否渲染完毕
        ll_terminal_top.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once per call; each call adds a fresh
                // one.
                ll_terminal_top.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                //必须获取准确的高度，所以必须视图树渲染完毕后调用
                int height = ll_terminal_top.getHeight();
                //以设置地图中间位置坐标
                mBaiduMap.setViewPadding(map_padd, 0, 0, height + map_padd);
                // Collapses the terminal list on every marker tap once layout has run.
                if (ll_terminal_bottom.getVisibility() == View.VISIBLE)
                    ll_terminal_bottom.setVisibility(View.GONE);
            }
        });
        if (!flag)
            //恢复箭头状态
            arrow_status(TERMINAL_WINDOW.CLOSE);
    }

    /**
     * 关闭弹窗
     */
    private void close() {
        //恢复箭头状态
        status = TERMINAL_WINDOW.CLOSE;
        // Status is set directly, not through arrow_status, so tv_detail and the arrow keep their
        // visibility while the panel is hidden. The next marker tap sets them again.
        rl_msg.setVisibility(View.GONE);
        mBaiduMap.setViewPadding(map_padd, 0, 0, map_padd);
        mBaiduMap.hideInfoWindow();
    }

    private class MyOnMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only the refresh item does anything, but true is returned for every item.
            if (item.getItemId() == R.id.menu_refresh)
                refresh();
            return true;
        }
    }

    /**
     * Reads terminals directly, so every change to that list must be followed by
     * notifyDataSetChanged, as getOrgInfo and the handler do.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return terminals.size();
        }

        @Override
        public Object getItem(int position) {
            return terminals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag instead of looking up its
            // views again.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(TerminalMapActivity.this, R.layout.terminalinfo_layout, null);
                holder.tv_building = view.findViewById(R.id.tv_building);
                holder.tv_terminal = view.findViewById(R.id.tv_terminal);
                holder.v_status = view.findViewById(R.id.v_status);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.tv_building.setText(terminals.get(position).getBuildingName());
            holder.tv_terminal.setText(terminals.get(position).getTerminalName());
            String alarmStatus = terminals.get(position).getAlarmStatus();
            // Each alarm code from "00" to "05" selects its own status drawable.
            if ("00".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_normal);
            else if ("01".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_early);
            else if ("02".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_warning);
            else if ("03".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_offline);
            else if ("04".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_circuitbreaker);
            else if ("05".equals(alarmStatus))
                holder.v_status.setBackgroundResource(R.drawable.shape_terminal_shortcircuit);
            return view;
        }

        class ViewHolder {
            TextView tv_building, tv_terminal;
            View v_status;
        }
    }

    /**
     * 监听地址信息详情上下滑动，展开或收起终端列表
     */
    private class TerminalTopTouchListener implements View.OnTouchListener {
        //按下时的rawY
        private float rawY_down = 0;
        /**
         * The swipe threshold is dp_5 in pixels. The field initializer runs when initView
         * constructs the listener.
         */
        private float move = getResources().getDimension(R.dimen.dp_5);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //如果当前状态是关闭、加载中或加载失败，不允许上下滑动
            if (status == TERMINAL_WINDOW.CLOSE || status == TERMINAL_WINDOW.LOADING || status == TERMINAL_WINDOW.LOAD_FAIL) {
                // Returning true consumes the touch even when it is ignored.
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rawY_down = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float rawY = event.getRawY();
                    // The finger's start point is not reset during a move, so every move past the
                    // threshold repeats the call. Example: with a 15 px threshold, a press at 800
                    // and a move to 780 gives 20 > 15, which opens the list.
                    if ((rawY_down - rawY) > move) {
                        showTerminalInfoBottom();
                    }
                    if ((rawY - rawY_down) > move) {
                        hideTerminalInfoBottom();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Opens the list and points the arrow down. hideTerminalInfoBottom is its inverse.
     */
    private void showTerminalInfoBottom() {
        arrow_status(TERMINAL_WINDOW.ARROW_BOTTOM);
        ll_terminal_bottom.setVisibility(View.VISIBLE);
    }

    private void hideTerminalInfoBottom() {
        arrow_status(TERMINAL_WINDOW.ARROW_TOP);
        ll_terminal_bottom.setVisibility(View.GONE);
    }

    private class TerminalItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("organizationName", terminals.get(position).getOrganizationName());
                jsonObject.put("terminalNo", terminals.get(position).getTerminalNo());
                jsonObject.put("terminalName", terminals.get(position).getTerminalName());
                jsonObject.put("terminalType", terminals.get(position).getTerminalType());
            } catch (JSONException e) {
                // A failed put is only logged, and the object is sent with the fields added before
                // the failure.
                e.printStackTrace();
            }
            MainActivity.terminalMapEventSink.success(jsonObject.toString());
            Intent intent = new Intent(TerminalMapActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Handler避免内存泄露
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mWeakReference;

        private MyHandler(Activity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Activity activity = mWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case GETTERMINALMAP_SUCC:
                        // The open panel is closed and the old markers removed before markers are
                        // redrawn from the new data.
                        close();
                        mBaiduMap.clear();
                        // A parse error and a null result both become a null bean and a toast. The
                        // map was just cleared, so no old marker is left to index into it.
                        String json_terminalmap = (String) msg.obj;
                        Gson gson_terminalmap = new Gson();
                        try {
                            orgnizationBean = gson_terminalmap.fromJson(json_terminalmap, OrgnizationBean.class);
                        } catch (JsonSyntaxException e) {
                            orgnizationBean = null;
                        }
                        if (orgnizationBean != null) {
                            // Code 0 with a non-empty list draws markers, code 0 with an empty
                            // list draws nothing, and any other code shows the server's msg.
                            if (orgnizationBean.getCode() == 0) {
                                if (orgnizationBean.getOrganizationList().size() > 0) {
                                    marker();
                                }
                            } else {
                                Toast.makeText(TerminalMapActivity.this, orgnizationBean.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(TerminalMapActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        break;
                    //获取该组织机构下所有的终端信息
                    case GETORGINFO_SUCC:
                        String json_orginfo = (String) msg.obj;
                        v_arrow.clearAnimation();
                        Gson gson_orginfo = new Gson();
                        OrgInfoBean orgInfoBean;
                        try {
                            orgInfoBean = gson_orginfo.fromJson(json_orginfo, OrgInfoBean.class);
                        } catch (JsonSyntaxException e) {
                            orgInfoBean = null;
                        }
                        // A parse failure or a non-zero code falls through to LOAD_FAIL, so the
                        // next rl_close tap retries.
                        if (orgInfoBean != null && orgInfoBean.getCode() == 0) {
                            // With an empty terminal list, terminals stays as getOrgInfo cleared
                            // it, and the list still opens, showing no rows.
                            if (orgInfoBean.getTerminalList().size() > 0) {
                                boolean isWarning = TerminalMapActivity.this.isWarning;
                                terminals.clear();
                                //告警机构只显示告警的终端
                                if (!isWarning) {
                                    terminals.addAll(orgInfoBean.getTerminalList());
                                } else {
                                    List<OrgInfoBean.TerminalListBean> list = new ArrayList<>();
                                    for (OrgInfoBean.TerminalListBean terminal : orgInfoBean.getTerminalList()) {
                                        String alarmStatus = terminal.getAlarmStatus();
                                        // A warning organization keeps only terminals whose status
                                        // is neither "00" nor "03". Example: statuses "00", "02",
                                        // "03" and "05" leave "02" and "05".
                                        if (!"00".equals(alarmStatus) && !"03".equals(alarmStatus)) {
                                            list.add(terminal);
                                        }
                                    }
                                    terminals.addAll(list);
                                }
                                orgInfoAdapter.notifyDataSetChanged();
                            }
                            // Opens the list whether or not any terminals were added.
                            showTerminalInfoBottom();
                        } else {
                            arrow_status(TERMINAL_WINDOW.LOAD_FAIL);
                            Toast.makeText(TerminalMapActivity.this, orgInfoBean != null ? orgInfoBean.getMsg() : "获取终端信息失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GETORGINFO_FAIL:
                        v_arrow.clearAnimation();
                        arrow_status(TERMINAL_WINDOW.LOAD_FAIL);
                        Toast.makeText(TerminalMapActivity.this, "获取终端信息失败", Toast.LENGTH_SHORT).show();
                        break;
                    case GETTERMINALMAP_FAIL:
                        // A failed map load only shows a toast; the existing markers and bean stay
                        // as they were.
                        Toast.makeText(TerminalMapActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Handles taps on rl_close. CLOSE and LOAD_FAIL load the tapped organization's terminals, the
     * two open states toggle the list, and LOADING is ignored so no second request starts.
     */
    private void arrowAction() {
        switch (status) {
            case CLOSE:
                getOrgInfo(markClicked_No);
                break;
            case ARROW_TOP:
                showTerminalInfoBottom();
                break;
            case ARROW_BOTTOM:
                hideTerminalInfoBottom();
                break;
            case LOAD_FAIL:
                getOrgInfo(markClicked_No);
                break;
            case LOADING:
                break;
        }
    }

    private void getMarkHeight() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.marker_tran);
        // Passing 0 for both specs means unspecified, so the measured height is the image's own
        // height.
        imageView.measure(0, 0);
        marker_margin = imageView.getMeasuredHeight();
    }
}
