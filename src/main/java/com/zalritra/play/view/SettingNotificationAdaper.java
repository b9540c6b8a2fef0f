/*
 * Lists stored push notifications as fixed-height rows, each showing the push's creation time, its
 * title, a "learn more" label and an arrow. The constructor loads no data, so allPushs stays null
 * and getCount returns 0 until notifyDataSetChanged is called. That override reads the whole list
 * again from LocalProcessor's push accessor before telling the list view to redraw, and getView
 * then binds each ModelPush to a recycled ViewHolder.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.graphics.Color;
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
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelPush;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingNotificationAdaper extends BaseAdapter {
    /**
     * Stays null until the first notifyDataSetChanged, then is replaced as a whole on each call.
     */
    private List<ModelPush> allPushs ;
    /**
     * The base height 150 is scaled once at class load. The child top margins (48 to 90) place the
     * content inside it.
     */
    private static int CELL_PER_HEIGHT = Global.autoAdaptInitSize(150) ;
    @Override
    public int getCount() {
        // Handles the null list before the first load by reporting zero rows.
        return allPushs != null ? allPushs.size():0;
    }

    @Override
    public Object getItem(int position) {
        // Always null; a row's data is reached only through getView and the holder's modelPush
        // field.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null ;
        if(convertView == null){
            viewHolder = new ViewHolder(parent.getContext()) ;
            convertView = viewHolder.baseV ;
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Only reached when getCount was above zero, so allPushs has been loaded at this point.
        ModelPush modelPush = this.allPushs.get(position) ;

        viewHolder.setModelPush(modelPush);
        return convertView;
    }


    public class ViewHolder {
        private Context mContext ;
        public RelativeLayout baseV ;
        public RelativeLayout bottomLineV ;
        public TextView dateV ;
        public TextView titleV ;
        public TextView moreV ;
        public ModelPush modelPush ;

        /**
         * Each call overwrites both texts, so a recycled holder shows nothing of its previous
         * push.
         */
        public void setModelPush(ModelPush modelPush) {
            this.modelPush = modelPush ;
            LogUtil.i(TAG,"date date = " + modelPush.push_created_at);
            // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds and throws
            // IllegalArgumentException for any other type.
            this.dateV.setText(sdf.format(modelPush.push_created_at)) ;
            this.titleV.setText(modelPush.title);

        }

        public ViewHolder(Context context) {
            baseV = new RelativeLayout(context) ;
            // The row height is set once here, not in getView, because every row has the same
            // height.
            Global.makeRelativeLayout(baseV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.height = CELL_PER_HEIGHT ;
                }
            });
            bottomLineV = new RelativeLayout(context) ;
            baseV.addView(bottomLineV);
            bottomLineV.setBackgroundColor(Color.WHITE);
            bottomLineV.setAlpha(0.7f);
            Global.makeRelativeLayout(bottomLineV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // Raw pixel margins and a 1-pixel line, not scaled like the other sizes.
                    params.leftMargin = 15 ;
                    params.rightMargin = 15 ;
                    params.bottomMargin = 0 ;
                    params.height = 1 ;
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                }
            });

            dateV = new TextView(context) ;
            baseV.addView(dateV);
            dateV.setTextColor(Color.WHITE);
            dateV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            dateV.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            Global.makeRelativeLayout(dateV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.topMargin = Global.autoAdaptInitSize(48) ;
                    params.leftMargin = Global.autoAdaptInitSize(63) ;
                    params.height = Global.autoAdaptInitSize(15) ;
                }
            });

            titleV = new TextView(context) ;
            baseV.addView(titleV);
            titleV.setTextColor(Color.WHITE);
            titleV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            titleV.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            titleV.setTypeface(Global.FONT_Gotham_Light);
            Global.makeRelativeLayout(titleV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // 48+28 puts the title one line below the date, which starts at 48 and is 15
                    // high.
                    params.topMargin = Global.autoAdaptInitSize(48+28) ;
                    params.leftMargin = Global.autoAdaptInitSize(63) ;
                    params.height = Global.autoAdaptInitSize(18) ;
                }
            });

            moreV = new TextView(context) ;
            baseV.addView(moreV);
            moreV.setTextColor(Color.WHITE);
            moreV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
            moreV.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            moreV.setText(context.getResources().getString(R.string.text_user_learnmore));
            Global.makeRelativeLayout(moreV, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    // The "learn more" label is right-aligned and 60 from the right edge, so its
                    // 97-wide box ends before the arrow at 40.
                    params.topMargin = Global.autoAdaptInitSize(48+12) ;
                    params.rightMargin = Global.autoAdaptInitSize(60) ;
                    params.width = Global.autoAdaptInitSize(97) ;
                    params.height = Global.autoAdaptInitSize(30) ;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                }
            });

            ImageView arrow = new ImageView(context) ;
            baseV.addView(arrow);
            arrow.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.login_arrow_edit_profile));
            Global.makeRelativeLayout(arrow, new Global.MakeRelativeLayoutParams() {
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.width = Global.autoAdaptInitSize(6) ;
                    params.height = Global.autoAdaptInitSize(10) ;
                    params.topMargin = Global.autoAdaptInitSize(90) ;
                    params.rightMargin = Global.autoAdaptInitSize(40) ;
                    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                }
            });
        }
    }
    /**
     * The pattern gives a 24-hour time (HH) in the device's default time zone. The single static
     * instance is shared by every holder.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
    private static final String TAG = "NotificationAdaper";
    @Override
    public void notifyDataSetChanged() {
        List<ModelPush> list = LocalProcessor.getInstance().entityPushAccessor.listAllOfModelPushs() ;
        LogUtil.i(TAG,"all pushs = " + list);
        this.allPushs = list ;
        super.notifyDataSetChanged();
    }

    private Context mContext ;
    public SettingNotificationAdaper(Context mContext) {
        this.mContext = mContext ;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
