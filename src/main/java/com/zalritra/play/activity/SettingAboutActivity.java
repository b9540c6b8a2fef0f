/*
 * Builds the About settings screen in code on a layout root. The screen has a back button and
 * title, the app icon, the current and latest version lines, a divider, and an update button that
 * opens a store page through the system. Every size and offset passes through
 * Global.autoAdaptInitSize, and each child is placed on the shared root mRootView with
 * Global.makeRelativeLayout. onCreate must set the content view and fetch the root before
 * _initBody and _setNav add children to it. Two messenger observers are registered with the remote
 * and local processors on create and removed on pause and destroy.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

public class SettingAboutActivity extends Activity implements IObserver {

    private static final String TAG = "SettingAboutActivity";
    private RelativeLayout mRootView;
    private TextView latestVersion;
    /**
     * Anonymous subclasses with no overrides, so they react to no messages and only take part in
     * observer registration.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {};
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {};

    @Override
    protected void onPause() {
        super.onPause();
        // onCreate is the only place that adds the observers, so after a pause this screen stays
        // unregistered even once it is resumed.
        removeAllObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after onPause has already removed both observers, so the processors see a second
        // removal of the same instances.
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);
        mRootView = (RelativeLayout) findViewById(R.id.activity_setting_about);
        // Opaque dark grey background; the last argument, 1.f, is the alpha.
        mRootView.setBackgroundColor(Global.rgba(0x39, 0x39, 0x39, 1.f));
        addAllObserver();
        _initBody();
        _setNav();
    }

    private void _setNav() {
        // Padding surrounds the small arrow so the tap target is larger than the drawn image.
        final int back_insets = Global.autoAdaptInitSize(15);
        // 返回按钮
        ImageView backV = new ImageView(this);
        mRootView.addView(backV);
        backV.setImageDrawable(ContextCompat.getDrawable(this, com.zalritra.play.R.mipmap.login_arrow_back_top_left));
        backV.setPadding(back_insets, back_insets, back_insets, back_insets);
        Global.makeRelativeLayout(backV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // Size grows by the padding on both sides while the margins shrink by one padding,
                // so the arrow keeps its place. At a scale of 1, the width is 6+30=36 and the left
                // margin is 19-15=4, which puts the image at 4+15=19.
                params.width = Global.autoAdaptInitSize(6) + back_insets * 2;
                params.height = Global.autoAdaptInitSize(10) + back_insets * 2;
                params.leftMargin = Global.autoAdaptInitSize(19) - back_insets * 1;
                params.topMargin = Global.autoAdaptInitSize(37) - back_insets * 1;

            }
        });
        backV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without setting any result for the caller.
                finish();
            }
        });

        // 标题
        TextView topTitle = new TextView(this);
        mRootView.addView(topTitle);
        topTitle.setTextColor(Color.WHITE);
        topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        topTitle.setText(this.getResources().getString(R.string.text_user_about));
        // The text is centered inside a fixed 200-wide box, and the box is centered horizontally
        // by the rule below.
        topTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        topTitle.setTypeface(Global.FONT_Gotham_Book);
        Global.makeRelativeLayout(topTitle, new Global.MakeRelativeLayoutParams(){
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
        // 图标
        ImageView iconV = new ImageView(this);
        mRootView.addView(iconV);
        iconV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_play));

        Global.makeRelativeLayout(iconV, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(81);
                params.height = Global.autoAdaptInitSize(81);
                params.topMargin = Global.autoAdaptInitSize(136);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        String versionStr = String.format("%s: V%s(%s)", this.getResources().getString(R.string.text_user_currentversion), Global.mApp.versionName, Global.mApp.versionCode);
        // The text shown is the label, a colon, and V plus the version name, e.g. "Current
        // version: V1.2".
        versionStr = String.format("%s: V%s", this.getResources().getString(R.string.text_user_currentversion), Global.mApp.versionName);

        TextView curVerV = new TextView(this);
        mRootView.addView(curVerV);

        curVerV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        curVerV.setTextColor(Color.WHITE);
        curVerV.setText(versionStr);
        curVerV.setGravity(Gravity.CENTER);
        curVerV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(curVerV, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.height = Global.autoAdaptInitSize(16);
                        // Vertical positions are offsets from the root's top and are scaled like
                        // sizes: icon at 136, this line at 303, divider at 359, latest line at
                        // 400, button at 500.
                        params.topMargin = Global.autoAdaptInitSize(303);
                    }
                }
        );

        // 最新版本
        String newVersionStr = String.format("%s: V%s", this.getResources().getString(R.string.text_user_newversion), Global.mApp.versionName);
        latestVersion = new TextView(this);
        mRootView.addView(latestVersion);

        latestVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        latestVersion.setTextColor(Color.WHITE);
        latestVersion.setText(newVersionStr);
        latestVersion.setGravity(Gravity.CENTER);
        latestVersion.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(latestVersion, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.height = Global.autoAdaptInitSize(16);
                        params.topMargin = Global.autoAdaptInitSize(400);
                    }
                }
        );

        // add a line
        RelativeLayout lineV = new RelativeLayout(this);
        mRootView.addView(lineV);
        lineV.setBackgroundColor(Global.rgba(0xFF, 0xFF, 0xFF, 0.07f));
        Global.makeRelativeLayout(lineV, new Global.MakeRelativeLayoutParams(){
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        // Side margins here are raw pixels, while the height goes through the
                        // scale helper.
                        params.leftMargin = 15;
                        params.rightMargin = 15;
                        params.topMargin = Global.autoAdaptInitSize(359);
                        params.height = Global.autoAdaptInitSize(0.5f);
                    }
                }
        );

        // 更新按钮
        final TextView updateV = new TextView(this);
        mRootView.addView(updateV);
        updateV.setGravity(Gravity.CENTER);
        updateV.setTextColor(Color.WHITE);
        // Reuses the sign-out button image as this button's background.
        updateV.setBackgroundResource(R.mipmap.user_btn_sign_out);
        updateV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        updateV.setTypeface(Global.FONT_Gotham_Book);
        updateV.setText(this.getResources().getString(R.string.text_user_update));
        Global.makeRelativeLayout(updateV, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(160);
                params.height = Global.autoAdaptInitSize(40);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.topMargin = Global.autoAdaptInitSize(500);
            }
        });
        updateV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "update update update");
                // A fixed external store web address, opened with a generic VIEW intent so the
                // system picks the app that handles it.
                String url = "https://itunes.apple.com/us/app/play-uarm-controller/id1235531885?l=zh&ls=1&mt=8";
                try {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } catch (Exception e) {

                }
            }
        });
        // The button is built, sized and wired but not shown; INVISIBLE still reserves its space
        // in the layout.
        updateV.setVisibility(View.INVISIBLE);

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
