/*
 * Each level forwards the message to the LogUtil method of the same level, always under the fixed
 * tag "NSLog" rather than the tag passed in.
 */
package com.zalritra.play.global;

public class NSLog {
	
	public static void e(String tag, String msg){
		LogUtil.e("NSLog", msg);
	}
	public static void w(String tag, String msg){
		LogUtil.w("NSLog", msg);
	}
	public static void i(String tag, String msg){
		LogUtil.i("NSLog", msg);
	}
	public static void d(String tag, String msg){
		LogUtil.d("NSLog", msg);
	}
	public static void v(String tag, String msg){
		LogUtil.v("NSLog", msg);
	}
}
