/*
 * Shows the logged-in user's saved projects as list rows, each numbered and titled, with a
 * single-selection mode and an editing mode that allows several selections. notifyDataSetChanged
 * reloads the projects for the user id stored under "login_object_id" before the list redraws. A
 * subclass decides the editing flag, the selected uuids and the eye button's click action, and
 * getView asks it again on every bind. Each row's ViewHolder builds the view tree in its
 * constructor; getView then calls setModelProject, setEditing, setEditingLocation and setSelected
 * in that order, because setEditing resets the check mark and eye icon that setSelected then sets
 * per row.
 */
package com.zalritra.play.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelProject;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BlocklyProAdaper extends BaseAdapter{
    private final static String TAG = "BlocklyProAdaper";
    private Context mContext;
    /**
     * Maps a project uuid to the holder last bound to it; because rows are recycled, one holder
     * can stay listed under earlier uuids after it shows another project.
     */
    public Map<String, ViewHolder> cells;
    /**
     * Null until the first notifyDataSetChanged, which makes getCount return zero.
     */
    public List<ModelProject> modelProjects;
    public BlocklyProAdaper(Context context) {
        LogUtil.i(TAG, "BleLinkingAdapter init");
        this.mContext = context;
        cells = new HashMap<String, ViewHolder>();
    }

    @Override
    public void notifyDataSetChanged() {
        // The stored login id selects whose projects are listed; the accessor's result is passed
        // straight to the project query.
        String userID = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_object_id");
        modelProjects = LocalProcessor.getInstance().entityProjectAccessor.listModelProjectsWithUserID(userID);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return modelProjects != null ? modelProjects.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return modelProjects != null ? modelProjects.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reassigned on every bind outside editing mode, so it refers to the most recently bound row
     * rather than to the selected one.
     */
    private ViewHolder weakSingleSelectedViewHolder;

    /**
     * One row: baseV is the root, containV holds the title, selectedBg holds the two check icons,
     * showV is the eye button and lineV is the bottom divider.
     */
    public class ViewHolder {
        public ImageView selectedV;
        public ImageView selectedHighlightV;
        boolean isSelected;
        boolean isEditing;
        public boolean isSelected(){
            return isSelected;
        }
        public RelativeLayout baseV;
        public RelativeLayout containV;
        public RelativeLayout selectedBg;
        /**
         * Must be set before setModelProject, which unboxes it to number the title; position 0 is
         * shown as "1 <name>".
         */
        public Integer index;
        public View lineV;
        public TextView titleLabel;
        public ModelProject modelProject;
        public ViewHolder(Context context){
            baseV = new RelativeLayout(context);
            Global.makeRelativeLayout(baseV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.height = Global.autoAdaptInitSize(50);
                }
            });

            containV = new RelativeLayout(context);
            baseV.addView(containV);
            // containV fills baseV on all four sides; setEditingLocation later shifts it by
            // changing only its left margin.
            Global.makeRelativeLayout(containV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });

            titleLabel = new TextView(context);
            titleLabel.setTextColor(Color.WHITE);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
            titleLabel.setGravity(Gravity.CENTER_VERTICAL);
            titleLabel.setTypeface(Global.FONT_Gotham_Light);
            containV.addView(titleLabel);
            Global.makeRelativeLayout(titleLabel, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = Global.autoAdaptInitSize(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            });

            selectedBg = new RelativeLayout(context);
            baseV.addView(selectedBg);
            // The negative left margin of 30 places the 24 by 24 check area just outside the row's
            // left edge; editing mode moves it in to 15.
            Global.makeRelativeLayout(selectedBg, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.width = Global.autoAdaptInitSize(24);
                    params.height = Global.autoAdaptInitSize(24);
                    params.leftMargin = Global.autoAdaptInitSize(-30);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            });

            selectedV = new ImageView(context);
            selectedBg.addView(selectedV);
            selectedV.setImageDrawable(ContextCompat.getDrawable(selectedBg.getContext(), R.mipmap.play_list_icon_select));
            Global.makeRelativeLayout(selectedV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.width = Global.autoAdaptInitSize(24);
                    params.height = Global.autoAdaptInitSize(24);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            });

            selectedHighlightV = new ImageView(context);
            selectedBg.addView(selectedHighlightV);
            // The highlight starts empty; only setSelected in editing mode puts the selected check
            // mark here.
            selectedHighlightV.setImageDrawable(null);
            Global.makeRelativeLayout(selectedHighlightV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.width = Global.autoAdaptInitSize(14);
                    params.height = Global.autoAdaptInitSize(14);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            });

            final int insets = Global.autoAdaptInitSize(20);
            showV = new ImageView(context);
            // The padding enlarges the touch area around the small eye image without changing the
            // image's size.
            showV.setPadding(insets, insets, insets, insets);
            showV.setImageDrawable(ContextCompat.getDrawable(selectedBg.getContext(), R.mipmap.play_icon_eyeball));
            baseV.addView(showV);
            Global.makeRelativeLayout(showV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    // The size is the scaled 14 by 9 image plus the 20 inset on each side, and the
                    // right margin subtracts one inset so the image itself still ends 27 from the
                    // right edge.
                    params.width = Global.autoAdaptInitSize(14) + insets*2;
                    params.height = Global.autoAdaptInitSize(9) + insets*2;
                    params.rightMargin = Global.autoAdaptInitSize(27) - insets*1;
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });
            // The eye is hidden until a row is selected outside editing mode; its listener comes
            // from the subclass and reads the project from the tag set in setModelProject.
            showV.setVisibility(View.INVISIBLE);
            showV.setOnClickListener(showClick());
            lineV = new RelativeLayout(context);
            lineV.setBackgroundColor(Global.RGBA(255, 255, 255, 0.07f));
            baseV.addView(lineV);
            Global.makeRelativeLayout(lineV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.height = 2;
                    params.bottomMargin = 0;
                    // A 2-pixel divider inset 15 from each side, unlike the full-width row
                    // content.
                    params.leftMargin = Global.autoAdaptInitSize(15);
                    params.rightMargin = Global.autoAdaptInitSize(15);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            });
        }
        public ImageView showV;
        /**
         * In editing mode the selection shows only as the check mark, with no background and no
         * eye; otherwise it shows as the orange background and the visible eye, and the check mark
         * is left as setEditing set it.
         */
        public void setSelected(boolean selected){
            isSelected = selected;
            LogUtil.i(TAG, "eidtint = " + isEditing + ", selected = " + selected);
            if(true == isEditing){
                baseV.setBackgroundColor(Color.TRANSPARENT);
                showV.setVisibility(View.INVISIBLE);
                Drawable drawable = ContextCompat.getDrawable(selectedBg.getContext(), R.mipmap.play_list_icon_select_s);
                selectedHighlightV.setImageDrawable(selected ? drawable : null);
            } else {
                baseV.setBackgroundColor(isSelected ? Global.rgba(232,98,41, 1) : Color.TRANSPARENT);
                showV.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * The check area stays visible in both modes, since setEditingLocation moves it outside
         * the row when not editing; the eye is shown here for non-editing rows and setSelected
         * then hides it on unselected ones.
         */
        public void setEditing(boolean editing){
            this.isEditing = editing;
            selectedBg.setVisibility(View.VISIBLE);
            selectedHighlightV.setImageDrawable(null);
            showV.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
        }

        public void setModelProject(ModelProject iModelProject){
            this.modelProject = iModelProject;
            // The eye button's tag carries the project, so the subclass's click listener can tell
            // which row was tapped.
            showV.setTag(iModelProject);
            baseV.setId(Integer.parseInt("1234556"));
            titleLabel.setText((index + 1) + " " + modelProject.name);
        }

        /**
         * Editing shifts the title area right by 30 and brings the check area in from -30 to 15,
         * so the check marks appear to the left of the titles.
         */
        public void setEditingLocation(boolean edited){
            Global.updateRelativeLayout(containV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = edited?Global.autoAdaptInitSize(30) : 0;
                }
            });
            Global.updateRelativeLayout(selectedBg, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params){
                    params.leftMargin = edited?Global.autoAdaptInitSize(15) : Global.autoAdaptInitSize(-30);
                }
            });

        }
    }
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder cell;
        LogUtil.i(TAG, "get view 001");
        // A new holder builds its own view tree; a recycled view returns its holder from the tag
        // set here.
        if (convertView == null) {
            //没有缓存 创建一个新的View作为显示
            cell = new ViewHolder(viewGroup.getContext());
            LogUtil.i(TAG, "get view 002");
            convertView = cell.baseV;
            convertView.setTag(cell);
        } else {
            LogUtil.i(TAG, "get view 003");
            cell = (ViewHolder) convertView.getTag();
        }
        // The position is stored first because setModelProject uses it for the row number.
        cell.index = i;
        if (modelProjects != null && modelProjects.get(i) != null) {
            LogUtil.i(TAG, "get view 004");
            ModelProject modelProject = modelProjects.get(i);
            // Every bind records the holder under the project's uuid.
            cells.put(modelProject.uuid, cell);
            cell.setModelProject(modelProject);

            // The editing flag is read from the subclass on each bind, so switching modes takes
            // effect after the next redraw.
            boolean editing = getIsTableEditing();
            cell.setEditing(editing);
            cell.setEditingLocation(editing);
            if(editing){
                // The subclass's list must not be null, since contains is called on it directly.
                List<String> muls = getMulSelectedUUIDs();
                boolean selected = muls.contains(modelProject.uuid);
                cell.setSelected(selected);
            } else {
                LogUtil.i(TAG, "getSingleSelectedUUID() = " + getSingleSelectedUUID());
                if(null != weakSingleSelectedViewHolder && !weakSingleSelectedViewHolder.modelProject.uuid.equals(modelProject.uuid)){

                }
                // A row is selected only when its uuid equals the subclass's single uuid; a null
                // single uuid leaves every row unselected.
                boolean selected = modelProject.uuid.equals(getSingleSelectedUUID());
                cell.setSelected(selected);
                weakSingleSelectedViewHolder = cell;
            }

            LogUtil.i(TAG, "setting view modelProject " + modelProject);
        } else {
            LogUtil.i(TAG, "get view 005");
            LogUtil.i(TAG, "setting view null null null");
        }
        LogUtil.i(TAG, "get view 006");
        return convertView;//返回ok 这样就能都缓存加进去显示出来啦~
    }
    /**
     * These four hooks are called during getView and view construction, so a subclass must be able
     * to answer them from its first redraw on.
     */
    public abstract List<String> getMulSelectedUUIDs();
    public abstract String getSingleSelectedUUID();
    public abstract boolean getIsTableEditing();
    /**
     * Called once per holder when it is built, so every row's eye button shares the listener type
     * but gets its own instance from each call.
     */
    public abstract View.OnClickListener showClick();
}
