/*
 * Runs one real authorization round trip under Robolectric. The session launches the auth
 * activity, whose outgoing view intent reveals the authorize URL. A redirect carrying the given
 * token and the activity's own state is then fed back to that same activity, and the session's
 * stored token is printed.
 */
package com.baidu.pcs.oauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Plays the calling app and the browser: mvn -B -q test -Dtest=OAuthExample -DappKey=... -Dtoken=...
@RunWith(RobolectricTestRunner.class)
public class OAuthExample {
	@Test
	public void run() {
		String appKey = System.getProperty("appKey"), token = System.getProperty("token");
		Application app = RuntimeEnvironment.getApplication();
		OAuthSession session = new OAuthSession(app);
		session.startAuth(appKey);

		Intent started = shadowOf(app).getNextStartedActivity();
		ActivityController<OAuthActivity> controller = Robolectric.buildActivity(OAuthActivity.class, started).create();
		// The created activity immediately fires a view intent whose data is the authorize URL.
		Uri authorize = shadowOf(controller.get()).getNextStartedActivity().getData();
		System.out.println("authorize URL: " + authorize);

		// The state is copied from the authorize URL because the activity ignores a redirect whose
		// state differs from the one it sent.
		String redirect = authorize.getQueryParameter("redirect_uri") + "#expires_in=2592000&access_token=" + token
				+ "&state=" + authorize.getQueryParameter("state") + "&scope=netdisk";
		// newIntent hands the redirect to the existing activity instead of building a new one.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
		System.out.println("access token: " + session.getAccessToken());
	}
}
