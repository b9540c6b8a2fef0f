/*
 * Receives calls from a WebView page. Methods marked @JavascriptInterface become callable from
 * JavaScript once an instance is added to the WebView. jsCallWebView parses the page's JSON
 * message, converts it to a Map through Global.jsonToMap and hands it to the subclass through
 * didJsResponseMap.
 */
package com.zalritra.play.core.blockly;

import android.webkit.JavascriptInterface;

import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public abstract class BlocklyJavascriptInterface {

    private static final String TAG = "BlocklyJavascriptInterface";

    @JavascriptInterface
    public void execute(String code) {

    }

    @JavascriptInterface
    public String getBlockDefinitions() {
        return "";
    }

    @JavascriptInterface
    public String getBlockGeneratorsFilenames() {
        return "";
    }

    @JavascriptInterface
    public void jsCallWebView(String msgJson){
        LogUtil.d(TAG, "jsCallWebView 1 ");
        LogUtil.d(TAG, "jsCallWebView 2 " + msgJson);
        JSONObject jsonObject = null;
        try {
            //转JSON对象
            jsonObject = new JSONObject(new String(msgJson));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> msgMap = Global.jsonToMap(jsonObject);
        didJsResponseMap(msgMap);
    }

    /**
     * Implementations receive the message on the WebView's JavaScript bridge thread, not the main
     * thread, so any UI work has to be posted to the main thread.
     */
    public abstract void didJsResponseMap(Map msgMap);
}
