/*
 * Shows a fixed three-row user-info settings list whose rows are built entirely in code. Each
 * ViewHolder builds one row as a RelativeLayout with title, name, arrow, avatar, camera badge and
 * bottom divider views, and stores itself as the row's tag for reuse. On each bind, getView
 * resizes the row, clears what the previous position left behind, then reads login_nickname,
 * login_email and login_avatar from LocalProcessor's key-value store and fills row 0 (tall avatar
 * row), row 1 (username) or row 2 (email). Tapping an avatar opens SimpleActivity, and topAvatarV
 * exposes the avatar view of the latest holder built.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jph.simple.SimpleActivity;
import com.zalritra.play.R;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.global.Base64Object;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.widget.XCRoundRectImageView;

import java.util.Map;

public class SettingUserinfoAdaper extends BaseAdapter {
    private static final String TAG = "SettingUserinfoAdaper";
    /**
     * Base row height scaled by Global.autoAdaptInitSize; row 0 is three of these, so with a scale
     * of 1 it is 204 tall while rows 1 and 2 are 68.
     */
    private static int CELL_PER_HEIGHT= Global.autoAdaptInitSize(68);
    private Context mContext;
    /**
     * Overwritten in every ViewHolder constructor, so it refers to the avatar view of whichever
     * holder was built last.
     */
    public XCRoundRectImageView topAvatarV;

    public SettingUserinfoAdaper(Context c){
        this.mContext=c;
    }

    public int getCount() {
        // Always three rows, and positions 0, 1 and 2 match the switch cases in getView.
        return 3;
    }

    public Object getItem(int position) {
        // There is no backing data object; getView reads the values from local storage each time a
        // row is bound.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row gets a holder that builds its own view tree; the holder is kept as the tag so
        // a recycled convertView can get it back below.
        if(convertView ==null){
            viewHolder=new ViewHolder(parent.getContext());
            convertView=viewHolder.baseV;
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // Height is set on every bind, not only on creation, because a recycled row may move
        // between the tall position 0 and the short positions.
        Global.updateViewGroupLayout(viewHolder.baseV, new Global.MakeViewGroupParams() {
            @Override
            public void setParams(ViewGroup.LayoutParams params) {
                params.height = position == 0 ? CELL_PER_HEIGHT * 3 : CELL_PER_HEIGHT;
            }
        });
            /* 以下内容分步骤进行设置 */
        //step 1: clear the old data
        viewHolder.nameV.setBackgroundColor(0);
        // Reset before filling: a recycled row keeps the text, images and avatar visibility of the
        // position it last showed, and rows 1 and 2 set only titleV.
        viewHolder.nameV.setText("");
        viewHolder.titleV.setText("");
        viewHolder.arrowV.setImageDrawable(null);
        viewHolder.avatarV.setImageDrawable(null);
        viewHolder.avatarV.setVisibility(View.INVISIBLE);

        // Read fresh on each bind so edits elsewhere appear after the list refreshes; a null value
        // is concatenated into the title as the text "null".
        String login_nickname = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_nickname");
        LogUtil.i(TAG, "login_nickname = " + login_nickname);
        String login_email = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_email");
        LogUtil.i(TAG, "login_email = " + login_email);
        //step 2: load new data
        switch (position) {
            case 0://头像
                // The arrow drawable is assigned but hidden on the avatar row.
                viewHolder.arrowV.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.login_arrow_edit_profile));
                viewHolder.arrowV.setVisibility(View.INVISIBLE);
                viewHolder.avatarV.setVisibility(View.VISIBLE);
                // The avatar is stored as a Base64 string and decoded to a bitmap; if the key is
                // absent, the bundled default image is shown instead.
                String login_avatar = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_avatar");
                if (login_avatar != null) {
                    Bitmap bmp = Base64Object.base64ToBitmap(login_avatar);
                    viewHolder.avatarV.setImageBitmap(bmp);
                } else {//使用默认图片
                    Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.user_default);
                    viewHolder.avatarV.setImageBitmap(bmp);
                }
                // nameV holds "No name" unless Global.kStringIsEmpty reports the nickname empty,
                // but it is made invisible, so row 0 shows neither.
                viewHolder.nameV.setText("No name");
                viewHolder.nameV.setVisibility(View.INVISIBLE);
                if (!Global.kStringIsEmpty(login_nickname)) {
                    viewHolder.nameV.setText(login_nickname);
                }
                break;
            case 1://用户名
                String username_title = mContext.getResources().getString(R.string.text_user_username);
                // The label comes from string resources, giving text like "<label>: <nickname>".
                viewHolder.titleV.setText(username_title + ": " + login_nickname);

                break;
            case 2://邮箱
                String email_title = mContext.getResources().getString(R.string.text_user_email);
                viewHolder.titleV.setText(email_title + ": " + login_email);
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Inner, not static, so its constructor can assign the adapter's topAvatarV field.
     */
    public class ViewHolder{
        private Context mContext;
        public TextView nameV, titleV;

        public ImageView cameraWizBg;

        public RelativeLayout baseV,bottomLineV;

        public XCRoundRectImageView avatarV;
        public ImageView arrowV;
        private Map info;

        public ViewHolder(final Context context) {
            this.mContext = context;

            // Root of the row and the view getView returns and tags; every other view is a child
            // positioned by RelativeLayout rules.
            this.baseV = new RelativeLayout(context);

            this.bottomLineV = new RelativeLayout(context);
            this.baseV.addView(this.bottomLineV);
            // Divider is a 1-pixel line inset 15 pixels on each side, pinned to the bottom, white
            // at 70% opacity.
            this.bottomLineV.setBackgroundColor(Color.WHITE);
            this.bottomLineV.setAlpha(0.7f);
            Global.makeRelativeLayout(this.bottomLineV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin = 15;
                    params.rightMargin = 15;
                    params.bottomMargin = 0;
                    params.height = 1;
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            });
            /**
             * Make "View.arrowV" center vertical of the cell,
             * with a margin on the right side.
             */
            this.arrowV = new ImageView(context);
            this.baseV.addView(this.arrowV);
            Global.makeRelativeLayout(this.arrowV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.rightMargin =Global.autoAdaptInitSize(30);
                    params.width = Global.autoAdaptInitSize(6);
                    params.height = Global.autoAdaptInitSize(10);

                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            });
            this.nameV = new TextView(context);
            this.baseV.addView(this.nameV);
            // Right margin 65 keeps the name to the left of the arrow, which covers 30 to 36
            // scaled units from the right edge.
            this.nameV.setGravity(Gravity.RIGHT);
            this.nameV.setTextColor(Color.WHITE);
            this.nameV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(16));
            this.nameV.setTypeface(Global.FONT_Gotham_Light);
            Global.makeRelativeLayout(this.nameV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.rightMargin =Global.autoAdaptInitSize(65);
                    params.height = Global.autoAdaptInitSize(20);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            });
            this.titleV = new TextView(context);
            this.baseV.addView(this.titleV);
            // Title and avatar share left margin 40, so on row 0 the avatar sits where the title
            // sits on the other rows.
            this.titleV.setGravity(Gravity.CENTER_VERTICAL);
            this.titleV.setTextColor(Color.WHITE);
            this.titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(14));
            this.titleV.setTypeface(Global.FONT_Gotham_Light);
            Global.makeRelativeLayout(this.titleV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin =Global.autoAdaptInitSize(40);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            });

            this.avatarV = new XCRoundRectImageView(context,null);
            this.baseV.addView(this.avatarV);
            Global.makeRelativeLayout(this.avatarV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin =Global.autoAdaptInitSize(40);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.width= Global.autoAdaptInitSize(70);
                    params.height=Global.autoAdaptInitSize(70);
                }
            });
            // Uses the context the holder was built with to start SimpleActivity.
            this.avatarV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent();
                    it.setClass(context, SimpleActivity.class);
                    context.startActivity(it);
                }
            });
            // 记下头像视图
            topAvatarV = this.avatarV;

            // Badge offsets are measured from the row's top-left corner. In the tall row (height
            // 204 at scale 1) the centered 70-unit avatar spans 40 to 110 across and 67 to 137
            // down, so the 23-unit badge at (85, 115) overlaps its lower-right corner.
            this.cameraWizBg = new ImageView(context);
            this.baseV.addView(this.cameraWizBg);
            this.cameraWizBg.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.login_icon_small_camera_wiz_bg));
            Global.makeRelativeLayout(this.cameraWizBg, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin = Global.autoAdaptInitSize(85);
                    params.topMargin = Global.autoAdaptInitSize(115);
                    params.width = Global.autoAdaptInitSize(23);
                    params.height = Global.autoAdaptInitSize(23);
                }
            });

        }
    }
}
