package ch.nzz.ebalance.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ch.nzz.ebalance.model.response.AuthInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reads and stores the user's avatar on the server, sending the session token header. Both calls
 * block, so they run off the UI thread.
 */
public class AvatarDownloader {

	/**
	 * Returns the image at url, or null when the request fails or the body is no image.
	 */
	public Bitmap downloadImage(String url, AuthInfo authInfo) {
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("X-eb-session-token", authInfo.getAccessToken());
		try {
			HttpResponse response = new DefaultHttpClient().execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			InputStream is = response.getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.d("*** AVATAR DOWNLOAD", "" + e);
			return null;
		}
	}

	/**
	 * Posts the image as PNG to the user's avatar URL. True when the server answers with a 2xx
	 * status.
	 */
	public boolean uploadImage(Bitmap image, AuthInfo authInfo) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentType("image/png");
		HttpPost httpPost = new HttpPost(UrlBuilder.getAvatarUrl(authInfo));
		httpPost.setHeader("X-eb-session-token", authInfo.getAccessToken());
		httpPost.setEntity(entity);
		try {
			int statusCode = new DefaultHttpClient().execute(httpPost).getStatusLine().getStatusCode();
			return statusCode >= 200 && statusCode < 300;
		} catch (IOException e) {
			Log.d("*** AVATAR UPLOAD", "" + e);
			return false;
		}
	}
}
