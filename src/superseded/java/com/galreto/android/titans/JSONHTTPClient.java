/*
 * Posts JSON strings asynchronously to paths under a base URL, and the caller's handler receives
 * the response.
 */
package com.galreto.android.titans;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class JSONHTTPClient {
    public String baseURL = null;

    private AsyncHttpClient client = null;
    private static final String TAG = "JSONHTTPClient";

    public JSONHTTPClient(String url) {
        this.baseURL = url;

        client = new AsyncHttpClient();
    }

    public void post(String uri, String requestBody, AsyncHttpResponseHandler responseHandler) {
        StringEntity params = null;
        // A null body is posted with no entity. If building the entity throws, the error is logged
        // and the request still goes out with no body.
        if (requestBody != null) {
            try {
                params = new StringEntity(requestBody);

                params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            } catch (UnsupportedEncodingException e) {
                Utils.log(TAG, TAG + " - Unsupported encoding exception: " + e);
            }
        }

        client.post(
                App.get().getApplicationContext(),
                getAbsoluteUrl(uri),
                params,
                null,
                responseHandler
        );
    }

    private String getAbsoluteUrl(String relativeUrl) {
        // Joins the two parts with one slash, so a base of "api" and a relative URL of "users/1"
        // give "api/users/1".
        return baseURL + "/" + relativeUrl;
    }
}
