/*
 * Builds the main control screen of a Bluetooth robot-arm remote in code and keeps it in step with
 * two shared singletons: LocalProcessor, which holds the current local pose, speed, angle and pump
 * values, and RemoteProcessor, which sends BLE commands. Touches on the semicircle joystick and
 * the sliders are turned into values and written to LocalProcessor, and each timer tick of the
 * remote protocol reads them back and sends move or angle commands while a control is being
 * dragged. In the other direction, change notifications from LocalProcessor are posted to the main
 * thread and move each control to the stored value, skipping the control that caused the change.
 * Images are loaded in onResume and cleared in onPause, and the two observers are registered and
 * removed with them.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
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
import com.zalritra.play.global.ShapeDrawbleZG;
import com.zalritra.play.widget.CustomSemicircleJoystickView;
import com.zalritra.play.widget.CustomSlider;
import com.zalritra.play.widget.CustomSwitch;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that builds its whole layout in _bodyLoad and acts as the delegate for every
 * CustomSlider it creates, so all slider movement arrives in onCustomSliderMoving and
 * onCustomSliderUp.
 */
public class MainActivity extends Activity
        implements IObserver,
        CustomSlider.CustomSliderDelegate,
        ISetImage{
    private static final String TAG = "MainActivity";

    /**
     * Resume and pause form a pair: backgrounds and observers are attached while the screen is
     * visible and dropped when it is not, so no image memory is held and no BLE or local callbacks
     * reach the views while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setAllImage();
        addAllObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        clearAllImage();
        removeAllObserver();
    }

    /**
     * Repeats the pause cleanup; both clear calls only set resources to 0 and remove observers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearAllImage();
        removeAllObserver();
    }

    /**
     * Assigns every mipmap background the screen uses; each block is guarded by a null check on
     * its control, so calling it when a control was never built just skips that control. Must stay
     * in step with clearAllImage, which releases the same set.
     */
    @Override
    public void setAllImage() {
        if(mRootView != null){
            mRootView.setBackgroundResource(R.mipmap.main_bright_bg);
        }


        if(zAxisCustomSlider != null){
            zAxisCustomSlider.setBackgroundResource(R.mipmap.main_v_slider_back);
            zAxisCustomSlider.innerView.setBackgroundResource(R.mipmap.main_v_slider_bg);
            zAxisCustomSlider.mBall.setBackgroundResource(R.mipmap.main_v_slider_point);
        }
        if(speedSliderBg != null){
            speedSliderBg.setBackgroundResource(R.mipmap.main_v_slider_bg_bar_speed);
        }
        if(mvRangeCustomSlider != null){
            mvRangeCustomSlider.innerView.setBackgroundResource(R.mipmap.main_v_slider_speed_progressbar);
            mvRangeCustomSlider.mBall.setBackgroundResource(R.mipmap.main_v_slider_speed_ball);
        }
        if(rotateSliderBg != null){
            rotateSliderBg.setBackgroundResource(R.mipmap.main_v_rotate_bg_rotatebar);
        }
        if(rotateNormalBtn != null){
            rotateNormalBtn.setBackgroundResource(R.mipmap.main_btn_rotate);
        }
        if(rotateSettingBtn != null){
            rotateSettingBtn.setBackgroundResource(R.mipmap.main_btn_rotate_icon);
        }
        if(anglePumCustomSlider != null){
            anglePumCustomSlider.innerView.setBackgroundResource(R.mipmap.main_v_rotate_progressbar);
            anglePumCustomSlider.mBall.setBackgroundResource(R.mipmap.main_v_slider_speed_ball);
        }

        if(joystickModeChangeSwitch != null){
            joystickModeChangeSwitch.bgContainer.setBackgroundResource(R.mipmap.main_switch_bg);
            joystickModeChangeSwitch.ballContainer.setBackgroundResource(R.mipmap.main_switch_thumb);
        }
        if(semicircleView != null){
            semicircleView.setAllImage();
        }
    }

    /**
     * Releases each background set in setAllImage by passing resource id 0, which Android treats
     * as removing the background, so the bitmaps can be freed while the activity is paused.
     */
    @Override
    public void clearAllImage() {
        if(mRootView != null){
            mRootView.setBackgroundResource(0);
        }


        if(zAxisCustomSlider != null){
            zAxisCustomSlider.setBackgroundResource(0);
            zAxisCustomSlider.innerView.setBackgroundResource(0);
            zAxisCustomSlider.mBall.setBackgroundResource(0);
        }

        if(speedSliderBg != null){
            speedSliderBg.setBackgroundResource(0);
        }
        if(mvRangeCustomSlider != null){
            mvRangeCustomSlider.innerView.setBackgroundResource(0);
            mvRangeCustomSlider.mBall.setBackgroundResource(0);
        }

        if(rotateSliderBg != null){
            rotateSliderBg.setBackgroundResource(0);
        }
        if(rotateNormalBtn != null){
            rotateNormalBtn.setBackgroundResource(0);
        }
        if(rotateSettingBtn != null){
            rotateSettingBtn.setBackgroundResource(0);
        }
        if(anglePumCustomSlider != null){
            anglePumCustomSlider.innerView.setBackgroundResource(0);
            anglePumCustomSlider.mBall.setBackgroundResource(0);
        }

        if(joystickModeChangeSwitch != null){
            joystickModeChangeSwitch.bgContainer.setBackgroundResource(0);
            joystickModeChangeSwitch.ballContainer.setBackgroundResource(0);
        }
        if(semicircleView != null){
            semicircleView.clearAllImage();
        }
    }

    /**
     * Registers the remote and local protocol objects declared at the bottom of this class with
     * the two processor singletons; removeAllObserver must be given the same instances.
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

    //MARK: onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup order matters: observers are added first, then the layout is inflated and
        // mRootView looked up, because _bodyLoad adds every control to mRootView and would fail if
        // it were still null.
        super.onCreate(savedInstanceState);
        addAllObserver();
        setContentView(R.layout.activity_main);
        mRootView = (RelativeLayout) findViewById(R.id.activity_main);
        // Only whether a session token exists is logged, as a boolean; the token text itself is
        // never written to the log.
        String login_session_token = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");
        LogUtil.i(TAG, "login_session_token = " + (login_session_token != null));

        _bodyLoad();

        // Runs after _bodyLoad, so any observer callbacks this refresh leads to find the sliders,
        // joystick and icons already built rather than null.
        LocalProcessor.getInstance().refreshLocal();
    }

    //MARK: _bodyLoad
    RelativeLayout containerView;
    /**
     * Creates every control in code and places it inside containerView with
     * Global.makeRelativeLayout, using sizes passed through Global.autoAdaptInitSize. Several
     * controls start INVISIBLE and are shown later by their toggle buttons; the later a view is
     * added to a parent, the higher it is drawn.
     */
    private void _bodyLoad(){
        // all controls live in containerView, which is added to mRootView
        containerView = new RelativeLayout(this);
        mRootView.addView(containerView);
        // An empty params callback keeps the default layout params Global.makeRelativeLayout sets
        // up for containerView.
        Global.makeRelativeLayout(containerView, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {

            }
        });

        {
            //topBar left
            final int back_insets = Global.autoAdaptInitSize(20);

            // The back icon is padded by back_insets on every side to enlarge its touch area, and
            // its margins are reduced by the same amount so the visible icon stays put. Taking
            // each adapted size as its input for the example: padding 20 gives a 50 by 60 view at
            // left 5 and top 18, whose image area is the 10 by 20 icon at 25, 38.
            ImageView backV = new ImageView(this);
            containerView.addView(backV);
            backV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.main_v_back));
            backV.setPadding(back_insets, back_insets, back_insets, back_insets);
            Global.makeRelativeLayout(backV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    params.leftMargin = Global.autoAdaptInitSize(25) - back_insets;
                    params.topMargin = Global.autoAdaptInitSize(38) - back_insets;
                    params.width = Global.autoAdaptInitSize(10) + back_insets * 2;
                    params.height = Global.autoAdaptInitSize(20) + back_insets * 2;
                }
            });
            // Back sends the arm home, switches off pump and gripper if they are on, and closes
            // the screen; see _onBack.
            backV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    _onBack();
                }
            });

            //topBar right
            //disconnectV
            TextView disconnectV = new TextView(this);
            containerView.addView(disconnectV);
            disconnectV.setText("Disconnect");
            disconnectV.setTextColor(Global.rgb(189, 190, 191));
            disconnectV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
            disconnectV.setGravity(Gravity.CENTER);
            disconnectV.setTypeface(Global.FONT_Gotham_Light);
            // A StateListDrawable entry with an empty state array matches every state, so the
            // rounded, bordered ShapeDrawbleZG is shown whether or not the label is pressed.
            StateListDrawable stalistDrawable = new StateListDrawable();
            stalistDrawable.addState(new int[]{} ,new ShapeDrawbleZG(disconnectV, Global.autoAdaptInitSize(13), true)
                    .setEdgWidth(Global.autoAdaptInitSize(1))
                    .setInnerColor(Global.rgb(38, 43, 47))
                    .setEdgColor(Global.rgb(99, 99, 99))
            );
            disconnectV.setBackground(stalistDrawable);
            Global.makeRelativeLayout(disconnectV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    //topBar right
                    params.rightMargin = Global.autoAdaptInitSize(80);
                    params.topMargin = Global.autoAdaptInitSize(35);
                    params.width = Global.autoAdaptInitSize(90);
                    params.height = Global.autoAdaptInitSize(26);
                    // Anchored to the parent's right edge, so rightMargin 80 counts from the
                    // right; the reset button below uses margin 15 and width 60, which leaves a
                    // 5-unit gap before this 90-wide label.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });
            disconnectV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    LogUtil.i(TAG, "dis connect");
                    // Asks the remote processor to drop the connection; when it reports the
                    // disconnect through didBleDisconnectCurrentPeripheralWithError, the remote
                    // observer below runs _onBack and the screen closes.
                    RemoteProcessor.getInstance().bleDisconnectToPeripheral(null);
                }
            });

            //resetV
            ImageView resetV = new ImageView(this);
            containerView.addView(resetV);
            resetV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.main_btn_reset));
            Global.makeRelativeLayout(resetV, new Global.MakeRelativeLayoutParams(){
                @Override
                public void setParams(RelativeLayout.LayoutParams params) {
                    //topBar right
                    params.rightMargin = Global.autoAdaptInitSize(15);
                    params.topMargin = Global.autoAdaptInitSize(35);
                    params.width = Global.autoAdaptInitSize(60);
                    params.height = Global.autoAdaptInitSize(26);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            });
            resetV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // After sending the reset command, both local notifications are fired with a
                    // null sender, which makes every axis slider and the semicircle skip no
                    // control and reposition from the values LocalProcessor now holds.
                    RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(30000, null, null, null);
                    mLocalMessengerProtocol.didLocalAxisValueChangeSender(null, false);
                    mLocalMessengerProtocol.didLocalPolarValueChangeSender(null, false);
                }
            });
        }

        //semicircle_bg
        final int bg_left_margin = Global.autoAdaptInitSize(24);
        final int bg_top_margin = Global.autoAdaptInitSize(105);
        final int yz_semicircle_bg_width = Global.autoAdaptInitSize(390);
        // The joystick background is a half disc, so its height is half its width: 390 wide gives
        // 195 high.
        final int yz_semicircle_bg_height = (int)(yz_semicircle_bg_width * 0.5f);
        // Anonymous subclass of the joystick view: when a drag on it ends, _movePro sends the
        // final position, which only happens when a Pro arm is connected.
        semicircleView = new CustomSemicircleJoystickView(this,
                containerView,
                bg_left_margin,
                bg_top_margin,
                yz_semicircle_bg_width,
                yz_semicircle_bg_height) {
            @Override
            public void onEnd() {
                _movePro();
            }
        };

        // The switch maps its on state to joystick mode 1 and off to mode 0; it is created but
        // kept INVISIBLE, so the mode is only changed from elsewhere.
        joystickModeChangeSwitch = new CustomSwitch(this,
                containerView,
                Global.autoAdaptInitSize(62),
                Global.autoAdaptInitSize(334),
                Global.autoAdaptInitSize(52),
                Global.autoAdaptInitSize(26)
        ) {
            @Override
            public void didSwitchChanged() {
                LocalProcessor.getInstance().setLocalJoystickMode(joystickModeChangeSwitch.mIsOn ? 1 : 0);
            }
        };
        joystickModeChangeSwitch.setVisibility(View.INVISIBLE);

        final int zSliderX = Global.autoAdaptInitSize(542);
        final int zSliderY = Global.autoAdaptInitSize(85);
        final int zSliderWidth = Global.autoAdaptInitSize(80);
        final int zSliderHeight = Global.autoAdaptInitSize(234);
        // Slider options are passed as a raw Map of string values, so every size is turned into a
        // string with the "" + int idiom before it is stored.
        Map zSliderOptions = new HashMap();
        zSliderOptions.put(CustomSlider.kCustomSliderInnerBgWidth, "" + Global.autoAdaptInitSize(54));
        zSliderOptions.put(CustomSlider.kCustomSliderInnerBgHeight, "" + Global.autoAdaptInitSize(200));
        zSliderOptions.put(CustomSlider.kCustomSliderBallR, "" + Global.autoAdaptInitSize(50));
        zSliderOptions.put(CustomSlider.kCustomSliderBallPadding, "" + Global.autoAdaptInitSize(-2));
        // Vertical z slider; its percent is inverted when turned into a value, see the z branch of
        // onCustomSliderMoving.
        zAxisCustomSlider = new CustomSlider(this,
                containerView,
                zSliderX,
                zSliderY,
                zSliderWidth,
                zSliderHeight,
                zSliderOptions) {
            @Override
            public float getMaxPercent() {
                return 1.0f;
            }
        };
        // Setting the delegate routes this slider's drag and release events to
        // onCustomSliderMoving and onCustomSliderUp.
        zAxisCustomSlider.delegate = this;

        // The speed button uses the same enlarged-touch-area trick as the back icon: padding 10
        // per side gives a 40 by 52 view, and margins 25 and 21 shrink to 15 and 11 so the 20 by
        // 32 image stays in place, taking each adapted size as its input.
        final int speed_insets = Global.autoAdaptInitSize(10);
        speedBtn = new ImageView(this);
        speedBtn.setPadding(speed_insets, speed_insets, speed_insets, speed_insets);
        final int speedBtnWidth = Global.autoAdaptInitSize(20) + speed_insets * 2;
        final int speedBtnHeight = Global.autoAdaptInitSize(32) + speed_insets * 2;
        final int speedBtnRight = Global.autoAdaptInitSize(25) - speed_insets * 1;
        final int speedBtnBottom = Global.autoAdaptInitSize(21) - speed_insets * 1;
        Global.makeRelativeLayout(speedBtn, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.width = speedBtnWidth;
                params.height = speedBtnHeight;
                params.rightMargin = speedBtnRight;
                params.bottomMargin = speedBtnBottom;
            }
        });
        speedBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                _onSpeed(v);
            }
        });
        // Called before speedSliderBg exists, so _changeSpeedBtn sees a null background and picks
        // the normal, not highlighted, icon.
        _changeSpeedBtn();
        speedBtn.setVisibility(View.INVISIBLE);

        // Background panel for the speed slider; it is the parent of mvRangeCustomSlider, so
        // hiding or showing it also hides or shows that slider's area.
        speedSliderBg = new RelativeLayout(this);
        containerView.addView(speedSliderBg);
        speedSliderBg.setVisibility(View.INVISIBLE);
        Global.makeRelativeLayout(speedSliderBg, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = speedBtnBottom;
                params.width = Global.autoAdaptInitSize(46);
                params.height = Global.autoAdaptInitSize(320);

                // Centres the 46-wide panel over the narrower speed button: with a 40-wide button
                // and right margin 15, the margin becomes 15 minus half of 6, which is 12.
                params.rightMargin = (int)(speedBtnRight - (Global.autoAdaptInitSize(46) - speedBtnWidth) * 0.5f);
            }
        });
        // The speed button is added after its panel so it is drawn on top of the panel, which
        // shares its bottom margin and overlaps it.
        containerView.addView(speedBtn);
        Map mvRangeSliderOptions = new HashMap();
        mvRangeSliderOptions.put(CustomSlider.kCustomSliderInnerBgWidth, "" + Global.autoAdaptInitSize(10));
        mvRangeSliderOptions.put(CustomSlider.kCustomSliderInnerBgHeight, "" + Global.autoAdaptInitSize(240));
        mvRangeSliderOptions.put(CustomSlider.kCustomSliderBallR, "" + Global.autoAdaptInitSize(40));
        mvRangeSliderOptions.put(CustomSlider.kCustomSliderBallPadding, "" + Global.autoAdaptInitSize(8));
        final int mvRangeSliderX = Global.autoAdaptInitSize(0);
        final int mvRangeSliderY = Global.autoAdaptInitSize(24);
        final int mvRangeSliderWidth = Global.autoAdaptInitSize(46);
        final int mvRangeSliderHeight = Global.autoAdaptInitSize(240);
        // Child of speedSliderBg, so its x 0 and y 24 are measured inside that panel. Its percent
        // drives both the move-range and the v axis value in onCustomSliderMoving.
        mvRangeCustomSlider = new CustomSlider(this,
                speedSliderBg,
                mvRangeSliderX,
                mvRangeSliderY,
                mvRangeSliderWidth,
                mvRangeSliderHeight,
                mvRangeSliderOptions
        ) {
            @Override
            public float getMaxPercent() {
                return 1.0f;
            }
        };
        mvRangeCustomSlider.delegate = this;
        mvRangeCustomSlider.setVisibility(View.INVISIBLE);


        //pumOnBtn
        pumOnBtn = new ImageView(this);
        // Pump toggle button, placed in the same column as the rotate buttons at left 439.
        containerView.addView(pumOnBtn);
        Global.makeRelativeLayout(pumOnBtn, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(439);
                params.topMargin = Global.autoAdaptInitSize(224);
                params.width = Global.autoAdaptInitSize(74);
                params.height = Global.autoAdaptInitSize(72);
            }
        });
        // Sends the opposite of the locally stored pump state to both the pump and the gripper;
        // the button image is not changed here but when didBleGetPume or didLocalPumOnChange
        // reports the new state.
        pumOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLocalPumpeOn = LocalProcessor.getInstance().isLocalPumpeOn;
                RemoteProcessor.getInstance().bleCmdSetPumpe(!isLocalPumpeOn, null, null ,null);
                RemoteProcessor.getInstance().bleCmdSetGripper(!isLocalPumpeOn, null, null ,null);
            }
        });
        // Shows the off image at start; the real state arrives later through the observers.
        _pumOn(false);

        // Panel holding the rotation slider, shown and hidden as a whole by _onRotate.
        rotateSliderBg = new RelativeLayout(this);
        containerView.addView(rotateSliderBg);
        Global.makeRelativeLayout(rotateSliderBg, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(315);
                params.height = Global.autoAdaptInitSize(68);
                params.leftMargin = Global.autoAdaptInitSize(203);
                params.topMargin = Global.autoAdaptInitSize(110);
            }
        });
        rotateSliderBg.setVisibility(View.INVISIBLE);

        rotateNormalBtn = new ImageView(this);
        containerView.addView(rotateNormalBtn);
        Global.makeRelativeLayout(rotateNormalBtn, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(74);
                params.height = Global.autoAdaptInitSize(72);
                params.leftMargin = Global.autoAdaptInitSize(439);
                params.topMargin = Global.autoAdaptInitSize(108);
            }
        });
        rotateNormalBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                _onRotate(v);
            }
        });
        // Sits centred on the normal rotate button: left 439 plus half of 74 minus 44 gives 454,
        // and top 108 plus half of 72 minus 44 gives 122. Both buttons call _onRotate, which keeps
        // exactly one of them visible.
        rotateSettingBtn = new ImageView(this);
        containerView.addView(rotateSettingBtn);
        Global.makeRelativeLayout(rotateSettingBtn, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(44);
                params.height = Global.autoAdaptInitSize(44);
                params.leftMargin = Global.autoAdaptInitSize(454);
                params.topMargin = Global.autoAdaptInitSize(122);
            }
        });
        rotateSettingBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                _onRotate(v);
            }
        });
        // A null sender forces the rotation panel hidden and sets the two buttons to match, so the
        // screen starts with the normal rotate button showing.
        _onRotate(null);

        Map rotateSliderOptions = new HashMap();
        rotateSliderOptions.put(CustomSlider.kCustomSliderInnerBgWidth, "" + Global.autoAdaptInitSize(207));
        rotateSliderOptions.put(CustomSlider.kCustomSliderInnerBgHeight, "" + Global.autoAdaptInitSize(10));
        rotateSliderOptions.put(CustomSlider.kCustomSliderBallR, "" + Global.autoAdaptInitSize(40));
        rotateSliderOptions.put(CustomSlider.kCustomSliderBallPadding, "" + Global.autoAdaptInitSize(8));
        final int rotateSliderX = Global.autoAdaptInitSize(30);
        final int rotateSliderY = Global.autoAdaptInitSize(0);
        final int rotateSliderWidth = Global.autoAdaptInitSize(207);
        final int rotateSliderHeight = Global.autoAdaptInitSize(68);
        // Horizontal slider inside rotateSliderBg; its percent maps directly, without inversion,
        // to the rotation angle.
        anglePumCustomSlider = new CustomSlider(this,
                rotateSliderBg,
                rotateSliderX,
                rotateSliderY,
                rotateSliderWidth,
                rotateSliderHeight,
                rotateSliderOptions
        ) {
            @Override
            public float getMaxPercent() {
                return 1.0f;
            }
        };
        anglePumCustomSlider.delegate = this;


        //modeSelectIcon
        modeSelectIconJoystick = new ImageView(this);
        // Mode icons are bottom-anchored and start INVISIBLE; their images are chosen in
        // didLocalJoystickModeChange.
        containerView.addView(modeSelectIconJoystick);
        Global.makeRelativeLayout(modeSelectIconJoystick, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(18);
                params.height = Global.autoAdaptInitSize(18);
                params.leftMargin = Global.autoAdaptInitSize(31);
                params.bottomMargin = Global.autoAdaptInitSize(19);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });
        modeSelectIconJoystick.setVisibility(View.INVISIBLE);
        modeSelectIconSemi = new ImageView(this);
        containerView.addView(modeSelectIconSemi);
        Global.makeRelativeLayout(modeSelectIconSemi, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(22);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(125);
                params.bottomMargin = Global.autoAdaptInitSize(23);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });
        modeSelectIconSemi.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the screen after queuing a reset at speed 20000 and switching off the pump and
     * gripper only when the local flags say they are on, so no needless off commands are sent.
     * Also runs when the BLE link drops.
     */
    private void _onBack() {
        RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(20000, null, null, null);

        boolean isLocalPumpeOn = LocalProcessor.getInstance().isLocalPumpeOn;
        if(isLocalPumpeOn){
            RemoteProcessor.getInstance().bleCmdSetPumpe(false, null, null, null);
        }
        boolean isLocalGripperOn = LocalProcessor.getInstance().isLocalGripperOn;
        if(isLocalGripperOn){
            RemoteProcessor.getInstance().bleCmdSetGripper(false, null, null, null);
        }


        finish();
    }

    /**
     * Sends the final joystick position once a drag ends, only for a Pro arm. When the semicircle
     * view reports isCrossing, a move to s 150 and r 90 at the current z is sent first, and the
     * target pose follows it.
     */
    private void _movePro() {
        boolean isPro = RemoteProcessor.UarmType.UarmType_Pro == RemoteProcessor.getInstance().curConnectedUarmType;
        LogUtil.i(TAG, "isPro = " + isPro);
        if(isPro){ //pro
            float sPolarValue = LocalProcessor.getInstance().sPolarValue;
            float rPolarValue = LocalProcessor.getInstance().rPolarValue;
            float zAxisValue = LocalProcessor.getInstance().zAxisValue;
            if(semicircleView.isCrossing){
                RemoteProcessor.getInstance().bleCmdSetPolarCoordinateS(
                        150,
                        90,
                        zAxisValue,
                        pro_move_speed,
                        null,
                        null,
                        null
                );
            }
            RemoteProcessor.getInstance().bleCmdSetPolarCoordinateS(
                    sPolarValue,
                    rPolarValue,
                    zAxisValue,
                    pro_move_speed,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Shows or hides the rotation panel: a real view toggles it, null forces it hidden. The two
     * buttons then follow the panel: the normal button shows only while the panel is hidden, and
     * the setting button always takes the opposite visibility of the normal button.
     */
    private void _onRotate(View v) {
        if(v != null){
            rotateSliderBg.setVisibility(rotateSliderBg.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }else {
            rotateSliderBg.setVisibility(View.INVISIBLE);
        }

        rotateNormalBtn.setVisibility(rotateSliderBg.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        rotateSettingBtn.setVisibility(rotateNormalBtn.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Posts the image change to the main handler so it can be called from BLE callback threads as
     * well as the UI thread.
     */
    private void _pumOn(final boolean isOn) {
        Global.mApp.mainHandler.post(new Runnable(){
            @Override
            public void run() {
                if(isOn){
                    pumOnBtn.setBackgroundResource(R.mipmap.main_v_switch_on);
                }else {
                    pumOnBtn.setBackgroundResource(R.mipmap.main_v_switch_off);
                }
            }
        });
    }

    /**
     * Toggles the speed panel, then forces it hidden when called with a null sender, and finally
     * refreshes the speed button icon to match.
     */
    private void _onSpeed(Object sender) {
        if(speedSliderBg != null){
            speedSliderBg.setVisibility(speedSliderBg.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

            if(sender == null){
                speedSliderBg.setVisibility(View.INVISIBLE);
            }
        }

        _changeSpeedBtn();
    }

    /**
     * Uses the highlighted icon only while the speed panel exists and is VISIBLE; otherwise the
     * normal icon. Both null checks let it run before either view is created.
     */
    private void _changeSpeedBtn() {
        {
            int iconRes = R.mipmap.main_v_speed;

            if(speedSliderBg != null && speedSliderBg.getVisibility() == View.VISIBLE){
                iconRes = R.mipmap.main_v_speed_h;
            }

            if(speedBtn != null){
                speedBtn.setImageDrawable(ContextCompat.getDrawable(this, iconRes));
            }

        }
    }

    /**
     * Turns a slider's percent into a value with value = percent times range total plus range
     * minimum, inverting the percent for vertical sliders, and stores it in LocalProcessor with
     * the slider as sender. Branches compare by reference, so only a field that holds this slider
     * picks its branch.
     */
    @Override
    public void onCustomSliderMoving(CustomSlider slider) {
        if(slider != null){
            if(slider == zAxisCustomSlider){
                // Inverted so percent 0 gives the maximum: at percent 0.25 the value is 0.75 of
                // the total above the minimum.
                float value = (1.0f - slider.percent) * Global.z_axis_value_total() + Global.z_axis_value_min;
                LogUtil.d(TAG, "z axis value: " + value);
                LocalProcessor.getInstance().setZAxisValue(value, slider, false);


                // Reads the stored value back and sets it again with a null sender, so when the
                // store notifies observers, _didChangeAxis no longer skips the z slider and it
                // snaps to the value LocalProcessor kept.
                float zAxisValue = LocalProcessor.getInstance().zAxisValue;
                LocalProcessor.getInstance().setZAxisValue(zAxisValue, null, false);
            }else if(slider == zMaxPercentCustomSlider){
                zAxisCustomSlider.maxPercent = zMaxPercentCustomSlider.percent;
            }else if(slider == mvRangeCustomSlider){
                // One drag sets two values from the same inverted percent: the move range here and
                // the v axis speed below, each over its own range.
                float value = (1.0f - slider.percent) * Global.mv_range_value_total + Global.mv_range_value_min;
                LogUtil.d(TAG, "v mv range value: " + value
                        + ", slider.percent = " + slider.percent);
                LocalProcessor.getInstance().setMvRangeValue(value, slider, false);

                float speed_value =  Global.v_axis_value_total * (1.0f - slider.percent) + Global.v_axis_value_min;
                LocalProcessor.getInstance().setVAxisValue(speed_value, slider, false);
            }else if(slider == vAxisCustomSlider){
                float value = slider.percent * Global.v_axis_value_total + Global.v_axis_value_min;
                LogUtil.d(TAG, "v axis value: " + value);
                LocalProcessor.getInstance().setVAxisValue(value, slider, false);
            }else if(slider == intervalCustomSlider){
                // The interval value is only computed and logged, never stored.
                float value = slider.percent * Global.ble_time_interval_total + Global.ble_time_interval_min;
                LogUtil.d(TAG, "interval value: " + value);
            }else if(slider == anglePumCustomSlider){
                // Not inverted: percent 0 gives the minimum angle and 1 the minimum plus the
                // total.
                float value = slider.percent * Global.rotate_angle_value_total + Global.rotate_angle_value_min;
                LogUtil.d(TAG, "v axis value: " + value);
                LocalProcessor.getInstance().setRotateAngleValue(value, slider, false);
            }

        }
    }

    /**
     * On release the slider's final value is stored once more, then the joystick's onEnd runs,
     * which for a Pro arm sends the current pose; so releasing any slider can trigger a move.
     */
    @Override
    public void onCustomSliderUp(CustomSlider slider) {
        LogUtil.i(TAG, "onCustomSliderUp 001");
        if(slider == null){
            LogUtil.i(TAG, "onCustomSliderUp 002");
        }else{
            LogUtil.i(TAG, "onCustomSliderUp 003");
            onCustomSliderMoving(slider);


            LogUtil.i(TAG, "onCustomSliderUp 004");
            if(semicircleView != null){
                semicircleView.onEnd();
            }
            LogUtil.i(TAG, "onCustomSliderUp 005");
        }
    }

    /**
     * Builds two red debug labels along the bottom edge, left for responses and right for
     * requests; the remote observer writes into them only when they exist.
     */
    private void _testLabel() {
        rspLabel = new TextView(this);
        containerView.addView(rspLabel);
        Global.makeRelativeLayout(rspLabel, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.width = Global.autoAdaptInitSize(300);
                params.height = Global.autoAdaptInitSize(15);
            }
        });
        rspLabel.setBackgroundColor(Global.testBgColor());
        rspLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        rspLabel.setText("rsp:");
        rspLabel.setTextColor(Color.RED);
        rspLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));


        reqLabel = new TextView(this);
        containerView.addView(reqLabel);
        Global.makeRelativeLayout(reqLabel, new Global.MakeRelativeLayoutParams(){
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.width = Global.autoAdaptInitSize(300);
                params.height = Global.autoAdaptInitSize(15);
            }
        });
        reqLabel.setBackgroundColor(Global.testBgColor());
        reqLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        reqLabel.setText("req:");
        reqLabel.setTextColor(Color.RED);
        reqLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
    }

    /**
     * Remote observer: receives BLE events and timer ticks from RemoteProcessor. Anything that
     * touches views is posted to the main handler because these callbacks may arrive off the UI
     * thread.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol(){

        @Override
        public void didBleResponse(BluetoothLeDevice fromBluetoothLeDevice, final String aResponse) {
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(rspLabel != null){
                        rspLabel.setText(aResponse);
                    }
                }
            });
        }

        @Override
        public void didBleSendString(BluetoothLeDevice toBluetoothLeDevice, String string) {
            // Newlines are replaced with the visible marker so a multi-line command fits the
            // one-line debug label.
            final String s = string.replace("\n", "<n>");
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(reqLabel != null){
                        reqLabel.setText(s);
                    }
                }
            });
        }

        @Override
        public void didBleGetPume(BluetoothLeDevice fromBluetoothLeDevice, int state) {
            // Any non-zero pump state is shown as on.
            _pumOn(state != 0);
        }

        @Override
        public void didBleDisconnectCurrentPeripheralWithError(Error error) {
            _onBack();
        }

        // Runs on every send tick. Java gives && priority over ||, so a move is sent while the
        // joystick is being dragged, or while the z slider is dragged and the connected arm is a
        // Swift; the speed is the Pro speed for a Pro and the Swift speed otherwise.
        public void onDataTimer(){
            boolean isSemicirclePanning = semicircleView != null ? semicircleView.isPanning : false;
            boolean isZSliderPanning = zAxisCustomSlider != null ? zAxisCustomSlider.isPanning : false;
            boolean isSwift = RemoteProcessor.UarmType.UarmType_Swift == RemoteProcessor.getInstance().curConnectedUarmType;
            if(isSemicirclePanning || isZSliderPanning && isSwift){
                LogUtil.i(TAG, "move move ...");
                float s = LocalProcessor.getInstance().sPolarValue;
                float r = LocalProcessor.getInstance().rPolarValue;
                float z = LocalProcessor.getInstance().zAxisValue;
                // Pro gets pro_move_speed and every other type swift_move_speed.
                float speed = RemoteProcessor.UarmType.UarmType_Pro == RemoteProcessor.getInstance().curConnectedUarmType ?
                        pro_move_speed :
                        swift_move_speed;
                RemoteProcessor.getInstance().bleCmdSetPolarCoordinateS(
                        s,
                        r,
                        z,
                        speed,
                        null,
                        null,
                        null
                );
            }

            // While the rotation slider is dragged, the stored angle is sent on each tick with the
            // fixed arguments 3 and 12000.
            if(anglePumCustomSlider != null && anglePumCustomSlider.isPanning){
                float angle = LocalProcessor.getInstance().rotateAngleValue;
                RemoteProcessor.getInstance().bleCmdSetAngle(angle, 3, 12000, null, null, null);
            }
        }

        @Override
        public void didBleSendingDataOnTimer() {
            onDataTimer();
        }
    };
    /**
     * Local observer: reacts to LocalProcessor value changes by moving controls to the stored
     * values. Except for the mode and pump callbacks, work is posted to the main handler, and a
     * control that is the sender is skipped so a drag is not fought by its own echo.
     */
    LocalMessengerProtocol mLocalMessengerProtocol = new AbstractLocalMessengerProtocol(){
        @Override
        public void didLocalJoystickModeChange() {
            // Mode 0 highlights the joystick icon and mode 1 the semicircle icon; this callback
            // touches views directly without posting to the main handler.
            final int localJoystickMode = LocalProcessor.getInstance().localJoystickMode;
            LogUtil.d(TAG, "======= didLocalJoystickModeChange localJoystickMode = " + localJoystickMode);
            semicircleView.setVisibility(View.VISIBLE);
            modeSelectIconJoystick.setBackgroundResource(localJoystickMode == 0 ? R.mipmap.main_icon_joystick_h : R.mipmap.main_icon_joystick_n);
            modeSelectIconSemi.setBackgroundResource(1 == localJoystickMode ? R.mipmap.main_icon_semi_h : R.mipmap.main_icon_semi_n);
            joystickModeChangeSwitch.mIsOn = 1 == LocalProcessor.getInstance().localJoystickMode;
        }

        //sender 消息发送者
        @Override
        public void didLocalPolarValueChangeSender(final Object sender, final boolean isAnimate) {
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    _didLocalPolarValueChangeSender(sender, isAnimate);
                }
            });
        }

        // A move-range change reuses _didChangeAxis, since that is where the speed slider is
        // repositioned.
        @Override
        public void didLocalMoveRangeValueChangeSender(final Object sender, final boolean isAnimate) {
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    _didChangeAxis(sender, isAnimate);
                }
            });
        }

        // Maps the polar pair onto the joystick with the axes swapped: the joystick's x percent
        // becomes the r fraction of its range and its y percent the s fraction.
        public void _didLocalPolarValueChangeSender(Object sender, boolean isAnimate) {

            float sValue = LocalProcessor.getInstance().sPolarValue;
            float rValue = LocalProcessor.getInstance().rPolarValue;


            if(semicircleView != null){
                if(sender == semicircleView){

                }else{
                    float xPercent = (sValue - Global.s_polar_value_min) / Global.s_polar_value_total;
                    float yPercent = 1.0f - (rValue - Global.r_polar_value_min) / Global.r_polar_value_total;
                    // 1 - yPercent cancels the inversion above, so with r at its minimum the
                    // joystick x percent is 0 and at minimum plus total it is 1.
                    semicircleView.setXPercent(1.0f - yPercent);
                    semicircleView.setYPercent(xPercent);
                }
            }
        }

        @Override
        public void didLocalAngleValueChangeSender(final Object sender, final boolean isAnimate) {
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    _didChangeAngle(sender, isAnimate);
                }
            });
        }
        // Inverse of the angle branch in onCustomSliderMoving: percent = (angle - minimum) /
        // total, applied unless the angle slider is the sender.
        public void _didChangeAngle(Object sender, boolean isAnimate) {
            float aValue = LocalProcessor.getInstance().rotateAngleValue;
            float aPercent = (aValue - Global.rotate_angle_value_min) / Global.rotate_angle_value_total;

            if(anglePumCustomSlider != null){
                if(sender == anglePumCustomSlider){

                }else{
                    anglePumCustomSlider.setPercent(aPercent);
                }
            }
        }

        @Override
        public void didLocalAxisValueChangeSender(final Object sender, final boolean isAnimate) {
            Global.mApp.mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    _didChangeAxis(sender, isAnimate);
                }
            });
        }
        // Inverse of the axis branches in onCustomSliderMoving: each value becomes a fraction of
        // its range, and the z and move-range sliders get 1 minus that fraction because their
        // values were inverted on the way in.
        public void _didChangeAxis(Object sender, boolean isAnimate) {
            float zValue = LocalProcessor.getInstance().zAxisValue;
            float mvRangeValue = LocalProcessor.getInstance().mvRangeValue;
            float vValue = LocalProcessor.getInstance().vAxisValue;

            float zPercent = ((zValue - Global.z_axis_value_min)) / Global.z_axis_value_total();
            float mvRangePercent = (mvRangeValue - Global.mv_range_value_min) / Global.mv_range_value_total;
            float vPercent = (vValue - Global.v_axis_value_min) / Global.v_axis_value_total;

            if(zAxisCustomSlider != null){
                if(sender == zAxisCustomSlider){

                }else{
                    // With z at three quarters of its range above the minimum, zPercent is 0.75
                    // and the slider is set to 0.25, the same percent the forward formula turns
                    // back into that value.
                    zAxisCustomSlider.setPercent(1.0f - zPercent);
                }
            }
            if(vAxisCustomSlider != null){
                if(sender == vAxisCustomSlider){

                }else{
                    vAxisCustomSlider.setPercent(vPercent);
                }
            }
            if(mvRangeCustomSlider != null){
                if(sender == mvRangeCustomSlider){

                }else{
                    mvRangeCustomSlider.setPercent(1.0f - mvRangePercent);
                }
            }
        }

        // Updates the pump image from the stored flag; _pumOn posts to the main thread itself.
        @Override
        public void didLocalPumOnChange() {
            _pumOn(LocalProcessor.getInstance().isLocalPumpeOn);
        }
    };

    /**
     * View references set in _bodyLoad; several label, slider and button fields here are declared
     * but never assigned in this class, so branches and null checks that use them do nothing.
     */
    private CustomSemicircleJoystickView semicircleView;
    private RelativeLayout mRootView;
    private TextView rspLabel;
    private TextView reqLabel;
    private TextView softVerLabel;
    private TextView hardVerLabel;
    private TextView macAddrLabel;
    private TextView rssiLabel;
    private TextView xAxisLabel;
    private TextView yAxisLabel;
    private TextView zAxisLabel;
    private TextView rPolarLabel;
    private TextView sPolarLabel;
    private TextView tipsMovingLabel;

    private TextView vMoveLabel;
    private TextView mvRangeLabel;
    private TextView intervalLabel;
    private TextView cmdsPerScondsLabel;
    private TextView rotateAngleLabel;

    private ImageView speedBtn;
    private CustomSlider zAxisCustomSlider;
    private Switch axisOrPolarSwitch;
    private RelativeLayout speedSliderBg;
    private CustomSlider vAxisCustomSlider;
    private CustomSlider zMaxPercentCustomSlider;
    private CustomSlider anglePumCustomSlider;
    private ImageView pumOnBtn;

    private RelativeLayout rotateSliderBg;
    private ImageView rotateNormalBtn;
    private ImageView rotateSettingBtn;


    private CustomSlider intervalCustomSlider;
    private CustomSlider mvRangeCustomSlider;
    private Button joystickModeChangeBtn;
    private CustomSwitch joystickModeChangeSwitch;


    private ImageView modeSelectIconJoystick;
    private ImageView modeSelectIconSemi;

    private ImageView brightV;


    /**
     * Speeds passed to the polar move command: Swift arms get swift_move_speed, Pro arms
     * pro_move_speed, chosen in onDataTimer and used directly in _movePro.
     */
    private final int swift_move_speed = 20;
    private final int pro_move_speed = 30000;
}
