/*
 * Shows a full-screen LinkingView while a Bluetooth LE link is sought, and closes itself in one of
 * two ways. Either the user taps the view's cancel control, which pauses scanning through
 * RemoteProcessor, or RemoteProcessor reports a connected central to the registered protocol
 * object. That object is added as an observer in onCreate and onResume and removed in onPause and
 * onDestroy, so connection events reach this screen only while it is in the foreground.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalritra.play.R;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.view.LinkingView;

public class LinkingActivity extends Activity implements IObserver, ISetImage {
    private static final String TAG = "LinkingActivity";

    private RelativeLayout mRootView;

    /**
     * Only didBleConnectedCentral is overridden. finish() is posted through the app's main handler
     * rather than called inline, so the activity closes on that handler's thread whichever thread
     * delivers the callback.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
        @Override
        public void didBleConnectedCentral(BluetoothGatt gatt) {
            LogUtil.i(TAG, "linking view finish...");
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        addAllObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause onPause");
        removeAllObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linking);

        mRootView = (RelativeLayout) findViewById(R.id.activity_linking);

        LinkingView linkingBg = new LinkingView(this);
        // The callback changes nothing, so the LinkingView keeps the params that
        // makeRelativeLayout starts it with.
        Global.makeRelativeLayout(linkingBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {

            }
        });
        mRootView.addView(linkingBg);

        linkingBg.cancelV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "linking cancel click");
                // Scanning is paused before the activity finishes. Because onPause then removes
                // the observer, no later connection event reaches this screen.
                RemoteProcessor.getInstance().blePauseScan();
                finish();
            }
        });
        addAllObserver();
    }

    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(this.mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(this.mRemoteMessengerProtocol);
    }

    @Override
    public void setAllImage() {

    }

    @Override
    public void clearAllImage() {

    }
}
