/*
 * Shows one terminal's sensor readings in a grid, loading them over HTTP and letting the user text
 * a summary of them. onCreate reads the terminal and server address from the launching Intent,
 * builds the adapter in setData, then postData fetches the details asynchronously. OkHttp
 * callbacks run off the main thread, so results go through MyHandler, which parses them on the
 * main thread into arraylist and a running summary string. arraylist is shared by the adapter, the
 * parser, the item-click handler and a broadcast receiver that marks one row as alarming. The more
 * button opens a popup whose forward action puts the summary into an SMS draft.
 */
package com.cyberen.secufire.securityfire.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.adapter.TerminaStatusAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//终端设备详情界面
public class TerminalActivity extends Activity implements AdapterView.OnItemClickListener ,View.OnClickListener{

    //标记请求是否正在进行，防止重复提交
    private boolean submitLock = false;
    /**
     * Rebuilt on every tap of the more button; the listeners created with it dismiss that same
     * instance.
     */
    PopupWindow popupWindow;
    private TextView zhuanfa,baocun;
    /**
     * Row list shared by the grid adapter, the parser, MyReceiver and onItemClick; all of them run
     * on the main thread.
     */
    private List<TerminalDetailBean> arraylist=new ArrayList<>();
    private TerminalBean terminalBean;
    private RelativeLayout layout;
    private RelativeLayout fwRootLayout;
    /**
     * Summary built while parsing; each row appends "type value(label)；", and the whole text
     * becomes the SMS body.
     */
    private String message="";
    private RelativeLayout more;
    private TextView titlename;
    private ImageView img_more;
    private TerminaStatusAdapter terminaStatusAdapter;
    private GridView gridView;
    /**
     * Server prefix taken from the Intent; the request path is appended straight to it.
     */
    private String baseIp="";
    /**
     * Message codes passed from the OkHttp callbacks to MyHandler.
     */
    private final int GETTERMINALDETAILSUCC = 0;
    private final int GETTERMINALDETAILFAIL = 1;
    /**
     * Created while the activity is constructed on the main thread, so it handles messages on the
     * main looper.
     */
    private MyHandler handler = new MyHandler(this);
    private MyReceiver receiver = new MyReceiver();
    @Override
    public Resources getResources() {
        // Resetting the configuration to defaults makes the app ignore user settings such as font
        // scale, so text sizes stay fixed.
        Resources res= super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        fwRootLayout = findViewById(R.id.bar);

        //注册广播接收器
        // Not exported where the system allows it, so only this app can send the action.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter("com.ifc.terminactivity.action"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("com.ifc.terminactivity.action"));
        }
        // A missing "termina" extra leaves terminalBean null, and setData and postData both read
        // it.
        if(getIntent()!=null){
            terminalBean= (TerminalBean) getIntent().getSerializableExtra("termina");
            baseIp=getIntent().getStringExtra("baseIp");
        }
        titlename= findViewById(R.id.name);
        layout= findViewById(R.id.layout);
        more= findViewById(R.id.more);
        gridView = findViewById(R.id.gridview);
        img_more= findViewById(R.id.img_more);
        more.setOnClickListener(this);
        setData();
        postData();

    }
    /**
     * Must run before any response arrives, because the success path calls refresh on the adapter
     * created here.
     */
    public void setData(){
        Log.d("NULL===","344444");
        titlename.setText(terminalBean.getTerminal());
        //设置适配器
        terminaStatusAdapter =new TerminaStatusAdapter(TerminalActivity.this,arraylist);
        gridView.setAdapter(terminaStatusAdapter );
        gridView.setOnItemClickListener(this);
    }

    //终端设备详情成功
    private void getTerminalDetailSucc(String json){
        // Only called from MyHandler, so touching views here is done on the main thread.
        Log.e("TAG1",json);
        if(layout.getVisibility()==View.VISIBLE){
            layout.setVisibility(View.GONE);
        }
        // Releases the lock taken in postData so a later request can start.
        submitLock = false;
        // Cleared before parsing so a repeated load replaces the rows instead of adding to them.
        arraylist.clear();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String code = jsonObject.optString("Code");
            // Any other code, or a body that is not valid JSON, leaves the list empty without
            // refreshing the grid.
            if(code.equals("200")){
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if(jsonArray!=null && jsonArray.length()>0){
                    for (int i = 0 ; i< jsonArray.length();i++){
                        TerminalDetailBean terminalDetailBean=new TerminalDetailBean();
                        terminalDetailBean.setStatus(jsonArray.optJSONObject(i).optString("status"));
                        terminalDetailBean.setActualData(jsonArray.optJSONObject(i).optString("actualData"));
                        terminalDetailBean.setSensorType(jsonArray.optJSONObject(i).optString("sensorType"));
                        terminalDetailBean.setUploadTime(jsonArray.optJSONObject(i).optString("uploadTime"));
                        // Status "0" maps to normal, "3" to short circuit, "4" to open circuit,
                        // and anything else to alarm. For example, status "3", type "温度" and value
                        // "25" append "温度 25(短路)；".
                        if(terminalDetailBean.getStatus().equals("0")){
                            message=message+terminalDetailBean.getSensorType()+" "+terminalDetailBean.getActualData()+"(正常)；";
                        }else if(terminalDetailBean.getStatus().equals("3")){
                            message=message+terminalDetailBean.getSensorType()+" "+terminalDetailBean.getActualData()+"(短路)；";
                        }else if(terminalDetailBean.getStatus().equals("4")){
                            message=message+terminalDetailBean.getSensorType()+" "+terminalDetailBean.getActualData()+"(断路)；";
                        }else {
                            message=message+terminalDetailBean.getSensorType()+" "+terminalDetailBean.getActualData()+"(告警)；";
                        }
                        arraylist.add(terminalDetailBean);
                    }
                    // The grid and the terminal bean both receive the same list object.
                    terminaStatusAdapter.refresh(arraylist);
                    terminalBean.setArraylist(arraylist);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //终端详情
    public void postData() {
        // Blocks a second request while one is in flight; the flag is reset only by the success or
        // failure message.
        if (submitLock) {
            return;
        }
        submitLock = true;
        String url = baseIp + "/anxunPro/app/terminalDetail.do?terminalId="+terminalBean.getTerminalId();
        /**
         *发起异步请求
         */

        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Call call = client.newCall(requestBuilder.build());
        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the UI
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络错误
                handler.sendEmptyMessage(GETTERMINALDETAILFAIL);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is posted whatever the HTTP status code is; the "Code" field in the
                // JSON decides success.
                String responseStr = response.body().string();
                handler.sendMessage(Message.obtain(handler, GETTERMINALDETAILSUCC, responseStr));
            }
        });
    }
    /**
     * Turns worker-thread callbacks into main-thread UI updates; the weak reference check drops
     * messages if the activity has already been collected.
     */
    private class MyHandler extends Handler {

        WeakReference<Activity> mWeakReference;
        public MyHandler(TerminalActivity activity) {
            mWeakReference= new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( mWeakReference.get() == null){
                return;
            }
            switch (msg.what) {
                case GETTERMINALDETAILSUCC:
                    String json = (String) msg.obj;
                    getTerminalDetailSucc(json);
                    break;
                case GETTERMINALDETAILFAIL:
                    // Hides the loading layout and releases the request lock so the user can
                    // retry.
                    layout.setVisibility(View.GONE);
                    submitLock = false;
                    Toast.makeText(TerminalActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v){
        showpop();
    }
    /**
     * Inflates a fresh popup on each call and anchors it below the more icon.
     */
    private void showpop(){
        //布局转化
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_termina_layout, null);
        zhuanfa= contentView.findViewById(R.id.zhuanfa);
        baocun= contentView.findViewById(R.id.baocun);
        //弹出框宽高自适应内容
        popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        //转发
        zhuanfa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO,smsToUri);
                // "smsto:" with no number opens an SMS draft with an empty recipient. The "H:m:s"
                // pattern does not pad fields, so 09:05:03 prints as "9:5:3".
                intent.putExtra("sms_body", "单位名称:"+ getIntent().getStringExtra("organizationName")+"，终端:"+terminalBean.getTerminal()+", 设备运行报告("+new SimpleDateFormat("yyyy-MM-dd H:m:s").format(new Date())+"):"+message);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        //保存
        baocun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(TerminalActivity.this,"保存失败",Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });
        // A non-null background, together with outside-touchable, lets a touch outside the popup
        // close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        // 显示在更多按钮下方
        popupWindow.showAsDropDown(findViewById(R.id.img_more));
    }
    /**
     * Reads a serialized terminal list from a fixed file on external storage. Any error, including
     * a missing file or a rejected class, is printed and returns an empty list.
     */
    public List<TerminalBean> getTer(){
        List<TerminalBean> list=new ArrayList<>();
        // Both streams are closed when the read ends, also when it throws.
        try(FileInputStream fileStream=new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ifc/terminal/terminal.txt");
            ObjectInputStream ois = new ObjectInputStream(fileStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class in the stream, including nested element classes, must pass this
                    // check before it is loaded.
                    if (!isTerminalListClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class");
                    }
                    return super.resolveClass(desc);
                }
            }){
            list=(List<TerminalBean>)ois.readObject();
        }catch(Exception e){e.printStackTrace();}
        return list;
    }
    /**
     * Takes a class name as the serialization layer gives it and accepts only primitives and
     * classes in the java.lang, java.util or app packages.
     */
    private static boolean isTerminalListClass(String name){
        String type = name;
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        // After the array brackets are removed, one letter is a primitive type; for example "[I"
        // becomes "I" and is accepted.
        if (type.length() == 1) {
            return true;
        }
        // Object array names look like "[Ljava.lang.String;"; this turns them into
        // "java.lang.String" before the prefix test.
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        return type.startsWith("java.lang.") || type.startsWith("java.util.")
                || type.startsWith("com.cyberen.secufire.securityfire.");
    }
    public void back(View view){
        finish();
    }
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only updates the grid while the
     * activity exists.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent without "position" defaults to 0, so the first row is marked.
            int position = intent.getIntExtra("position",0);
            // A position the list does not hold yet, such as before the data loads, is ignored.
            if (position < 0 || position >= arraylist.size()) {
                return;
            }
            // Sets the row's status to "2", the alarm code, which the adapter then shows on
            // refresh.
            arraylist.get(position).setStatus("2");
            terminaStatusAdapter.refresh(arraylist);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only status "1" is acted on, and only by logging it.
        if (arraylist.get(position).getStatus().equals("1")) {
            Log.e("ter","1");
        }
    }
    @Override
    protected void onDestroy(){
        // Matches the registration in onCreate; leaving it registered would leak this activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
