/*
 * Sends an authenticated HTTP DELETE and reduces the reply to a RawJson result. The constructor
 * stores the target url and the AuthInfo, and loadDataFromNetwork does the network work. It puts
 * the access token in the X-eb-session-token header, runs the request on a DefaultHttpClient made
 * for this call, then maps the status code: 204 yields an empty string, and anything else yields a
 * small JSON error object. No response body is ever read.
 */
package ch.nzz.ebalance.spice;

import android.util.Log;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.AuthInfo;

import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.util.temp.Ln;

public class AuthJsonDeleteSpiceRequest extends GoogleHttpClientSpiceRequest<RawJson> {

    /** The url. */
    private String url;

    /** The auth info. */
    private AuthInfo authInfo;

    /**
     * Instantiates a new auth json delete spice request.
     * 
     * @param url
     *            the url
     * @param authInfo
     *            the auth info
     */
    public AuthJsonDeleteSpiceRequest(String url, AuthInfo authInfo) {
        // RawJson.class tells the base request which result type this request produces.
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
        Ln.d("Call web service " + url);

        RawJson rawJson = new RawJson();
        // Starting from an empty string means the result is not null even before the status is
        // examined.
        rawJson.setJsonString("");

        Log.d("*** DELETE URL", url);

        HttpDelete httpDelete = new HttpDelete(url);
        // authInfo must be non-null here, or a NullPointerException is thrown before any network
        // call.
        httpDelete.setHeader("X-eb-session-token", authInfo.getAccessToken());

        HttpClient httpClient = new DefaultHttpClient();
        // If execute throws an IOException, the method exits at once, so the shutdown below is
        // skipped and no RawJson is returned.
        HttpResponse response = httpClient.execute(httpDelete);

        int statusCode = response.getStatusLine().getStatusCode();

        // HTTP 204 if request was successful
        if (statusCode != 204) {
            Log.d("*** WRONG REQUEST", url);

            // A 401 gets an empty message while other codes get the localized general-error text,
            // so callers can tell an authentication rejection apart by the code alone.
            if (statusCode == 401) {
                rawJson.setJsonString("{\"error\": 401, \"message\": \"\"}");
            }
            else {
                // Example: a 404 becomes {"error": 404, "message": "<general server error text>"}.
                rawJson.setJsonString("{\"error\": " + statusCode + ", \"message\": \""
                        + Application.getContext().getString(R.string.request_status_general_server_error) + "\"}");
            }
        }
        else {
            // An empty string is the success signal for callers of a DELETE.
            rawJson.setJsonString("");
        }

        // The client is made for this one request; shutting it down closes its connection.
        httpClient.getConnectionManager().shutdown();

        return rawJson;
    }

}
