// Stands in for the WebView's renderer and JavaScript engine: a shadow that runs the page under Node.
package com.zalritra.play.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the WebView's renderer and JavaScript engine (Robolectric's WebView runs no
 * JavaScript): a shadow of android.webkit.WebView that hands the page to Node. Loading
 * file:///android_asset/... starts `node stubs/host/webview.js`, which loads the page from the
 * build's packed assets into jsdom; objects given to addJavascriptInterface become window.<name>
 * there, and their @JavascriptInterface methods are invoked here on a background thread, as
 * Android does; loadUrl("javascript:...") runs the script in the page. closeAll() ends every Node.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {

    private static final List<Process> nodes = new ArrayList<>();

    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final List<String> scripts = new ArrayList<>();
    private Process node;
    private Writer toNode;

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            send(JSONObject.quote(url.substring("javascript:".length())));
            return;
        }
        super.loadUrl(url);
        if (url.startsWith("file:///android_asset/")) {
            // As on Android, the page loads after the caller's turn, with the interfaces added by then.
            new Handler(Looper.getMainLooper()).post(() -> open(url));
        }
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    /** Ends every page's Node. */
    public static void closeAll() {
        synchronized (nodes) {
            for (Process process : nodes) {
                process.destroyForcibly();
            }
            nodes.clear();
        }
    }

    private synchronized void send(String line) {
        if (toNode == null) {
            scripts.add(line);
            return;
        }
        try {
            toNode.write(line + "\n");
            toNode.flush();
        } catch (Exception e) {
            System.err.println("[webview] " + e);
        }
    }

    private synchronized void open(String url) {
        if (node != null) {
            node.destroyForcibly();
        }
        try {
            JSONObject methods = new JSONObject();
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                JSONArray names = new JSONArray();
                for (Method method : entry.getValue().getClass().getMethods()) {
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        names.put(method.getName());
                    }
                }
                methods.put(entry.getKey(), names);
            }
            String base = System.getProperty("basedir", System.getProperty("user.dir"));
            node = new ProcessBuilder("node", new File(base, "stubs/host/webview.js").getPath(), url, assets(), methods.toString())
                    .directory(new File(base)).start();
            synchronized (nodes) {
                nodes.add(node);
            }
            Process process = node;
            thread(() -> drain(process.getErrorStream()));
            thread(() -> answer(process.getInputStream()));
            toNode = new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8);
            List<String> waiting = new ArrayList<>(scripts);
            scripts.clear();
            for (String script : waiting) {
                send(script);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The build's packed assets folder, as the build tells Robolectric. */
    private static String assets() throws Exception {
        Properties config = new Properties();
        try (InputStream in = WebViewHost.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return config.getProperty("android_merged_assets");
    }

    /** Runs the page's calls to the interfaces, one after another, as Android's bridge thread does. */
    private void answer(InputStream in) {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                JSONObject call = new JSONObject(line);
                Object target = interfaces.get(call.getString("call"));
                JSONArray args = call.getJSONArray("args");
                // The page passes strings, which is all that the app's interfaces take.
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.isNull(i) ? null : String.valueOf(args.get(i));
                }
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(call.getString("method")) && method.isAnnotationPresent(JavascriptInterface.class)
                            && method.getParameterCount() == values.length) {
                        try {
                            method.invoke(target, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the page has closed
        }
    }

    private static void drain(InputStream in) {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                System.err.println("[webview] " + line);
            }
        } catch (Exception ignored) {
            // the page has closed
        }
    }

    private static void thread(Runnable work) {
        Thread thread = new Thread(work, "JavaBridge");
        thread.setDaemon(true);
        thread.start();
    }
}
