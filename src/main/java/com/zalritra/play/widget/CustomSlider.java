/*
 * A straight slider whose ball is dragged along the longer side of a track, its position kept as
 * percent between 0 and maxPercent. Sizes arrive as strings in an options map; the constructor
 * builds the outer view, the track and a container holding the ball, then places the ball at
 * percent 0. Drags go through _onPan, which turns the ball's new margin into a percent and passes
 * it to setPercent, the one place that moves the ball; the delegate is told of each move and of
 * the release.
 */
package com.zalritra.play.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.util.Map;

public abstract class CustomSlider extends RelativeLayout {

    private static final String TAG = "CustomSlider";

    public static String kCustomSliderInnerBgWidth = "kCustomSliderInnerBgWidth";
    public static String kCustomSliderInnerBgHeight = "kCustomSliderInnerBgHeight";
    public static String kCustomSliderBallR = "kCustomSliderBallR";
    public static String kCustomSliderBallPadding = "kCustomSliderBallPadding";
    public static double EPSILON = 0.000001d;

    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private int innerWidth;
    private int innerHeight;
    private int ballPadding;
    public RelativeLayout innerView;
    private float ballD;
    private float ballLimit;
    public RelativeLayout mBall;
    public boolean isPanning;
    private float lastPointX;
    private float lastPointY;
    public float percent;
    public float maxPercent = 1.0f;

    public abstract float getMaxPercent();

    public interface CustomSliderDelegate {
        void onCustomSliderUp(CustomSlider slider);
        void onCustomSliderMoving(CustomSlider slider);
    }

    public CustomSliderDelegate delegate;

    /**
     * Each option is parsed from a String; a missing key, a non-String value or unparsable text
     * all fall back to 0, which later selects the defaults below.
     */
    public CustomSlider(Context context, RelativeLayout superview, int x, int y, int w, int h, Map options) {
        super(context);
        final CustomSlider slider = this;
        mX = x;
        mY = y;
        mWidth = w;
        mHeight = h;
        try {
            innerWidth = Integer.valueOf((String)options.get(kCustomSliderInnerBgWidth));
        } catch (Exception e) {
            innerWidth = 0;
        }
        try {
            innerHeight = Integer.valueOf((String)options.get(kCustomSliderInnerBgHeight));
        } catch (Exception e) {
            innerHeight = 0;
        }
        try {
            ballPadding = Integer.valueOf((String)options.get(kCustomSliderBallPadding));
        } catch (Exception e) {
            ballPadding = 0;
        }
        try {
            ballD = Float.valueOf((String)options.get(kCustomSliderBallR));
        } catch (Exception e) {
            ballD = 0;
        }

        superview.addView(this);
        Global.makeRelativeLayout(this, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = mX;
                params.topMargin = mY;
                params.height = mHeight;
                params.width = mWidth;
                // The outer view is widened by ballPadding at both ends of its longer side so the
                // ball can overhang the track; a 200x20 slider with padding 10 becomes 220 wide,
                // starting 10 further left.
                if (mHeight > mWidth) {
                    params.topMargin -= ballPadding;
                    params.height += ballPadding * 2;
                } else {
                    params.leftMargin -= ballPadding;
                    params.width += ballPadding * 2;
                }
            }
        });

        // If either inner size is not positive the track fills the whole slider; ballD then
        // defaults to the shorter inner side, and ballLimit is the longer one.
        if (innerWidth <= 0 || innerHeight <= 0) {
            innerWidth = mWidth;
            innerHeight = mHeight;
        }

        if (ballD <= 0) {
            ballD = Math.min(innerWidth, innerHeight);
        }
        ballLimit = Math.max(innerWidth, innerHeight);

        innerView = new RelativeLayout(this.getContext());
        addView(innerView);
        Global.makeRelativeLayout(innerView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = innerWidth;
                params.height = innerHeight;
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(CENTER_VERTICAL);
            }
        });

        RelativeLayout innerContainer = new RelativeLayout(this.getContext());
        addView(innerContainer);
        Global.makeRelativeLayout(innerContainer, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // The ball's container spans the track's long side plus padding at both ends, so
                // margin 0 puts the ball at the padded start. Orientation here follows the inner
                // sizes, while the outer layout above follows mWidth and mHeight.
                if (innerHeight > innerWidth) {
                    params.width = mWidth;
                    params.height = innerHeight + ballPadding * 2;
                } else {
                    params.width = innerWidth + ballPadding * 2;
                    params.height = mHeight;
                }
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(CENTER_VERTICAL);
            }
        });

        mBall = new RelativeLayout(superview.getContext());
        innerContainer.addView(mBall);
        Global.makeRelativeLayout(mBall, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = (int) ballD;
                params.height = (int) ballD;

                if (mHeight > mWidth) {
                    params.addRule(CENTER_HORIZONTAL);
                } else {
                    params.addRule(CENTER_VERTICAL);
                }
            }
        });

        mBall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Coordinates are relative to the ball, which moves with the finger; lastPointX
                // and lastPointY stay fixed from ACTION_DOWN, so each difference is the finger's
                // offset from where it grabbed the ball, and adding it to the current margin
                // follows the finger.
                float pointX = event.getX();
                float pointY = event.getY();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        isPanning = true;
                        lastPointX = pointX;
                        lastPointY = pointY;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        isPanning = false;
                        // delegate must be assigned before the ball is touched, as both callbacks
                        // call it without a null check.
                        delegate.onCustomSliderUp(slider);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        isPanning = true;
                        _onPan(pointX, pointY);
                        break;
                    }
                }
                return true;
            }
        });
        setPercent(0);
    }

    private void _onPan(float pointX, float pointY) {
        float currTopMargin = mBall.getTop();
        float currLeftMargin = mBall.getLeft();
        float diffX = pointX - lastPointX;
        float diffY = pointY - lastPointY;

        // Travel is the long inner side minus the ball plus both paddings: track 200, ball 20 and
        // padding 10 give 200, so a margin of 50 yields 0.25. Clamping the margin to 0..travel
        // keeps the value in 0..1 before setPercent applies maxPercent.
        float totalTopOrLeft = ballLimit - ballD + ballPadding * 2;
        float settingPercent;
        if (innerHeight > innerWidth) {
            float topMargin = currTopMargin + diffY;
            LogUtil.i(TAG, "changed top = 1, " + topMargin + ", ballPadding = "+ballPadding);
            topMargin = Math.min(Math.max(topMargin, 0), totalTopOrLeft);
            settingPercent = topMargin / totalTopOrLeft;
            LogUtil.i(TAG, "changed top = 2, " + topMargin + ", settingPercent = " + settingPercent);
        } else {
            float leftMargin = currLeftMargin + diffX;
            leftMargin = Math.min(Math.max(leftMargin, 0), totalTopOrLeft);
            settingPercent = leftMargin / totalTopOrLeft;
            LogUtil.i(TAG, "changed left = "+leftMargin);
        }
        LogUtil.i(TAG, "settingPercent = %.4f"+settingPercent);
        setPercent(settingPercent);
        delegate.onCustomSliderMoving(this);
    }

    /**
     * Reapplies the current percent so a lower maximum pulls the ball back at once, e.g. 0.9
     * becomes 0.8 when the maximum is 0.8.
     */
    public void setMaxPercent(float maxPercent) {
        this.maxPercent = maxPercent;
        setPercent(percent);
    }
    /**
     * Clamps to 0..maxPercent using the field, not getMaxPercent, and sets only the margin along
     * the long side, with the same travel formula as _onPan so percent and position convert both
     * ways.
     */
    public void setPercent(final float percent) {
        this.percent = Math.max(Math.min(percent, maxPercent), 0);
        final float thisPercent = this.percent;
        LogUtil.i(TAG, "slider percent = "+this.percent);
        Global.updateRelativeLayout(mBall, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                float totalTopOrLeft = ballLimit - ballD + ballPadding * 2;
                if (innerHeight > innerWidth) {
                    params.topMargin = (int) (thisPercent * totalTopOrLeft);
                } else {
                    params.leftMargin = (int) (thisPercent * totalTopOrLeft);
                }
            }
        });
    }
}
