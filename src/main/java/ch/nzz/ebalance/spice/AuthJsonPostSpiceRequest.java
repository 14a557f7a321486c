/*
 * Sends an authenticated JSON body with HTTP POST and returns the reply as a RawJson. The
 * constructor keeps the url, token holder and body. loadDataFromNetwork encodes the body as UTF-8
 * and adds the session token, JSON Accept and Content-type headers and a de-CH Accept-Language,
 * then runs the request on a DefaultHttpClient made for this call. A 200 or 201 reply body is
 * passed through unchanged via inputStreamToString. Every other status becomes a JSON error
 * object, so HTTP failures reach callers as data, not exceptions.
 */
package ch.nzz.ebalance.spice;

import android.util.Log;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.AuthInfo;

import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

import roboguice.util.temp.Ln;

public class AuthJsonPostSpiceRequest extends GoogleHttpClientSpiceRequest<RawJson> {

    /** The url. */
    private String url;

    /** The body. */
    private String body;

    /** The auth info. */
    private AuthInfo authInfo;

    /**
     * Instantiates a new auth json post spice request.
     * 
     * @param url
     *            the url
     * @param authInfo
     *            the auth info
     * @param body
     *            the body
     */
    public AuthJsonPostSpiceRequest(String url, AuthInfo authInfo, String body) {
        // RawJson.class names the result type the base request produces.
        super(RawJson.class);
        this.url = url;
        this.body = body;
        this.authInfo = authInfo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest#loadDataFromNetwork()
     */
    @Override
    @SuppressWarnings("deprecation")
    public RawJson loadDataFromNetwork() throws IOException {
        Ln.d("Call web service " + url);

        RawJson rawJson = new RawJson();
        // Pre-set so no branch can leave the result null.
        rawJson.setJsonString("");

        Log.d("*** URL", url);

        HttpPost httpPost = new HttpPost(url);
        // The body string becomes UTF-8 bytes; the Content-type header below declares it as JSON.
        httpPost.setEntity(new StringEntity(body, HTTP.UTF_8));
        // authInfo must be non-null or a NullPointerException is thrown before sending.
        httpPost.setHeader("X-eb-session-token", authInfo.getAccessToken());
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("Accept-Language", "de-CH");

        HttpClient httpClient = new DefaultHttpClient();
        // An IOException here skips the shutdown below and propagates to the caller.
        HttpResponse response = httpClient.execute(httpPost);

        int statusCode = response.getStatusLine().getStatusCode();
        Log.d("*** STATUS CODE", String.valueOf(statusCode));

        // Only 200 and 201 count as success; for example, a 202 would be reported as {"error":
        // 202, ...}.
        if ((statusCode != 200) && (statusCode != 201)) {
            Log.d("*** WRONG REQUEST", url);

            if (statusCode == 401) {
                // 401 keeps an empty message so callers can detect authentication failure by its
                // code alone.
                rawJson.setJsonString("{\"error\": 401, \"message\": \"\"}");
            }
            else {
                // Example: a 400 becomes {"error": 400, "message": "<general server error text>"}.
                rawJson.setJsonString("{\"error\": " + statusCode + ", \"message\": \""
                        + Application.getContext().getString(R.string.request_status_general_server_error) + "\"}");
            }
        }
        else {
            InputStream is = response.getEntity().getContent();
            // The body is not checked for HTML, unlike the GET request, and is passed on unparsed.
            rawJson.setJsonString(inputStreamToString(is));

        }

        Log.d("*** AUTH REQUEST URL", url);

        // The client is made for this one request; shutting it down closes its connection.
        httpClient.getConnectionManager().shutdown();

        // Callers must look for an "error" key, since error statuses are not thrown.
        return rawJson;
    }

    /**
     * Input stream to string.
     * 
     * @param is
     *            the is
     * @return the string
     * @throws java.io.IOException
     *             Signals that an I/O exception has occurred.
     */
    private String inputStreamToString(final InputStream is) throws IOException {
        final StringBuilder total = new StringBuilder();
        // With no charset given, the platform default charset decodes the bytes.
        final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = rd.readLine()) != null) {
            // readLine strips terminators, so lines are concatenated directly; newlines in valid
            // JSON only separate tokens, so the result stays parseable.
            total.append(line);
        }
        return total.toString();
    }

}
