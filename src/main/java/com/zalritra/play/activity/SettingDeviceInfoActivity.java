/*
 * Shows the device page for the connected arm. It has a product image chosen by arm type, a
 * connect button that is visible only while no BLE link exists, and firmware and serial-number
 * lines. Views are built in code by _initBody and _setNav during onCreate. They are refreshed when
 * the remote processor reports a BLE connect or disconnect, or when the local processor reports a
 * controller version change. Each callback posts its view changes to the app's main handler.
 * onResume re-registers the observers and replays the matching callback directly, so the page
 * reflects the link state it finds on return. _setUarmType sizes the product image so its width
 * follows the drawable's aspect ratio at a fixed scaled height.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.local.AbstractLocalMessengerProtocol;
import com.zalritra.play.core.local.LocalMessengerProtocol;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;

public class SettingDeviceInfoActivity extends Activity implements IObserver {

    private static final String TAG = "SettingDeviceInfo";
    private RelativeLayout mRootView;
    /**
     * Kept as fields because the callbacks and onResume update these views after _initBody creates
     * them; until then they are null.
     */
    private TextView linkV;
    private ImageView productV;
    private TextView firmvareVersionV;
    private TextView serialNoV;
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
        @Override
        public void didLocalCtrlVersionChange() {
            // View changes run inside a Runnable posted to the app's main handler, so they execute
            // on that handler's thread after this method returns.
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
                    String localCtrlSoftVersion = LocalProcessor.getInstance().localCtrlApiVersion;
                    // Any type other than UarmType_Swift, including the unknown type, is labeled
                    // Swift Pro.
                    String uarmtype = RemoteProcessor.UarmType.UarmType_Swift == RemoteProcessor.getInstance().curConnectedUarmType ? "Swift" : "Swift Pro";
                    LogUtil.i(TAG, "local Ctrl Soft Version " + localCtrlSoftVersion);
                    // Example: version "3.1.0" on a Swift arm becomes "3.1.0 (Swift)", which is
                    // shown as the firmware label followed by ": V3.1.0 (Swift)".
                    localCtrlSoftVersion = String.format("%s (%s)", localCtrlSoftVersion, uarmtype);

                    String serialno = getResources().getString(R.string.text_user_serialno);
                    String firmware = getResources().getString(R.string.text_user_firmware);
                    firmvareVersionV.setText(firmware + ": V" + localCtrlSoftVersion);
                    // The serial line is the label plus the processor's unique code as is, with no
                    // V prefix.
                    serialNoV.setText(serialno + ": " + LocalProcessor.getInstance().localCtrlUniqueCode);
                }
            });

        }
    };

    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
        @Override
        public void didBleConnectedCentral(BluetoothGatt gatt) {
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
                    // The connect button is invisible while a BLE link exists and visible
                    // otherwise; INVISIBLE keeps its slot in the layout.
                    linkV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }

        @Override
        public void didBleDisconnectCurrentPeripheralWithError(Error error) {
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
                    linkV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.INVISIBLE : View.VISIBLE);

                    String serialno = getResources().getString(R.string.text_user_serialno);
                    String nodevice = getResources().getString(R.string.text_user_nodevice);
                    String firmware = getResources().getString(R.string.text_user_firmware);

                    // Both info lines fall back to the no-device text, so values from a previously
                    // connected arm are replaced.
                    serialNoV.setText(serialno + ": " + nodevice);
                    firmvareVersionV.setText(firmware + ": " + nodevice);
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Re-adds the observers that onPause removed, so updates arrive only while the screen is
        // in the foreground.
        addAllObserver();
        _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
        linkV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.INVISIBLE : View.VISIBLE);

        // Replays the matching callback because link changes during the pause were not observed.
        // The replay only posts work, so the views change when the main handler runs it.
        if (RemoteProcessor.getInstance().bleConnected()) {
            mLocalMessengerProtocol.didLocalCtrlVersionChange();
        } else {
            mRemoteMessengerProtocol.didBleDisconnectCurrentPeripheralWithError(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeAllObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after onPause has already removed both observers, so this is a second removal of
        // the same instances.
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_device_info);
        mRootView = (RelativeLayout) findViewById(R.id.activity_setting_divice_info);
        mRootView.setBackgroundColor(Global.rgba(0x39, 0x39, 0x39, 1.f));
        // onResume adds the same two observers again shortly after, so both calls register the
        // same instances.
        addAllObserver();

        // add ui
        _initBody();
        _setNav();
        // Applies the same visibility rule as the callbacks; it must follow _initBody, which
        // creates linkV.
        linkV.setVisibility(RemoteProcessor.getInstance().bleConnected() ? View.INVISIBLE : View.VISIBLE);
    }

    private void _setNav() {
        // The padding enlarges the tap area around the arrow; the margins below subtract one
        // padding so the arrow itself stays at 19 across and 37 down on the scaled grid.
        final int back_insets = Global.autoAdaptInitSize(15);
        // 返回按钮
        ImageView backV = new ImageView(this);
        mRootView.addView(backV);
        backV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_arrow_back_top_left));
        backV.setPadding(back_insets, back_insets, back_insets, back_insets);
        Global.makeRelativeLayout(backV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(6) + back_insets * 2;
                params.height = Global.autoAdaptInitSize(10) + back_insets * 2;
                params.leftMargin = Global.autoAdaptInitSize(19) - back_insets * 1;
                params.topMargin = Global.autoAdaptInitSize(37) - back_insets * 1;

            }
        });
        backV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 标题
        TextView topTitle = new TextView(this);
        mRootView.addView(topTitle);
        topTitle.setTextColor(Color.WHITE);
        topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        topTitle.setText(this.getResources().getString(R.string.text_user_mydevice));
        topTitle.setTypeface(Global.FONT_Gotham_Book);
        topTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        Global.makeRelativeLayout(topTitle, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(200);
                params.height = Global.autoAdaptInitSize(20);
                params.topMargin = Global.autoAdaptInitSize(30);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
    }


    public void _initBody() {
        // Only the height and top offset are fixed here; _setUarmType supplies the width and
        // applies the picture as the background, not as the image source.
        productV = new ImageView(this);
        mRootView.addView(productV);
        productV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        productV.setBackgroundResource(0);
        Global.makeRelativeLayout(productV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.height = Global.autoAdaptInitSize(220);
                params.topMargin = Global.autoAdaptInitSize(125);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        // Must come after productV is created, since _setUarmType resizes that view; it touches no
        // other view.
        _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);

        linkV = new TextView(this);
        mRootView.addView(linkV);
        linkV.setGravity(Gravity.CENTER);
        linkV.setTextColor(Color.WHITE);
        linkV.setTypeface(Global.FONT_Gotham_Book);
        linkV.setBackgroundResource(R.mipmap.user_btn_connect_unselected);
        linkV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        linkV.setText(this.getResources().getString(R.string.text_home_connect));
        Global.makeRelativeLayout(linkV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(160);
                params.height = Global.autoAdaptInitSize(40);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.topMargin = Global.autoAdaptInitSize(550);
            }
        });

        // Captured so the click listener can pass the Activity as the Intent's context, because
        // inside the anonymous listener this refers to the listener.
        final Activity activity = this;
        linkV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "link link link");
                // Not connected: open the linking page and start scanning; connected: disconnect
                if (!RemoteProcessor.getInstance().bleConnected()) {
                    Intent it = new Intent();
                    it.setClass(activity, LinkingActivity.class);
                    startActivity(it);
                    // Launching the linking page and turning scanning on happen in the same click,
                    // and the scan starts only when no link exists.
                    RemoteProcessor.getInstance().bleScanningOn();
                } else {
                    RemoteProcessor.getInstance().bleDisconnectToPeripheral(null);
                }

            }
        });

        RelativeLayout separateLine = new RelativeLayout(this);
        mRootView.addView(separateLine);
        separateLine.setBackgroundColor(Global.rgba(0xFF, 0xFF, 0xFF, 0.07f));
        Global.makeRelativeLayout(separateLine, new Global.MakeRelativeLayoutParams() {
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = Global.autoAdaptInitSize(15);
                        params.rightMargin = Global.autoAdaptInitSize(15);
                        // The divider sits at 390 scaled, between the product image (top 125 plus
                        // height 220 ends at 345) and the firmware line at 444; unlike the About
                        // screen's divider, these margins are scaled.
                        params.topMargin = Global.autoAdaptInitSize(390);
                        params.height = Global.autoAdaptInitSize(0.5f);
                    }
                }
        );

        firmvareVersionV = new TextView(this);
        mRootView.addView(firmvareVersionV);
        firmvareVersionV.setGravity(Gravity.CENTER);
        firmvareVersionV.setTextColor(Color.WHITE);
        firmvareVersionV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        firmvareVersionV.setTypeface(Global.FONT_Gotham_Light);

        String firware = this.getResources().getString(R.string.text_user_firmware);
        // Both info lines start with the no-device value until a callback fills them in.
        String nodevice = this.getResources().getString(R.string.text_user_nodevice);
        firmvareVersionV.setText(firware + ": " + nodevice);

        Global.makeRelativeLayout(firmvareVersionV, new Global.MakeRelativeLayoutParams() {
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.height = Global.autoAdaptInitSize(16);
                        params.topMargin = Global.autoAdaptInitSize(444);
                    }
                }
        );

        serialNoV = new TextView(this);
        mRootView.addView(serialNoV);
        serialNoV.setGravity(Gravity.CENTER);
        serialNoV.setTextColor(Color.WHITE);
        serialNoV.setTypeface(Global.FONT_Gotham_Light);
        serialNoV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));

        String serialno = this.getResources().getString(R.string.text_user_serialno);
        serialNoV.setText(serialno + ": " + nodevice);

        Global.makeRelativeLayout(serialNoV, new Global.MakeRelativeLayoutParams() {
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.height = Global.autoAdaptInitSize(16);
                        // The serial line sits 42 scaled units below the firmware line at 444, and
                        // each line is 16 high.
                        params.topMargin = Global.autoAdaptInitSize(486);
                    }
                }
        );

        // Uses the same branch as onResume: a live link runs the version callback, otherwise the
        // disconnect one. Both only post work, so the texts are written when the main handler runs
        // the Runnable.
        if (RemoteProcessor.getInstance().bleConnected()) {
            mLocalMessengerProtocol.didLocalCtrlVersionChange();
        } else {
            mRemoteMessengerProtocol.didBleDisconnectCurrentPeripheralWithError(null);
        }

    }

    public void _setUarmType(RemoteProcessor.UarmType uarmType) {
        // A null type makes the switch throw NullPointerException; any value not listed reaches
        // default and leaves the current picture in place.
        switch (uarmType) {
            case UarmType_Swift: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.login_img_swift);
                int width = drawable.getIntrinsicWidth();
                int hight = drawable.getIntrinsicHeight();
                float acthight = Global.autoAdaptInitSize(220);
                // Keeps the drawable's aspect ratio at the scaled height of 220: a 300 by 600
                // drawable gives 300*220/600 = 110. The + 0.f makes the division floating point
                // before the cast truncates the result.
                final int actwidth = (int) ((width * acthight + 0.f) / (hight + 0.f));
                // Applied as the background, so the resource is loaded again here, separately from
                // the drawable measured above.
                productV.setBackgroundResource(R.mipmap.login_img_swift);
                // Only the width is set through updateRelativeLayout; height, top offset and
                // centering were set in _initBody.
                Global.updateRelativeLayout(productV, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params){
                        params.width = actwidth;
                    }
                });
            }
            break;
            case UarmType_Pro: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.login_img_pro);
                int width = drawable.getIntrinsicWidth();
                int hight = drawable.getIntrinsicHeight();
                float acthight = Global.autoAdaptInitSize(220);
                final int actwidth = (int) ((width * acthight + 0.f) / (hight + 0.f));
                productV.setBackgroundResource(R.mipmap.login_img_pro);
                Global.updateRelativeLayout(productV, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params){
                        params.width = actwidth;
                    }
                });
            }
            break;
            // The unknown type shows a generic product picture, sized by the same aspect rule at
            // the same scaled height.
            case UarmType_Unknow: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.user_product_line);
                int width = drawable.getIntrinsicWidth();
                int hight = drawable.getIntrinsicHeight();
                float acthight = Global.autoAdaptInitSize(220);
                final int actwidth = (int) ((width * acthight + 0.f) / (hight + 0.f));
                productV.setBackgroundResource(R.mipmap.user_product_line);
                Global.updateRelativeLayout(productV, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params){
                        params.width = actwidth;
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void addAllObserver() {
        // Registers both observers on the processor singletons; removeAllObserver removes the same
        // two instances.
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(mLocalMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(mLocalMessengerProtocol);
    }
}
