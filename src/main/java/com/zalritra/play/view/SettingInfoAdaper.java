/*
 * Feeds a settings list with five fixed rows: user profile, device, notifications, help and about.
 * Each row is a Map keyed by the static key strings and built once in _initList. getView recycles
 * row views through ViewHolder, and setInfo fills them from the row's name value and from
 * LocalProcessor's key-value store (avatar, nickname, push flag). onItemClick starts the row's
 * Activity class or opens its URL. mLocalMessengerProtocol rebuilds the rows when pushes change,
 * so the notification dot follows the stored flag.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.activity.SettingAboutActivity;
import com.zalritra.play.activity.SettingDeviceInfoActivity;
import com.zalritra.play.activity.SettingNotificationActivity;
import com.zalritra.play.activity.SettingUserinfoActivity;
import com.zalritra.play.core.local.AbstractLocalMessengerProtocol;
import com.zalritra.play.core.local.LocalMessengerProtocol;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.global.Base64Object;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.widget.XCRoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingInfoAdaper extends BaseAdapter {
    /**
     * One Map per row, in display order; _initList fills it in the constructor and nothing here
     * changes it afterwards.
     */
    private List<Map> infoList;
    /**
     * Map keys shared by _initList, setInfo and onItemClick. Each row built here holds subctrl_key
     * (an Activity class) or openurl_key (a URL string), but never both.
     */
    private static String openurl_key = "openurl_key" ;
    private static String subctrl_key = "subctrl_key";
    private static String title_key = "title_key" ;
    private static String name_key = "name_key" ;
    private Context mContext ;
    /**
     * Stored under name_key; setInfo compares them with equals to decide which extra content a row
     * gets.
     */
    private static String userinfo_value = "userinfo_value" ;
    private static String device_value = "device_value" ;
    private static String notify_value = "notify_value" ;
    private static String help_value = "help_value" ;
    private static String about_value = "about_value" ;

    /**
     * mContext must be set before _initList, because the row titles are read from its resources.
     */
    public SettingInfoAdaper(Context context) {
        this.mContext = context ;
        this._initList();
    }

    /**
     * Row 0 gets an empty title because it shows the avatar and nickname instead. Only the help
     * row uses openurl_key; the other four name an Activity to start.
     */
    private void _initList(){
        infoList = new ArrayList<>();
        Map dict1 = new HashMap() ;
        dict1.put(name_key,userinfo_value) ;
        dict1.put(title_key ,"") ;
        dict1.put(subctrl_key , SettingUserinfoActivity.class) ;
        infoList .add(dict1) ;

        Map dict2 = new HashMap() ;
        dict2.put(name_key,device_value) ;
        dict2.put(title_key ,mContext.getResources().getString(R.string.text_user_myuarm)) ;
        dict2.put(subctrl_key , SettingDeviceInfoActivity.class) ;
        infoList .add(dict2) ;

        Map dict3 = new HashMap() ;
        dict3.put(name_key,notify_value) ;
        dict3.put(title_key ,mContext.getResources().getString(R.string.text_user_notifications)) ;
        dict3.put(subctrl_key,SettingNotificationActivity.class) ;
        infoList .add(dict3) ;

        Map dict4 = new HashMap() ;
        dict4.put(name_key,help_value) ;
        dict4.put(title_key ,mContext.getResources().getString(R.string.text_user_help)) ;
        dict4.put(openurl_key,mContext.getResources().getString(R.string.text_user_helpurl)) ;
        infoList .add(dict4) ;

        Map dict5 = new HashMap() ;
        dict5.put(name_key,about_value) ;
        dict5.put(title_key ,mContext.getResources().getString(R.string.text_user_about)) ;
        dict5.put(subctrl_key,SettingAboutActivity.class) ;
        infoList .add(dict5) ;

    }

    @Override
    public int getCount() {
        return infoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's Map itself, the same object setInfo and onItemClick read.
        return infoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Computed once at class load from the base size 68, scaled by Global.autoAdaptInitSize.
     */
    private static int CELL_PER_HEIGHT = Global.autoAdaptInitSize(68) ;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made only when the list has no view to recycle; otherwise the holder
        // stored in the view's tag is reused.
        ViewHolder viewHolder = null ;
        if (convertView == null){
            viewHolder = new ViewHolder(parent.getContext()) ;
            convertView = viewHolder.baseV ;
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        Map info = this.infoList.get(position) ;
        // The height is set on every bind because a recycled view can move between row 0 and other
        // rows. Position 0 gets CELL_PER_HEIGHT * 3 (room for the 70-size avatar), and every other
        // position gets CELL_PER_HEIGHT.
        Global.updateViewGroupLayout(viewHolder.baseV, new Global.MakeViewGroupParams() {
            @Override
            public void setParams(ViewGroup.LayoutParams params) {
                params.height = position == 0 ? CELL_PER_HEIGHT * 3 : CELL_PER_HEIGHT ;
            }
        });
        viewHolder.setInfo(info);
        return convertView;
    }
    private static final String TAG = "SettingInfoAdaper";

    /**
     * Builds one row's view tree in code and rebinds it to whichever row Map the list hands it.
     */
    public class ViewHolder {
        private Context mContext ;
        public RelativeLayout baseV ;
        public RelativeLayout bottomLineV ;
        public TextView nameV ;
        public TextView titleV ;
        public ImageView arrowV ;
        public XCRoundRectImageView avatarV ;
        private Map info ;

        /**
         * Resets every field to a blank state first, because a reused holder may still show
         * another row's avatar, arrow, name or dot. It then adds content only for the notify and
         * userinfo rows.
         */
        public void setInfo(Map info) {
            this.info = info ;

            String nameValue = (String)info.get(name_key) ;

            nameV.setBackgroundColor(0);
            nameV.setText("");

            titleV.setText((String)info.get(title_key));
            arrowV.setImageDrawable(null);
            avatarV.setImageDrawable(null);
            avatarV.setVisibility(View.INVISIBLE);
            // pushPointV is one adapter-level field, so it is removed only when this row's layout
            // actually contains that view.
            if(pushPointV != null && baseV.indexOfChild(pushPointV) >= 0 ){
                baseV.removeView(pushPointV);
            }
            if(notify_value.equals(nameValue)){
                // Only the exact string "1" shows the dot. A null or any other value leaves the
                // row without one.
                String push_latest_id = LocalProcessor.getInstance().entityKeyValueAccessor.get("push_latest_id") ;
                if("1".equals(push_latest_id)){
                    pushPointV = new ImageView(baseV.getContext()) ;
                    baseV.addView(pushPointV);
                    pushPointV.setBackgroundResource(R.mipmap.play_list_icon_select_s);
                    // An 8x8 dot, vertically centred and pinned 20 from the right edge.
                    Global.makeRelativeLayout(pushPointV, new Global.MakeRelativeLayoutParams() {
                        @Override
                        public void setParams(RelativeLayout.LayoutParams params) {
                            params.width = Global.autoAdaptInitSize(8) ;
                            params.height = Global.autoAdaptInitSize(8) ;
                            params.rightMargin = Global.autoAdaptInitSize(20) ;
                            params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                        }
                    });
                }

            }
            else if(userinfo_value.equals(nameValue)){
                arrowV.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.login_arrow_edit_profile));
                avatarV.setVisibility(View.VISIBLE);
                // The avatar is stored as a Base64 string. When it is null, the bundled
                // user_default image is decoded instead.
                String base64Str = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar") ;
                Bitmap bmp ;
                if(base64Str != null){
                    bmp = Base64Object.base64ToBitmap(base64Str) ;
                    avatarV.setImageBitmap(bmp);
                }else{
                    bmp = BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.user_default) ;
                    avatarV.setImageBitmap(bmp);
                }
                // Placeholder text, replaced only when the stored nickname passes
                // Global.kStringIsEmpty as non-empty.
                nameV.setText("No name");
                String login_nickname = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_nickname") ;
                LogUtil.i(TAG,"login_nickname = " + login_nickname);
                if(!Global.kStringIsEmpty(login_nickname)){
                    nameV.setText(login_nickname);
                }
            }

        }

        /**
         * Children are added to baseV in order, so later ones draw over earlier ones where they
         * overlap.
         */
        public ViewHolder(Context context) {
            this.mContext = context ;
            baseV = new RelativeLayout(context) ;
            bottomLineV = new RelativeLayout(context) ;
            baseV.addView(bottomLineV);
            bottomLineV.setBackgroundColor(Color.WHITE);
            bottomLineV.setAlpha(0.7f);
            Global.makeRelativeLayout(bottomLineV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // These margins and the 1-pixel height are raw pixels, not passed through
                    // Global.autoAdaptInitSize like the other sizes.
                    params.leftMargin = 15 ;
                    params.rightMargin = 15 ;
                    params.bottomMargin = 0 ;
                    params.height = 1 ;
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                }
            });
            this.arrowV = new ImageView(context) ;
            baseV.addView(arrowV);
            Global.makeRelativeLayout(this.arrowV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // The arrow is 6 wide and sits 30 from the right, so nameV's right margin of
                    // 65 keeps the text clear of it.
                    params.rightMargin = Global.autoAdaptInitSize(30) ;
                    params.width = Global.autoAdaptInitSize(6) ;
                    params.height = Global.autoAdaptInitSize(10) ;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                }
            });
            nameV = new TextView(context) ;
            baseV.addView(nameV);
            nameV.setGravity(Gravity.RIGHT);
            nameV.setTextColor(Color.WHITE);
            nameV.setTypeface(Global.FONT_Gotham_Light);
            nameV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
            Global.makeRelativeLayout(nameV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.rightMargin = Global.autoAdaptInitSize(65) ;
                    params.height = Global.autoAdaptInitSize(20) ;
                    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                }
            });
            titleV = new TextView(context) ;
            baseV.addView(titleV);
            titleV.setGravity(Gravity.CENTER_VERTICAL);
            titleV.setTextColor(Color.WHITE);
            titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            titleV.setTypeface(Global.FONT_Gotham_Light);
            Global.makeRelativeLayout(titleV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // The title and the avatar share the same left margin of 40. Row 0 has an
                    // empty title, so only the avatar shows there.
                    params.leftMargin = Global.autoAdaptInitSize(40) ;
                    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                }
            });

            this.avatarV =  new XCRoundRectImageView(context,null);
            baseV.addView(avatarV);
            Global.makeRelativeLayout(avatarV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin = Global.autoAdaptInitSize(40) ;
                    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                    params.width = Global.autoAdaptInitSize(70) ;
                    params.height = Global.autoAdaptInitSize(70) ;
                }
            });

        }
    }

    /**
     * On didLocalPushsUpdated it calls notifyDataSetChanged, which reruns getView and setInfo so
     * the dot matches the current push_latest_id.
     */
    public LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol(){
        @Override
        public void didLocalPushsUpdated() {
            notifyDataSetChanged();
        }
    };
    /**
     * Shared by all holders; it refers to the dot view created most recently.
     */
    ImageView pushPointV ;
    /**
     * position is used directly as an index into infoList.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map info = this.infoList.get(position);
        Object classStr = info.get(SettingInfoAdaper.subctrl_key);
        //inner activity
        if (classStr != null && classStr.toString().contains("Activity")) {
            Intent it = new Intent();
            Class toActivity = (Class) classStr;
            it.setClass(mContext, toActivity);
            mContext.startActivity(it);
        }
        //out app
        String openurl = (String) info.get(SettingInfoAdaper.openurl_key);
        if (openurl != null) {
            // Any exception from parsing or launching is caught and ignored, for example
            // ActivityNotFoundException when no app handles ACTION_VIEW. The tap then does
            // nothing.
            try {
                Uri uri = Uri.parse(openurl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
            } catch (Exception e) {
            }
        }

    }
}
