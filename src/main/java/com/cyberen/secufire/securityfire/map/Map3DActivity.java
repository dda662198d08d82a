/*
 * Shows a toolbar and a WebView that loads a demo page under the address passed in the "baseIp"
 * extra, with JavaScript enabled. The toolbar's navigation button closes the screen.
 */
package com.cyberen.secufire.securityfire.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyberen.secufire.securityfire.R;

public class Map3DActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_3d);
        Intent intent=getIntent();
        // The extra is joined directly to a path that starts with a slash, so it is expected to
        // hold the scheme and host without a trailing slash.
        String baseUrl=intent.getStringExtra("baseIp");
        Toolbar tbar=findViewById(R.id.tbar);
        setSupportActionBar(tbar);
        // 点击导航按钮关闭页面
        tbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView=findViewById(R.id.webview_map_3d);
        webView.loadUrl(baseUrl+"/anxunPro/demo/cyberen.html");
        //获取WebSettings对象
        WebSettings webSettings=webView.getSettings();
        //支持js
        webSettings.setJavaScriptEnabled(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
