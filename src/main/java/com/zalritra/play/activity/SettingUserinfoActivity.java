/*
 * Shows the signed-in user's profile rows with a back arrow, a title view and a sign-out button.
 * On resume it refreshes the avatar row from the locally stored avatar or its URL. If
 * Global.toUploadFile holds a file, it uploads it, and on a success code stores that file's bitmap
 * as the new Base64 avatar and redraws the list. The sign-out button posts a signout request
 * carrying the session token, removes seven login keys, sets Global.isActivityExitToHome and
 * closes the screen. Observers are added on create and resume and removed on pause and destroy.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Base64Object;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.view.SettingUserinfoAdaper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingUserinfoActivity extends Activity implements IObserver {

    private static final String TAG = "SettingUserinfoActivity";

    private RelativeLayout mRootView;

    private ListView tableView;
    private SettingUserinfoAdaper settingUserinfoAdaper;


    /**
     * Both protocols override nothing, so registering them adds no behaviour to this screen.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol() {
    };

    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
    };

    @Override
    protected void onResume() {
        super.onResume();
        addAllObserver();

        // Same avatar check as SettingInfoActivity. A cached login_avatar only redraws; otherwise
        // login_avatar_url is downloaded and the list is redrawn in the download's callback. With
        // neither key set, nothing is refreshed.
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String login_avatar = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar");
                String login_avatar_url = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar_url");
                if (login_avatar != null) {
                    if (settingUserinfoAdaper != null)
                        settingUserinfoAdaper.notifyDataSetChanged();
                } else if (login_avatar_url != null) {
                    RemoteProcessor.getInstance().downloadImage(login_avatar_url, new Runnable() {
                        @Override
                        public void run() {
                            if (settingUserinfoAdaper != null)
                                settingUserinfoAdaper.notifyDataSetChanged();
                        }
                    });
                }
            }
        });



        // A pending file is sent once per value: the field is set to null right after the request
        // starts, so a later onResume finds nothing to send.
        if (Global.toUploadFile != null) {

            LogUtil.i(TAG, "Global.toUploadFile = " + Global.toUploadFile);
            // The path is copied now because the response arrives later, after Global.toUploadFile
            // has already been cleared.
            final String path = new String(Global.toUploadFile.getPath());
            LogUtil.i(TAG, "Global.toUploadFile path = " + Global.toUploadFile.getPath());
            LogUtil.i(TAG, "Global.toUploadFile string = " + Global.toUploadFile.toString());

            RemoteProcessor.getInstance().httpCmdUploadAvatar(Global.toUploadFile, new IResponseDict() {
                @Override
                public void didGetResponseJson(final JSONObject jsonObject, Error error) {
                    if (error == null) {

                        // Posted to the main thread because the work below redraws the list
                        // adapter.
                        Global.mApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.i(TAG, "did Get Response Json = " + jsonObject);

                                if (jsonObject != null) {
                                    // Concatenating with "" lets a numeric or a string code pass
                                    // the same test. For example 0 and "0" both become "0" and
                                    // succeed, while a null value becomes "null" and fails.
                                    String code = "" + Global.getValueFromJson(jsonObject, "code");
                                    boolean bSuccess = "0".equals(code);

                                    if (bSuccess) {
                                        // The returned URL is only logged; login_avatar_url is not
                                        // updated from it.
                                        String avvatarUrl = (String) Global.getValueFromJson(jsonObject, "data.avatar");
                                        LogUtil.i(TAG, "avvatarUrl = " + avvatarUrl);


                                        // The local file, not the returned URL, becomes the cached
                                        // avatar. It is stored Base64-encoded under login_avatar,
                                        // which onResume prefers over login_avatar_url. A file that
                                        // no longer decodes leaves the old avatar.
                                        Bitmap bt = BitmapFactory.decodeFile(path);
                                        if (bt == null) {
                                            return;
                                        }
                                        LogUtil.i(TAG, String.format("avvatar width = %d, height = %d = ", bt.getWidth(), bt.getHeight()));
                                        String b64Data = Base64Object.bitmapToBase64(bt);

                                        LocalProcessor.getInstance().entityKeyValueAccessor.put("login_avatar", b64Data);
                                        // Redraws so the avatar row reads the new login_avatar
                                        // value.
                                        settingUserinfoAdaper.notifyDataSetChanged();

                                    }
                                }
                            }
                        });

                    }
                }
            });
            Global.toUploadFile = null;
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
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_userinfo);
        mRootView = (RelativeLayout) findViewById(R.id.activity_setting_userinfo);
        mRootView.setBackgroundColor(Global.rgba(57, 57, 57, 1.0f));

        addAllObserver();

        // _initBody precedes _setNav, so the arrow and title are added after the list and the
        // sign-out button and draw over them.
        _initBody();
        _setNav();
    }

    private void _setNav() {

        // Padding of one inset on each side enlarges the tap area. Width and height grow by two
        // insets and each margin shrinks by one, so the image keeps its scaled size and position.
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
                SettingUserinfoActivity.this.finish();
            }
        });


        TextView titleV = new TextView(this);
        mRootView.addView(titleV);
        titleV.setTextColor(Color.WHITE);
        titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        titleV.setText("");
        titleV.setGravity(Gravity.CENTER);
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


    /**
     * Builds the list with no margins set and, above it, a 160-by-40 sign-out button centered
     * horizontally at a fixed top margin of 500. The button is added after the list, so it draws
     * over the rows.
     */
    public void _initBody() {

        tableView = new ListView(this);
        tableView.setFooterDividersEnabled(false); // 去掉底部的分割线
        tableView.setDividerHeight(0); // 去掉分隔线
        tableView.setSelector(new ColorDrawable()); // 去掉选中底色
        mRootView.addView(tableView);
        Global.makeRelativeLayout(tableView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }

        });


        settingUserinfoAdaper = new SettingUserinfoAdaper(this);
        tableView.setAdapter(settingUserinfoAdaper);


        TextView signOutV = new TextView(this);
        mRootView.addView(signOutV);
        signOutV.setGravity(Gravity.CENTER);
        signOutV.setTextColor(Color.WHITE);
        signOutV.setBackgroundResource(R.mipmap.user_btn_sign_out);
        signOutV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        signOutV.setText(getResources().getString(R.string.text_user_signout));
        signOutV.setTypeface(Global.FONT_Gotham_Book);
        Global.makeRelativeLayout(signOutV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(160);
                params.height = Global.autoAdaptInitSize(40);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.topMargin = Global.autoAdaptInitSize(500);
            }
        });
        // Sends the signout request without waiting for it. The reply is only logged, and the
        // local session is cleared whether or not the server answers.
        signOutV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "sing out sing out");
                String urlPath = Global.server_url + "/api/1.0/signout";
                // Read before the keys are removed below; the header map already holds this value,
                // so clearing the store afterwards does not change the request being built.
                String LC_Session = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");

                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-LC-Session", LC_Session);

                // The request has no body; the session token travels only in the X-LC-Session
                // header.
                RemoteProcessor.getInstance().sendHttp("post", urlPath, headerParams, null, new IResponseDict() {
                    @Override
                    public void didGetResponseJson(JSONObject jsonObject, Error error) {
                        LogUtil.i(TAG, "did Get Response Json = " + jsonObject);

                    }
                });

                // Seven login keys are removed, including both avatar keys, so the avatar check in
                // either settings screen's onResume finds neither key and skips its refresh.
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_object_id");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_session_token");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_email_verified");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_nickname");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_email");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_avatar");
                LocalProcessor.getInstance().entityKeyValueAccessor.removeWithKey("login_avatar_url");

                // SettingInfoActivity's onResume checks this flag and finishes itself when it is
                // true.
                Global.isActivityExitToHome = true;
                SettingUserinfoActivity.this.finish();

            }
        });
    }

    @Override
    public void addAllObserver() {
        // Paired with removeAllObserver; both calls touch the same two protocols.
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().addObserver(mLocalMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        LocalProcessor.getInstance().removeObserver(mLocalMessengerProtocol);
    }


}
