/*
 * Draws a half-disc joystick: this view holds the background image, while the ball and a larger
 * padded touch area are added as siblings in the same parent. Touches are measured against the
 * joystick's centre, and _updatePoint clamps the ball into the ring between innerCircleR and bgR
 * on the upper half, turning the angle into xPercent (0 at the right, 1 at the left) and the
 * distance into yPercent. Touch results are also sent to LocalProcessor as r and s polar values,
 * while setXPercent and setYPercent move the ball the same way without sending them. Subclasses
 * get onEnd when a touch ends, with isCrossing still set.
 */
package com.zalritra.play.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalritra.play.R;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.ISetImage;
import com.zalritra.play.global.LogUtil;

public abstract class CustomSemicircleJoystickView extends RelativeLayout implements ISetImage {

    private static final String TAG = "CustomSemicircle";

    @Override
    public void setAllImage() {
        if (this.ball != null) {
            this.ball.setBackgroundResource(R.mipmap.main_semi_ball_bg);
        }
    }

    @Override
    public void clearAllImage() {
        if (this.ball != null) {
            this.ball.setBackgroundResource(0);
        }
    }

    /**
     * The ball is a child of the parent, not of this view, so hiding this view alone would leave
     * the ball showing; its visibility is copied here.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (this.ball != null) {
            this.ball.setVisibility(visibility);
        }
    }

    private static int ball_d = Global.autoAdaptInitSize(50);


    private int mBgOriginX;
    private int mBgOriginY;
    private int mBgSizeWidth;
    private int mBgSizeHeight;
    private float bgR;
    private float innerCircleR;
    private RelativeLayout ball;

    public CustomSemicircleJoystickView(Context context, RelativeLayout superview, int x, int y, int bgSizeWidth, int bgSizeHeight) {
        super(context);
        mBgOriginX = x;
        mBgOriginY = y;
        mBgSizeWidth = bgSizeWidth;
        mBgSizeHeight = bgSizeHeight;
        // The joystick is treated as a circle whose radius is half the larger side, so for a
        // 200x100 view bgR is 100 and the centre used for touches is (100, 100), the bottom middle
        // of a half-disc.
        this.bgR = 0.5f * Math.max(mBgSizeWidth, mBgSizeHeight);
        _init(superview);
        // Inner radius scales bgR by the ratio of the minimum to the maximum s value, e.g. min 20,
        // max 100 and bgR 100 give 20. It is set after _init, which only registers the listener,
        // so no code reads it before this line.
        innerCircleR = Global.s_polar_value_min * bgR / Global.s_polar_value_max;
    }

    /**
     * Shared by the touch listener, _updatePoint and subclasses: xPercent, yPercent and degree
     * hold the last clamped ball position, while lastXPercent and lastYPercent hold the unclamped
     * release point of the previous touch.
     */
    public boolean isPanning;
    public boolean canPan;
    public float xPercent;
    public float yPercent;
    public float degree;
    public float lastXPercent;
    public float lastYPercent;
    public boolean isMoved;
    public boolean isCrossing;
    public void _init(RelativeLayout superview) {
        final CustomSemicircleJoystickView joystick = this;
        superview.addView(this);
        final int paddingInner = Global.autoAdaptInitSize(0);
        Global.makeRelativeLayout(this, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = mBgOriginX - paddingInner;
                params.topMargin = mBgOriginY - paddingInner;
                params.width = mBgSizeWidth + paddingInner * 2;
                params.height = mBgSizeHeight + paddingInner * 2;
            }
        });
        final RelativeLayout imageBg = new RelativeLayout(superview.getContext());
        addView(imageBg);
        Global.makeRelativeLayout(imageBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = paddingInner;
                params.topMargin = paddingInner;
                params.width = mBgSizeWidth;
                params.height = mBgSizeHeight;
            }
        });
        imageBg.setBackgroundResource(R.mipmap.main_semi_bg);

        // The ball is added to superview after this view, so it is drawn on top and positioned by
        // margins offset from getLeft and getTop; it starts centred in the 2*bgR square.
        ball = new RelativeLayout(superview.getContext());
        superview.addView(ball);
        Global.makeRelativeLayout(ball, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = ball_d;
                params.height = ball_d;
                params.leftMargin = getLeft() + (int)((bgR * 2 - ball_d) * 0.5f);
                params.topMargin = getTop() + (int)((bgR * 2 - ball_d) * 0.5f);
            }
        });

        // The touch area reaches paddingBg beyond the joystick on every side and is added last, so
        // it lies above the joystick and ball and receives their touches; the distance check on
        // ACTION_DOWN still decides which touches start a pan.
        final int paddingBg = Global.autoAdaptInitSize(50);
        RelativeLayout selfBg = new RelativeLayout(superview.getContext());
        superview.addView(selfBg);
        Global.makeRelativeLayout(selfBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = mBgOriginX - paddingBg;
                params.topMargin = mBgOriginY - paddingBg;
                params.width = mBgSizeWidth + paddingBg * 2;
                params.height = mBgSizeHeight + paddingBg * 2;
            }
        });
        selfBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        canPan = false;
                        float pointX = event.getRawX() - joystick.getLeft();
                        float pointY = event.getRawY() - joystick.getTop();
                        float xx = Math.abs(pointX - bgR);
                        float yy = Math.abs(pointY - bgR);
                        float distance = (float)Math.sqrt(xx * xx + yy * yy);
                        // A press starts a pan only within 5 percent beyond the radius; with bgR
                        // 100 a distance of 104 is accepted and 106 is not. Returning false leaves
                        // the rest of that gesture unhandled here, and canPan stays false for it.
                        canPan = distance < bgR * 1.05;
                        if (!canPan) {
                            return false;
                        }
                        isPanning = true;
                        isMoved = false;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        if (!canPan) {
                            return false;
                        }
                        if (canPan) {
                            isPanning = true;
                            LogUtil.i(TAG, "isMoved = " + isMoved);
                            float pointX = event.getRawX() - joystick.getLeft();
                            float pointY = event.getRawY() - joystick.getTop();
                            LogUtil.i(TAG, "pointX 2 = " + pointX + ", pointY 2 = " + pointY);
                            _updatePoint(pointX, pointY, true);
                            float curYPercent = pointY / bgR;
                            // Crossing is tested only when this release and the previous one both
                            // lie in the bottom band of height innerCircleR (curYPercent above 0.8
                            // for 20 and 100); isCrossing is then true if the release is on the
                            // other side of the vertical centre line.
                            if (curYPercent > 1 - innerCircleR / bgR && lastYPercent > 1 - innerCircleR / bgR) {
                                float curXPercent = pointX / (bgR * 2);
                                boolean wasLeft = lastXPercent < 0.5;
                                boolean isLeft = curXPercent < 0.5;
                                isCrossing = wasLeft ^ isLeft;
                                if(isCrossing)
                                {
                                    LogUtil.i(TAG, "_isCrossing = "+isCrossing);
                                }
                            }

                            // onEnd runs while isCrossing is set; it is cleared right after, so
                            // subclasses must read it inside onEnd.
                            onEnd();
                            isCrossing = false;
                            isPanning = false;
                            // The raw release point, not the clamped ball centre, is kept for the
                            // next crossing test: x as a fraction of the width 2*bgR, y of bgR.
                            lastXPercent = pointX / (bgR * 2);
                            lastYPercent = pointY / bgR;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!canPan) {
                            return false;
                        }
                        isPanning = true;
                        isMoved = true;
                        float pointX = event.getRawX() - joystick.getLeft();
                        float pointY = event.getRawY() - joystick.getTop();
                        LogUtil.i(TAG, "pointX = " + pointX + ", pointY = " + pointY);
                        _updatePoint(pointX, pointY, true);
                        break;
                    }
                }
                return true;
            }
        });

    }

    public abstract void onEnd();

    /**
     * Because joystick_r - ball_r equals bgR, the centre offset is the point minus (bgR, bgR), and
     * y is first limited to bgR so the ball never goes below the centre line.
     */
    private void _updatePoint(float touchPointX, float touchPointY, boolean changeLocal) {
        float ball_r = ball_d * 0.5f;
        float joystick_r = bgR + ball_r;
        float limitMaxY = Math.min(touchPointY, bgR);
        float targetCenterPointX = touchPointX - joystick_r + ball_r;
        float targetCenterPointY = limitMaxY - joystick_r + ball_r;
        float xx = Math.abs(targetCenterPointX);
        float yy = Math.abs(targetCenterPointY);
        float targetR = (float) Math.sqrt(xx * xx + yy * yy);
        float limitR = joystick_r - ball_r;

        // atan2 of the absolute offsets gives 0..π/2, which the branches unfold by quadrant into
        // an angle with y pointing up. As y is never above zero after the limit, only the two
        // upper cases are reached and the angle stays within 0..π.
        double d_rotate_angle = (float) Math.atan2(yy, xx);
        if (targetCenterPointX >= 0) {
            if (targetCenterPointY <= 0) {
                
            } else {
                d_rotate_angle = 2 * Math.PI - d_rotate_angle;
            }
        } else {
            if (targetCenterPointY <= 0) {
                d_rotate_angle = Math.PI - d_rotate_angle;
            } else {
                d_rotate_angle = Math.PI + d_rotate_angle;
            }
        }
        // Points past the rim are pulled onto the circle of radius limitR along the same angle;
        // the minus sign turns the upward angle back into screen y.
        if (targetR > limitR) {
            double x = limitR * Math.cos(d_rotate_angle);
            double y = -limitR * Math.sin(d_rotate_angle);
            targetCenterPointX = (float) x;
            targetCenterPointY = (float) y;
            targetR = limitR;
        }

        if (targetR < innerCircleR) {
            double x = innerCircleR * Math.cos(d_rotate_angle);
            double y = -innerCircleR * Math.sin(d_rotate_angle);
            targetCenterPointX = (float) x;
            targetCenterPointY = (float) y;
            targetR = innerCircleR;
        }

        float degree = (float) ((180 * d_rotate_angle) / Math.PI);
        this.xPercent = degree / 180;
        // With bgR 100 and innerCircleR 20, a touch at (150, 50) gives offset (50, -50), radius
        // about 70.7 and 45 degrees, so xPercent is 0.25 and yPercent is (70.7 - 20) / 80, about
        // 0.63.
        this.yPercent = (targetR - innerCircleR) / (limitR - innerCircleR);
        this.degree = degree;

        final float targetX = targetCenterPointX;
        final float targetY = targetCenterPointY;
        // The margins are posted to the main handler, so the ball moves after this method returns
        // while the percent fields are already set; adding bgR - ball_r turns the centre offset
        // into a top-left margin.
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Global.updateRelativeLayout(ball, new Global.MakeRelativeLayoutParams() {
                    @Override
                    public void setParams(RelativeLayout.LayoutParams params) {
                        params.leftMargin = getLeft() + (int)(targetX + bgR - ball_r);
                        params.topMargin = getTop() + (int)(targetY + bgR - ball_r);
                    }
                });
            }
        });

        // Only touch-driven calls map the percents into the polar ranges (total times percent plus
        // min) and send them; both setters pass false.
        if (changeLocal) {
            float rPolarValue = Global.r_polar_value_total * this.xPercent + Global.r_polar_value_min;
            float sPolarValue = Global.s_polar_value_total * this.yPercent + Global.s_polar_value_min;
            LogUtil.i(TAG, "rPolarValue = " + rPolarValue + ", sPolarValue = " + sPolarValue);
            LocalProcessor.getInstance().setRPolarValue(rPolarValue, null, false);
            LocalProcessor.getInstance().setSPolarValue(sPolarValue, null, false);
        }

    }

    /**
     * Keeps the current radius from yPercent and clamps the input to 0..1. The height comes from
     * the circle equation, which here equals bgR - r*sin(angle), so 0.5 puts the ball straight
     * above the centre.
     */
    public void setXPercent(float xPercent) {
        double xAngle = Math.PI * Math.min(Math.max(0, xPercent), 1);
        double currentYR = (bgR - innerCircleR) * yPercent + innerCircleR;

        double left = bgR - 0.0f + Math.cos(xAngle) * currentYR;
        double diffX = Math.abs(bgR - left);
        double top = bgR - Math.sqrt(currentYR * currentYR - diffX * diffX);
        _updatePoint((float)left, (float)top, false);
    }

    /**
     * The input is not clamped here, but _updatePoint limits the radius to innerCircleR..bgR and
     * then stores the resulting yPercent.
     */
    public void setYPercent(float yPercent) {

        float yR = (bgR - innerCircleR) * yPercent + innerCircleR;
        double angle = Math.PI * this.xPercent;
        double left = bgR + yR * Math.cos(angle);
        double top = bgR - yR * Math.sin(angle);
        _updatePoint((float)left, (float)top, false);
    }
}
