/*
 * Shows a Baidu map centred on the device, fetches nearby rescue resources from a server and plots
 * them as markers that open a detail window with a straight line and a distance. Creation sets up
 * views and listeners, then asks for fine location permission. One location fix stops the client,
 * starts the compass on the first fix, and posts the coordinates with the access token to the
 * server. The OkHttp callback passes the body to MyHandler, which parses it with Gson on the main
 * thread, clears the map, swaps nearFireMsgList and calls markerTag. markerTag builds marker
 * options on a worker thread and posts them back, and onMarkerClick reads each marker's stored
 * index into the current list.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.map.bean.NearFireResBean;
import com.cyberen.secufire.securityfire.map.bean.OrientationSensor;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.functions.Action1;

/**
 *
 * 进入百度地图界面（利用百度地图API方式）
 * 应急资源模块
 *
 */
public class EmergencyActivity extends AppCompatActivity implements View.OnClickListener, BaiduMap.OnMarkerClickListener {

    /**
     * Coordinates of the latest fix, in the bd09ll type set in location(). Both being zero counts
     * as no real fix and opens the location settings prompt instead of a request.
     */
    private double mLatitude;
    private double mLongitude;

    /**
     * Keeps getContact from sending overlapping requests. It is set before enqueue and cleared in
     * both OkHttp callbacks, which run on the network thread.
     */
    private boolean isLoading=false;

    /**
     * Both values come from the launching Intent extras. baseUrl is joined straight to the
     * endpoint path, so it has to end with a separator for the URL to be well formed.
     */
    private String baseUrl ;
    private String accessToken;

    /**
     * Created once in location() and reused after that; later calls only restart it.
     */
    private LocationClient locationClient ;
    private BaiduMap mBaiduMap;
    /**
     * Compass source. Each reading updates direction and, once a fix exists, redraws the location
     * dot with the new heading.
     */
    private OrientationSensor mOrientationSensor;
    /**
     * Last accepted fix. It stays null until the first listener callback, and that null is what
     * starts the compass only once. onMarkerClick measures distance and draws its line from it.
     */
    private BDLocation bdLocation;
    private float direction = 0;

    /**
     * initFlowLayout appends to these lists, so calling it a second time would duplicate every
     * tag.
     */
    private List<String> buildingTags = new ArrayList<>();
    private List<String> floorTags = new ArrayList<>();

    /**
     * Built during field initialisation, so it binds to the looper of the thread that constructs
     * the activity, the main thread. Results from the OkHttp thread are delivered through it.
     */
    private MyHandler handler=new MyHandler(this);
    /**
     * Message codes for MyHandler. A success message carries the response body string in obj; a
     * failure message carries nothing.
     */
    private static final int GET_CONTACT_SUCC=2;
    private static final int GET_CONTACT_FAIL=3;
    /**
     * Last enqueued request, kept so onDestroy can cancel it. Each getContact call overwrites it.
     */
    private Call call;
    /**
     * Created lazily by markerTag. A single thread runs marker batches one at a time, in the order
     * the fetches arrived.
     */
    private ExecutorService executorService;

    /**
     * Replaced on every successful response. A marker's extraInfo holds an index into this list.
     */
    private List<NearFireResBean.DataBean> nearFireMsgList=new ArrayList<>();

    private MapView mapView;
    private Toolbar toolbar;
    private LinearLayout ll_location, ll_building, ll_contact;
    private RelativeLayout rl_building_msg, rl_building_close, rl_contact_msg, rl_contact_close;
    private TagFlowLayout mFlowLayout;
    private TagFlowLayout mFlowLayoutFloor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Privacy consent for both the location and the map SDK is given before any SDK object is
        // created or initialised.
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("baseUrl");
        accessToken = intent.getStringExtra("accessToken");

        // 在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        // 注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        // The layout is inflated only after SDK initialisation, because it contains the MapView.
        setContentView(R.layout.activity_emergency);
        // Views must be looked up before initEvent attaches listeners and reads the map from
        // mapView.
        initView();
        initEvent();
        // The permission check and the first fix start here, and every network fetch follows from
        // a fix.
        requestLocation(true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(call !=null){
            // A cancelled call stays silent in onFailure.
            call.cancel();
        }
        // The location client, the compass, the map and the marker thread end with the screen.
        if(locationClient!=null) locationClient.stop();
        if(mOrientationSensor!=null) mOrientationSensor.stop();
        // The MapView is told about destruction so it can release its resources together with the
        // activity.
        mapView.onDestroy();
        // shutdownNow keeps queued marker batches from starting after the screen has gone.
        if(executorService!=null) executorService.shutdownNow();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // All ids come from activity_emergency; a missing id would leave a null field and fail in
        // initEvent.
        toolbar=findViewById(R.id.yingji_tbar);
        mapView=findViewById(R.id.yingji_mapView);

        ll_location=findViewById(R.id.ll_yingji_location);
        ll_building=findViewById(R.id.ll_yingji_building);
        rl_building_msg=findViewById(R.id.rl_yingji_building_msg);
        rl_building_close=findViewById(R.id.rl_yingji_building_colse);

        ll_contact=findViewById(R.id.ll_yingji_contact);
        rl_contact_msg=findViewById(R.id.rl_yingji_contact_msg);
        rl_contact_close=findViewById(R.id.rl_yingji_contact_colse);
        mFlowLayout=findViewById(R.id.flowlayout_building);
        mFlowLayoutFloor=findViewById(R.id.flowlayout_floor);
    }

    /**
     * 初始化控件点击监听事件
     */
    private void initEvent() {
        // Fills both tag lists and adapters. It must run only once per activity, because the lists
        // are appended to.
        initFlowLayout();
        ll_location.setOnClickListener(this);
        ll_building.setOnClickListener(this);
        rl_building_msg.setOnClickListener(this);
        rl_building_close.setOnClickListener(this);
        ll_contact.setOnClickListener(this);
        rl_contact_msg.setOnClickListener(this);
        rl_contact_close.setOnClickListener(this);

        // The BaiduMap is taken from the view after setContentView. Every later overlay, location
        // and click call goes through this field.
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        //初始化监听
        mBaiduMap.setOnMarkerClickListener(this);

        // 设置缩放级别
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(11));
        // 设置ViewPadding
        mBaiduMap.setViewPadding(0, 0, 0, 0);

        // The toolbar becomes the action bar, and its navigation icon ends the activity.
        setSupportActionBar(toolbar);
        // 点击导航按钮关闭页面
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 初始化标签布局
     */
    private void initFlowLayout() {
        //该处应该显示建筑物信息，为了方便测试，显示为固定字样
        buildingTags.add("门诊大楼1");
        buildingTags.add("住院部1");
        buildingTags.add("急救中心1");
        buildingTags.add("行政大楼1");
        buildingTags.add("门诊大楼2");
        buildingTags.add("住院部2");
        buildingTags.add("急救中心2");
        buildingTags.add("行政大楼2");
        // One inflater is shared by both adapters below.
        final LayoutInflater mInflater = LayoutInflater.from(this);

        // Each tag is inflated from tv_flowlayout_item with the flow layout as parent but not
        // attached. The view gets its layout params from that parent, and the flow layout adds it
        // itself.
        mFlowLayout.setAdapter(new TagAdapter<String>(buildingTags)
        {
            @Override
            public View getView(FlowLayout parent, int position, String s)
            {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv_flowlayout_item,
                        mFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        });
        // Returning true marks the click as handled. The select listener below is empty, so
        // picking a tag does not change the map.
        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener()
        {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent)
            {
                return true;
            }
        });
        mFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener()
        {
            @Override
            public void onSelected(Set<Integer> selectPosSet)
            {
            }
        });

        // Floor tags follow the same pattern as the building tags: a fixed list, a shared item
        // layout and listeners that do nothing.
        floorTags.add("1F");
        floorTags.add("2F");
        floorTags.add("3F");
        floorTags.add("4F");
        floorTags.add("5F");
        floorTags.add("6F");
        floorTags.add("7F");
        floorTags.add("8F");

        mFlowLayoutFloor.setAdapter(new TagAdapter<String>(floorTags)
        {
            @Override
            public View getView(FlowLayout parent, int position, String s)
            {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv_flowlayout_item,
                        mFlowLayoutFloor, false);
                tv.setText(s);
                return tv;
            }
        });
        mFlowLayoutFloor.setOnTagClickListener(new TagFlowLayout.OnTagClickListener()
        {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent)
            {
                return true;
            }
        });
        mFlowLayoutFloor.setOnSelectListener(new TagFlowLayout.OnSelectListener()
        {
            @Override
            public void onSelected(Set<Integer> selectPosSet)
            {
            }
        });
    }

    /**
     * 定位获取权限
     */
    //先检测是否已经获取权限，如果没有获取，再去申请
    private void requestLocation(final boolean isFirst) {
        // RxPermissions checks the current grant synchronously. When the permission is missing,
        // the request result arrives later in call().
        RxPermissions permissions = new RxPermissions(this);
        if (!permissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {    //没有授权
            permissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    ActivityCompat.shouldShowRequestPermissionRationale(EmergencyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (aBoolean) {    //对号
                        location();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(EmergencyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(EmergencyActivity.this, "该操作需要定位权限", Toast.LENGTH_LONG).show();
                    } else {    //叉号，并且选不再询问
                        openSetting();
                    }
                }
            });
        } else {    //已经授权过了
            // Already granted: the fix starts immediately.
            location();
        }
    }

    /**
     * 定位
     */
    private void location() {
        // Second and later calls come from the location button and only restart the existing
        // client. Its listener stops it again after one fix and fetches the nearby resources
        // again.
        if(locationClient!=null){
            locationClient.start();
            return;
        }
        // Sensor and client are created only on the first call, which the early return above
        // guarantees.
        mOrientationSensor = new OrientationSensor(this);
        mOrientationSensor.setOrientationListener(new OrientationSensor.OrientationSensorListener() {
            @Override
            public void getOrientation(float orientation) {
                direction = orientation;
                // Before the first fix there are no coordinates to pair with the heading, so
                // nothing is drawn.
                if (null != bdLocation) {
                    MyLocationData data = new MyLocationData.Builder().accuracy(bdLocation.getRadius())
                            .direction(direction).latitude(bdLocation.getLatitude())
                            .longitude(bdLocation.getLongitude()).build();
                    mBaiduMap.setMyLocationData(data);
                    MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.NORMAL;
                    // NORMAL mode here, so heading updates redraw the dot without moving the
                    // camera, unlike the FOLLOWING mode set on a fix.
                    mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(locationMode, true, null, 0x223385FF, 0x0));
                }
            }
        });
        try {
            locationClient = new LocationClient(this.getApplicationContext());
            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // 获取一次定位后停止定位
                    locationClient.stop();
                    // The listener's parameter shadows the bdLocation field, so these reads use
                    // the new fix.
                    mLongitude = bdLocation.getLongitude();
                    mLatitude = bdLocation.getLatitude();
                    // A (0, 0) result counts as "location services off". The prompt opens and no
                    // request is sent.
                    if (mLatitude == 0 && mLongitude == 0) {
                        openLocationSetting();
                        return;
                    }
                    // The fetch uses mLongitude and mLatitude, which are set just above, before
                    // the field is updated.
                    getContact();

                    // The field is still null only on the first fix, so the compass starts exactly
                    // once.
                    if (null == EmergencyActivity.this.bdLocation)
                        mOrientationSensor.start();
                    mBaiduMap.setMyLocationEnabled(true);
                    MyLocationData locationData = new MyLocationData.Builder()
                            .accuracy(bdLocation.getRadius())
                            .direction(direction)
                            .latitude(bdLocation.getLatitude())
                            .longitude(bdLocation.getLongitude()).build();
                    // 设置定位数据
                    mBaiduMap.setMyLocationData(locationData);
                    // FOLLOWING mode moves the map to the new fix.
                    MyLocationConfiguration.LocationMode locationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                    mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(locationMode, true, null, 0x223385FF, 0x0));
                    // Stored last, so the null check above and the compass listener see the
                    // previous fix until this point.
                    EmergencyActivity.this.bdLocation = bdLocation;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Options are applied before start() so the first fix already uses them.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); //可选，设置定位模式，默认高精度。//LocationMode.Hight_Accuracy：高精度；//LocationMode. Battery_Saving：低功耗；//LocationMode. Device_Sensors：仅使用设备；
        option.setCoorType("bd09ll"); // 可选，设置返回经纬度坐标类型，默认gcj02。gcj02：国测局坐标；bd09ll：百度经纬度坐标；bd09：百度墨卡托坐标；海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setIgnoreKillProcess(false); // 可选，定位SDK内部是一个service，并放到了独立进程。 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(false)
        option.SetIgnoreCacheException(true); // 忽略缓存异常
        locationClient.setLocOption(option);


        // The fix arrives asynchronously in onReceiveLocation.
        locationClient.start();// 开启定位

        // Compass and overlook gestures are enabled only on the first call, because later calls
        // return early.
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true); // 显示指南针
        uiSettings.setOverlookingGesturesEnabled(true); // 设置地图手势俯视手势
    }

    //跳转到应用权限设置界面
    private void openSetting(){
        // The positive button opens this app's details page in system settings, where the
        // permission can be granted. Cancel and dismiss do nothing.
        new AlertDialog.Builder(this)
                .setMessage("请求授权位置信息权限")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package",
                                EmergencyActivity.this.getApplicationContext().getPackageName(), null));
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }).show();
    }

    //打开提示是否打开位置设置
    private void openLocationSetting() {
        // Nothing in this activity retries when the user comes back from settings; the location
        // button does that.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("开启位置服务，获取精准定位");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * 获取周边联系人信息
     */
    private void getContact() {
        //网络请求需要加loading
        if(isLoading){
            // A fix that arrives while a request is in flight is dropped, not queued.
            return;
        }
        isLoading=true;
        String url = baseUrl+"emegencyMap/v1/getNearRescuePower";
        Log.d("TAG","url: "+url);
        // The body is form-encoded with the token and the coordinates as decimal strings, for
        // example "116.404" and "39.915".
        FormBody formBody = new FormBody.Builder()
                .add("accessToken", accessToken)
                .add("longitude",String.valueOf(mLongitude))
                .add("latitude",String.valueOf(mLatitude))
                .build();
        // A new client is built for each request, with 60 second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60,TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // The call is stored before enqueue so onDestroy can reach it at any point.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading=false;
                // A cancelled call ends without a message; any other failure shows a toast through
                // the handler.
                if(!call.isCanceled()) handler.sendEmptyMessage(GET_CONTACT_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isLoading=false;
                // The body is read in full on the OkHttp thread whatever the HTTP status, and only
                // the string crosses to the main thread.
                handler.sendMessage(Message.obtain(handler,GET_CONTACT_SUCC,response.body().string()));
            }
        });
    }

    /**
     * 插点
     */
    private void markerTag() {
        //在子线程执行
        if (executorService == null) {
            // One reused thread, shut down in onDestroy.
            executorService = Executors.newSingleThreadExecutor();
        }
        // The batch is built from the list as it is now, even if a later fetch replaces the field.
        final List<NearFireResBean.DataBean> nearFireMsgList = this.nearFireMsgList;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Options are only collected here; no map call is made off the main thread.
                List<OverlayOptions> options = new ArrayList<>();
                for (int i = 0; i < nearFireMsgList.size(); i++) {
                    MarkerOptions markerOptions=new MarkerOptions();
                    // Entries missing either coordinate, or with blank values, are skipped. The
                    // index stored below is the list position, not a count of markers, so gaps are
                    // fine. For example, if entry 1 is skipped, entry 2 still stores 2.
                    if(nearFireMsgList.get(i).getLongitude()==null||nearFireMsgList.get(i).getLatitude()==null
                            ||TextUtils.isEmpty(nearFireMsgList.get(i).getLongitude().trim())||TextUtils.isEmpty(nearFireMsgList.get(i).getLatitude().trim())){
                        continue;
                    }
                    // An entry with a non-numeric coordinate is skipped the same way.
                    double  longitude, latitude;
                    try {
                        longitude=Double.parseDouble(nearFireMsgList.get(i).getLongitude().trim());
                        latitude=Double.parseDouble(nearFireMsgList.get(i).getLatitude().trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // LatLng takes latitude first, the reverse of the order the strings were read
                    // in.
                    LatLng point=new LatLng(latitude,longitude);
                    //标注图标
                    BitmapDescriptor bitmapDescriptor= BitmapDescriptorFactory.fromResource(R.mipmap.marker_normal);
                    markerOptions.icon(bitmapDescriptor);
                    //设置点坐标位置
                    markerOptions.position(point);

                    //设置下标
                    Bundle extraInfo=new Bundle();
                    extraInfo.putInt("index",i);
                    markerOptions.extraInfo(extraInfo);
                    //设置标题
                    markerOptions.title(nearFireMsgList.get(i).getResourceName());
                    // The extraInfo set above stores i so onMarkerClick can look the entry up. The
                    // index is only meaningful against the list this batch was built from.
                    options.add(markerOptions);
                }

                // One call adds the whole batch, on the main thread, unless a later fetch has
                // replaced the list. Markers from earlier fetches were removed with their list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(nearFireMsgList==EmergencyActivity.this.nearFireMsgList) mBaiduMap.addOverlays(options);
                    }
                });


            }
        });


    }


    /**
     * 获取两个坐标点直线距离(单位：米)
     *
     * @param local        本地定位点
     * @param to           目标点
     * @return 返回大约的米数
     */
    public Double getDistance(BDLocation local, BDLocation to) {
        // Converts degrees to radians. The spherical law of cosines gives the central angle, and
        // multiplying by the radius gives kilometres.
        double lat1 = (Math.PI / 180) * local.getLatitude();
        double lat2 = (Math.PI / 180) * to.getLatitude();

        double lon1 = (Math.PI / 180) * local.getLongitude();
        double lon2 = (Math.PI / 180) * to.getLongitude();

        //地球半径
        double R = 6378.137;
        // Worked example: two points on the equator 0.01 degrees of longitude apart give
        // acos(cos(1.745e-4)) = 1.745e-4 rad, times 6378.137 = 1.11319 km.
        double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)) * R;
        //小于1千米不做格式化
        if (d < 1) return d * 1000;
        // At 1 km or more, 1.11319 km becomes "1113.19" and then 1113.19. Locale.US keeps the dot
        // separator so Double.valueOf can parse it.
        return Double.valueOf(String.format(Locale.US, "%.2f", d * 1000));
    }


    @Override
    public void onClick(View view) {
        // Each panel's open button and close button share one toggle, so either one flips the
        // panel's visibility.
        switch (view.getId()) {
            case R.id.ll_yingji_location: //定位
                // Starts a new fix, which triggers a new fetch and redraws the markers.
                requestLocation(false);
                break;
            case R.id.ll_yingji_building://楼房建筑工具
            case R.id.rl_yingji_building_colse:
                setVisibleOrHide(rl_building_msg);
                break;
            case R.id.ll_yingji_contact://人员通讯工具1
            case R.id.rl_yingji_contact_colse:
                setVisibleOrHide(rl_contact_msg);
                break;
        }
    }

    /**
     * 设置View的可见与否
     * @param view
     */
    private void setVisibleOrHide(View view) {

        // Anything that is not VISIBLE, including INVISIBLE, is made VISIBLE.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Line from the user's fix to the last clicked marker. Each click replaces it.
     */
    Overlay mPolyline;
    @Override
    public boolean onMarkerClick(Marker marker) {

        // The earlier line is removed before a new one is drawn, so at most one line shows.
        if(mPolyline!=null&&mPolyline.isVisible()){
            mPolyline.remove();
        }
        // A bare BDLocation carries only the marker position, so getDistance can take two
        // BDLocation values.
        BDLocation markerLocation=new BDLocation();
        //需要重新弄一个连接
        markerLocation.setLatitude(marker.getPosition().latitude);
        markerLocation.setLongitude(marker.getPosition().longitude);
        // Measured from the last stored fix, not a fresh one.
        Double distance=getDistance(bdLocation,markerLocation);

        //这里连接起线
        //直线的构造
        LatLng start = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        LatLng end = new LatLng(markerLocation.getLatitude(), markerLocation.getLongitude());
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(start);
        points.add(end);
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(10) //宽度
                .color(0xAAFF0000)//颜色
                .points(points);//坐标点内容
        // The returned overlay is kept so the next click or a tap on the window can remove it.
        mPolyline = mBaiduMap.addOverlay(polylineOptions);

        /**
         * 注册信息，获取信息
         */
        int index=marker.getExtraInfo().getInt("index");
        // The index comes from the extraInfo stored in markerTag.
        String name=nearFireMsgList.get(index).getResourceName();
        // These are read from whatever list is current, and the index was stored by markerTag
        // against that list.
        String leader=nearFireMsgList.get(index).getPrincipal();
        String address=nearFireMsgList.get(index).getAddress();
        String phone=nearFireMsgList.get(index).getPhone();

        //布局的转化为View对象
        View infoWindowView =View.inflate(getApplicationContext(), R.layout.infowindow_near_org,null);
        TextView if_org_tv_title=infoWindowView.findViewById(R.id.tv_if_org_title);
        TextView if_org_tv_leader=infoWindowView.findViewById(R.id.tv_if_org_leader);
        TextView if_org_tv_phone=infoWindowView.findViewById(R.id.tv_if_org_phone);
        TextView if_org_tv_address=infoWindowView.findViewById(R.id.tv_if_org_address);
        TextView if_org_tv_distance=infoWindowView.findViewById(R.id.tv_if_org_distance);



        if_org_tv_title.setText(name);
        if_org_tv_leader.setText("负责人："+leader);
        if_org_tv_phone.setText("  "+phone);
        if_org_tv_address.setText("地址："+address);
        // The distance is printed with Double's default formatting, so values under 1 km show
        // every decimal, such as 556.597...
        if_org_tv_distance.setText("距离你大概有："+distance+"米");

        //定义用于显示该InfoWindow的坐标点
        LatLng pt = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude);
        //创建InfoWindow
        InfoWindow infoWindow = new InfoWindow(infoWindowView,pt,-47);
        //显示InfoWindow
        mBaiduMap.showInfoWindow(infoWindow);
        //点击信息窗口布局，infowindow消失
        infoWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBaiduMap.hideInfoWindow();
                mPolyline.remove();
            }
        });

        return false;
    }

    //以弱引用持有Activity，处理网络请求结果
    class MyHandler extends Handler {
        /**
         * The handler acts only while the referenced activity still exists; a cleared reference
         * drops the message.
         */
        WeakReference<Activity> mWeakReference;

        private MyHandler(Activity activity) {
            mWeakReference =  new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = mWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                   case GET_CONTACT_SUCC:
                       // The body string placed in obj by onResponse.
                       String res= (String) msg.obj;
                       Log.d("TAG", "<--res-->: "+res);
                       Gson gson=new Gson();
                       NearFireResBean nearFireResBean;
                       try {
                           // Malformed JSON is caught and treated as a failed parse.
                           nearFireResBean=gson.fromJson(res,NearFireResBean.class);
                       } catch (JsonSyntaxException e) {
                           nearFireResBean=null;
                       }
                       // This is the code field in the JSON body, not the HTTP status. An empty
                       // body, one that is not this JSON, or one without data is a failure.
                       if(nearFireResBean!=null&&nearFireResBean.getCode()==200&&nearFireResBean.getData()!=null){
                           // The old markers index into the list replaced here.
                           mBaiduMap.clear();
                           nearFireMsgList=nearFireResBean.getData();
                           markerTag();
                       }else {
                           // A bad body and a network failure show the same toast, and the
                           // existing markers stay in place.
                           Toast.makeText(EmergencyActivity.this, "获取附近消防信息失败", Toast.LENGTH_SHORT).show();
                       }
                        break;
                    case GET_CONTACT_FAIL:
                        Toast.makeText(EmergencyActivity.this, "获取附近消防信息失败", Toast.LENGTH_SHORT).show();
                        break;

                }

            }
        }
    }

}
