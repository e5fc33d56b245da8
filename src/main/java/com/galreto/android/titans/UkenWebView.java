package com.galreto.android.titans;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class UkenWebView extends XWalkView  {
    private static final String TAG = "UkenWebView";

    public UkenWebView(Context activityContext, Activity activity) {
        super(activityContext,activity);
    }
    /**
     * Each interfaceMap key is the object exposed to JavaScript, and its value is the name it is
     * exposed under. Either callback may be null.
     */
    public void initializeWebView(Activity activity,
                                  HashMap<Object,String> interfaceMap,
                                  Runnable loadFinishCallback,
                                  Runnable loadErrorCallback) {
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.setBackgroundColor(activity.getResources().getColor(R.color.black));

        /* Registers each JavaScript interface object under its given name. */

        Iterator<Map.Entry<Object, String>> it = interfaceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, String> pairs = it.next();
            this.addJavascriptInterface(pairs.getKey(), pairs.getValue());
        }

        // Remote debugging is only enabled for development distributions
        if (BuildConfig.FLAVOR.equals("development")) {
            XWalkPreferences.setValue("remote-debugging", true);
        }

        UkenWebViewClient client = new UkenWebViewClient(this,loadFinishCallback,loadErrorCallback);

        this.setResourceClient(client);
    }

    /*
     *  Purpose: When the user releases the back button, notifies the webview about the event and
     *  consumes it. All other key events get the default handling. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean didHandleBackButton = false;
        // Only the back key's ACTION_UP is consumed. Its ACTION_DOWN and every other key still
        // reach the default handler.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Calls the page's global backButtonPressed(). A null callback discards its return
                // value.
                evaluateJavascript("backButtonPressed()",null);
                didHandleBackButton = true;
            }
        }

        if (didHandleBackButton) {return true;}

        return super.dispatchKeyEvent(event);
    }

    /**
     * Bridges load events to the runnables supplied in initializeWebView and lets WebViewObserver
     * take over matching URLs.
     */
    public class UkenWebViewClient extends XWalkResourceClient {
        private Runnable loadFinishCallback = null;
        private Runnable loadErrorCallback = null;

        public UkenWebViewClient(XWalkView activityContext, Runnable loadFinishCallback, Runnable loadErrorCallback) {
            super(activityContext);
            this.loadFinishCallback = loadFinishCallback;
            this.loadErrorCallback = loadErrorCallback;
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            //the following is done to help identify a pattern in the URL that should cause us to do something else
            WebViewObserver.URLAction action = WebViewObserver.findActionForURL(url);
            // A matching action supplies the response for this request in place of the normal
            // load, with the URL's query parameters passed as a map.
            if (action != null) {
                return action.run(url,paramsFromURL(url));
            } else {
                return super.shouldInterceptLoadRequest(view,url);
            }
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            // Any load error triggers the callback. The error code, description and URL are not
            // passed on.
            if (loadErrorCallback != null)
                loadErrorCallback.run();
        }

        /**
         * Runs loadFinishCallback once the page has finished loading. */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            if (loadFinishCallback != null)
                loadFinishCallback.run();
        }

        //Rejects pages whose SSL certificate fails verification
        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            callback.onReceiveValue(false);
        }

        //helper function that takes URL data and returns a HashMap containing the params
        private HashMap<String,String> paramsFromURL(String url) {
            // For a repeated parameter only the first value is kept, so "?a=1&a=2" yields a=1. A
            // URL without a query gives an empty map.
            HashMap<String,String> params = new HashMap<String,String>();
            Uri uri = Uri.parse(url);
            Set<String> paramNames = uri.getQueryParameterNames();
            Iterator<String> paramNameIterator = paramNames.iterator();
            while(paramNameIterator.hasNext()) {
                String key = paramNameIterator.next();
                String value = uri.getQueryParameter(key);
                params.put(key,value);
            }
            return params;
        }
    }
}
