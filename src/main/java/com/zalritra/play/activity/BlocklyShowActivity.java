/*
 * Activity that displays the WebView of the BlocklyProcessor held in the static field, with a BACK
 * label over it. The field must be set before launch, because onCreate adds that WebView to the
 * root layout. Both the BACK handler and onDestroy detach the WebView again. An Android view can
 * have only one parent, so it has to be detached before it can be added to a later instance of
 * this activity.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.global.Global;

public class BlocklyShowActivity extends Activity {
    /**
     * Shared across instances and read in onCreate, so it must be assigned before the activity
     * starts; a null value fails on the first access.
     */
    public static BlocklyProcessor blocklyProcessor;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the shared WebView so it does not stay attached to this destroyed layout. If
        // BACK has already removed it, there is no child left to remove.
        mRootView.removeView(blocklyProcessor.webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly_show);

        mRootView = (RelativeLayout) findViewById(R.id.activity_blockly_show);
        mRootView.setBackgroundColor(Color.WHITE);

        mRootView.addView(blocklyProcessor.webView);
        // The empty callback leaves every layout parameter as Global.makeRelativeLayout supplies
        // it.
        Global.makeRelativeLayout(blocklyProcessor.webView, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
            }
        });

        TextView back = new TextView(this);
        // It is added after the WebView, so it is drawn above it.
        mRootView.addView(back);
        back.setText("BACK");
        back.setGravity(Gravity.CENTER);
        back.setTextColor(Color.BLUE);
        // The size is in raw pixels from the design value, e.g. 14 at a scale of 2.88 gives 40 px.
        back.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(14));
        Global.makeRelativeLayout(back, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = 0;
                params.bottomMargin = 0;
                params.width = Global.autoAdaptInitSize(80);
                params.height = Global.autoAdaptInitSize(50);
                // With zero margins, these two rules pin the 80x50 design-unit label to the
                // bottom-left corner.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The WebView is removed before finish so it can be reused at once; onDestroy
                // repeats the removal.
                mRootView.removeView(blocklyProcessor.webView);
                BlocklyShowActivity.this.finish();
            }
        });
    }

    private RelativeLayout mRootView;
}
