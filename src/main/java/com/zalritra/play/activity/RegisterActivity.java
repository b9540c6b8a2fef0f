/*
 * Builds and runs a sign-up form whose views are all created in code and placed by absolute
 * margins inside the root RelativeLayout. onCreate loads the country table from an asset, then the
 * _build methods add the form rows, the buttons and the header. Focus changes and the root click
 * re-run _checkEmailVText, _checkPasswrodVText and _checkBtn, which keep the yes and no markers in
 * step with the text; the email row also asks the server whether the address is free. The register
 * click checks the format, gathers the fields into a parameter map and posts it to the signup
 * endpoint, showing a dialog for each outcome.
 */
package com.zalritra.play.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.zalritra.play.R;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an IObserver so it can register its messenger protocol with the RemoteProcessor
 * singleton, and as a layout change listener on the root view.
 */
public class RegisterActivity extends Activity implements IObserver,View.OnLayoutChangeListener{
    private static final String TAG = "RegisterActivity";
    /**
     * Public and static, so the values outlive this activity; they stay null until a signup reply
     * with code "0" stores the submitted address and password.
     */
    public static String g_email = null,g_passw = null;
    private RelativeLayout mRootView = null;
    private TextView registerBtn = null;
    private EditText emailV = null;
    private ImageView emailYes = null,emailNO = null;
    private TextView emailTips = null;
    private EditText passwordV = null;
    private ImageView passwordYes = null,passwordNO = null;
    private TextView genderV = null;
    private TextView birthV = null;
    private TextView countryV = null;
    private TextView resetV = null;
    /**
     * Parallel lists filled in onCreate from the same JSON entries: the name at index i belongs to
     * the code at index i, so indexOf on one list gives the position in the other.
     */
    private List<String> countriesName = null;
    private List<String> countriesCode = null;
    /**
     * Registers the observer each time the screen comes to the front; onPause removes it again, so
     * it is only held while the activity is in the foreground.
     */
    @Override
    protected void onResume(){
        super.onResume();
        this.addAllObserver();
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.removeAllObserver();
    }

    /**
     * Removes the observer once more as the activity goes away, covering any path on which onPause
     * did not run last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.removeAllObserver();
    }

    /**
     * Order matters here: the country lists must be filled before _buildCountryV wires its picker,
     * and mRootView must be found before any _build method adds views to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);
        LogUtil.i(TAG,"on create");
        this.mRootView = (RelativeLayout) this.findViewById(R.id.activity_register);
        this.mRootView.setBackgroundColor(Global.RGB(46,46,46));
        this.mRootView.addOnLayoutChangeListener(this);
        // Created before the try block, so a JSON error leaves them as empty or partly filled
        // lists rather than null, and the country picker still has a list to show.
        this.countriesName = new ArrayList<>();
        this.countriesCode = new ArrayList<>();
        // Each array entry is expected to be an object with "Name" and "Code" keys; the casts to
        // String would fail on any other value type.
        try{
            String countriesStr = Global.readAssetFile("res/countries.json");
            LogUtil.i(TAG,"countriesStr = " + countriesStr);
            JSONArray json = new JSONArray(countriesStr);
            // Global.toList turns the JSONArray into plain Java lists and maps so the entries can
            // be read through Map.get.
            List list = Global.toList(json);
            for (int i = 0; i < list.size(); i++) {
                Map m = (Map) list.get(i);
                LogUtil.i(TAG,"Name = " + m.get("Name") + ", Code = " + m.get("Code"));
                // Name and code are appended in the same step, which keeps the two lists the same
                // length and aligned by index.
                this.countriesName.add((String) m.get("Name"));
                this.countriesCode.add((String)m.get("Code"));
            }
            LogUtil.i(TAG,"list count = " + list.size());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // add all observer
        this.addAllObserver();
        // The form rows are added before the header so the header views come later in the child
        // order and draw above them.
        this._bodyLoad();
        // Adds the header band and logo after the body, so they sit on top in drawing order.
        this._setNav();
    }

    /**
     * Adds the top text band and the logo image, both centred horizontally; the band sits 36 units
     * from the top and the logo 131 units down, above the first form row at 229.
     */
    private void _setNav() {
        final TextView topLines = new TextView(this);
        // The view is added before makeRelativeLayout runs, so it already has RelativeLayout
        // parameters for the callback to adjust.
        this.mRootView.addView(topLines);
        topLines.setGravity(Gravity.CENTER);
        topLines.setTextColor(Color.WHITE);
        topLines.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_top_lines));
        // Text sizes go through Global.autoAdaptInitSize like every margin here and are applied in
        // raw pixels, so the value must not be scaled a second time.
        topLines.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        topLines.setText("UARM PLAY");
        topLines.setLetterSpacing(0.05f);
        topLines.setTypeface(Global.FONT_BankGothicBold);
        // makeRelativeLayout hands the view's layout parameters to setParams, where width, height,
        // margin and centring rules are set.
        Global.makeRelativeLayout(topLines, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(92);
                params.height = Global.autoAdaptInitSize(22);
                params.topMargin = Global.autoAdaptInitSize(36);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // The logo image is drawn as the view background, so it stretches to the 100 by 37 box set
        // below.
        final ImageView topIconV = new ImageView(this);
        this.mRootView.addView(topIconV);
        topIconV.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_icon_play_logo));
        Global.makeRelativeLayout(topIconV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(100);
                params.height = Global.autoAdaptInitSize(37);
                params.topMargin = Global.autoAdaptInitSize(131);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
    }

    /**
     * Builds the body in a fixed order; later calls add views that draw above earlier ones, and
     * _buildEmailV must run before anything reads emailV, passwordV or the markers.
     */
    private void _bodyLoad(){
        // The footer is added first, so it is the lowest layer of the body.
        this._buildBottomV();
        this._buildToLoginBar();
        this._buildRegBtn();
        this._buildEmailV();
        this._buildGenderV();
        this._buildBirthV();
        this._buildCountryV();
    }

    /**
     * Builds the country row at top margin 485: a 350-wide frame holding a centred 291-wide text
     * view and a location icon 50 units from the left. Tapping the text opens a one-column picker
     * over countriesName.
     */
    private void _buildCountryV(){
        final RelativeLayout countryBg = new RelativeLayout(this);
        this.mRootView.addView(countryBg);
        Global.makeRelativeLayout(countryBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(485);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // A TextView, not an EditText, so the user cannot type here; the value is only set from
        // the picker.
        this.countryV = new TextView(this);
        countryBg.addView(this.countryV);
        this.countryV.setTextColor(Color.WHITE);
        this.countryV.setGravity(Gravity.CENTER);
        this.countryV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        // Shows the shared "select" hint while empty; getText still returns an empty string then,
        // which the register click relies on when it looks up the country code.
        this.countryV.setHint(this.getResources().getString(R.string.text_login_select));
        this.countryV.setHintTextColor(Global.RGB(163,161,161));
        this.countryV.setInputType(InputType.TYPE_CLASS_TEXT);
        Global.makeRelativeLayout(this.countryV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // Starts unselected so _text below draws the unselected background for an empty field.
        this.countryV.setSelected(false);
        // The icon is added after the text view, so it draws above the text view's background on
        // the left side of the row.
        final ImageView LeftV = new ImageView(this);
        countryBg.addView(LeftV);
        LeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_location));
        Global.makeRelativeLayout(LeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Sets the initial background; this row is never marked selected, so the selected
        // background appears only once a country has been picked and the text is non-empty.
        this._text(this.countryV);
        final Activity activity = this;
        this.countryV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG,"on country v");
                // A new picker is built on every tap; the select callback gets the chosen index in
                // options1, and the second and third columns are unused.
                OptionsPickerView pvOptions = new OptionsPickerView.Builder(activity, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // Stores the display name only; the register click maps it back to a code
                        // through countriesName.indexOf.
                        RegisterActivity.this.countryV.setText(RegisterActivity.this.countriesName.get(options1));
                    }
                }).build();
                // One column of names; the null second and third lists leave only that column.
                pvOptions.setPicker(RegisterActivity.this.countriesName,null,null);
                pvOptions.show();
            }
        });
    }

    /**
     * Builds the date-of-birth row at top margin 421, laid out like the country row, with a date
     * picker behind the tap.
     */
    private void _buildBirthV(){
        final RelativeLayout birthBg = new RelativeLayout(this);
        this.mRootView.addView(birthBg);
        Global.makeRelativeLayout(birthBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(421);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        // Filled only by the date picker callback, in year-month-day form.
        this.birthV = new TextView(this);
        birthBg.addView(this.birthV);
        this.birthV.setTextColor(Color.WHITE);
        this.birthV.setGravity(Gravity.CENTER);
        this.birthV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        this.birthV.setHint(this.getResources().getString(R.string.text_login_select));
        this.birthV.setHintTextColor(Global.RGB(163,161,161));
        this.birthV.setInputType(InputType.TYPE_CLASS_TEXT);
        Global.makeRelativeLayout(this.birthV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.birthV.setSelected(false);
        final ImageView LeftV = new ImageView(this);
        birthBg.addView(LeftV);
        LeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_date_of_birth));
        Global.makeRelativeLayout(LeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Draws the unselected background until a date is picked; the text stays non-empty from
        // then on, so the selected background stays too.
        this._text(this.birthV);
        final Activity activity = this;
        this.birthV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The six flags in setType turn on the first three picker columns, the date parts,
                // and turn off the rest; setRange limits the years from 1900 to the current year,
                // and the empty labels remove column captions.
                TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        LogUtil.i(TAG,"on Time Select = " + date);
                        // Calendar breaks the picked Date into year, month and day in the device's
                        // default time zone.
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        LogUtil.i(TAG,"on Time Select year  = " + c.get(Calendar.YEAR));
                        LogUtil.i(TAG,"on Time Select month  = " + c.get(Calendar.MONTH));
                        LogUtil.i(TAG,"on Time Select day  = " + c.get(Calendar.DAY_OF_MONTH));
                        String year = "" + c.get(Calendar.YEAR);
                        // Calendar months run from 0, so one is added and the result padded to two
                        // digits; March is 2 and becomes "03". The day is not padded, so 5 March
                        // 1990 shows as "1990-03-5".
                        String month = String.format("%02d",c.get(Calendar.MONTH)+1);
                        String day = "" + c.get(Calendar.DAY_OF_MONTH);
                        RegisterActivity.this.birthV.setText(year+"-"+month+"-"+day);
                    }
                }).setType(new boolean[]{true, true, true, false, false, false})
                        .setLabel("", "", "", "", "", "")
                        .setRange(1900,Calendar.getInstance().get(Calendar.YEAR))
                        .build();
                // The picker is shown at once; nothing keeps a reference to it after this click.
                pvTime.show();
            }
        });
    }

    /**
     * Builds a fresh list of the three localised gender labels on each call; the position in this
     * list, plus one, is the code sent at signup.
     */
    private List<String> _totalGenders(){
        return Arrays.asList(
                getResources().getString(R.string.text_login_male),
                getResources().getString(R.string.text_login_female),
                getResources().getString(R.string.text_login_unspecified)
        );
    }

    /**
     * Builds the gender row at top margin 357, between the password row at 293 and the birth row
     * at 421; each row is 64 units below the one before.
     */
    private void _buildGenderV(){
        final RelativeLayout genderBg = new RelativeLayout(this);
        this.mRootView.addView(genderBg);
        Global.makeRelativeLayout(genderBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(357);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.genderV = new TextView(this);
        genderBg.addView(this.genderV);
        this.genderV.setTextColor(Color.WHITE);
        this.genderV.setGravity(Gravity.CENTER);
        this.genderV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        this.genderV.setHint(this.getResources().getString(R.string.text_login_select));
        this.genderV.setHintTextColor(Global.RGB(163,161,161));
        this.genderV.setInputType(InputType.TYPE_CLASS_TEXT);
        // Only this row sets the light typeface; the birth and country rows keep the default.
        this.genderV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(this.genderV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.genderV.setSelected(false);
        final ImageView LeftV = new ImageView(this);
        genderBg.addView(LeftV);
        LeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_gender));
        Global.makeRelativeLayout(LeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        this._text(this.genderV);
        final Activity activity = this;
        this.genderV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG,"on gender v");
                OptionsPickerView pvOptions = new OptionsPickerView.Builder(activity, new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // The label shown is looked up by index in the same list the picker was
                        // given, so text and code stay tied to one order.
                        RegisterActivity.this.genderV.setText(RegisterActivity.this._totalGenders().get(options1));
                    }
                }).build();
                // The picker gets the localised labels, so the text later read back from genderV
                // matches an entry of _totalGenders exactly.
                pvOptions.setPicker(RegisterActivity.this._totalGenders(),null,null);
                pvOptions.show();
            }
        });
    }

    /**
     * Adds the grey footer text pinned 15 units above the bottom edge; it sets no width, so the
     * size comes from the view's default layout parameters.
     */
    private void _buildBottomV(){
        final TextView bottomV = new TextView(this);
        this.mRootView.addView(bottomV);
        bottomV.setTextColor(Global.rgba(158,158,158,1.0f));
        bottomV.setText("vendor.example");
        bottomV.setTypeface(Global.FONT_Gotham_Book);
        bottomV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(11));
        bottomV.setGravity(Gravity.CENTER);
        Global.makeRelativeLayout(bottomV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = 0;
                params.rightMargin = 0;
                // Only height and bottom margin are scaled; the zero side margins need no scaling.
                params.height=Global.autoAdaptInitSize(15);
                params.bottomMargin = Global.autoAdaptInitSize(15);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        });
    }

    /**
     * Adds the link back to the login screen at the right edge, 70 units from the top; the text is
     * right-aligned inside its 91-wide band.
     */
    private void _buildToLoginBar(){
        final TextView loginV = new TextView(this);
        this.mRootView.addView(loginV);
        loginV.setBackground(ContextCompat.getDrawable(this, R.mipmap.login_bg_register_bar));
        loginV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Global.autoAdaptInitSize(12));
        // Right and vertically centred, so the text hugs the right edge of the background bar.
        loginV.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        loginV.setTextColor(Global.rgba(217,94,46,1.0f));
        loginV.setText(this.getResources().getString(R.string.text_login_login));
        loginV.setTypeface(Global.FONT_Gotham_Book);
        Global.makeRelativeLayout(loginV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width=Global.autoAdaptInitSize(91);
                params.height=Global.autoAdaptInitSize(27);
                params.topMargin = Global.autoAdaptInitSize(70);
                params.rightMargin=0;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        });
        // Returning to login only closes this activity, so whatever screen started the sign-up is
        // shown again.
        loginV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any values typed here are dropped with the activity; only g_email and g_passw
                // outlive it, and only after a successful signup.
                RegisterActivity.this.finish();
            }
        });
    }

    /**
     * Builds the register button at top margin 560, below the last row; its click runs the whole
     * validate-and-submit path.
     */
    private void _buildRegBtn(){
        this.registerBtn = new TextView(this);
        this.mRootView.addView(this.registerBtn);
        this.registerBtn.setTextColor(Global.RGB(163,161,161));
        this.registerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        this.registerBtn.setGravity(Gravity.CENTER);
        // The background is a drawable resource, not a mipmap, so it can carry its own pressed
        // states.
        this.registerBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.login_btn_sign_in_x));
        this.registerBtn.setText(this.getResources().getString(R.string.text_login_register));
        this.registerBtn.setTypeface(Global.FONT_Gotham_Book);
        Global.makeRelativeLayout(this.registerBtn, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(297);
                params.height = Global.autoAdaptInitSize(51);
                // 560 leaves a 30-unit gap below the country row, which ends at 485 + 45 = 530.
                params.topMargin = Global.autoAdaptInitSize(560);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        final Activity activity = this;
        // Three outcomes: a failed format check shows the error dialog, a hidden yes marker shows
        // the same dialog, and only otherwise is the signup request sent.
        this.registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG,"on register btn");
                // false means the email fails Global.isEmail or the password is shorter than 4
                // characters. The markers are refreshed first so the user can see which field is
                // wrong. A field that still has focus has not been checked yet, so it is checked
                // here.
                if (RegisterActivity.this.emailV.hasFocus()) {
                    RegisterActivity.this._checkEmailVText();
                }
                RegisterActivity.this._checkPasswrodVText();
                // Reads the text only; it does not touch the markers, so the format result does
                // not depend on when the markers were last refreshed.
                boolean isReg = RegisterActivity.this._checkBtn();
                if (!isReg) {
                    // 按钮状态不对
                    RegisterActivity.this._checkEmailVText();
                    RegisterActivity.this._checkPasswrodVText();
                    String message = RegisterActivity.this.getResources().getString(R.string.text_login_emailorpasswordwrong);
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.i(TAG,"which = " + which);
                                }
                            })
                            .show();
                }else if (View.INVISIBLE == RegisterActivity.this.emailYes.getVisibility() || View.INVISIBLE == RegisterActivity.this.passwordYes.getVisibility()) {
                    // 密码 或者 邮件 不对
                    String message = RegisterActivity.this.getResources().getString(R.string.text_login_emailorpasswordwrong);
                    // Reached when both fields pass the format check but a yes marker is still
                    // hidden. This happens when the server reported the
                    // email as taken.
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogUtil.i(TAG,"which = " + which);
                                }
                            })
                            .show();
                } else {
                    // Reached only when both formats pass and both yes markers are showing, the
                    // email one after a free-address reply.
                    final String email = RegisterActivity.this.emailV.getText().toString();
                    final String password = RegisterActivity.this.passwordV.getText().toString();
                    Integer gender = -99;
                    String genderStr = RegisterActivity.this.genderV.getText().toString();
                    // indexOf gives 0, 1 or 2 for a known label and -1 for an empty field; adding
                    // one turns female at index 1 into code 2, while -1 stays -1 and is left out
                    // below.
                    gender = RegisterActivity.this._totalGenders().indexOf(genderStr);
                    if (gender >= 0) {
                        gender = gender + 1;
                    }
                    String birth = RegisterActivity.this.birthV.getText().toString();
                    String countryStr = RegisterActivity.this.countryV.getText().toString();
                    // An unpicked field has empty text, which no entry in countriesName equals, so
                    // indexCountry is -1 and no country is sent.
                    int indexCountry = RegisterActivity.this.countriesName.indexOf(countryStr);
                    String countryCode = null;
                    if (indexCountry >= 0) {
                        countryCode = RegisterActivity.this.countriesCode.get(indexCountry);
                    }
                    LogUtil.i(TAG, "password password = ***");
                    // The signup endpoint is built from the shared server base in Global, like the
                    // email check in _buildEmailV.
                    String url = Global.server_url + "/api/1.0/signup";
                    Map<String, String> params = new HashMap<String, String>();
                    if (email != null) {
                        params.put("email", email);
                    }
                    if (password != null) {
                        params.put("password", password);
                    }
                    params.put("nickname", email.split("@")[0]);
                    // Zero never occurs after the shift above, so this test only leaves out the -1
                    // of an empty gender field.
                    if (gender > 0) {
                        params.put("gender", "" + gender);
                    }
                    if (countryCode != null) {
                        params.put("country", countryCode);
                    }

                    // Posts the map as the request body; the reply or error comes back through
                    // didGetResponseJson, and this screen keeps no handle to the request.
                    RemoteProcessor.getInstance().sendHttp("post", url, null, params, new IResponseDict() {
                        @Override
                        public void didGetResponseJson(JSONObject jsonObject, Error error) {
                            LogUtil.i(TAG, "did Get Response jsonObject = " + jsonObject);
                            // A transport error has no body but an error, and shows the failure
                            // dialog; the form stays as it was.
                            if (jsonObject != null || error != null) {
                                // Joining with an empty string turns a numeric 0 and a string "0"
                                // into the same text, so both count as success; a null lookup
                                // becomes "null" and counts as failure.
                                String code = "" + Global.getValueFromJson(jsonObject, "code");
                                final boolean isZero = "0".equals(code);
                                if (isZero) {
                                    // Stored before the isFinishing check, so the credentials are
                                    // kept even when the user has already left the screen.
                                    g_email = email;
                                    g_passw = password;
                                    String objectId = (String) Global.getValueFromJson(jsonObject, "data.objectId");
                                    String sessionToken = (String) Global.getValueFromJson(jsonObject, "data.sessionToken");
                                }
                                // A screen the user has left shows no dialog.
                                if (RegisterActivity.this.isFinishing()) {
                                    return;
                                }
                                String message = isZero ? RegisterActivity.this.getResources().getString(R.string.text_login_youresuccessfullyregistered) : RegisterActivity.this.getResources().getString(R.string.text_login_registerfails);
                                new android.app.AlertDialog.Builder(activity)
                                        .setTitle("")
                                        .setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                LogUtil.i(TAG, "which = " + which);
                                                if (isZero) {
                                                    RegisterActivity.this.finish();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds both the email and the password rows together with their yes and no markers and the
     * email tip text, then wires the focus listeners and the root-view click that drive
     * validation.
     */
    private void _buildEmailV(){
        final RelativeLayout emailBg = new RelativeLayout(this);
        this.mRootView.addView(emailBg);
        Global.makeRelativeLayout(emailBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(229);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.emailV = new EditText(this);
        emailBg.addView(this.emailV);
        this.emailV.setTextColor(Color.WHITE);
        this.emailV.setGravity(Gravity.CENTER);
        this.emailV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        this.emailV.setHint(this.getResources().getString(R.string.text_login_email));
        this.emailV.setHintTextColor(Global.RGB(163,161,161));
        this.emailV.setInputType(InputType.TYPE_CLASS_TEXT);
        this.emailV.setTypeface(Global.FONT_Gotham_Light);
        Global.makeRelativeLayout(this.emailV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.emailV.setSelected(false);
        final ImageView emailLeftV = new ImageView(this);
        emailBg.addView(emailLeftV);
        emailLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_email));
        Global.makeRelativeLayout(emailLeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Gives the email field its initial unselected background; the focus listener redraws it
        // whenever focus changes.
        this._text(this.emailV);
        // when Email YES
        this.emailYes = new ImageView(this);
        emailBg.addView(this.emailYes);
        this.emailYes.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_correct));
        Global.makeRelativeLayout(this.emailYes, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(8);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Both markers start hidden, which is also the state shown for an empty field.
        this.emailYes.setVisibility(View.INVISIBLE);
        // when Email NO
        this.emailNO = new ImageView(this);
        emailBg.addView(this.emailNO);
        this.emailNO.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_wrong));
        Global.makeRelativeLayout(this.emailNO, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(6);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        // Hidden at first; _checkEmailVText and the server reply decide which marker shows.
        this.emailNO.setVisibility(View.INVISIBLE);
        // email 错误的提示
        this.emailTips = new TextView(this);
        this.mRootView.addView(this.emailTips);
        this.emailTips.setTextColor(Color.WHITE);
        this.emailTips.setTypeface(Global.FONT_Gotham_Light);
        this.emailTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(10));
        Global.makeRelativeLayout(this.emailTips, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                // 229 + 46 places the tip just below the email row, which is 45 units high and
                // starts at 229.
                params.topMargin = Global.autoAdaptInitSize(229+46);
                params.leftMargin = Global.autoAdaptInitSize(63);
            }
        });
        // Empty until a check writes a message; every check that passes sets it back to empty.
        this.emailTips.setText("");

        // The password row at top margin 293 sits 64 units below the email row and leaves room for
        // the tip line between them.
        final RelativeLayout passwordBg = new RelativeLayout(this);
        this.mRootView.addView(passwordBg);
        Global.makeRelativeLayout(passwordBg, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(350);
                params.height = Global.autoAdaptInitSize(45);
                params.topMargin = Global.autoAdaptInitSize(293);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.passwordV = new EditText(this);
        passwordBg.addView(this.passwordV);
        this.passwordV.setTextColor(Color.WHITE);
        this.passwordV.setGravity(Gravity.CENTER);
        this.passwordV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Global.autoAdaptInitSize(12));
        this.passwordV.setHint(this.getResources().getString(R.string.text_login_password));
        this.passwordV.setHintTextColor(Global.RGB(163,161,161));
        this.passwordV.setInputType(InputType.TYPE_CLASS_TEXT);
        this.passwordV.setTypeface(Global.FONT_Gotham_Light);
        // The transformation masks the characters on screen; the input type stays plain text.
        this.passwordV.setTransformationMethod(PasswordTransformationMethod.getInstance());
        Global.makeRelativeLayout(this.passwordV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(291);
                params.height = Global.autoAdaptInitSize(45);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        });
        this.passwordV.setSelected(false);
        final ImageView passwordLeftV = new ImageView(this);
        passwordBg.addView(passwordLeftV);
        passwordLeftV.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_lock));
        Global.makeRelativeLayout(passwordLeftV, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.width = Global.autoAdaptInitSize(15);
                params.height = Global.autoAdaptInitSize(12);
                params.leftMargin = Global.autoAdaptInitSize(50);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        this._text(this.passwordV);
        // Uses the same overlapping yes and no layout as the email markers.
        this.passwordYes = new ImageView(this);
        passwordBg.addView(this.passwordYes);
        this.passwordYes.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_correct));
        Global.makeRelativeLayout(this.passwordYes, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(8);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        this.passwordYes.setVisibility(View.INVISIBLE);
        this.passwordNO = new ImageView(this);
        passwordBg.addView(this.passwordNO);
        this.passwordNO.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.login_icon_wrong));
        Global.makeRelativeLayout(this.passwordNO, new Global.MakeRelativeLayoutParams() {
            @Override
            public void setParams(RelativeLayout.LayoutParams params) {
                params.leftMargin = Global.autoAdaptInitSize(330);
                params.width = Global.autoAdaptInitSize(6);
                params.height = Global.autoAdaptInitSize(6);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        });
        this.passwordNO.setVisibility(View.INVISIBLE);
        // Losing focus is the moment the email is checked: markers and tip are refreshed, and if
        // the format passes the server is asked whether the address is free.
        this.emailV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.i(TAG,"on Focus Change");
                // Gaining focus only switches the background to selected; no check runs while the
                // user is typing.
                if (hasFocus) {
                    RegisterActivity.this.emailV.setSelected(true);
                    RegisterActivity.this._text(RegisterActivity.this.emailV);
                } else {
                    // After unselecting, _text keeps the selected background only when the field
                    // has text.
                    RegisterActivity.this.emailV.setSelected(false);
                    RegisterActivity.this._text(RegisterActivity.this.emailV);
                    RegisterActivity.this._checkEmailVText();
                    RegisterActivity.this._checkBtn();
                    String email = RegisterActivity.this.emailV.getText().toString();
                    boolean isNil = (null == email);
                    // The format check repeats the one in _checkEmailVText, so no request is sent
                    // for text that already showed the no marker.
                    boolean isEmail = Global.isEmail(email.toString());
                    if (!isNil && isEmail) {
                        // ask the server whether the address is still free
                        String url = Global.server_url + "/api/1.0/checkemailvalidate";
                        Map<String,String> bodyParams = new HashMap<String, String>();
                        bodyParams.put("email",email);
                        // The reply can arrive after focus has moved on, and it overwrites the
                        // markers and tip set by the format check.
                        RemoteProcessor.getInstance().sendHttp("post", url, null, bodyParams, new IResponseDict() {
                            @Override
                            public void didGetResponseJson(JSONObject jsonObject, Error error) {
                                // When no JSON body comes back, the markers from the format check
                                // stay as they are.
                                if (jsonObject != null) {
                                    String code = "" + Global.getValueFromJson(jsonObject,"code");
                                    boolean isZero = "0".equals(code);
                                    // Code "0" means the address is free and shows the yes marker;
                                    // any other code shows the no marker and the
                                    // already-registered tip, and the register click then refuses
                                    // to submit.
                                    RegisterActivity.this.emailYes.setVisibility(isZero ? View.VISIBLE : View.INVISIBLE);
                                    RegisterActivity.this.emailNO.setVisibility(isZero ? View.INVISIBLE : View.VISIBLE);
                                    if (isZero) {
                                        RegisterActivity.this.emailTips.setText("");
                                    } else {
                                        RegisterActivity.this.emailTips.setText(RegisterActivity.this.getResources().getString(R.string.text_login_thisemailisalreadyregistered));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // Mirrors the email listener without a server call: losing focus refreshes the password
        // markers.
        this.passwordV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.i(TAG,"on Focus Change");
                if(hasFocus) {
                    RegisterActivity.this.passwordV.setSelected(true);
                    RegisterActivity.this._text(RegisterActivity.this.passwordV);
                    RegisterActivity.this._checkBtn();
                }else{
                    RegisterActivity.this.passwordV.setSelected(false);
                    // Keeps a non-empty password marked selected after focus leaves, so its
                    // background stays highlighted.
                    if (RegisterActivity.this.passwordV.getText().length() > 0) {
                        RegisterActivity.this.passwordV.setSelected(true);
                    }
                    RegisterActivity.this._text(RegisterActivity.this.passwordV);
                    RegisterActivity.this._checkPasswrodVText();
                    RegisterActivity.this._checkBtn();
                }
            }
        });
        // Captured for the keyboard helper, which needs the Activity rather than the click
        // listener.
        final Activity activity = this;
        // A tap on empty background ends editing: clearing focus fires the focus listeners above
        // for whichever field had focus, then the keyboard is hidden and both fields are
        // re-checked.
        this.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG,"scroll back m rootV click");
                // clearFocus only fires onFocusChange for a field that actually had focus, which
                // is why the checks are also run directly below.
                RegisterActivity.this.emailV.clearFocus();
                RegisterActivity.this.passwordV.clearFocus();
                Global.hideKeyboard(activity);
                RegisterActivity.this._checkEmailVText();
                RegisterActivity.this._checkPasswrodVText();
                RegisterActivity.this._checkBtn();
            }
        });
    }

    /**
     * Re-entry guards: each check method sets its flag for the length of its work, so a call made
     * while one is already running does nothing.
     */
    private boolean emailFlag = false,passwordFlag = false;
    private void _checkEmailVText(){
        LogUtil.i(TAG,"_checkEmailVText 001");
        // A call made while the flag is set returns without changing the markers or the tip.
        if (!this.emailFlag) {
            LogUtil.i(TAG,"_checkEmailVText 002");
            String text = this.emailV.getText().toString();
            this.emailFlag = true;
            boolean isTrue = ((null != text) && Global.isEmail(text.toString()));
            this.emailYes.setVisibility(isTrue ? View.VISIBLE : View.INVISIBLE);
            this.emailNO.setVisibility(isTrue ? View.INVISIBLE : View.VISIBLE);
            if (!isTrue) {
                this.emailTips.setText(this.getResources().getString(R.string.text_login_invalidemailaddress));
            } else {
                this.emailTips.setText("");
            }
            // An empty field shows neither marker and no tip, overriding the invalid result just
            // set, since empty text fails Global.isEmail.
            if (text.length() == 0) {
                this.emailYes.setVisibility(View.INVISIBLE);
                this.emailNO.setVisibility(View.INVISIBLE);
                this.emailTips.setText("");
            }
            // The flag is cleared only after this step; no try block surrounds the work, so an
            // exception before this point would leave it set.
            this._checkBtn();
            this.emailFlag = false;
        }
    }

    private void _checkPasswrodVText(){
        // Markers by length: 0 shows neither, 1 to 3 shows the no marker, 4 or more shows the yes
        // marker; "abc" shows no and "abcd" shows yes.
        if (!this.passwordFlag) {
            this.passwordFlag = true;
            // getText is read again for each marker, so both lines see the same length only
            // because nothing edits the field in between.
            this.passwordYes.setVisibility((this.passwordV.getText().length() >= 4) ? View.VISIBLE : View.INVISIBLE);
            this.passwordNO.setVisibility((this.passwordV.getText().length() >= 4) ? View.INVISIBLE : View.VISIBLE);
            // Runs after the length test, which marked an empty password as too short, so empty
            // ends with both markers hidden.
            if (this.passwordV.getText().length() == 0) {
                this.passwordYes.setVisibility(View.INVISIBLE);
                this.passwordNO.setVisibility(View.INVISIBLE);
            }
            this.passwordFlag = false;
        }
    }

    private boolean _checkBtn(){
        boolean emailFlag = false,passwordFlag = false;
        Editable e = this.emailV.getText();
        if ((null != e) && Global.isEmail(e.toString())) {
            emailFlag = true;
        }
        // Uses the same 4-character minimum as _checkPasswrodVText, so the yes marker and this
        // check agree on length.
        if ((null != this.passwordV.getText()) && (this.passwordV.getText().toString().length() >= 4)) {
            passwordFlag = true;
        }
        return (emailFlag && passwordFlag);
    }

    /**
     * Picks the field background: selected when the view is marked selected or holds text,
     * otherwise unselected, so a filled field stays highlighted after it loses focus.
     */
    private void _text(TextView textField){
        // Either condition is enough; an empty field that has focus still shows the selected
        // background.
        boolean hasSelected = textField.isSelected() || (textField.getText().length() > 0);
        textField.setBackgroundResource(hasSelected ? R.mipmap.login_btn_selected : R.mipmap.login_btn_unselected);
    }

    /**
     * Registered on the root view in onCreate; it only logs and changes no layout.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LogUtil.i(TAG,"on Layout Change");
    }

    /**
     * An empty subclass of AbstractRemoteMessengerProtocol; it is the object handed to
     * RemoteProcessor when this activity registers as an observer.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol(){

    };

    /**
     * Called from onCreate and onResume; what repeated adds of the same object do is left to
     * RemoteProcessor.
     */
    @Override
    public void addAllObserver() {
        RemoteProcessor.getInstance().addObserver(this.mRemoteMessengerProtocol);
    }

    /**
     * Called from onPause and onDestroy; removes the same protocol instance that addAllObserver
     * registered.
     */
    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(this.mRemoteMessengerProtocol);
    }
}
