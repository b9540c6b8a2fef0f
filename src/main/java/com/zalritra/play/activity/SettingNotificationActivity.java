/*
 * Shows the user's notifications in a list under a back arrow and a centered title. The list is
 * redrawn whenever LocalProcessor reports that local pushes changed. Each resume registers the
 * observers, writes "0" to the stored push_latest_id and asks RemoteProcessor for pushes. Pause
 * and destroy remove the same two observers. The adapter is created in _initBody and drawn once
 * right after it is attached.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.zalritra.play.view.SettingNotificationAdaper;

public class SettingNotificationActivity extends Activity implements IObserver {

    private RelativeLayout mRootView;

    private ListView tableView;

    /**
     * Created in _initBody; the local observer below dereferences it with no null check.
     */
    public SettingNotificationAdaper settingNotificationAdaper;

    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
        // Runs when LocalProcessor reports updated pushes, and only tells the list to re-read the
        // adapter's data.
        @Override
        public void didLocalPushsUpdated() {
            settingNotificationAdaper.notifyDataSetChanged();
        }
    };

    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
    };


    @Override
    protected void onResume() {
        super.onResume();
        addAllObserver();
        // Written before getPush so that call, and any observer reacting to it, sees "0" rather
        // than the value left by an earlier visit.
        LocalProcessor.getInstance().entityKeyValueAccessor.put("push_latest_id", "0");
        RemoteProcessor.getInstance().getPush();

    }

    @Override
    protected void onPause() {
        super.onPause();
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

        setContentView(R.layout.activity_setting_notify);
        mRootView = (RelativeLayout) findViewById(R.id.activity_setting_notify);
        mRootView.setBackgroundColor(Global.rgba(57, 57, 57, 1.0f));

        // Registration comes before _initBody, and the adapter that the local callback refreshes
        // is created just after it.
        addAllObserver();

        // _setNav runs after _initBody, so the arrow and title are added later and draw above the
        // list.
        _initBody();
        _setNav();
    }

    private void _setNav() {

        // Same inset arithmetic as the other settings screens. Padding on all sides enlarges the
        // tap area, while the width, height and margin adjustments keep the arrow image at its
        // scaled 6-by-10 size and 19, 37 position.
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
                SettingNotificationActivity.this.finish();
            }
        });


        TextView titleV = new TextView(this);
        mRootView.addView(titleV);
        titleV.setTextColor(Color.WHITE);
        titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        titleV.setText(getResources().getString(R.string.text_user_notifications));
        titleV.setGravity(Gravity.CENTER);
        titleV.setTypeface(Global.FONT_Gotham_Book);
        // The title sits in a 200-by-20 box centered horizontally with its top at 30, so it ends
        // at 50 in the unscaled units given to autoAdaptInitSize.
        Global.makeRelativeLayout(titleV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(200);
                params.height = Global.autoAdaptInitSize(20);
                params.topMargin = Global.autoAdaptInitSize(30);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

    }

    private void _initBody() {
        tableView = new ListView(this);
        tableView.setFooterDividersEnabled(false); // 去掉底部的分割线
        tableView.setDividerHeight(0); // 去掉分隔线
        tableView.setSelector(new ColorDrawable());
        mRootView.addView(tableView);
        Global.makeRelativeLayout(tableView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // A top margin of 64 starts the list below the title's box, which spans 30 to 50
                // unscaled, so the first rows are not hidden under the header.
                params.topMargin = Global.autoAdaptInitSize(64.0f);
            }

        });

        settingNotificationAdaper = new SettingNotificationAdaper(this);
        tableView.setAdapter(settingNotificationAdaper);
        // Row clicks are passed unchanged to the adapter.
        tableView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    android.view.View view, int position, long id) {
                settingNotificationAdaper.onItemClick(parent, view, position, id);
            }
        });
        // Draws the list once right after the adapter is attached, before any push update has
        // arrived.
        settingNotificationAdaper.notifyDataSetChanged();


    }

    @Override
    public void addAllObserver() {
        // Paired with removeAllObserver; the two calls touch the same two protocols.
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(mLocalMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(mLocalMessengerProtocol);
    }


}
