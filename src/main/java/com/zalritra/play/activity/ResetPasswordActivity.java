/*
 * Builds a reset-password screen entirely in code and sends the entered email address to the
 * server's reset endpoint. onCreate draws the header and then the body, and the address check
 * always runs through _checkEmailVText and _checkBtn. Global.isEmail decides both which of the
 * check or cross icons shows and whether the Reset button is enabled. Focus changes, background
 * taps, root layout passes and Reset taps all rerun that check. A Reset tap posts the address
 * through RemoteProcessor and answers with a dialog for code 0 or 205, while a protocol object
 * that overrides nothing is added and removed with the lifecycle.
 */
package com.zalritra.play.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordActivity extends Activity implements IObserver, View.OnLayoutChangeListener {
    private static final String TAG = "ResetPasswordActivity";
    private RelativeLayout mRootView;
    private TextView resetV;
    private EditText emailV;
    /**
     * True only while _checkEmailVText is running, and false at every other time.
     */
    private boolean emailFlag;
    /**
     * emailYes and emailNO share one position at the right end of the email box. After the first
     * check, exactly one of them is visible.
     */
    private ImageView emailYes;
    private ImageView emailNO;

    /**
     * Overrides no callback, so it only keeps this screen registered with RemoteProcessor while
     * resumed. Every handler keeps the default from AbstractRemoteMessengerProtocol.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {

    };

    @Override
    protected void onResume() {
        super.onResume();
        addAllObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeAllObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeAllObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pw);
        mRootView = (RelativeLayout) findViewById(R.id.activity_reset_pw);
        mRootView.setBackgroundColor(Global.RGB(46, 46, 46));
        // Registered before _bodyLoad creates emailV and resetV. This works because onLayoutChange
        // is only called in a layout pass after onCreate returns, when both views exist.
        mRootView.addOnLayoutChangeListener(this);
        addAllObserver();

        // Children are added in this order, so a later view draws over an earlier one where they
        // overlap. The listener below reads emailV, which only exists once _bodyLoad has run.
        _setNav();
        _bodyLoad();

        final ResetPasswordActivity activity = this;
        // Tapping the background ends editing: focus is cleared, the keyboard hidden, and the
        // icons and button are matched to the current text. _checkEmailVText already ends with
        // _checkBtn, so the extra call matters only when the emailFlag guard made the first call
        // return early.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "scroll back m rootV click");
                emailV.clearFocus();
                Global.hideKeyboard(activity);
                _checkEmailVText(emailV.getText().toString());
                _checkBtn();
            }
        });
    }

    @SuppressLint("WrongConstant")
    private void _setNav() {
        // Header label in a fixed 92x22 box, scaled by Global.autoAdaptInitSize and centred
        // horizontally 36 units from the top, with the lines image as its background.
        TextView topLines = new TextView(this);
        mRootView.addView(topLines);
        topLines.setGravity(Gravity.CENTER);
        topLines.setTextColor(Color.WHITE);
        topLines.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_top_lines));
        topLines.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        topLines.setText("UARM PLAY");
        topLines.setLetterSpacing(0.05f);
        topLines.setTypeface(Global.FONT_BankGothicBold);
        Global.makeRelativeLayout(topLines, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.width = Global.autoAdaptInitSize(92);
                _params.height = Global.autoAdaptInitSize(22);
                _params.topMargin = Global.autoAdaptInitSize(36);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
    }

    @SuppressLint("WrongConstant")
    private void _bodyLoad() {
        TextView resetText = new TextView(this);
        mRootView.addView(resetText);
        resetText.setTextColor(Color.WHITE);
        resetText.setGravity(Gravity.CENTER);
        resetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(16));
        resetText.setText("Reset Password");
        resetText.setTypeface(Global.FONT_Gotham_Medium);
        Global.makeRelativeLayout(resetText, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                _params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                _params.topMargin = Global.autoAdaptInitSize(205);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        // Groups the field, the envelope icon and the two result icons, so they are positioned
        // inside one 350x45 box instead of against the root.
        final RelativeLayout emailBg = new RelativeLayout(this);
        mRootView.addView(emailBg);
        Global.makeRelativeLayout(emailBg, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.width = Global.autoAdaptInitSize(350);
                _params.height = Global.autoAdaptInitSize(45);
                _params.topMargin = Global.autoAdaptInitSize(262);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        emailV = new EditText(this);
        emailBg.addView(emailV);
        emailV.setTextColor(Color.WHITE);
        emailV.setGravity(Gravity.CENTER);
        emailV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        emailV.setHint("Please enter your email");
        emailV.setHintTextColor(Global.RGB(163, 161, 161));
        emailV.setInputType(InputType.TYPE_CLASS_TEXT);
        emailV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(emailV, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                // Centred in the 350-wide box, this 291-wide field spans 29.5 to 320.5 before
                // scaling. So the envelope icon at left margin 50 lies over the field, while the
                // result icons at 330 sit just past its right edge.
                _params.width = Global.autoAdaptInitSize(291);
                _params.height = Global.autoAdaptInitSize(45);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        emailV.setSelected(false);

        ImageView emailLeftV = new ImageView(this);
        emailBg.addView(emailLeftV);
        emailLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_email));
        Global.makeRelativeLayout(emailLeftV, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.width = Global.autoAdaptInitSize(15);
                _params.height = Global.autoAdaptInitSize(12);
                _params.leftMargin = Global.autoAdaptInitSize(50);
                _params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });

        emailYes = new ImageView(this);
        emailBg.addView(emailYes);
        emailYes.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_correct));
        Global.makeRelativeLayout(emailYes, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.leftMargin = Global.autoAdaptInitSize(330);
                _params.width = Global.autoAdaptInitSize(8);
                _params.height = Global.autoAdaptInitSize(6);
                _params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Hidden at first, so an untouched field shows neither result icon until the first check.
        emailYes.setVisibility(View.INVISIBLE);

        emailNO = new ImageView(this);
        emailBg.addView(emailNO);
        emailNO.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_wrong));
        Global.makeRelativeLayout(emailNO, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.leftMargin = Global.autoAdaptInitSize(330);
                _params.width = Global.autoAdaptInitSize(6);
                _params.height = Global.autoAdaptInitSize(6);
                _params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        emailNO.setVisibility(View.INVISIBLE);

        emailV.setSelected(false);
        // With selection false and empty text, _text picks the unselected background. This is the
        // only call to _text.
        _text(emailV);
        // Runs on both gaining and losing focus. hasFocus is not read, so the icons are refreshed
        // every time focus moves.
        emailV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                _checkEmailVText(emailV.getText().toString());
            }
        });

        resetV = new TextView(this);
        mRootView.addView(resetV);
        resetV.setBackground(ContextCompat.getDrawable(this, R.drawable.login_btn_reset_x));
        resetV.setText("Reset");
        resetV.setTextColor(Color.WHITE);
        resetV.setGravity(Gravity.CENTER);
        resetV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        resetV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(resetV, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.topMargin = Global.autoAdaptInitSize(345);
                _params.width = Global.autoAdaptInitSize(140);
                _params.height = Global.autoAdaptInitSize(45);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // Starts disabled. Only _checkBtn turns it on, once the field's text passes
        // Global.isEmail.
        resetV.setEnabled(false);

        final ResetPasswordActivity activity = this;
        resetV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "on reset v");
                // The field may have changed since it last lost focus, so it is checked again.
                _checkEmailVText(emailV.getText().toString());
                // _checkEmailVText ends by calling _checkBtn, so isEnabled here reflects the text
                // as it is now. An address that no longer passes Global.isEmail stops before any
                // request is made.
                if (!resetV.isEnabled()) {
                    return;
                }

                // The body holds a single email entry, sent exactly as typed, with no trimming.
                String url = Global.server_url + "/api/1.0/resetpassword";
                Map bodyParams = new HashMap();
                bodyParams.put("email", emailV.getText().toString());

                RemoteProcessor.getInstance().sendHttp("post", url, null, bodyParams, new IResponseDict() {
                    @Override
                    public void didGetResponseJson(JSONObject json_object, Error error) {

                        LogUtil.i(TAG, "did Get Response Json = " + json_object);

                        // A screen the user has left shows no dialog.
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (json_object != null) {
                            // Prefixing "" turns whatever getValueFromJson returns into a string,
                            // so a numeric 0 and a string "0" both compare equal to "0". A null
                            // result becomes "null", which matches neither branch.
                            String code = "" + Global.getValueFromJson(json_object, "code");
                            if ("0".equals(code) == true) {
                                // Code 0 is treated as success. The OK handler only logs which,
                                // the positive-button constant, and the AlertDialog dismisses
                                // itself.
                                String msg = "Password reset request had send";
                                new AlertDialog.Builder(activity).setTitle("").setMessage(msg).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtil.i(TAG, "which = " + which);
                                    }
                                }).show();

                            } else if ("205".equals(code) == true) {
                                // Code 205 is reported as an unknown address. Any other code, or a
                                // null json_object, ends the callback with no dialog.
                                String msg = "Email is not exist";
                                new AlertDialog.Builder(activity).setTitle("").setMessage(msg).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtil.i(TAG, "which = " + which);
                                    }
                                }).show();
                            }
                        }
                    }
                });
            }
        });

        // Cancel closes the screen without any request. The observer is then removed in onPause
        // and onDestroy.
        TextView cancelV = new TextView(this);
        mRootView.addView(cancelV);
        cancelV.setGravity(Gravity.CENTER);
        cancelV.setTextColor(Color.WHITE);
        cancelV.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_btn_cancel_unselected));
        cancelV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        cancelV.setText("Cancel");
        cancelV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(cancelV, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.topMargin = Global.autoAdaptInitSize(413);
                _params.width = Global.autoAdaptInitSize(140);
                _params.height = Global.autoAdaptInitSize(45);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        cancelV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Footer text 15 units high, pinned 15 units above the root's bottom edge.
        TextView bottomV = new TextView(ResetPasswordActivity.this);
        mRootView.addView(bottomV);
        bottomV.setTextColor(Global.rgba(158, 158, 158, 1));
        bottomV.setText("vendor.example");
        bottomV.setTypeface(Global.FONT_Gotham_Book);
        bottomV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        bottomV.setGravity(Gravity.CENTER);
        Global.makeRelativeLayout(bottomV, new Global.MakeRelativeLayoutParams() {
            @SuppressLint("WrongConstant")
            @Override
            public void setParams(RelativeLayout.LayoutParams _params) {
                _params.leftMargin = 0;
                _params.rightMargin = 0;
                _params.height = Global.autoAdaptInitSize(15);
                _params.bottomMargin = Global.autoAdaptInitSize(15);
                _params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });

        // Clears focus and hides the keyboard, then recomputes only the button state, leaving the
        // icons as they were.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "back m rootV click");
                emailV.clearFocus();
                Global.hideKeyboard(activity);
                _checkBtn();
            }
        });

    }

    public void _checkEmailVText(String text) {
        // guards against re-entry while the indicators are being updated
        if (emailFlag != true) {
            emailFlag = true;

            boolean state;
            // The null test keeps a null argument from reaching Global.isEmail. Calling toString
            // on a String returns that same string.
            if (text == null || Global.isEmail(text.toString()) != true) state = false;
            else state = true;

            emailYes.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            emailNO.setVisibility(!state ? View.VISIBLE : View.INVISIBLE);

            // _checkBtn re-reads emailV rather than using text, so the button always follows the
            // field itself.
            _checkBtn();
            // Cleared only after the work above. If anything above throws, the flag stays true and
            // every later call returns without updating.
            emailFlag = false;
        }
    }

    /**
     * Enables Reset exactly when the field's current text passes Global.isEmail. It does not touch
     * the icons and has no emailFlag guard, so it can be called from anywhere, including inside
     * _checkEmailVText.
     */
    private void _checkBtn() {
        String text = emailV.getText().toString();
        boolean enabled;

        if (text == null || Global.isEmail(text.toString()) != true) {
            enabled = false;
        } else {
            enabled = true;
        }
        resetV.setEnabled(enabled);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LogUtil.i(TAG, "on Layout Change");
        _checkEmailVText(emailV.getText().toString());
        emailV.clearFocus();
        _checkBtn();
    }

    private void _text(EditText textField) {
        // Uses the selected background when the field is selected or holds at least one character.
        // For example, unselected and empty gives login_btn_unselected, and unselected holding "a"
        // gives login_btn_selected.
        textField.setBackgroundResource((textField.isSelected() == false && textField.getText().length() <= 0) ? R.mipmap.login_btn_unselected : R.mipmap.login_btn_selected);
    }

    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(this.mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(this.mRemoteMessengerProtocol);
    }


}
