/*
 * Launches the OAuth activity with an app key from any context and reads back the token that
 * activity stores statically.
 */
package com.baidu.pcs.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OAuthSession {
	Context ctx;

	public OAuthSession(Context ctx) {
		this.ctx = ctx;
	}

	public void startAuth(String appKey) {
		Intent intent = new Intent(ctx, OAuthActivity.class);
		intent.putExtra(OAuthActivity.EXTRA_APP_KEY, appKey);
		
		// the context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
		// required
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		ctx.startActivity(intent);
	}

	/**
	 * Null until a matching redirect delivers a token, and again after any new or failed attempt.
	 */
	public String getAccessToken() {
		return OAuthActivity.getAccessToken();
	}
}
