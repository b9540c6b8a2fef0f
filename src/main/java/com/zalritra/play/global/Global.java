/*
 * Static helpers and shared settings for the app. It holds key strings, slider ranges and color
 * builders. It converts JSON to maps and lists and walks dotted key paths through either form. It
 * parses space-separated letter-prefixed replies into a map, draws QR bitmaps and parses numbers
 * and booleans loosely. The shared state is mApp. setmApp must run first, because the font fields,
 * autoAdaptInitSize and readAssetFile all go through it.
 */
package com.zalritra.play.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalritra.play.App;
import com.zalritra.play.core.remote.RemoteProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Global {
	
	private static final String TAG = "Global";
	public static final boolean DEBUG = false;
	
	/**
	 * Read once, when the class is initialised, from the "server_url" system property, with the
	 * literal as the fallback; setting the property later changes nothing.
	 */
	public static final String server_url = System.getProperty("server_url", "http://api.example");
	
	public static final String last_logined_uuid = "last_logined_uuid";
	public static final String login_object_id = "login_object_id";
	public static final String login_session_token = "login_session_token";
	public static final String login_nickname = "login_nickname";
	public static final String login_email = "login_email";
	public static final String login_email_verified = "login_email_verified";
	public static final String login_avatar = "login_avatar";
	public static final String login_avatar_url = "login_avatar_url";
	
	/**
	 * The same text that gCode2Dict removes from a reply and then records as the Boolean key "OK".
	 */
	public static final String response_ok = "OK";

	public static final String request_head_session = "X-LC-Session";
	
	public static final String push_latest_id = "push_latest_id";
		
	/**
	 * These stay null until the runnable that setmApp posts to the main handler has run.
	 */
	public static Typeface FONT_BankGothicBold;
	public static Typeface FONT_Gotham_Light;
	public static Typeface FONT_Gotham_Book;
	public static Typeface FONT_Gotham_Medium;
	public static Typeface FONT_HiraginoSansGBW3;
	
	public static File toUploadFile;
	
	public static boolean isActivityExitToHome = true;
	
	/**
	 * Set only by setmApp; autoAdaptInitSize dereferences it and readAssetFile opens assets
	 * through it.
	 */
	public static App mApp;
	
	private static int IO_BUFFER_SIZE = 40 * 1000;

	/**
	 * Callbacks that change the params object they are given, before the make/update helpers apply
	 * it to the view.
	 */
	public static interface MakeRelativeLayoutParams{
		public void setParams(RelativeLayout.LayoutParams params);
	}
	public static interface MakeViewGroupParams{
		public void setParams(ViewGroup.LayoutParams params);
	}
	
	/**
	 * Single-letter keys matching those gCode2Dict produces, since it uses the first character of
	 * each token as the key.
	 */
	public static final String response_param_n = "N";
	public static final String response_param_x = "X";
	public static final String response_param_y = "Y";
	public static final String response_param_z = "Z";
	public static final String response_param_r = "R";
	public static final String response_param_s = "S";
	public static final String response_param_h = "H";
	public static final String response_param_v = "V";
	public static final String response_param_b = "B";
	public static final String response_param_l = "L";
	
	public static float ble_time_interval_max = 0.2f;
	public static float ble_time_interval_min = 0.05f;
	public static float ble_time_interval_init = 0.1f;
	/**
	 * Every *_total field is computed once, at class initialisation; here 0.2 - 0.05 = 0.15.
	 * Reassigning a max or min later does not update its total.
	 */
	public static float ble_time_interval_total = ble_time_interval_max - ble_time_interval_min;
	
	public static float x_axis_value_max = 300;
	public static float x_axis_value_min = 0;
	public static float x_axis_value_total = x_axis_value_max - x_axis_value_min;
	public static float x_axis_value_init = 150;
	
	public static float y_axis_value_max = 300;
	public static float y_axis_value_min = -300;
	/**
	 * 300 - (-300) = 600, so the init value 0 is the midpoint of the range.
	 */
	public static float y_axis_value_total = y_axis_value_max - y_axis_value_min;
	public static float y_axis_value_init = 0;
	
	public static float z_axis_value_min = 0;
    /**
     * Not cached: it asks the RemoteProcessor singleton on every call, so the Z range follows
     * whatever getMaxZ currently reports.
     */
    public static float z_axis_value_max() {
	    RemoteProcessor rp = RemoteProcessor.getInstance();
	    return rp.getMaxZ();
	    
    }
	public static float z_axis_value_total() {
	    // With the min fixed at 0 this equals the current max; for example, a getMaxZ of 400 gives
	    // a total of 400.
	    return z_axis_value_max() - z_axis_value_min;
	}
	public static float z_axis_value_init = 150;
	
	public static float v_axis_value_max = 30000;
	public static float v_axis_value_min = 15000;
	/**
	 * 30000 - 15000 = 15000, and the start value sits at the bottom of the range.
	 */
	public static float v_axis_value_total = v_axis_value_max - v_axis_value_min;
	public static float v_axis_value_init = v_axis_value_min;
	
	public static float v_2_axis_value_max = 90;
	public static float v_2_axis_value_min = 10;
	public static float v_2_axis_value_total = v_2_axis_value_max - v_2_axis_value_min;
	public static float v_2_axis_value_init = v_2_axis_value_min;
	
	public static float mv_range_value_max = 100;
	public static float mv_range_value_min = 10;
	public static float mv_range_value_total = mv_range_value_max - mv_range_value_min;
	
	public static float x_angle_value_max = 180;
	public static float x_angle_value_min = 0;
	public static float x_angle_value_total = x_angle_value_max - x_angle_value_min;
	
	public static float y_angle_value_max = 180;
	public static float y_angle_value_min = 0;
	public static float y_angle_value_total = y_angle_value_max - y_angle_value_min;
	
	public static float z_angle_value_max = 80;
	public static float z_angle_value_min = 0;
	public static float z_angle_value_total = z_angle_value_max - z_angle_value_min;
	
	public static float rotate_angle_value_max = 180;
	public static float rotate_angle_value_min = 0;
	public static float rotate_angle_value_total = rotate_angle_value_max - rotate_angle_value_min;
	
	public static float s_polar_value_max = 300;
	public static float s_polar_value_min = 120;
	public static float s_polar_value_total = s_polar_value_max - s_polar_value_min;
	public static float s_polar_value_init = 150;
	
	public static float polar_diff_value = 90;
	/**
	 * Both bounds come from polar_diff_value when the class is initialised: 90 + 90 = 180 and 90 -
	 * 90 = 0, for a total of 180.
	 */
	public static float r_polar_value_max = 90 + polar_diff_value;
	public static float r_polar_value_min = 90 - polar_diff_value;
	public static float r_polar_value_total = r_polar_value_max - r_polar_value_min;
	public static float r_polar_value_init = 90;
	
	/**
	 * COLOR, RGBA and rgba are identical. Alpha in 0..1 is scaled to 0..255 and truncated, so 0.5
	 * * 255 = 127.5 becomes 127.
	 */
	public static int COLOR(int r, int g, int b, float alpha){
		int alpha_int = (int)(alpha*255);
		return Color.argb(alpha_int, r, g, b);
	}
	public static int RGBA(int r, int g, int b, float alpha){
		int alpha_int = (int)(alpha*255);
		return Color.argb(alpha_int, r, g, b);
	}
	public static int rgba(int r, int g, int b, float alpha){
		int alpha_int = (int)(alpha*255);
		return Color.argb(alpha_int, r, g, b);
	}
	/**
	 * RGB and rgb both give a fully opaque color, alpha 255.
	 */
	public static int RGB(int r, int g, int b){
		return Color.argb(255, r, g, b);
	}
	public static int rgb(int r, int g, int b){
		return Color.argb(255, r, g, b);
	}
	public static int testBgColor(){
		return Global.RGBA(242, 153, 55, 0.5f);
	}
	public static int defaultBgColor(){
	    return Global.RGB(46, 46, 46);
	}
	
	/**
	 * Fonts load on the thread behind mApp.mainHandler after this returns, not during the call, so
	 * code that reads the FONT_ fields right after setmApp may still see null.
	 */
	public static void setmApp(App app){
		mApp = app;
		mApp.mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				FONT_BankGothicBold = Typeface.createFromAsset(mApp.getAssets(), "font/BankGothicBold.ttf");
				LogUtil.i(TAG, "FONT_BankGothicBold = " + FONT_BankGothicBold);
				
				FONT_Gotham_Light = Typeface.createFromAsset(mApp.getAssets(), "font/Gotham-Light.otf");
				LogUtil.i(TAG, "FONT_Gotham_Light = " + FONT_Gotham_Light);
				FONT_Gotham_Book = Typeface.createFromAsset(mApp.getAssets(), "font/Gotham-Book.otf");
				LogUtil.i(TAG, "FONT_Gotham_Book = " + FONT_Gotham_Book);
				FONT_Gotham_Medium = Typeface.createFromAsset(mApp.getAssets(), "font/gotham-medium.otf"); 
				LogUtil.i(TAG, "FONT_Gotham_Medium = " + FONT_Gotham_Medium);
				
				FONT_HiraginoSansGBW3 = Typeface.createFromAsset(mApp.getAssets(), "font/HiraginoSansGBW3.otf"); 
				LogUtil.i(TAG, "FONT_HiraginoSansGBW3 = " + FONT_HiraginoSansGBW3);
				
			}
		});
	}
	
	public static int autoAdaptInitSize(float value){
		return mApp.autoAdaptInitSize(value);
	}
	
	/**
	 * Builds a new formatter on each call, with the default locale, so no SimpleDateFormat
	 * instance is shared between threads. A text that does not match the pattern returns null.
	 */
	public static Date parseDateStr(String dateStr , String formatStr){
		SimpleDateFormat formatter = new SimpleDateFormat(formatStr); 
	    Date date = null;
	    try {
			date = formatter.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Blocking HTTP fetch. It returns null when the URL is malformed, on an IOException, or when
	 * BitmapFactory cannot decode the stream. On Android it must not run on the main thread.
	 */
	public static Bitmap returnBitMap(String url)
	{
		LogUtil.i("returnBitMap", "url=" + url);    
	    URL myFileUrl = null;
	    Bitmap bitmap = null;
	    try {
	        myFileUrl = new URL(url);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    }
	    if (myFileUrl == null) {
	        return bitmap;
	    }
	    try {
	        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	        conn.setDoInput(true);
	        conn.connect();
	        InputStream is = conn.getInputStream();
	        bitmap = BitmapFactory.decodeStream(is);
	        is.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return bitmap;
	}
	
	public static String getCurLan(){
		String language = Locale.getDefault().getLanguage();
		LogUtil.i(TAG, "language = " + language);
		// Suffix test on the language code: "zh" maps to "cn", while "fr" or "en" map to "en".
		if(language.endsWith("zh") || language.endsWith("cn")){
			return "cn";
		}
		else{
			return "en";
		}
	}

	/**
	 * hide KeyBoard
	 */
	public static void hideKeyboard(Activity activity) {
		// Both null checks are needed because no view may have focus. HIDE_NOT_ALWAYS leaves the
		// keyboard up if the user forced it open.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && activity.getCurrentFocus() != null) {
			if (activity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	public static boolean isEmail(String strEmail) {
        // The lookahead bars two separators in a row before the '@'. No repeated group can match
        // the same text in more than one way, so a long run without an '@' fails at once.
        String strPattern = "^(?![^@]*[-|.]{2})[a-z0-9A-Z][-|.a-z0-9A-Z]*[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern p = null;
        Matcher m = null;
        if(strEmail!=null){
        	// The pattern is compiled again on every call.
        	p = Pattern.compile(strPattern);
        	m = p.matcher(strEmail);
        	
        	if (m.matches())
        		return true;
        	else
        		return false;
        }
		return false;
    }
	
	/**
	 * Starts from MATCH_PARENT in both directions, lets the callback adjust it, then replaces
	 * whatever params the view already had.
	 */
	public static void makeRelativeLayout(View v, MakeRelativeLayoutParams make){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		make.setParams(params);
		v.setLayoutParams(params);
	}

	/**
	 * Reuses the view's existing params so that rules set earlier are kept. The cast throws
	 * ClassCastException if the view's params are not RelativeLayout params. When the view has no
	 * params yet, it falls back to building fresh ones.
	 */
	public static void updateRelativeLayout(View v, MakeRelativeLayoutParams make){
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) v.getLayoutParams();
		if(params!=null){
			make.setParams(params);
			v.setLayoutParams(params);
		}else{
			Global.makeRelativeLayout(v, make);
		}
	}
	
	public static void makeViewGroupLayout(View v, MakeViewGroupParams make){
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		make.setParams(params);
		v.setLayoutParams(params);
	}

	/**
	 * Same approach as updateRelativeLayout, but with plain ViewGroup params, so no cast is
	 * needed.
	 */
	public static void updateViewGroupLayout(View v, MakeViewGroupParams make){
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params!=null){
			make.setParams(params);
			v.setLayoutParams(params);
		}else{
			Global.makeViewGroupLayout(v, make);
		}
	}
	
	/**
	 * Never returns null. JSONObject.NULL gives an empty map, and a null argument also ends empty,
	 * because it passes the NULL check and toMap then throws, which is caught here.
	 */
	public static Map<String, Object> jsonToMap(JSONObject json){
		Map<String, Object> retMap = new HashMap<String, Object>();
		try{
			if(json != JSONObject.NULL){
				retMap = toMap(json);
			}
		}catch(Exception e){
			// parse errors yield the empty map
		}
		return retMap;
	}

	/**
	 * Recursive, together with toList: nested objects become maps and arrays become lists at every
	 * depth. Other values, including JSONObject.NULL, are stored unchanged.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object o = object.get(key);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
                if(o==null){
                	o = "";
                }
            }
            map.put(key, o);
        }
        return map;
    }
	
	/**
	 * Always returns a JSONObject. An element that is already an object is returned as is, and a
	 * string is parsed as JSON. An index out of range, a string that fails to parse or any other
	 * element type gives an empty object. For example, ["{\"a\":1}"] at index 0 gives {"a":1}.
	 */
	public static JSONObject getValueFromJsonArray(final JSONArray jsonArray, final int index) {
		 Object value = null;
		try {
			value = jsonArray.get(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
         JSONObject object = null;
         if (value instanceof JSONObject) {
              object = (JSONObject) value;
         } else if (value instanceof String) {// should contain a json string
              try {
				object = new JSONObject((String) value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
         }

         if (null == object) {
              object = new JSONObject();
         }
         return object;
    }

	/**
	 * Walks a dotted path. For {"a":{"b":5}} and "a.b", it finds the object under "a" and returns
	 * 5. A string met midway is parsed as JSON; if parsing fails, the empty object makes the next
	 * lookup fail, and the method returns null.
	 */
	public static Object getValueFromJson(final JSONObject jsonObject, final String deepKeys) {
		LogUtil.i(TAG, "deepKeys = " + deepKeys);
        if (null == jsonObject || null == deepKeys) {
             return null;
        }
        
        // Keys that contain dots cannot be reached. A path of "." splits into zero keys, so the
        // loop is skipped and the method returns null.
        String keys[] = deepKeys.split("\\.");
       
        Object o;
        JSONObject curJson = jsonObject;
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            o = null;
            try {
                o = curJson.get(key);// throws when the key does not exist
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == o) {
                return null;// key not exist
            }

            if (i == keys.length - 1) {// reach the last key
                return o;
            }

            if (o instanceof String) {// key path has not end, but go
                                        // down to find nested key, then
                                        // check the value is json string
                LogUtil.i(TAG, "instanceof String");
                JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject((String) o);
				} catch (Exception e) {
					e.printStackTrace();
				}
                curJson = jsonObj;
            } else if (o instanceof JSONObject) {
                curJson = (JSONObject) o;
            } else {// not a nested object, return the value
                LogUtil.i(TAG, "not instance of map return");
                return o;
            }
        }
        return null;
   }
	
	/**
	 * Same dotted walk as getValueFromJson, but over maps. A nested String goes through
	 * getMapFromJsonObjStr, which leaves its own nested values as JSONObject, so the JSONObject
	 * branch below handles the level after that.
	 */
	public static Object getValueFromMap(final Map map, final String deepKeys) {
		LogUtil.i(TAG, "deepKeys = " + deepKeys);
		if (null == map || null == deepKeys) {
			return null;
		}

		final String[] keys = deepKeys.split("\\.");

		Object o;
		Map curMap = map;
		for (int i = 0; i < keys.length; i++) {
			final String key = keys[i];
			o = curMap.get(key);
			if (null == o) {
				return null;// key not exist
			}

			if (i == keys.length - 1) {// reach the last key
				return o;
			}

			if (o instanceof Map) {
				LogUtil.i(TAG, "instanceof Map");
				curMap = (Map) o;
			} else if (o instanceof String) {// key path has not end, but go
												// down to find nested key, then
												// check the value is json string
				LogUtil.i(TAG, "instanceof String");
				curMap = getMapFromJsonObjStr((String) o);
			} else if(o instanceof JSONObject) {
				Map<String, Object> jmap = new HashMap<String, Object>();
				try {
					jmap = toMap((JSONObject)o);
				} catch (JSONException e) {
					e.printStackTrace();
				}  
				curMap = jmap;
			}
			else {// not a nested map, return the value
				LogUtil.i(TAG, "not instance of map return");
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Mirrors toMap for arrays and recurses into it for nested objects, so a structure of any
	 * depth ends up as plain lists and maps.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++){
            Object o = array.get(i);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
 
            list.add(o);
        }
        return list;
    }
	
	/**
	 * Null becomes "". A backslash is put before each quote and apostrophe. For \r, \n and \t, a
	 * backslash goes in front and the control character is kept, so "a\nb" becomes a, backslash,
	 * newline, b.
	 */
	public static String escape(String src){
		if(src==null){
			src = "";
		}
		src = src.replace("\"", "\\\"");
		src = src.replace("'", "\\\'");
		src = src.replace("\r", "\\\r");
		src = src.replace("\n", "\\\n");
		src = src.replace("\t", "\\\t");
		return src;
	}
	
	public static String encodeBase64 (String str)
	{
		// Uses the platform default charset. Base64.DEFAULT wraps lines every 76 characters and
		// adds a trailing newline.
		return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}

	public static String decodeBase64 (String input)
	{
		// Also uses the platform default charset, which matches encodeBase64.
		return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
	}
	
	public static boolean kStringIsEmpty(String str){
		// Whitespace does not count as empty: " " returns false.
		return str == null ||  str.isEmpty();
	}
	
	private static int QR_WIDTH = 200, QR_HEIGHT = 200;
	
	/**
	 * Returns null for a null or empty text and on WriterException. The UTF-8 hint lets text
	 * outside Latin-1 be encoded. ZXing fits the code into the requested 200x200 area.
	 */
	public static Bitmap createQRImage(String url)
	{
		Bitmap bitmap = null;
		try
		{
			if(url == null || "".equals(url) || url.length() < 1)
			{
				return null;
			}
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
					
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			
			// set module pixels black, the rest white
			for (int y = 0; y < QR_HEIGHT; y++)
			{
				for (int x = 0; x < QR_WIDTH; x++)
				{
					if (matrix.get(x, y)){
						// Pixels are stored row by row, so (x=3, y=2) lands at index 2 * 200 + 3 =
						// 403. setPixels reads them back with the same row stride of 200.
						pixels[y * QR_WIDTH + x] = 0xff000000;
					}
					else{
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);		
		}
		catch (WriterException e)
		{ 
			e.printStackTrace();
		}
		return bitmap;		
	}	
	
	/**
	 * Only Strings are parsed, and any other type, such as Integer 5, gives 0. Spaces are removed
	 * first, so " 1 2 " gives 12. Text that is not a number or overflows int, such as
	 * "99999999999", leaves the result at 0.
	 */
	public static Integer integerValueOf(Object obj){
		Integer value = 0;
		if(null == obj) {
			value = 0;
		} else if(obj instanceof String){
			String valueStr = ((String)obj).replace(" ", "");
			if("".equals(valueStr)) {
				value = 0;
			} else {
				try{
					value = Integer.valueOf(valueStr);
				} catch(Exception e) {
					
				}
			}
		}
		return value;
	}
	
	public static float floatValueOf(Object obj){
		float value = 0;
		if(null != obj && (obj instanceof String)) {
			String valueStr = ((String)obj).replace(" ", "");
			// "".endsWith(valueStr) is true only when valueStr is empty, so this runs the parse
			// only for non-empty text. As a result, " 1.5 " gives 1.5 and "" gives 0.
			if(!"".endsWith(valueStr)){
				try{
					value = Float.valueOf(valueStr);
				} catch(Exception e) {
					
				}
			}
		}
		return value;
	}
	
	/**
	 * A Boolean is unboxed. A String counts as true only if it is exactly "1", "true", "TRUE" or
	 * "True", so "yes" and "tRue" give false. Every other type, such as Integer 1, gives false.
	 */
	public static boolean booleanValueOf(Object obj){
		boolean value = false;
		if(null != obj) {
			if (obj instanceof Boolean) {
				value = Boolean.valueOf((Boolean) obj);
			} else if(obj instanceof String) {
				String str = (String)obj;
				List<String> lists = Arrays.asList(new String[]{ "1", "true", "TRUE", "True" });
				if(lists.contains(str)){
					value = true;
				}
			}
		}
		return value;
	}
	
	/**
	 * Converts only the top level: nested objects and arrays stay as JSONObject and JSONArray. Bad
	 * JSON or a null string gives an empty map, because the exception is caught.
	 */
	public static Map getMapFromJsonObjStr(String jsonObjStr) {
        Map map = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(jsonObjStr);
           
            for (Iterator iter = jsonObject.keys(); iter.hasNext();) {
                String key = (String)iter.next();
                map.put(key,jsonObject.get(key));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
	
	/**
	 * For "X10 Y-20 OK", "OK" is removed, the text is split into "X10" and "Y-20", and the result
	 * is {X:"10", Y:"-20", OK:true}. Any 'E' or 'e' in the text sets the flag, including one
	 * inside a value such as "1e5". That flag then puts Boolean true under "E", replacing any
	 * string value parsed for key "E".
	 */
	public static Map<String, Object> gCode2Dict(String gCode){
		boolean is_ok = false;
		boolean is_Failed = false;
		Map<String, Object> dict;
		if(gCode==null){
			return new HashMap<String, Object>();
		}else{
			if(gCode.contains("OK") || gCode.contains("ok")){
				is_ok = true;
			}
			
			if(gCode.contains("E") || gCode.contains("e")){
				is_Failed = true;
			}
			
			gCode = gCode.replace("OK","");
			gCode = gCode.replace("ok","");
			// Collapses runs of spaces so the split gives fewer empty tokens. A leading space
			// still gives an empty first token, which the length check below skips.
			while(gCode.contains("  ")){
				gCode = gCode.replace("  ", " ");
			}
			
			dict = new HashMap<String, Object>();
			// each token is a one-letter key followed by its value
			String[] arr = gCode.split(" ");
			String key;
			String value;
			for(String param : arr){
				// Tokens of a single character have no value and are dropped, so "X" alone adds no
				// entry.
				if(param.length()>1){
					key = param.substring(0, 1);
					value = param.substring(1);
					if(value==null){
						value = "";
					}
					dict.put(key, value);
				}
			}
			
			if(is_ok==true){
				dict.put("OK", is_ok);
			}
			
			if(is_Failed==true){
				dict.put("E", is_Failed);
			}
		}
		return dict;
	}
	
	/**
	 * ["a","b","c"] with "," gives "a,b,c", and an empty list gives "". A null element is added as
	 * the text "null".
	 */
	public static String join(List<String> ary, String joinStr){
		String str = "";
		for(int i=0;i<ary.size();i++){
			if(i==0){
				str += ary.get(i);
			}else{
				str += joinStr+ary.get(i);
			}
		}
		return str;
	}
	
	/**
	 * Lines are joined with no separator, so "a\nb" is read as "ab". A missing file, a null mApp
	 * or any read error gives "". The reader uses the platform default charset and is closed by
	 * try-with-resources.
	 */
	public static String readAssetFile(String file){
		String content="";
		try (InputStreamReader inputReader = new InputStreamReader( mApp.getAssets().open(file) );
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line="";
				while((line = bufReader.readLine()) != null)
				content += line;
			LogUtil.i(TAG, "file content = " + content);
		} catch (Exception e) {
			e.printStackTrace();
			content = "";
		}
		
		return content;
	}

}
