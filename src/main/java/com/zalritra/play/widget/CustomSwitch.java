/*
 * An on/off switch whose square knob, with side equal to the shorter dimension, slides between the
 * left and right ends. A click flips mIsOn through setmIsOn, which runs the slide animation, and
 * then calls the subclass's didSwitchChanged; calling setmIsOn directly animates without that
 * callback.
 */
package com.zalritra.play.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

public abstract class CustomSwitch extends RelativeLayout {

    private static final String TAG = "CustomSwitch";

    public boolean mIsOn = false;
    /**
     * The slide always starts from the opposite end, so setting the state it already has still
     * jumps and slides; width 100 and height 40 give a 40 knob moving from 0 to 60 when turned on.
     */
    public void setmIsOn(boolean mIsOn) {
        this.mIsOn = mIsOn;
        final int width = selfWidth;
        final int height = selfHeight;
        final int d = Math.min(width, height);
        LogUtil.i(TAG, "setmIsOn = "+mIsOn);

        int fromeLeft;
        if (mIsOn) {
            fromeLeft = 0;
        } else {
            fromeLeft = width - d;
        }
        int toLeft;
        if (mIsOn) {
            toLeft = width - d;
        } else {
            toLeft = 0;
        }
        TranslateAnimation an = new TranslateAnimation(Animation.ABSOLUTE, fromeLeft, Animation.ABSOLUTE , toLeft,
            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        an.setDuration(250);
        // Fill-after keeps the knob drawn at the end point; its layout margin stays 0, so only its
        // drawing moves.
        an.setFillAfter(true);
        ballContainer.startAnimation(an);
    }
    private int selfX;
    private int selfY;
    private int selfWidth;
    private int selfHeight;
    public RelativeLayout bgContainer;
    public RelativeLayout ballContainer;
    public CustomSwitch(Context context, RelativeLayout superview, int x, int y, int width, int height) {
        super(context);
        selfX = x;
        selfY = y;
        selfWidth = width;
        selfHeight = height;

        superview.addView(this);
        Global.makeRelativeLayout(this, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = selfX;
                params.topMargin = selfY;
                params.width = selfWidth;
                params.height = selfHeight;
            }
        });
        bgContainer = new RelativeLayout(superview.getContext());
        addView(bgContainer);
        Global.makeRelativeLayout(bgContainer, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }
        });

        // The knob starts at margin 0, the off position, matching mIsOn's initial false.
        final int d = Math.min(width, height);
        ballContainer = new RelativeLayout(superview.getContext());
        addView(ballContainer);
        Global.makeRelativeLayout(ballContainer, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = 0;
                params.topMargin = 0;
                params.width = d;
                params.height = d;
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setmIsOn(!mIsOn);
                didSwitchChanged();
            }
        });

    }

    public abstract void didSwitchChanged();
}
