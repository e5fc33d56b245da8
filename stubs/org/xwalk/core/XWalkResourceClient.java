/* Stand-in for the Crosswalk web view engine (a renderer, not rebuilt): the load callbacks of an
 * XWalkView. Subclasses override what they need; the defaults intercept nothing and ignore load
 * events. An SSL error is refused by default. */
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
    private final XWalkView view;

    public XWalkResourceClient(XWalkView view) {
        this.view = view;
    }

    /**
     * Asked for every request the page makes. A non-null response is used in place of the network.
     */
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        if (callback != null) {
            callback.onReceiveValue(false);
        }
    }
}
