/*
 * Lists the BLE devices found by a scan as rows with a name, an address without colons and a
 * connect button, and starts a connection when that button is tapped. The device list is re-read
 * from RemoteProcessor's scan results only inside notifyDataSetChanged, so the adapter shows no
 * rows until the first call. getView builds each row's views once, keeps them in a ViewHolder
 * stored as the row's tag, and then rebinds them for every position. The connect button's tag
 * holds the device bound to that row, which the click handler reads back. The address of the
 * tapped device is kept so that rows bound later show "connecting" only for that device.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;
import com.zalritra.play.global.ShapeDrawbleZG;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.List;

public class BleLinkingAdapter extends BaseAdapter {
    private final static String TAG = "BleLinkingAdapter";
    private Context mContext;
    private List<BluetoothLeDevice> bleDevices;
    /**
     * Written by the connect button's handler and compared in getView; it keeps the last tapped
     * address until another device is tapped.
     */
    private String connectingAddress;
    public BleLinkingAdapter(Context context) {
        LogUtil.i(TAG, "BleLinkingAdapter init");
        this.mContext = context;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list reference is swapped before the base call, so that getCount and getView, which
        // the list view calls after the notification, already see the latest scan.
        bleDevices = RemoteProcessor.getInstance().bleScanneds();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first notifyDataSetChanged the list is null, so the adapter reports zero
        // rows.
        return bleDevices != null ? bleDevices.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null before the first refresh; an index outside the list still throws from
        // List.get.
        return bleDevices != null ? bleDevices.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id names a slot in the list and not a particular
        // device.
        return i;
    }
    /**
     * Holds a row's child views, so that a recycled row can be rebound without rebuilding them.
     */
    class ViewHolder {
        RelativeLayout lineV;
        TextView titleLabel;
        TextView macAddrV;
        TextView connectV;
        String  bleUUID;
        TextView rssiV;
        TextView stateV;
        TextView serviceV;
    }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        LogUtil.i(TAG, "get view 001");
        if (convertView == null) {
            LogUtil.i(TAG, "get view 002");
            convertView = new RelativeLayout(viewGroup.getContext());//没有缓存 创建一个新的View作为显示
            Global.makeRelativeLayout(convertView, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    // Only the row height is set here; every size in this row goes through
                    // Global.autoAdaptInitSize.
                    params.height = Global.autoAdaptInitSize(100);
                }
            });
            RelativeLayout baseV = (RelativeLayout)convertView;

            //initSubViews
            holder = new ViewHolder();
            holder.titleLabel = new TextView(viewGroup.getContext());
            holder.titleLabel.setTextColor(Color.WHITE);
            holder.titleLabel.setTypeface(Global.FONT_Gotham_Book);
            holder.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            baseV.addView(holder.titleLabel);
            Global.makeRelativeLayout(holder.titleLabel, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = Global.autoAdaptInitSize(55);
                    // The title sits 30 from the top and the address 55 from the top, both
                    // indented 55, so the address reads as a second line under the name.
                    params.topMargin = Global.autoAdaptInitSize(30);
                }
            });

            holder.macAddrV = new TextView(viewGroup.getContext());
            holder.macAddrV.setTextColor(Global.rgba(217, 94, 46, 1));
            holder.macAddrV.setTypeface(Global.FONT_Gotham_Light);
            holder.macAddrV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            baseV.addView(holder.macAddrV);
            Global.makeRelativeLayout(holder.macAddrV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = Global.autoAdaptInitSize(55);
                    params.topMargin = Global.autoAdaptInitSize(55);
                }
            });

            holder.connectV = new TextView(viewGroup.getContext());
            holder.connectV.setTextColor(Color.WHITE);
            holder.connectV.setGravity(Gravity.CENTER);
            holder.connectV.setTypeface(Global.FONT_Gotham_Book);
            holder.connectV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
            holder.connectV.setText(mContext.getResources().getString(R.string.text_home_connect));
            baseV.addView(holder.connectV);

            int bgColor = Global.rgba(217, 94, 46, 1);
            // The only state entry has an empty state set, which matches every state, so the
            // button keeps one filled shape in the same colour whether pressed or not.
            StateListDrawable stalistDrawable = new StateListDrawable();
            stalistDrawable.addState(new int[]{},
                    new ShapeDrawbleZG(holder.connectV, Global.autoAdaptInitSize(12), true)
                            .setEdgWidth(Global.autoAdaptInitSize(0))
                            .setInnerColor(bgColor)
                            .setEdgColor(bgColor)
            );
            holder.connectV.setBackground(stalistDrawable);
            // The button is pinned to the right edge, 74 by 25, and uses the same top margin of 30
            // as the title so the two line up.
            Global.makeRelativeLayout(holder.connectV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.rightMargin = Global.autoAdaptInitSize(22);
                    params.topMargin = Global.autoAdaptInitSize(30);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.width = Global.autoAdaptInitSize(74);
                    params.height = Global.autoAdaptInitSize(25);
                }
            });
            ViewHolder rowHolder = holder;
            holder.connectV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    LogUtil.i(TAG, "on link");
                    // The label changes at once on tap, before the connection call, so the row
                    // shows progress straight away.
                    rowHolder.connectV.setText(mContext.getResources().getString(R.string.text_home_connecting));
                    // The tag was set in getView for the row's current position, so a recycled
                    // button always connects to the device it now shows.
                    BluetoothLeDevice aBluetoothLeDevice = (BluetoothLeDevice)v.getTag();
                    // The address is stored before connecting so that any rebind during the
                    // attempt keeps the "connecting" label on this device.
                    connectingAddress = aBluetoothLeDevice.getAddress();
                    RemoteProcessor.getInstance().bleConnectToPeripheral(aBluetoothLeDevice);
                }
            });

            holder.lineV = new RelativeLayout(viewGroup.getContext());
            holder.lineV.setBackgroundColor(Global.rgba(124, 124, 124, 0.4f));
            baseV.addView(holder.lineV);
            // A 1-pixel divider stretched across the bottom edge of the row.
            Global.makeRelativeLayout(holder.lineV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.height = 1;
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });
            //initFinished
            convertView.setTag(holder);
        } else {
            LogUtil.i(TAG, "get view 003");
            //有缓存重用一下 不用重新创建浪费资源 更改holder属性
            holder = (ViewHolder) convertView.getTag();
        }

        // With no list or a null entry only logs are written, and the row keeps the views and
        // texts it had before.
        if (bleDevices != null && bleDevices.get(i) != null) {
            LogUtil.i(TAG, "get view 004");
            BluetoothLeDevice aBluetoothLeDevice = bleDevices.get(i);
            holder.titleLabel.setText(RemoteProcessor.getInstance().deviceName(aBluetoothLeDevice.getAddress()));
            // The address is shown with its separators removed, so "AA:BB:CC:DD:EE:FF" is
            // displayed as "AABBCCDDEEFF".
            holder.macAddrV.setText(aBluetoothLeDevice.getAddress().replace(":", ""));
            holder.connectV.setTag(aBluetoothLeDevice);
            // The label follows the device the row shows now, so a reused row reads "connecting"
            // only for the device being connected.
            holder.connectV.setText(mContext.getResources().getString(aBluetoothLeDevice.getAddress().equals(connectingAddress)
                    ? R.string.text_home_connecting : R.string.text_home_connect));
            LogUtil.i(TAG, "setting view aBluetoothLeDevice " + aBluetoothLeDevice);
        } else {
            LogUtil.i(TAG, "get view 005");
            LogUtil.i(TAG, "setting view null null null");
        }
        LogUtil.i(TAG, "get view 006");
        return convertView;//返回ok 这样就能都缓存加进去显示出来啦~
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled, so the list itself gives no row clicks or selection; only the
        // connect button reacts to taps.
        return false;
    }
}
