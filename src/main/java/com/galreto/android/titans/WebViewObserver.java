/*
 * Holds one static, process-wide map from command strings to URLAction callbacks; addObserver
 * fills it, a repeated key replacing its earlier action, and findActionForURL returns the action
 * whose key occurs inside a URL.
 */
package com.galreto.android.titans;

import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebViewObserver {
    public interface URLAction {
        WebResourceResponse run(String url, HashMap<String, String> params);
    }
    
    private static final Map<String, URLAction> urlObservers = new HashMap<String, URLAction>();
    
    public static void addObserver(String url, URLAction observer) {
        urlObservers.put(url, observer);
    }
    
    public static URLAction findActionForURL(String url) {
        Iterator<Map.Entry<String, URLAction>> it = urlObservers.entrySet().iterator();
        while (it.hasNext()) {            
            Map.Entry<String, URLAction> pairs = it.next();
            // Substring test: a URL containing "command.hard_reload" matches; when several keys
            // occur, HashMap iteration order picks which wins.
            if(url.contains(pairs.getKey())) {
                return pairs.getValue();
            }
        }
        return null;
    }

}
