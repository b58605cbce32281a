/*
 * Starts the app's SDKs and passes the activity lifecycle on to them. onCreate saves the activity
 * in a static field that other classes read. It then sets up the data SDK, registers with WeChat,
 * sets up the ad SDK, loads the ads and shows the splash. Each resume starts DataUpload's duration
 * timer and each pause ends it, next to the ad manager and GameUpload hooks. Permission and
 * settings results go on to the waiting download in mDownloadUtils, so that field must be set
 * before those results come back.
 */
package demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import demo.AppSySDK.AppsSySDK;
import demo.AppSySDK.DataUpload;
import demo.Utils.CommonUtils;
import demo.Utils.DownloadUtils;
import demo.game.GameUpload;
import demo.topon.SyAdManager;
import demo.wxapi.WxRegApi;

public class MainActivity extends Activity {

    public static MainActivity m_mainActivity;
    // 等待权限或安装设置结果的下载
    public static DownloadUtils mDownloadUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before any SDK starts, so code that reads MainActivity.m_mainActivity, such
        // as the Umeng events, finds it.
        m_mainActivity = this;
        // 数据 SDK
        AppsSySDK.getInstance().init(this);
        // 注册微信
        WxRegApi.getInstance(this).regToWx();
        // 广告 SDK
        SyAdManager.initSDK(this);
        SyAdManager.loadAdResoures(this);
        SyAdManager.showSplashAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyAdManager.onResume();
        GameUpload.getInstance().onResume();
        DataUpload.getInstance().startDuration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyAdManager.onPause();
        GameUpload.getInstance().onPause();
        // Ending the timer on pause sends the time in the foreground; the tests see this as
        // sdk/userDuration.
        DataUpload.getInstance().endDuration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameUpload.getInstance().onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. A denial or an empty result leaves the download
        // waiting.
        if (requestCode == CommonUtils.Code_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mDownloadUtils.startDownloadApk();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the install is tried again whatever the user chose in
        // the settings.
        if (requestCode == CommonUtils.Code_INSTALLPACKAGES) {
            mDownloadUtils.InstallPackgeAPI28(this);
        }
    }
}
