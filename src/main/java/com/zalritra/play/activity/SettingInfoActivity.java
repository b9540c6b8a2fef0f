/*
 * Shows a settings list on a dark background with a back arrow, and keeps the list in step with
 * the locally stored avatar. onCreate builds the list first, then the nav, then registers
 * observers. onResume registers them again and asks RemoteProcessor for pushes. It then either
 * closes the screen when Global.isActivityExitToHome is set or refreshes the avatar row. onPause
 * and onDestroy remove the same three observers that addAllObserver adds.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import com.zalritra.play.view.SettingInfoAdaper;

public class SettingInfoActivity extends Activity implements IObserver {

    /**
     * Assigned in onCreate and set back to null in onDestroy, so between those calls it points at
     * the most recently created instance.
     */
    public static SettingInfoActivity mSettingInfoActivity;

    private static final String TAG = "SettingInfoActivity";

    private RelativeLayout mRootView;

    private ImageView avatarV;
    private ListView tableView;
    private SettingInfoAdaper settingInfoAdaper;


    /**
     * Registered with LocalProcessor next to the adapter's own protocol; its push callback is
     * empty, so push updates do not redraw this screen.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
        @Override
        public void didLocalPushsUpdated() {
        }
    };

    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i(TAG, "onNewIntent调用");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "on Resume");
        addAllObserver();
        RemoteProcessor.getInstance().getPush();

        // The sign-out handler in SettingUserinfoActivity sets this flag to true; while it is
        // true, this screen closes on resume instead of refreshing.
        if (Global.isActivityExitToHome) {
            finish();
        } else {
            // Posting defers the avatar check until the main thread has finished the current
            // lifecycle callback. A cached avatar under login_avatar wins and only redraws. When
            // that key is absent, login_avatar_url is downloaded and the list is redrawn in the
            // download's callback. With neither key set, nothing is refreshed.
            Global.mApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String login_avatar = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar");
                    String login_avatar_url = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar_url");
                    if (login_avatar != null) {
                        if (settingInfoAdaper != null)
                            settingInfoAdaper.notifyDataSetChanged();
                    } else if (login_avatar_url != null) {
                        RemoteProcessor.getInstance().downloadImage(login_avatar_url, new Runnable() {
                            @Override
                            public void run() {
                                if (settingInfoAdaper != null)
                                    settingInfoAdaper.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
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
        mSettingInfoActivity = null;
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blockly_ask);

        this.mSettingInfoActivity = this;

        mRootView = (RelativeLayout) findViewById(R.id.activity_blockly_ask);
        mRootView.setBackgroundColor(Global.rgba(57, 57, 57, 1.0f));

        // _initBody must run before addAllObserver, which reads
        // settingInfoAdaper.mLocalMessengerProtocol and would throw on a null adapter. It also
        // runs before _setNav, so the back arrow is added to the RelativeLayout later and draws
        // above the list.
        _initBody();
        _setNav();

        addAllObserver();
    }

    private void _setNav() {

        // The inset is padding on every side of the arrow. It is added twice to the width and
        // height and subtracted once from each margin. The image therefore keeps its scaled
        // 6-by-10 size at the scaled 19, 37 offset, while the tappable box grows by one inset on
        // each side.
        final int back_insets = Global.autoAdaptInitSize(15.0f);

        ImageView navLeftV = new ImageView(this);
        mRootView.addView(navLeftV);
        navLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_arrow_back_top_left));
        navLeftV.setPadding(back_insets, back_insets, back_insets, back_insets);
        Global.makeRelativeLayout(navLeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(6.0f) + back_insets * 2;
                params.height = Global.autoAdaptInitSize(10.0f) + back_insets * 2;
                params.leftMargin = Global.autoAdaptInitSize(19.0f) - back_insets * 1;
                params.topMargin = Global.autoAdaptInitSize(37.0f) - back_insets * 1;
            }
        });
        navLeftV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingInfoActivity.this.finish();
            }
        });

    }

    private void _initBody() {
        tableView = new ListView(this);
        tableView.setFooterDividersEnabled(false); // 去掉底部的分割线
        tableView.setDividerHeight(0); // 去掉分隔线
        // An empty ColorDrawable replaces the default pressed-row highlight.
        tableView.setSelector(new ColorDrawable());
        mRootView.addView(tableView);
        Global.makeRelativeLayout(tableView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }

        });

        settingInfoAdaper = new SettingInfoAdaper(this);
        tableView.setAdapter(settingInfoAdaper);
        // Row clicks are passed unchanged to the adapter, which decides what each position does.
        tableView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    android.view.View view, int position, long id) {
                settingInfoAdaper.onItemClick(parent, view, position, id);
            }
        });

    }

    @Override
    public void addAllObserver() {
        // The adapter's own local protocol is registered too, so settingInfoAdaper must already
        // exist when this runs.
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(mLocalMessengerProtocol);
        LocalProcessor.getInstance().addObserver(settingInfoAdaper.mLocalMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        // Removes exactly the three registrations made in addAllObserver.
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(mLocalMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(settingInfoAdaper.mLocalMessengerProtocol);
    }

}
