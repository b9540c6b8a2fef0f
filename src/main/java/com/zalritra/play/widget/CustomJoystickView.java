/*
 * Draws an on-screen joystick as a square layout with a draggable ball, plus a separate background
 * layout placed behind it in the same parent. Subclasses implement onPan and onEnd and read
 * ballRatio and mDegree. addToSuperview must run before any touch handling, because it creates the
 * background and the ball; until then the image and visibility methods skip the missing views
 * through null checks. A drag on the ball moves it, limited to a circle inside the joystick. Each
 * move records ballRatio from 0 to 1 and mDegree measured counterclockwise from the right, then
 * calls onPan; releasing or cancelling recenters the ball and calls onEnd. Observer registration
 * hands RemoteProcessor an empty protocol instance.
 */
package com.zalritra.play.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalritra.play.R;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;

public abstract class CustomJoystickView extends RelativeLayout implements IObserver, ISetImage {
    private static final String TAG = "CustomJoystickView";
    /**
     * Gap kept between the ball and the joystick edge when the ball is at its limit.
     */
    final private int BALL_OUTER_PADDING = Global.autoAdaptInitSize(2);

    final private int JOYSTICK_DIAMETER = Global.autoAdaptInitSize(200);
    final private int BALL_DIAMETER = Global.autoAdaptInitSize(80);
    public double ballRatio;
    public double mDegree;
    public RelativeLayout ball;
    private RelativeLayout joystickViewBg;
    /**
     * isRatioMoving reports true only when ballRatio is above this value.
     */
    private final float moving_ratio = 0.38200003f;
    private float mLastPanPointX, mLastPanPointY;

    public CustomJoystickView(Context context, RelativeLayout superview) {
        super(context);


    }

    @Override
    public void setAllImage() {
        if (joystickViewBg != null) {
            joystickViewBg.setBackgroundResource(R.mipmap.main_v_joystick_back);
        }
        this.setBackgroundResource(R.mipmap.main_v_joystick_bg);
        if (ball != null) {
            ball.setBackgroundResource(R.mipmap.main_v_joystick_ball);
        }
    }

    @Override
    public void clearAllImage() {
        if (joystickViewBg != null) {
            joystickViewBg.setBackgroundResource(0);
        }
        this.setBackgroundResource(0);
        if (ball != null) {
            ball.setBackgroundResource(0);
        }
    }

    /**
     * The background is a sibling in the parent, not a child, so it has to be shown and hidden
     * alongside this view explicitly.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (joystickViewBg != null) {
            joystickViewBg.setVisibility(visibility);
        }
    }
    /**
     * Empty anonymous protocol used only as the handle passed to addObserver and removeObserver.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {

    };

    //elements of CustomJoystickView are added to the given superview
    public void addToSuperview(final RelativeLayout superview) {
        // Added to the parent before this view so it is drawn underneath. At scale 1 it spans
        // 236x227 from (34, 87), reaching 16 past the 200-unit joystick on the left and 15 above
        // it.
        joystickViewBg = new RelativeLayout(superview.getContext());
        superview.addView(joystickViewBg);
        Global.makeRelativeLayout(joystickViewBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(34);
                params.topMargin = Global.autoAdaptInitSize(87);
                params.width = Global.autoAdaptInitSize(236);
                params.height = Global.autoAdaptInitSize(227);
            }
        });

        superview.addView(this);
        Global.makeRelativeLayout(this, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = JOYSTICK_DIAMETER;
                params.height = JOYSTICK_DIAMETER;
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.topMargin = Global.autoAdaptInitSize(102);
            }
        });

        ball = new RelativeLayout(superview.getContext());
        this.addView(ball);
        Global.makeRelativeLayout(ball, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = BALL_DIAMETER;
                params.height = BALL_DIAMETER;
                // Centers the ball: (200 - 80) / 2 = 60 scaled units from the left and top.
                params.leftMargin = (int) (JOYSTICK_DIAMETER * 0.5f - BALL_DIAMETER * 0.5f);
                params.topMargin = (int) (JOYSTICK_DIAMETER * 0.5f - BALL_DIAMETER * 0.5f);
            }
        });
        ball.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                LogUtil.i(TAG, "View = " + view);
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Each gesture starts from the center, and the down point is stored in the
                        // ball's own coordinates.
                        _initBallLocation();
                        mLastPanPointX = event.getX();
                        mLastPanPointY = event.getY();
                        LogUtil.i(TAG, "init ACTION_MOVE x = " + mLastPanPointX + ", y = " + mLastPanPointY);

                        break;
                    // getX and getY are local to the ball, which is relaid under the finger, so
                    // the offset from the down point acts as the motion since the ball was last
                    // placed.
                    case MotionEvent.ACTION_MOVE:
                        //手指在小球上时候的坐标
                        double ballPoint_x = event.getX();
                        double ballPoint_y = event.getY();
                        LogUtil.i(TAG, "ACTION_MOVE x = " + ballPoint_x + ", y = " + ballPoint_y);
                        //摇杆的圆形半径
                        float joystick_r = JOYSTICK_DIAMETER * 0.5f;
                        //小球的圆形半径
                        float ball_r = BALL_DIAMETER * 0.5f;
                        //手指相对按下位置的偏移量
                        double diffX = ballPoint_x - mLastPanPointX;
                        double diffY = ballPoint_y - mLastPanPointY;
                        LogUtil.i(TAG, "ball left = " + ball.getLeft() + ", top = " + ball.getTop());
                        LogUtil.i(TAG, "diff x = " + diffX + ", y = " + diffY);
                        //小球的中心点坐标
                        double curBallCenter_x = ball.getLeft() + ball_r;
                        double curBallCenter_y = ball.getTop() + ball_r;
                        //小球圆心点实际移动到的坐标
                        double targetCenterPoint_x = curBallCenter_x + diffX - joystick_r;
                        double targetCenterPoint_y = curBallCenter_y + diffY - joystick_r;

                        //targetR中间点到摇杆圆心的距离
                        double targetR = Math.sqrt(Math.abs(targetCenterPoint_x) * Math.abs(targetCenterPoint_x)
                                + Math.abs(targetCenterPoint_y) * Math.abs(targetCenterPoint_y)
                        );
                        // At scale 1 this is 100 - 40 - 2 = 58.
                        double limitR = joystick_r - ball_r - BALL_OUTER_PADDING;
                        //运动角度
                        //小于四分之一圆:
                        double d_rotate_angle = Math.atan2(Math.abs(targetCenterPoint_y), Math.abs(targetCenterPoint_x));
                        //第一象限
                        if (targetCenterPoint_x >= 0) {
                            if (targetCenterPoint_y <= 0) {

                            } else {
                                //第四象限
                                d_rotate_angle = 2 * Math.PI - d_rotate_angle;
                            }
                        } else {
                            //第二象限
                            if (targetCenterPoint_y <= 0) {
                                d_rotate_angle = Math.PI - d_rotate_angle;
                            } else {//第三象限
                                d_rotate_angle = Math.PI + d_rotate_angle;
                            }
                        }
                        // Clamp to the limit circle along the same angle. For example, target (80,
                        // -60) has targetR 100 and an angle of 0.6435 rad, so the new target is
                        // (46.4, -34.8).
                        if (targetR > limitR) {
                            //通过角度算坐标
                            targetCenterPoint_x = limitR * Math.cos(d_rotate_angle);
                            targetCenterPoint_y = -limitR * Math.sin(d_rotate_angle);
                        }

                        LogUtil.i(TAG, "target x = " + targetCenterPoint_x + ", y = " + targetCenterPoint_y);

                        final double targetX = targetCenterPoint_x;
                        final double targetY = targetCenterPoint_y;
                        ballPoint_x = event.getX();
                        Global.updateRelativeLayout(ball, new Global.MakeRelativeLayoutParams() {
                            @Override
                            public void setParams(RelativeLayout.LayoutParams params) {
                                // Converts the center offset back to top-left margins inside the
                                // joystick: 46.4 - 40 + 100 gives a left margin of 106.
                                params.leftMargin = (int) (targetX - ball_r + joystick_r);
                                params.topMargin = (int) (targetY - ball_r + joystick_r);
                            }
                        });
                        //ratio
                        ballRatio = targetR / limitR;
                        if (ballRatio > 1) {
                            ballRatio = 1;
                        }
                        //mDegree
                        mDegree = d_rotate_angle * 180 / Math.PI;

                        onPan();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        _initBallLocation();
                        onEnd();
                        break;
                    default:
                        break;
                }
                // Consuming the down event keeps MOVE and UP events for the gesture coming to the
                // ball.
                return true;
            }
        });
    }

    /**
     * Resets ballRatio to 0 and recenters the ball; mDegree keeps its last value.
     */
    public void _initBallLocation() {
        ballRatio = 0;
        Global.updateRelativeLayout(ball, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = (int) (JOYSTICK_DIAMETER * 0.5f - BALL_DIAMETER * 0.5f);
                params.topMargin = (int) (JOYSTICK_DIAMETER * 0.5f - BALL_DIAMETER * 0.5f);
            }
        });
    }

    public abstract void onEnd();

    public boolean isRatioMoving() {
        if (ballRatio > moving_ratio) {
            return true;
        }
        return false;
    }

    public abstract void onPan();

    /**
     * Consumes touches on the joystick area around the ball, so they do not reach views
     * underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
    }


}
