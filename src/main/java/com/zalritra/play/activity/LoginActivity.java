/*
 * Builds the sign-in screen entirely in code and sends the typed email and password to the
 * server's sign-in endpoint. onCreate lays out a header, the sign-in button, the forgot-password
 * and register links, and the two input rows. Focus changes, a tap on the empty background and a
 * tap on the button all re-run the same checks. These checks flip the email tick and cross icons
 * and decide whether the credentials may be sent. The fields and indicator views are shared by
 * these listeners, so the build methods must run before any check does. A success response is
 * copied into the local key-value and push stores before the activity finishes; other responses
 * show a dialog and leave the screen open.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.play.R;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelPush;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Serves as its own layout-change listener and as an observer host, but the object it registers
 * with RemoteProcessor is mRemoteMessengerProtocol, not the activity itself.
 */
public class LoginActivity extends Activity implements IObserver, View.OnLayoutChangeListener {

    private static final String TAG = "LoginActivity";

    private RelativeLayout mRootView;
    /**
     * onPause purges and cancels this timer when it is present and then drops the reference, so no
     * task from it survives a paused screen.
     */
    private Timer checkTextVierTimer;

    private EditText emailV,passwordV;
    private ImageView emailYes, emailNO, brightV;
    private TextView emailTips,signBtn;
    /**
     * Re-entry guards: each check method sets its flag on entry and clears it on exit. A nested
     * call, fired by a listener while the check is still running, then returns at once instead of
     * recursing.
     */
    private boolean emailFlag = false, passwordFlag = false;
    private String lastEmail= "", lastPassword = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "on Key Down = "  + keyCode);
        boolean handled = false;
        // Back sends the whole task to the background instead of finishing, so back cannot leave
        // the login screen. Every other key goes to the default handling, and its result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {     //返回键

            moveTaskToBack(false);      //移到后台
            handled = true;
        }
        else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registration is repeated on each resume because onPause removes it; onCreate also adds
        // it once before the first resume.
        addAllObserver();
        // Credentials left in RegisterActivity's static fields are copied in only when both are
        // non-null. Returning from registration can then show them already filled in.
        if(RegisterActivity.g_email != null &&  RegisterActivity.g_passw != null) {
            emailV.setText(RegisterActivity.g_email);
            passwordV.setText(RegisterActivity.g_passw);
            _checkSignBtn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume, so the observer stays attached only while the screen is in the
        // foreground.
        removeAllObserver();
        if(checkTextVierTimer != null){
            checkTextVierTimer.purge();
            checkTextVierTimer.cancel();
        }

        checkTextVierTimer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeAllObserver();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The root layout from the XML is the parent of every view built below, so it must be set
        // before _setNav and _bodyLoad run.
        mRootView = (RelativeLayout) findViewById(R.id.activity_login);
        mRootView.setBackgroundColor(Global.RGB(46,46,46));
        // The listener only logs; see onLayoutChange.
        mRootView.addOnLayoutChangeListener(this);

        addAllObserver();


        // Header first, then the body; both add their views to mRootView.
        _setNav();
        _bodyLoad();
    }

    /**
     * Adds the title label and the logo image, both centred horizontally. The label sits at top
     * margin 36 and the logo at 131, each value passed through Global.autoAdaptInitSize like every
     * size in this class.
     */
    private void _setNav(){
        TextView topLines = new TextView(this);
        mRootView.addView(topLines);
        topLines.setGravity(Gravity.CENTER);
        topLines.setTextColor(Color.WHITE);
        topLines.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_top_lines));
        topLines.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        topLines.setText("UARM PLAY");
        topLines.setLetterSpacing(0.05f);
        topLines.setTypeface(Global.FONT_BankGothicBold);

        // The callback receives the view's RelativeLayout params and fills in size, margins and
        // rules; the same pattern places every view below.
        Global.makeRelativeLayout(topLines, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(92);
                params.height = Global.autoAdaptInitSize(22);
                params.topMargin = Global.autoAdaptInitSize(36);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });


        ImageView topIconV = new ImageView(this);
        mRootView.addView(topIconV);
        topIconV.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_icon_play_logo));

        Global.makeRelativeLayout(topIconV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(100);
                params.height = Global.autoAdaptInitSize(37);
                params.topMargin = Global.autoAdaptInitSize(131);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
    }




    /**
     * Order matters only for siblings: views added later under mRootView are drawn above earlier
     * ones, so the input rows added last sit on top.
     */
    private void _bodyLoad(){

        _buildSignBtn();
        _buildForgetV();
        _buildRegBar();
        _buildUser();


        final LoginActivity activity = this;


        // A tap on the empty background acts as dismiss. Both fields lose focus and the keyboard
        // hides, then the email indicators and sign-in validity are recomputed from the current
        // text.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.i(TAG, "back m rootV click");

                emailV.clearFocus();
                passwordV.clearFocus();
                Global.hideKeyboard(activity);
                _checkEmailVText(emailV.getText().toString());
                _checkPasswrodVText();
                _checkSignBtn();

            }
        });

    }

    /**
     * Builds two rows in the same 350-by-45 frame, email at top margin 229 and password at 293.
     * Each row holds a centred 291-wide field and a small icon at left margin 50. The email row
     * also gets tick and cross icons at left margin 330, and a tips label sits between the rows at
     * 275.
     */
    private void _buildUser(){
        RelativeLayout emailBg = new RelativeLayout(this);
        mRootView.addView(emailBg);

        Global.makeRelativeLayout(emailBg, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(229);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        //email 输入框
        emailV = new EditText(this);
        emailBg.addView(emailV);
        emailV.setTextColor(Color.WHITE);
        emailV.setGravity(Gravity.CENTER);
        emailV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        emailV.setHint(getResources().getString(R.string.text_login_email));
        emailV.setHintTextColor(Global.RGB(163,161,161));
        emailV.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailV.setTypeface(Global.FONT_Gotham_Light);

        Global.makeRelativeLayout(emailV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // Starts unselected, so _text below picks the unselected background while the field is
        // empty.
        emailV.setSelected(false);


        ImageView emailLeftV = new ImageView(this);
        emailBg.addView(emailLeftV);
        emailLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_email));

        Global.makeRelativeLayout(emailLeftV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });


        // Sets the initial background; the focus listeners call it again on every focus change.
        _text(emailV);


        emailYes = new ImageView(this);
        emailBg.addView(emailYes);
        emailYes.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_correct));



        Global.makeRelativeLayout(emailYes, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(8);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Both indicators start hidden and share one position; _checkEmailVText makes at most one
        // of them visible.
        emailYes.setVisibility(View.INVISIBLE);


        emailNO = new ImageView(this);
        emailBg.addView(emailNO);
        emailNO.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_wrong));



        Global.makeRelativeLayout(emailNO, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(6);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        emailNO.setVisibility(View.INVISIBLE);



        emailTips = new TextView(this);
        mRootView.addView(emailTips);
        emailTips.setTextColor(Color.WHITE);
        emailTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(10));
        emailTips.setTypeface(Global.FONT_Gotham_Light);


        Global.makeRelativeLayout(emailTips, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){

                params.topMargin = Global.autoAdaptInitSize(275);
                params.leftMargin = Global.autoAdaptInitSize(63);
            }
        });

        // Stays empty until an email check finds text that Global.isEmail rejects.
        emailTips.setText("");



        RelativeLayout passwordBg = new RelativeLayout(this);
        mRootView.addView(passwordBg);

        Global.makeRelativeLayout(passwordBg, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(293);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        passwordV = new EditText(this);
        passwordBg.addView(passwordV);
        passwordV.setTextColor(Color.WHITE);
        passwordV.setGravity(Gravity.CENTER);
        passwordV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        passwordV.setHint(getResources().getString(R.string.text_login_password));
        passwordV.setTypeface(Global.FONT_Gotham_Light);
        passwordV.setHintTextColor(Global.RGB(163,161,161));
        passwordV.setInputType(InputType.TYPE_CLASS_TEXT);
        // Plain text input masked by the password transformation: characters show as dots, while
        // getText still returns the real text that is sent.
        passwordV.setTransformationMethod(PasswordTransformationMethod.getInstance());


        Global.makeRelativeLayout(passwordV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        passwordV.setSelected(false);

        ImageView passwordLeftV = new ImageView(this);
        passwordBg.addView(passwordLeftV);
        passwordLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_lock));


        Global.makeRelativeLayout(passwordLeftV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });


        _text(passwordV);



        // Gaining focus only changes the background. Losing focus also validates the address, so
        // errors appear after leaving the field, not while typing.
        emailV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {

                if(isFocus){
                    emailV.setSelected(true);
                    _text(emailV);
                }else{
                    emailV.setSelected(false);
                    _text(emailV);
                    _checkEmailVText(emailV.getText().toString());
                    _checkSignBtn();
                }


            }

        });

        passwordV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {


                if(isFocus){
                    passwordV.setSelected(true);
                    _text(passwordV);
                }else{
                    passwordV.setSelected(false);

                    // A non-empty password keeps the selected state after focus leaves, so the
                    // highlighted background stays.
                    if(passwordV.getText().length() > 0) {
                        passwordV.setSelected(true);
                    }

                    _text(passwordV);
                    // No password indicator exists, so this only re-runs the sign-in validity
                    // check.
                    _checkPasswrodVText();
                    _checkSignBtn();

                }
            }

        });

    }

    /**
     * Shows the tick when Global.isEmail accepts the text; otherwise it shows the cross and the
     * invalid-address tip. An empty string then overrides both, hiding the icons and clearing the
     * tip, so an untouched field shows no error. For example, rejected text shows the cross and
     * tip, and "" shows nothing.
     */
    private void _checkEmailVText(String text){

        if(emailFlag == false) {
            emailFlag = true;
            boolean isValid = false;

            String email = new String(text.toString());
            if (email != null) {
                if (Global.isEmail(email)) {
                    isValid = true;
                }
            }

            emailYes.setVisibility((isValid ? View.VISIBLE : View.INVISIBLE));
            emailNO.setVisibility((isValid ? View.INVISIBLE : View.VISIBLE));

            if (!isValid) {
                emailTips.setText(getResources().getString(R.string.text_login_invalidemailaddress));
            } else {
                emailTips.setText("");
            }


            // Checked after the validity branch so that it wins for empty input.
            if (text.length() == 0) {
                emailYes.setVisibility(View.INVISIBLE);
                emailNO.setVisibility(View.INVISIBLE);
                emailTips.setText("");
            }


            _checkSignBtn();
            // Cleared last, so the guard blocks only calls made while this check is running.
            emailFlag = false;
        }

    }

    /**
     * Same guard pattern as the email check, but it only delegates to _checkSignBtn.
     */
    private void _checkPasswrodVText(){
        if(passwordFlag == false){
            passwordFlag = true;

            _checkSignBtn();

            passwordFlag = false;
        }
    }



    /**
     * Register link pinned to the right edge at top margin 70, with its text right-aligned in a
     * 91-wide bar.
     */
    private void _buildRegBar(){

        TextView registerV = new TextView(this);
        mRootView.addView(registerV);
        registerV.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_bg_register_bar));
        registerV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));

        registerV.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        registerV.setTextColor(Global.rgba(217,94,46,1));
        registerV.setText(getResources().getString(R.string.text_login_register));
        registerV.setTypeface(Global.FONT_Gotham_Book);

        Global.makeRelativeLayout(registerV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(91);
                params.height = Global.autoAdaptInitSize(27);
                params.topMargin = Global.autoAdaptInitSize(70);
                params.rightMargin = 0;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });

        final LoginActivity activity = this;

        // Opens RegisterActivity on top of this screen. This activity stays in the stack, so
        // onResume runs again on return and reads the static credentials.
        registerV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent();
                it.setClass(activity, RegisterActivity.class);
                activity.startActivity(it);
            }
        });

    }




    /**
     * Builds the sign-in button at top margin 408 and wires the whole sign-in flow to its click.
     */
    private void _buildSignBtn(){



        signBtn = new TextView(this);
        mRootView.addView(signBtn);
        signBtn.setTextColor(Global.RGB(163,161,161));
        signBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));

        signBtn.setGravity(Gravity.CENTER);
        signBtn.setTypeface(Global.FONT_Gotham_Book);
        signBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.login_btn_sign_in_x));
        signBtn.setText(getResources().getString(R.string.text_login_signin));

        Global.makeRelativeLayout(signBtn, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(297);
                params.height = Global.autoAdaptInitSize(51);
                params.topMargin = Global.autoAdaptInitSize(408);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        final LoginActivity activity = this;

        // The click re-validates instead of relying on the button's look, since the button is
        // never disabled.
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LogUtil.i(TAG, "on sign btn");
                String email = emailV.getText().toString();
                String password = passwordV.getText().toString();

                boolean isSign = _checkSignBtn();

                // Invalid input refreshes the indicators and shows the generic email-or-password
                // dialog without contacting the server.
                if(isSign == false){
                    _checkEmailVText(email);
                    _checkPasswrodVText();
                    String message = activity.getResources().getString(R.string.text_login_emailorpasswordwrong);
                    // The dialog's OK only logs the button index; both fields keep their text.
                    new AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LogUtil.i(TAG, "which = " + i);
                                }
                            })
                            .show();

                }else{

                    // The request goes to the sign-in path under Global.server_url. Both values
                    // are the raw field text, so the password is sent exactly as typed.
                    String url = Global.server_url + "/api/1.0/signin";

                    Map params = new HashMap();
                    if(email != null)params.put("email",email);
                    if(password != null)params.put("password",password);

                    // Headers are passed as null. The callback gets parsed JSON, an error, or
                    // both, and does nothing when both are null.
                    RemoteProcessor.getInstance().sendHttp("post", url, null, params, new IResponseDict() {
                        @Override
                        public void didGetResponseJson(JSONObject json, Error error) {

                            LogUtil.i(TAG, "did Get Response Json, has json = " + (json != null));

                            // A network failure has no JSON but an error, and ends in the failure
                            // dialog below.
                            if(json != null || error != null){
                                // The code may be any JSON type and is turned into a string, so a
                                // numeric 0 and a string "0" both give "0" and count as success.
                                String code = "" + Global.getValueFromJson(json, "code");
                                // isZero is read by the dialog handlers below, so it must stay
                                // effectively final.
                                boolean isZero = ((code.equals("0")));
                                String message = activity.getResources().getString(R.string.text_login_emailorpasswordwrong);

                                // A String switch compares with equals. "211" is the only code
                                // with its own message, and every other code falls through to
                                // default.
                                switch (code) {
                                    case "211":
                                        // A screen the user has left shows no dialog.
                                        if(activity.isFinishing()){
                                            break;
                                        }
                                        message = activity.getResources().getString(R.string.text_login_thisemailnotregistered);
                                        new AlertDialog.Builder(activity)
                                                .setTitle("")
                                                .setMessage(message)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        LogUtil.i(TAG, "which = " + i);
                                                        if(isZero == true){
                                                            activity.finish();
                                                        }
                                                    }
                                                })
                                                .show();
                                        break;
                                    default:

                                        // Any non-zero code, or a transport error even when JSON
                                        // came with it, shows the login-failure dialog and leaves
                                        // the screen open. The OK handler finishes only when
                                        // isZero was true alongside an error.
                                        if(isZero == false || error != null){
                                            if(activity.isFinishing()){
                                                break;
                                            }
                                            message = activity.getResources().getString(R.string.text_login_loginfail);
                                            new AlertDialog.Builder(activity)
                                                    .setTitle("")
                                                    .setMessage(message)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            LogUtil.i(TAG, "which = " + i);
                                                            if(isZero == true){
                                                                activity.finish();
                                                            }
                                                        }
                                                    })
                                                    .show();
                                            break;
                                        }

                                        // Reached only with code 0 and no error. Each value is
                                        // read by a dotted path into the response, for example
                                        // data.sessionToken, and the casts expect strings where
                                        // values exist.
                                        if(isZero == true) {
                                            LogUtil.i(TAG, "isZero true 001");
                                            String objectId = (String) Global.getValueFromJson(json, "data.objectId");
                                            LogUtil.i(TAG, "isZero true 001a objectId = " + objectId);
                                            String sessionToken = (String) Global.getValueFromJson(json, "data.sessionToken");
                                            LogUtil.i(TAG, "isZero true 001b sessionToken received = " + (sessionToken != null));
                                            boolean emailVerified = Global.booleanValueOf(Global.getValueFromJson(json, "data.emailVerified"));
                                            LogUtil.i(TAG, "isZero true 001c emailVerified = " + emailVerified);
                                            String nickname = (String) Global.getValueFromJson(json, "data.nickname");
                                            LogUtil.i(TAG, "isZero true 001d nickname = " + nickname);
                                            Object avatar = Global.getValueFromJson(json, "data.avatar");
                                            LogUtil.i(TAG, "isZero true 001e avatar = " + avatar);

                                            // When the response carries a push message, each
                                            // language variant becomes its own local push record
                                            // with a fresh random id and the current time. That
                                            // gives one row for "en" and one for "cn", even if one
                                            // text is null.
                                            Object push_message = Global.getValueFromJson(json, "data.push_message");
                                            if(push_message != null){
                                                String text_en = (String) Global.getValueFromJson(json, "data.push_message.en.text");
                                                String title_en = (String) Global.getValueFromJson(json, "data.push_message.en.title");
                                                String text_cn = (String) Global.getValueFromJson(json, "data.push_message.cn.text");
                                                String title_cn = (String) Global.getValueFromJson(json, "data.push_message.cn.title");
                                                LogUtil.i(TAG, "on sign in text_en = " + text_en);
                                                LogUtil.i(TAG, "on sign in title_en = " + title_en);
                                                LogUtil.i(TAG, "on sign in text_cn = " + text_cn);
                                                LogUtil.i(TAG, "on sign in title_cn = " + title_cn);

                                                LocalProcessor.getInstance().entityPushAccessor.createEntityPushWithTitle(title_en, null, "en", text_en, UUID.randomUUID().toString(), new Date());
                                                LocalProcessor.getInstance().entityPushAccessor.createEntityPushWithTitle(title_cn, null, "cn", text_cn, UUID.randomUUID().toString(), new Date());
                                            }

                                            if(avatar instanceof Nullable){
                                                avatar = "";
                                                LocalProcessor.getInstance().entityKeyValueAccessor.put("login_avatar",null);
                                                LocalProcessor.getInstance().entityKeyValueAccessor.put("login_avatar_url",null);
                                            }

                                            // A present avatar is stored as its URL string under
                                            // login_avatar_url; the cast expects a string value.
                                            if(avatar != null){
                                                LogUtil.i(TAG, "avatar avatar avatar = " + avatar);

                                                String url = (String) avatar;

                                                LocalProcessor.getInstance().entityKeyValueAccessor.put("login_avatar_url",url);
                                            }


                                            List<ModelPush> pushs = null;
                                            // The stored push list feeds only the logs, with the
                                            // first entry's creation time logged when any exist.
                                            // The size call expects a non-null list.
                                            pushs = LocalProcessor.getInstance().entityPushAccessor.listAllOfModelPushs();
                                            LogUtil.i(TAG, "isZero true 004 " + pushs);
                                            if(pushs.size() > 0){
                                                ModelPush legacy_push = pushs.get(0);
                                                LogUtil.i(TAG, "isZero true 004a " + legacy_push.push_created_at);
                                            }

                                            LogUtil.i(TAG, "isZero true 005");
                                            LogUtil.i(TAG, "on sign in objectId = " + objectId);
                                            LogUtil.i(TAG, "on sign in sessionToken received = " + (sessionToken != null));
                                            LogUtil.i(TAG, "on sign in emailVerified = " + emailVerified);
                                            LogUtil.i(TAG, "on sign in nickname = " + nickname);
                                            LogUtil.i(TAG, "on sign in avatar = " + avatar);


                                            // Session values are saved under login_* keys, and the
                                            // verified flag is stored as "1" or "0". login_email
                                            // is the typed text, not a value from the response.
                                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_object_id",objectId);
                                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_session_token",sessionToken);
                                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_email_verified",(emailVerified ? "1" : "0" ));
                                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_nickname",nickname);
                                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_email",email);

                                        }else{
                                            LogUtil.i(TAG, "isZero false");
                                        }

                                        // Success finishes the activity only after every value
                                        // above is stored, returning to whatever started it.
                                        if(isZero == true){
                                            activity.finish();
                                        }

                                        break;
                                }

                            }


                        }
                    });

                }
            }
        });



    }

    /**
     * Valid only when Global.isEmail accepts the email text and the password has at least 4
     * characters. For example, an accepted email with "abc" gives false, and with "abcd" gives
     * true. It changes no views.
     */
    private boolean _checkSignBtn(){

        boolean emailYN = false;
        boolean passwordYN = false;
        boolean isValid = false;



        String email = new String(emailV.getText().toString());
        if(email != null) {
            if (Global.isEmail(email)) {
                emailYN = true;
            }
        }


        if(passwordV.getText() != null){
            int textLength = passwordV.getText().toString().length();
            if(textLength >= 4){
                passwordYN = true;
            }
        }


        // The equality test plus emailYN being true means both checks passed.
        if(emailYN == passwordYN && emailYN == true){
            isValid = true;
        }

        return isValid;

    }

    /**
     * Adds the forgot-password link at top margin 476, below the sign-in button, and a footer
     * label pinned 15 above the bottom edge.
     */
    private void _buildForgetV(){

        TextView forgetPw = new TextView(this);
        mRootView.addView(forgetPw);
        forgetPw.setTextColor(Global.RGB(176,176,176));
        forgetPw.setText(getResources().getString(R.string.text_login_forgetpassword));
        forgetPw.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        forgetPw.setGravity(Gravity.CENTER);
        forgetPw.setTypeface(Global.FONT_Gotham_Light);

        Global.makeRelativeLayout(forgetPw, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.width = Global.autoAdaptInitSize(297);
                params.height = Global.autoAdaptInitSize(30);
                params.topMargin = Global.autoAdaptInitSize(476);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });

        final LoginActivity activity = this;

        // Opens ResetPasswordActivity on top of this screen, which stays in the stack underneath.
        forgetPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent();
                it.setClass(activity, ResetPasswordActivity.class);
                activity.startActivity(it);
            }
        });

        TextView bottomV = new TextView(this);
        mRootView.addView(bottomV);
        bottomV.setTextColor(Global.rgba(158,158,158,1));
        bottomV.setText("maker.example");
        bottomV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        bottomV.setTypeface(Global.FONT_Gotham_Book);
        bottomV.setGravity(Gravity.CENTER);


        Global.makeRelativeLayout(bottomV, new Global.MakeRelativeLayoutParams(){
            public void setParams(RelativeLayout.LayoutParams params){
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.height = Global.autoAdaptInitSize(15);
                params.bottomMargin = Global.autoAdaptInitSize(15);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });

    }

    /**
     * Picks the highlighted background when the field is selected or holds text, and the plain one
     * otherwise. For example, an unfocused email field with text stays highlighted.
     */
    private void _text(EditText textField){

        boolean hasSelected = false;
        if(textField.isSelected() == true || textField.getText().length() > 0){
            hasSelected = true;
        }

        textField.setBackgroundResource((hasSelected ? R.mipmap.login_btn_selected : R.mipmap.login_btn_unselected));
    }






    /**
     * Only logs; no layout work depends on this callback.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        LogUtil.i(TAG, "on Layout Change");

    }


    /**
     * Adds only the messenger protocol object to RemoteProcessor; the observer calls in the
     * lifecycle methods go through this pair.
     */
    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
    }


    /**
     * Anonymous subclass that overrides nothing, so every callback keeps
     * AbstractRemoteMessengerProtocol's behaviour. Being a single instance per activity, the same
     * object is both added and removed.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {

    };


}
