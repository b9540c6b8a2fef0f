/*
 * Activity that shows one image over a tinted full-screen backdrop and closes on a tap. The image
 * is sized from a 375x667 design canvas through Global.autoAdaptInitSize, so it follows the App's
 * scale factor.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalritra.play.R;
import com.zalritra.play.global.Global;

public class BlocklyAskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly_ask);

        mRootView = (RelativeLayout) findViewById(R.id.activity_blockly_ask);
        // Black at 0.2 alpha, as passed to Global.rgba, tints the whole root behind the image.
        mRootView.setBackgroundColor(Global.rgba(0,0,0, 0.2f));
        // The image view sets no click listener of its own, so a tap anywhere on the root closes
        // the activity.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView ask = new ImageView(this);
        ask.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.play_ask_bg));
        mRootView.addView(ask);
        Global.makeRelativeLayout(ask, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // A design width of 375 maps to the full shorter screen side, e.g. 1080 px at a
                // scale of 2.88.
                params.width = Global.autoAdaptInitSize(375);
                params.height = Global.autoAdaptInitSize(667);
            }
        });
    }

    private RelativeLayout mRootView;
}
