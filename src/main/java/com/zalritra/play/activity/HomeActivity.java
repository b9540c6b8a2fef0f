/*
 * Builds the app's home screen in code, in layers over a layout root: a fading background layer, a
 * top bar with a settings icon and title, a product picture and title that follow the connected
 * device type, a link button, a second action button and a footer. onCreate builds the views once;
 * onResume restores images, refreshes the link label and product, re-registers observers,
 * redirects to login when no session token is stored, and shows or hides a push dot. BLE connect
 * and disconnect events from RemoteProcessor are posted to the main handler to update the link
 * label and product view. LocalProcessor push updates toggle the dot. Leaving for another screen
 * removes the observers and pauses BLE scanning first.
 */
package com.zalritra.play.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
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
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.global.NSLog;

/**
 * Acts as the screen itself, as the observer registry through IObserver, and as the image owner
 * through ISetImage, so the lifecycle methods can release and restore drawables and listeners.
 */
public class HomeActivity extends Activity implements IObserver,ISetImage {

    final private static String TAG = "HomeActivity";

    /**
     * The root from activity_home. It directly holds brightV, showContainer and the push dot.
     * Every other control lives inside showContainer.
     */
    private RelativeLayout mRootView;
    /**
     * Holds all the controls. It is added after brightV, so it draws above the background layer.
     */
    private RelativeLayout showContainer;
    /**
     * A full-size layer that gets the default background color and fades in on each resume.
     */
    private ImageView brightV;

    private TextView productTitleV;
    private ImageView productV;
    private Button linkV;
    private TextView projectV,teachV;
    private TextView bottomCoV;

    /**
     * The push-notification dot. It is created on demand by _createPoint and may be detached from
     * mRootView while the field stays non-null, which is why its checks use indexOfChild.
     */
    private ImageView  pushPointV;
    /**
     * 用于图片设置
     */
    @Override
    public void setAllImage() {
        if (brightV != null) {

        }
        // This color is reapplied on every resume because clearAllImage resets the background to 0
        // on pause.
        brightV.setBackgroundColor(Global.defaultBgColor());
        if (productV != null) {

        }
        // Button backgrounds are restored here because clearAllImage removes them. projectV reuses
        // the same drawable as linkV below.
        if (linkV != null) {
            linkV.setBackgroundResource(R.drawable.home_v_connect_x);
        }
        if (teachV != null) {
            teachV.setBackgroundResource(R.drawable.home_v_tutorials_x);
        }
        if (projectV != null) {
            projectV.setBackgroundResource(R.drawable.home_v_connect_x);
        }
    }

    /**
     * 用于清理图片
     */
    @Override
    public void clearAllImage() {
        // Passing resource id 0 drops each view's background drawable while the screen is hidden.
        // setAllImage puts them back on resume.
        if (brightV != null) {
            brightV.setBackgroundResource(0);
        }
        // productV is cleared here but setAllImage does not restore it. The _setUarmType call in
        // onResume sets its picture again.
        if (productV != null) {
            productV.setBackgroundResource(0);
        }
        if (linkV != null) {
            linkV.setBackgroundResource(0);
        }
        if (teachV != null) {
            teachV.setBackgroundResource(0);
        }
        if (projectV != null) {
            projectV.setBackgroundResource(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time this screen becomes visible, the shared flag Global.isActivityExitToHome is
        // reset to false.
        Global.isActivityExitToHome=false;

        setAllImage();
        // Fades the background layer from fully transparent to opaque over 2000 ms. setFillAfter
        // keeps it opaque once the animation ends.
        if (brightV != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1.0f);
            alphaAnimation.setDuration(2000);
            alphaAnimation.setFillAfter(true);
            brightV.startAnimation(alphaAnimation);
        }

        if (linkV != null) {
            String connectedStr = getResources().getString(R.string.text_home_connected);
            String noConnectStr = getResources().getString(R.string.text_home_connect);
            // The label is read from the live BLE state here. Connect and disconnect callbacks are
            // missed while paused, because onPause removes the observers.
            String curTitle = (true == RemoteProcessor.getInstance().bleConnected())?connectedStr:noConnectStr;
            linkV.setText(curTitle);
        }

        // Re-registers the observers, pairing with the removeAllObserver call in onPause.
        addAllObserver();

        // Refreshes the product picture and title in case the connected device type changed while
        // another screen was in front.
        _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);

        //未登录 跳转登录
        String loginSessionToken = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");
        LogUtil.i(TAG, "login_session_token = " + (loginSessionToken != null));
        // When no session token is stored, LoginActivity is started on top. The rest of onResume
        // still runs for this activity.
        if (loginSessionToken == null) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }

        LogUtil.i(TAG, "getCurLan = " + Global.getCurLan());

        String loginAvatarUrl = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar_url");
        LogUtil.i(TAG, "loginAvatarUrl = " + loginAvatarUrl);
        // The avatar download is started only when a URL has been stored. Its completion callback
        // does nothing on this screen.
        if (loginAvatarUrl != null) {
            RemoteProcessor.getInstance().downloadImage(loginAvatarUrl,new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        // Re-evaluates the push dot from the stored flag, since updates that arrive while paused
        // are not observed.
        _createPoint();
    }

    @Override
    protected void onPause () {
        super.onPause();
        LogUtil.d(TAG, "onPause onPause");

        // Releases backgrounds and listeners while hidden. onResume restores both.
        clearAllImage();

        removeAllObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Repeats the pause cleanup, so teardown does not depend on onPause having run first.
        clearAllImage();

        removeAllObserver();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Observers are registered before any view exists. The callbacks guard linkV against null.
        addAllObserver();

        mRootView = (RelativeLayout)findViewById(R.id.activity_home);
        mRootView.setBackgroundColor(Global.defaultBgColor());

        // brightV is added before showContainer so that the background layer stays underneath
        // every control.
        brightV = new ImageView(this);
        mRootView.addView(brightV);

        showContainer = new RelativeLayout(this);
        mRootView.addView(showContainer);

        // The empty setParams leaves these two layers with whatever default parameters
        // Global.makeRelativeLayout applies.
        Global.makeRelativeLayout(showContainer, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }
        });

        Global.makeRelativeLayout(brightV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }
        });

        // Order matters: _bodyLoad calls _setUarmType, which needs productV and productTitleV, and
        // _bodyLoad creates them itself before that call.
        _setNav();
        _bodyLoad();
    }

    private void _setNav() {
        // The inset is used both as padding and as a size increase, which enlarges the tap area
        // without moving the icon.
        final int setting_insets = Global.autoAdaptInitSize(15);
        final ImageView userCenter = new ImageView(this);
        showContainer.addView(userCenter);
        userCenter.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_user_center));
        userCenter.setPadding(setting_insets,setting_insets,setting_insets,setting_insets);
        Global.makeRelativeLayout(userCenter, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // The margins subtract the inset and the size adds it on both sides. With an inset
                // of 15 px and a 13 px icon width, the view is 43 px wide and starts 15 px further
                // out, so the icon itself stays at the 18/33 unit position.
                params.rightMargin = Global.autoAdaptInitSize(18)-setting_insets;
                params.topMargin = Global.autoAdaptInitSize(33)-setting_insets;
                params.width=Global.autoAdaptInitSize(13)+setting_insets*2;
                params.height=Global.autoAdaptInitSize(15)+setting_insets*2;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });
        // Holds the activity reference for the anonymous click listener, where "this" would mean
        // the listener.
        final Activity activity = this;
        userCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "user user user");
                Intent intent = new Intent();
                intent.setClass(activity, SettingInfoActivity.class);
                startActivity(intent);
            }
        });

        TextView topV = new TextView(this);
        showContainer.addView(topV);
        topV.setBackgroundResource(R.mipmap.login_top_lines);
        topV.setGravity(Gravity.CENTER);
        topV.setTextColor(Color.WHITE);
        topV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        topV.setText("UARM PLAY");
        Global.makeRelativeLayout(topV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width=Global.autoAdaptInitSize(92);
                params.height=Global.autoAdaptInitSize(22);
                params.topMargin = Global.autoAdaptInitSize(36);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // Letter spacing and typeface are set in a later main-thread message, so they run only
        // after the current setup work, such as onCreate, has returned.
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                topV.setLetterSpacing(0.05f);
                topV.setTypeface(Global.FONT_BankGothicBold);
            }
        });
    }

    /**
     * Picks the picture and title for the given device type and sizes productV to the picture's
     * aspect ratio at a fixed height. The default branch leaves both views unchanged. The method
     * is called from onResume, _bodyLoad and the BLE callbacks.
     */
    public void _setUarmType(RemoteProcessor.UarmType type) {
        switch (type) {
            case UarmType_Unknow: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.user_product_line);
                final int picWidth = drawable.getIntrinsicWidth();
                final int picHeight = drawable.getIntrinsicHeight();
                float actHeight = Global.autoAdaptInitSize(220);
                // Width is scaled from the height to keep the aspect ratio. For a 300 x 600 px
                // drawable and a 440 px height from autoAdaptInitSize(220), the result is 300 *
                // 440 / 600 = 220 px, truncated to an int. The height itself comes from the layout
                // set in _bodyLoad.
                final int actWidth = (int)((picWidth*actHeight+0.0f)/(picHeight+0.0f));
                productV.setBackgroundResource(R.mipmap.user_product_line);
                Global.updateRelativeLayout(productV,new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.width=actWidth;
                    }
                });
                // For an unknown type, the outline picture is shown with an empty title.
                productTitleV.setText("");
                }break;
            case UarmType_Swift: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.login_img_swift);
                final int picWidth = drawable.getIntrinsicWidth();
                final int picHeight = drawable.getIntrinsicHeight();
                float actHeight = Global.autoAdaptInitSize(220);
                final int actWidth = (int)((picWidth*actHeight+0.0f)/(picHeight+0.0f));
                productV.setBackgroundResource(R.mipmap.login_img_swift);
                Global.updateRelativeLayout(productV,new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.width=actWidth;
                    }
                });
                // Each known type sets its own fixed model title under the picture.
                productTitleV.setText("uArm Swift");
                }break;
            case UarmType_Pro: {
                Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.login_img_pro);
                final int picWidth = drawable.getIntrinsicWidth();
                final int picHeight = drawable.getIntrinsicHeight();
                float actHeight = Global.autoAdaptInitSize(220);
                final int actWidth = (int)((picWidth*actHeight+0.0f)/(picHeight+0.0f));
                productV.setBackgroundResource(R.mipmap.login_img_pro);
                Global.updateRelativeLayout(productV,new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.width=actWidth;
                    }
                });
                productTitleV.setText("uArm Swift Pro");
                }break;
            default:
                break;
        }
    }
    /**
     * Creates the body controls in drawing order, wires their click handlers and shows the initial
     * device state. It runs only from onCreate, after showContainer exists.
     */
    private void _bodyLoad() {
        productV = new ImageView(this);
        showContainer.addView(productV);
        productV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The picture is applied as a background by _setUarmType, so FIT_CENTER has no effect on
        // it. The background starts empty.
        productV.setBackgroundResource(0);
        Global.makeRelativeLayout(productV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // The fixed height of 220 units here must match the actHeight used in
                // _setUarmType, or the computed width will distort the picture.
                params.height = Global.autoAdaptInitSize(220);
                params.topMargin = Global.autoAdaptInitSize(120+10);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        productTitleV = new TextView(this);
        showContainer.addView(productTitleV);
        productTitleV.setGravity(Gravity.CENTER);
        productTitleV.setTextColor(Color.WHITE);
        productTitleV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        Global.makeRelativeLayout(productTitleV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width=Global.autoAdaptInitSize(200);
                params.height=Global.autoAdaptInitSize(20);
                params.topMargin=Global.autoAdaptInitSize(362);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                productTitleV.setTypeface(Global.FONT_Gotham_Medium);
            }
        });
        // Shows the device type known at creation time. Later changes come from the BLE callbacks
        // and onResume.
        _setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);

        linkV = new Button(this);
        showContainer.addView(linkV);
        Global.makeRelativeLayout(linkV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Both buttons are anchored to the bottom. This one sits 138 units up and projectV
                // 52 units up, leaving an 86-unit gap for the 46-unit-tall buttons.
                params.bottomMargin = Global.autoAdaptInitSize(40+98);
                params.width=Global.autoAdaptInitSize(291);
                params.height=Global.autoAdaptInitSize(46);
            }
        });
        final Activity activity = this;
        linkV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG,"linkV");
                // When a device is already connected, the button goes straight to MainActivity
                // instead of the linking flow.
                if (true == RemoteProcessor.getInstance().bleConnected()) {
                    _pushMain();
                }else {
                    // Linking needs both the BLE central to be enabled and the coarse location
                    // permission to be granted. Missing either one shows the dialog instead.
                    boolean isEable = RemoteProcessor.getInstance().bleIsCentralEnable();
                    // linking needs BLE on and the coarse location permission granted
                    boolean locationLimit = false;
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        locationLimit = true;
                    }
                    if (isEable && !locationLimit) {
                        // Logs the state of each Bluetooth-related permission before opening the
                        // linking screen.
                        NSLog.i(TAG,"ACCESS_COARSE_LOCATION = "+
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION));
                        NSLog.i(TAG,"BLUETOOTH_PRIVILEGED = "+
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_PRIVILEGED));

                        NSLog.i(TAG,"BLUETOOTH_ADMIN = "+
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN));
                        NSLog.i(TAG,"BLUETOOTH = "+
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH));

                        Intent intent = new Intent();
                        intent.setClass(activity, LinkingActivity.class);
                        activity.startActivity(intent);
                    }else {

                        // The dialog only shows the message and logs the button index. Nothing
                        // here requests the permission or turns BLE on.
                        String enableBleText = HomeActivity.this.getResources().getString(R.string.text_ble_open);
                        new AlertDialog.Builder(activity)
                                .setTitle("")
                                .setMessage(enableBleText)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtil.i(TAG, "which = " + which);
                                    }
                                })
                                .show();
                    }

                }
            }
        });
        // This is the initial label. onResume and the BLE callbacks replace it based on the
        // connection state.
        linkV.setText(this.getResources().getString(R.string.text_home_connect));
        linkV.setTextColor(Color.WHITE);
        linkV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        linkV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                linkV.setTypeface(Global.FONT_Gotham_Book);
            }
        });

        projectV = new Button(this);
        showContainer.addView(projectV);
        Global.makeRelativeLayout(projectV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = Global.autoAdaptInitSize(52);
                params.width=Global.autoAdaptInitSize(291);
                params.height=Global.autoAdaptInitSize(46);
            }
        });
        projectV.setText(this.getResources().getString(R.string.text_home_videos));
        projectV.setTextColor(Color.WHITE);
        projectV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        projectV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        // Removes the observers and pauses scanning before opening BlocklyActivity, matching what
        // _pushMain does for MainActivity.
        projectV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG,"projectV projectV projectV");
                removeAllObserver();
                RemoteProcessor.getInstance().blePauseScan();
                Intent intent = new Intent();
                intent.setClass(activity,BlocklyActivity.class);
                startActivity(intent);
            }
        });
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                projectV.setTypeface(Global.FONT_Gotham_Book);
            }
        });
        // A centered gray footer label 15 units above the bottom edge.
        final TextView bottomV = new TextView(this);
        showContainer.addView(bottomV);
        Global.makeRelativeLayout(bottomV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.height=Global.autoAdaptInitSize(15);
                params.bottomMargin = Global.autoAdaptInitSize(15);
            }
        });
        bottomV.setText("zalritra.cc");
        bottomV.setTextColor(Global.rgba(158,158,158,1.0f));
        bottomV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        bottomV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bottomV.setTypeface(Global.FONT_Gotham_Book);
            }
        });

        // With no horizontal rule, this label sits at the bottom-left of the container.
        final TextView versionV = new TextView(this);
        showContainer.addView(versionV);
        Global.makeRelativeLayout(versionV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.height= Global.autoAdaptInitSize(15);
            }
        });
        versionV.setText("build_"+ Global.mApp.versionName+"_"+ Global.mApp.versionCode);
        versionV.setTextColor(Color.GRAY);
        versionV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        versionV.setText("");
    }

    /**
     * Adds two small test-colored buttons at top margins of 150 and 200 units, leading to
     * MainActivity through _pushMain and to LoginActivity.
     */
    private void _showTestUi() {
        Button toMainBtn = new Button(this);
        toMainBtn.setText("Main");
        toMainBtn.setTextColor(Global.rgba(158,158,158,1.0f));
        toMainBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        toMainBtn.setBackgroundColor(Global.testBgColor());
        showContainer.addView(toMainBtn);
        Global.makeRelativeLayout(toMainBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width=Global.autoAdaptInitSize(80);
                params.height=Global.autoAdaptInitSize(30);
                params.topMargin=Global.autoAdaptInitSize(200);
            }
        });
        toMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this._pushMain();
            }
        });

        Button toLoginBtn = new Button(this);
        toLoginBtn.setText("Login");
        toLoginBtn.setTextColor(Global.rgba(158,158,158,1.0f));
        toLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        toLoginBtn.setBackgroundColor(Global.testBgColor());
        showContainer.addView(toLoginBtn);
        Global.makeRelativeLayout(toLoginBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width=Global.autoAdaptInitSize(80);
                params.height=Global.autoAdaptInitSize(30);
                params.topMargin=Global.autoAdaptInitSize(160-10);
            }
        });
        final Activity activity = this;
        toLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Only the connect and disconnect events react. Both post their work to the main handler
     * because they change views. The scan on/off and restart events are ignored.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
        @Override
        public void didBleScanOn(){
        }
        @Override
        public void didBleScanOff(){
        }
        @Override
        public void didBleConnectedCentral(final BluetoothGatt bltGatt){
            LogUtil.d(TAG,"======================= didBleConnectedCentral");
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (linkV != null) {
                        String connectedStr = HomeActivity.this.getResources().getString(R.string.text_home_connected);
                        linkV.setText(connectedStr);
                    }
                    // Scanning is paused once a device connects, before the product view is
                    // refreshed for the new type.
                    RemoteProcessor.getInstance().blePauseScan();
                    HomeActivity.this._setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
                }
            });
        }
        @Override
        public void didBleDisconnectCurrentPeripheralWithError(final Error error){
            LogUtil.d(TAG,"======================= didBleDisconnectCurrentPeripheralWithError");
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (linkV != null) {
                        String noConnectStr = HomeActivity.this.getResources().getString(R.string.text_home_connect);
                        linkV.setText(noConnectStr);
                    }
                    // After a disconnect, the label goes back to the connect text and the product
                    // view is redrawn from curConnectedUarmType.
                    HomeActivity.this._setUarmType(RemoteProcessor.getInstance().curConnectedUarmType);
                }
            });
        }
        @Override
        public void willBleRestartScan(){
        }
    };

    /**
     * Calls _createPoint on whatever thread LocalProcessor uses to deliver the update, with no
     * post to the main handler.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol(){
        @Override
        public void didLocalPushsUpdated() {
            HomeActivity.this._createPoint() ;
        }
    };

    /**
     * The same two protocol instances are used for adding and removing, so removeAllObserver can
     * match what was added.
     */
    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(mLocalMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(mLocalMessengerProtocol);
    }

    /**
     * Shows the dot only when the stored value for push_latest_id equals "1". A null or any other
     * value removes an attached dot.
     */
    private void _createPoint() {
        String pushUpdate = LocalProcessor.getInstance().entityKeyValueAccessor.get("push_latest_id");
        if ("1".equals(pushUpdate)) {
            // Returns early when the dot is already attached, so repeated calls from onResume and
            // from the push callback do not stack up duplicate dots.
            if (pushPointV != null && mRootView.indexOfChild(pushPointV) >= 0) return;
            pushPointV = new ImageView(mRootView.getContext());
            // The dot is added to mRootView after showContainer, so it draws above every control.
            mRootView.addView(pushPointV);
            pushPointV.setBackgroundResource(R.mipmap.play_list_icon_select_s) ;
            Global.makeRelativeLayout(pushPointV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.width=Global.autoAdaptInitSize(8);
                    params.height=Global.autoAdaptInitSize(8);
                    params.rightMargin = Global.autoAdaptInitSize(15);
                    // Places an 8-unit dot 15 units from the right and 30 from the top, near the
                    // settings icon's corner.
                    params.topMargin = Global.autoAdaptInitSize(30);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });
        }else {
            if (pushPointV != null && mRootView.indexOfChild(pushPointV) >= 0) {
                mRootView.removeView(pushPointV);
            }
        }
    }

    /**
     * Removes the observers and pauses the BLE scan before starting MainActivity, so this screen
     * stops reacting while the next one is in front. onResume adds the observers back.
     */
    private void _pushMain() {
        removeAllObserver();
        RemoteProcessor.getInstance().blePauseScan();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }
}
