/* Stand-in for the Crosswalk web view engine (a renderer, not rebuilt): a FrameLayout that draws
 * nothing and runs no JavaScript. load() asks the resource client to intercept the request; if it
 * does not, the URL becomes the page URL and is fetched (plain HTTP GET on a background thread, or
 * the given content is used as is), then onLoadFinished / onReceivedLoadError is reported on the
 * main thread. Host-side readers for tests: getUrl(), getJavascriptInterfaces(),
 * getEvaluatedScripts(). Scripts are only recorded; a callback given to evaluateJavascript gets
 * "null" (no value) on the main thread. Like the engine's view it is focusable, so key events reach it. */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<String, Object>();
    private final List<String> evaluatedScripts = new ArrayList<String>();
    private volatile XWalkResourceClient resourceClient;
    private volatile String url;

    public XWalkView(Context context, Activity activity) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        synchronized (javascriptInterfaces) {
            javascriptInterfaces.put(name, object);
        }
    }

    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        synchronized (evaluatedScripts) {
            evaluatedScripts.add(script);
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue("null");
                }
            });
        }
    }

    /**
     * Loads url, or shows content (when not null) under that url without fetching it.
     */
    public void load(final String url, final String content) {
        XWalkResourceClient client = resourceClient;
        if (client != null) {
            WebResourceResponse response = client.shouldInterceptLoadRequest(this, url);
            if (response != null) {
                return;
            }
        }
        this.url = url;
        if (content != null) {
            reportResult(url, 200, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        }, "XWalkView-load").start();
    }

    private void fetch(String url) {
        int status;
        String message = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("GET");
                try {
                    status = http.getResponseCode();
                    message = http.getResponseMessage();
                    if (status >= 200 && status < 300) {
                        drain(http.getInputStream());
                    }
                } finally {
                    http.disconnect();
                }
            } else {
                drain(connection.getInputStream());
                status = 200;
            }
        } catch (IOException | RuntimeException e) {
            status = -1;
            message = String.valueOf(e.getMessage());
        }
        reportResult(url, status, message);
    }

    private static void drain(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // the page is not rendered
            }
        } finally {
            in.close();
        }
    }

    private void reportResult(final String url, final int status, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                XWalkResourceClient client = resourceClient;
                if (client == null) {
                    return;
                }
                if (status >= 200 && status < 300) {
                    client.onLoadFinished(XWalkView.this, url);
                } else {
                    client.onReceivedLoadError(XWalkView.this, status, message, url);
                }
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getJavascriptInterfaces() {
        synchronized (javascriptInterfaces) {
            return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(javascriptInterfaces));
        }
    }

    public List<String> getEvaluatedScripts() {
        synchronized (evaluatedScripts) {
            return Collections.unmodifiableList(new ArrayList<String>(evaluatedScripts));
        }
    }
}
