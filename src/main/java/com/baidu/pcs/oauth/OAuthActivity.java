/*
 * Runs an OAuth implicit-grant sign-in in the external browser and keeps the returned access token
 * in static state. onCreate clears the token and, on first creation, opens the authorize URL
 * carrying a fresh random state value. A redirect handed to onNewIntent is accepted only when its
 * state matches the pending one. getAccessToken then reads whatever the last redirect left, and
 * the pending state survives recreation through the saved instance bundle.
 */
package com.baidu.pcs.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OAuthActivity extends Activity {
	private static final String TAG = "JavaPCS";
	static final String EXTRA_APP_KEY = "EXTRA_APP_KEY";
	
	private static String accessToken = null;

	/**
	 * Pending state value; cleared once a matching redirect is consumed, so replaying the same
	 * redirect is rejected.
	 */
	private static String authState = null;

	private static final String BAIDU_OAUTH_URL_AUTH = "https://openapi.baidu.com/oauth/2.0/authorize"; // Implicit
	private static final String BAIDU_OAUTH_URL_TOKEN = "https://openapi.baidu.com/oauth/2.0/token";// Authorization_Code

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// do not remove here, make sure we read clean token
		setAccessToken(null);
		
		Intent intent = getIntent();
		String appKey = intent.getStringExtra(EXTRA_APP_KEY);

		// Only a fresh creation opens the browser; after recreation the pending state is restored
		// instead of starting a second request.
		if (savedInstanceState == null) {
			startWebAuth(appKey);
		} else {
			authState = savedInstanceState.getString("authState");
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("authState", authState);
	}

	public void startWebAuth(String appKey) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The response_type=token means Implicit Grant which doesn't
		// support refresh_token
		// The response_type=code means Authorization Code Grant
		params.add(new BasicNameValuePair("response_type", "token"));

		params.add(new BasicNameValuePair("client_id", appKey));

		params.add(new BasicNameValuePair("scope", "netdisk"));
		
		params.add(new BasicNameValuePair("display", "mobile"));
		
		// redirect_uri in the form pcs-<appkey>://pcs.baidu.com/connect
		String redirectURL = "pcs-" + appKey + "://pcs.baidu.com/connect";
		params.add(new BasicNameValuePair("redirect_uri", redirectURL));

		// Each request gets a new state that overwrites any earlier one, so only the latest
		// request's redirect can match.
		authState = newState();
		params.add(new BasicNameValuePair("state", authState));

		String url = BAIDU_OAUTH_URL_AUTH;
		try {
			url = buildURL(url, params);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "error on build OAUTH url ", Toast.LENGTH_LONG).show();
		}
	}

	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		Log.i(TAG, "back from auth");

		if (uri == null) {
			Log.w(TAG, "we can not find access_token from : " + uri);
			setAccessToken(null);
			return;
		}

		uri.getPath();

        // State may follow ?, # or &, since the implicit grant returns values in the fragment; the
        // value runs to the next & or the end.
        Matcher sm = Pattern.compile("[?#&]state=([^&]*)").matcher(uri.toString());
        // Rejects when no request is pending, the redirect has no state, or it differs, e.g.
        // stored ab12 against returned ab13.
        if (authState == null || !sm.find() || !authState.equals(sm.group(1))) {
            Log.w(TAG, "state does not match the authorization request");
            setAccessToken(null);
            return;
        }
        // Cleared before looking for the token, so the state is used once even when the token
        // turns out to be missing.
        authState = null;

        Pattern p = Pattern.compile("access_token=([^&]*)");//get access_token from url
        Matcher m = p.matcher(uri.toString());
        if(!m.find()){
            Log.w(TAG, "we can not find access_token from : " + uri.toString());
            setAccessToken(null);
            return;
        }

        setAccessToken(m.group(1));
        Log.i(TAG, "we got access_token");
        
        //finish, go back to main program
        finish();
	}

	static public String getAccessToken() {
		return accessToken;
	}

	private static void setAccessToken(String accessToken) {
		OAuthActivity.accessToken = accessToken;
	}

	/**
	 * Hex-encodes 16 random bytes into 32 lowercase characters; the 0xff mask turns byte -1 into
	 * ff rather than a sign-extended value.
	 */
	private static String newState() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	/**
	 * A null list yields the base URL followed by a bare ?; both encoding failures are rethrown as
	 * a plain Exception.
	 */
	public static String buildURL(String baseURL, List<NameValuePair> params)
			throws Exception {
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}

		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "utf8");
			return baseURL + '?' + EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e1) {
			throw new Exception("error on buildURL");
		} catch (IOException e) {
			throw new Exception("error on buildURL");
		}
	}
}
