/*
 * Application subclass that sets up app-wide state when the process starts. The constructor sets
 * the log level to INFO and registers this instance with Global before any lifecycle callback
 * runs. onCreate reads the package version name, creates the ProcessorTransfer singleton and hands
 * this instance to the RemoteProcessor singleton, then logs display metrics. It also derives a
 * scale factor from the screen's shorter side against a 375-unit design width. autoAdaptInitSize
 * returns 0 until onCreate has set that factor.
 */
package com.zalritra.play;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.zalritra.play.core.ProcessorTransfer;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

public final class App extends Application {

    private static final String TAG = "App";
    public String versionName = "";
    public String versionCode = "";

    /**
     * Zero until onCreate runs, so every size scaled before then comes out as 0.
     */
    private float autoPixelScale = 0;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that constructs
     * the App.
     */
    public Handler mainHandler = new Handler();

    public App() {
        LogUtil.changeLogLevel(LogUtil.LogLevel.INFO);
        Global.setmApp(this);
    }


    private void _getVersionInfo() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        // If the package lookup fails, versionName keeps its empty default.
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            this.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.versionCode = "" + System.currentTimeMillis() / 1000 / 10 % 150200000;
        this.versionCode = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.d(TAG, "onCreate, path = " + this.getFilesDir());

        this._getVersionInfo();

        LogUtil.d(TAG, "init, this = " + this + ", versionName = " + this.versionName + ", versionCode = " + this.versionCode);

        ProcessorTransfer.getInstance();
        RemoteProcessor.getInstance().setmApp(this);

        DisplayMetrics metric = this.getResources().getDisplayMetrics();
        int densityDpi = metric.densityDpi;  // 屏幕密度 （120/160/240/320）
        int widthPixels = metric.widthPixels;  // 屏幕宽度（像素）
        int heightPixels = metric.heightPixels;  // 屏幕高度（像素）
        // Converts pixels to density-independent units with 160 dpi as the baseline, e.g. 1080 px
        // at 480 dpi gives 1080 / 3 = 360.
        int widthDip = (int) ((widthPixels + 0.0) / (densityDpi / 160.0));  // 屏幕宽度（dip）
        int heightDip = (int) ((heightPixels + 0.0) / (densityDpi / 160.0));  // 屏幕高度（dip）
        LogUtil.d(TAG, "test_4 densityDpi = " + densityDpi);
        LogUtil.d(TAG, "test_4 widthPixels = " + widthPixels);
        LogUtil.d(TAG, "test_4 heightPixels = " + heightPixels);
        LogUtil.d(TAG, "test_4 widthDip = " + widthDip);
        LogUtil.d(TAG, "test_4 heightDip = " + heightDip);
        LogUtil.d(TAG, "test_4  times = " + (widthPixels + 0.0) / widthDip);

        // Uses the shorter side so the factor is the same in portrait and landscape, e.g. a
        // 1080x1920 screen gives 1080 / 375 = 2.88.
        this.autoPixelScale = (Math.min(widthPixels, heightPixels) + 0.0f) / 375f;
        LogUtil.d(TAG, "this.autoPixelScale = " + this.autoPixelScale);
    }

    public int autoAdaptInitSize(float size) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 14 *
        // 2.88 = 40.32 becomes 40.
        return (int) (size * 1.0f * this.autoPixelScale + 0.5);
    }
}
