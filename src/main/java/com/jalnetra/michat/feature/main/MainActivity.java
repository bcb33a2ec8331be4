/*
 * Starts the app's network services in onCreate before inflating the layout. It then finds or adds
 * the single Nav1Fragment under tag "nav1" and routes home requests and permission results through
 * it.
 */
package com.jalnetra.michat.feature.main;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.fragment.Nav1Fragment;
import com.jalnetra.michat.feature.main.fragment.WebItemFragment;
import com.nortanex.httpclient.apihost.ApiEntryRefresher;

import common.net.HttpClientProvider;

/**
 * 启动页：启动 API 入口层，显示探索标签页。
 */
public class MainActivity extends Activity {
    private Nav1Fragment nav1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(getApplication());
        HttpClientProvider.getInstance();
        ApiEntryRefresher.start();
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager has already restored nav1, so it is reused instead
        // of adding a second copy. commitNow attaches a new one before onCreate returns.
        nav1 = (Nav1Fragment) getFragmentManager().findFragmentByTag("nav1");
        if (nav1 == null) {
            nav1 = new Nav1Fragment();
            getFragmentManager().beginTransaction().add(R.id.fl_main, nav1, "nav1").commitNow();
        }
    }

    /** 回到首页（探索页作首页时为第一个探索页的主页）。 */
    public void backToHome() {
        nav1.showHome();
    }

    /** 权限结果交给各探索页（它们以 Activity 申请权限）。 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every open page receives every result, so each page has to match requestCode itself.
        for (WebItemFragment page : nav1.getOpenPages()) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
