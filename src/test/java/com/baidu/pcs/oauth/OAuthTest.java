/*
 * Tests the OAuth flow under Robolectric from both ends: the launch intent and its manifest entry,
 * the authorize URL the activity opens, which redirects set a token, and URL building. The helpers
 * chain together: startAuth captures the launch intent, oauth creates the activity from it,
 * authorizeUri pulls the view intent that activity fired, and redirect builds callback intents.
 * The token is only ever read back through the shared session field.
 */
package com.baidu.pcs.oauth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	/**
	 * The activity must send this as redirect_uri, and redirect appends fragment parameters after
	 * '#'.
	 */
	static final String REDIRECT = "pcs-key://pcs.baidu.com/connect";
	Application app = RuntimeEnvironment.getApplication();
	OAuthSession session = new OAuthSession(app);

	Intent startAuth() {
		session.startAuth("key");
		// getNextStartedActivity removes the intent it returns, so each call needs its own
		// startAuth.
		return shadowOf(app).getNextStartedActivity();
	}

	ActivityController<OAuthActivity> oauth() {
		return Robolectric.buildActivity(OAuthActivity.class, startAuth()).create();
	}

	/**
	 * Fails the test unless the activity's next started intent is a view intent.
	 */
	static Uri authorizeUri(Activity activity) {
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getData();
	}

	static Intent redirect(String fragment) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "#" + fragment));
	}

	@Test
	public void startAuthSendsKeyAndNewTaskOnlyOutsideAnActivity() {
		Intent intent = startAuth();
		assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("key", intent.getStringExtra(OAuthActivity.EXTRA_APP_KEY));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Activity caller = Robolectric.buildActivity(Activity.class).create().get();
		new OAuthSession(caller).startAuth("key");
		// When the caller is an Activity, the launch intent must not carry FLAG_ACTIVITY_NEW_TASK.
		assertEquals(0, shadowOf(caller).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void manifestDeclaresTheActivityAsSingleTask() {
		assertEquals("com.baidu.pcs.oauth", app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(startAuth(), 0).activityInfo;
		assertEquals(OAuthActivity.class.getName(), info.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
	}

	@Test
	public void createdActivityOpensTheAuthorizePage() {
		Uri uri = authorizeUri(oauth().get());
		// Clearing the query compares only scheme, host and path.
		assertEquals("https://openapi.baidu.com/oauth/2.0/authorize", uri.buildUpon().clearQuery().toString());
		assertEquals("token", uri.getQueryParameter("response_type"));
		assertEquals("key", uri.getQueryParameter("client_id"));
		assertEquals(Arrays.asList(REDIRECT), uri.getQueryParameters("redirect_uri"));
		// The state must be exactly 32 lowercase hex characters.
		assertTrue(uri.getQueryParameter("state").matches("[0-9a-f]{32}"));
	}

	@Test
	public void redirectWithStateAndTokenKeepsTokenAfterRecreateAndFinishes() {
		// Both parameter orders are tried, so parsing must not depend on where access_token sits
		// in the fragment.
		for (String tokenParams : Arrays.asList("access_token=tok.1&scope=netdisk", "scope=netdisk&access_token=tok.1")) {
			ActivityController<OAuthActivity> controller = oauth();
			String state = authorizeUri(controller.get()).getQueryParameter("state");
			// Recreating before the redirect checks that the expected state survives recreation.
			controller.recreate();
			controller.newIntent(redirect("expires_in=1&state=" + state + "&" + tokenParams));
			assertEquals("tok.1", session.getAccessToken());
			assertTrue(controller.get().isFinishing());
		}
		// No log message may contain the token.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains("tok.1"));
		}
	}

	@Test
	public void redirectWithOtherStateNoTokenOrNoDataLeavesTokenNull() {
		ActivityController<OAuthActivity> controller = oauth();
		String state = authorizeUri(controller.get()).getQueryParameter("state");
		for (Intent intent : Arrays.asList(redirect("access_token=tok&state=other&scope=netdisk"),
				redirect("expires_in=1&state=" + state + "&scope=netdisk"), new Intent())) {
			controller.newIntent(intent);
			assertNull(session.getAccessToken());
		}
		// Rejected redirects leave the activity open.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void buildURLEncodesParametersAndTakesNull() throws Exception {
		// Parameters are form-encoded: a space becomes '+', é becomes its UTF-8 bytes %C3%A9, and
		// & and = are escaped; a null list yields just the base plus '?'.
		assertEquals("u?q=a+b&n=%C3%A9&r=%26%3D", OAuthActivity.buildURL("u", Arrays.asList(new BasicNameValuePair("q", "a b"),
				new BasicNameValuePair("n", "\u00e9"), new BasicNameValuePair("r", "&="))));
		assertEquals("u?", OAuthActivity.buildURL("u", null));
	}
}
