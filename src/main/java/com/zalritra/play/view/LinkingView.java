/*
 * Fills the screen with a device-picking panel: a background image, a status label, a list of
 * scanned BLE devices and a cancel button. The constructor registers a RemoteProcessor observer,
 * builds the views, then starts scanning. Scan callbacks set the status text, and each discovery
 * posts a refresh of the BleLinkingAdapter to the main handler, which makes the adapter re-read
 * the scan list. The observer stays registered with the RemoteProcessor instance until
 * removeAllObserver is called from outside this class.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Map;

public class LinkingView extends RelativeLayout implements IObserver {
    private final static String TAG = "LinkingView";
    private BleLinkingAdapter bleLinkingAdapter;
    public Button cancelV;
    private TextView connectingLabel;
    public ListView tableView;
    public LinkingView(Context context) {
        super(context);
        // The observer is registered before the views exist, so callbacks can arrive while
        // connectingLabel and bleLinkingAdapter are still null; the handlers check for that.
        addAllObserver();
        initSubviews();
        setBackgroundColor(Global.defaultBgColor());
        // Scanning starts only after the list and its adapter are in place, so discoveries have a
        // list to refresh.
        RemoteProcessor.getInstance().bleScanningOn();
    }
    public void initSubviews() {
        ImageView bg = new ImageView(getContext());
        bg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.home_link_words));
        addView(bg);
        Global.makeRelativeLayout(bg, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params){
                // The background image is sized 375 by 667 through autoAdaptInitSize, the same
                // function used for every size in this panel.
                params.width = Global.autoAdaptInitSize(375);
                params.height = Global.autoAdaptInitSize(667);
            }
        });
        //初始化 UI
        cancelV = new Button(getContext());
        addView(cancelV);
        Global.makeRelativeLayout(cancelV, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.bottomMargin = Global.autoAdaptInitSize(42);
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.addRule(CENTER_HORIZONTAL);
            }
        });
        cancelV.setText(getResources().getString(R.string.text_home_cancel));
        cancelV.setTextColor(Color.WHITE);
        cancelV.setTypeface(Global.FONT_Gotham_Book);
        cancelV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        cancelV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        cancelV.setBackgroundResource(R.drawable.home_linking_v_cancel_x);

        // A click listener makes the panel clickable, so taps on its empty areas are consumed here
        // instead of reaching views behind it.
        this.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "self click");
            }
        });

        connectingLabel = new TextView(getContext());
        addView(connectingLabel);
        Global.makeRelativeLayout(connectingLabel, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params){
                params.height = Global.autoAdaptInitSize(20);
                params.bottomMargin = Global.autoAdaptInitSize(134);
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(ALIGN_PARENT_BOTTOM);
            }
        });
        connectingLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        connectingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        connectingLabel.setTextColor(Color.WHITE);
        connectingLabel.setText(getResources().getString(R.string.text_home_searching));
        connectingLabel.setTypeface(Global.FONT_Gotham_Light);

        tableView = new ListView(getContext());
        tableView.setBackgroundColor(Global.rgba(54, 54, 54, 1));
        addView(tableView);
        // The adapter has no data until its first notifyDataSetChanged, which happens on the first
        // discovery, so the list starts empty.
        bleLinkingAdapter = new BleLinkingAdapter(getContext());
        tableView.setAdapter(bleLinkingAdapter);
        Global.makeRelativeLayout(tableView, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params){
                params.height = Global.autoAdaptInitSize(294);
                params.topMargin = Global.autoAdaptInitSize(210);
                params.leftMargin = Global.autoAdaptInitSize(30);
                params.rightMargin = Global.autoAdaptInitSize(30);
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(ALIGN_PARENT_TOP);
            }
        });
    }
    /**
     * Only the scan and discovery callbacks used by this panel are overridden; the abstract base
     * supplies the rest.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol(){
        @Override
        public void willBleStartScan(){
            if(connectingLabel != null) connectingLabel.setText(getResources().getString(R.string.text_home_searching));
        }

        @Override
        public void willBlePauseScan(){
            // A paused scan also shows the searching text, so the label never reports a pause.
            if(connectingLabel != null) connectingLabel.setText(getResources().getString(R.string.text_home_searching));
        }

        @Override
        public void willBleRestartScan(){
            // A restart shows the same text as a pause.
            willBlePauseScan();
        }

        @Override
        public void willBleConnectToPeripherals(BluetoothLeDevice iBluetoothLeDevice){

        }

        @Override
        public void didBleDiscoverToPeripherals(BluetoothLeDevice peripheral, Map advertisementData, int rssi){
            LogUtil.i(TAG, "did Ble Discover To Peripherals peripheral = " + peripheral);
            LogUtil.i(TAG, "total count = " + RemoteProcessor.getInstance().bleScanneds().size());
            // The refresh is posted to the main handler so that notifyDataSetChanged and the
            // redraw it triggers run there, whatever thread delivered the discovery.
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(bleLinkingAdapter != null) {
                        LogUtil.i(TAG, "bleLinkingAdapter notifyDataSetChanged");
                        bleLinkingAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void addAllObserver(){
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver(){
        // Detaches the same protocol instance that addAllObserver registered.
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
    }

}
