/*
 * Fetches JSON with an authenticated HTTP GET and hands back the body, or an error object, as a
 * RawJson. loadDataFromNetwork sends the access token and a de-CH Accept-Language header on a
 * DefaultHttpClient made for this call. Any non-200 status becomes {"error": code, "message":
 * ...}. A 200 body is read through inputStreamToString and passed on unparsed, unless it looks
 * like an HTML page, which is also turned into an error object. HTTP error statuses therefore
 * arrive inside the result and not as exceptions; only I/O failures propagate.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.util.temp.Ln;

public class AuthJsonGetSpiceRequest extends GoogleHttpClientSpiceRequest<RawJson> {

    /** The url. */
    private String url;

    /** The auth info. */
    private AuthInfo authInfo;

    /**
     * Instantiates a new auth json get spice request.
     * 
     * @param url
     *            the url
     * @param authInfo
     *            the auth info
     */
    public AuthJsonGetSpiceRequest(String url, AuthInfo authInfo) {
        // RawJson.class names the result type the base request produces.
        super(RawJson.class);
        this.url = url;
        this.authInfo = authInfo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest#loadDataFromNetwork()
     */
    @Override
    public RawJson loadDataFromNetwork() throws IOException {

        RawJson rawJson = new RawJson();
        // Pre-set to an empty string so every branch below leaves a non-null value.
        rawJson.setJsonString("");

        Ln.d("Call web service " + url);

        HttpGet httpGet = new HttpGet(url);
        // authInfo must be non-null or this throws before the request is sent.
        httpGet.setHeader("X-eb-session-token", authInfo.getAccessToken());
        // Asks the server for content localized as Swiss German.
        httpGet.setHeader("Accept-Language", "de-CH");

        HttpClient httpClient = new DefaultHttpClient();
        // An IOException here leaves the method before the shutdown below runs.
        HttpResponse response = httpClient.execute(httpGet);

        String jsonString = "";
        int statusCode = response.getStatusLine().getStatusCode();
        // HTTP 200 if request was successful
        if (statusCode != 200) {
            Log.d("*** WRONG REQUEST", url);

            if (statusCode == 401) {
                // Only 401 gets an empty message; callers can check for this code to handle an
                // authentication failure separately.
                rawJson.setJsonString("{\"error\": 401, \"message\": \"\"}");
            }
            else {
                // Example: a 503 becomes {"error": 503, "message": "<general server error text>"}.
                rawJson.setJsonString("{\"error\": " + statusCode + ", \"message\": \""
                        + Application.getContext().getString(R.string.request_status_general_server_error) + "\"}");
            }
        }
        else {
            InputStream is = response.getEntity().getContent();
            jsonString = inputStreamToString(is);

            // Both sides are lowercased, so "<!DOCTYPE html>" and "<!doctype html>" both match. An
            // HTML page served with status 200 then becomes {"error": 200, ...} and is treated as
            // a server error.
            if (jsonString.toLowerCase().contains("DOCTYPE".toLowerCase())) {
                rawJson.setJsonString("{\"error\": " + statusCode + ", \"message\": \""
                        + Application.getContext().getString(R.string.request_status_general_server_error) + "\"}");
            }
            else {
                // The body is handed on as received; an empty body yields an empty string.
                rawJson.setJsonString(jsonString);
            }
        }

        Log.d("*** AUTH REQUEST URL", url);

        // The client is made for this one request; shutting it down closes its connection.
        httpClient.getConnectionManager().shutdown();

        // Callers must check the JSON for an "error" key, since error statuses are not thrown.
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
        // InputStreamReader without a charset decodes with the platform default charset.
        final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        // readLine drops line terminators, so multi-line JSON is joined with no separator. For
        // JSON this keeps the text valid, because raw newlines may only sit between tokens.
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }

}
