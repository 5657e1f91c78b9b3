/*
 * Starts the game: onCreate loads the native library, creates the sign-in helper and its API
 * client, then hands this activity to each bridge's singleton. GameCenter is registered for the
 * client's connection callbacks before it is configured. Activity results are offered to InApp
 * first, and InApp is torn down before the activity itself.
 */
package com.velrevan.zikirifree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.GameHelper;

/**
 * The game's activity. It loads the native game library, which calls the bridges' static methods,
 * and configures every bridge with itself before native code can reach them.
 */
public class AppActivity extends Activity {

	private GameHelper mGameHelper;
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("zikirifree");

		mGameHelper = new GameHelper(this);
		mGoogleApiClient = mGameHelper.getApiClient();
		mGoogleApiClient.registerConnectionCallbacks(GameCenter.getInstance());

		GameCenter.getInstance().configure(this);
		InApp.getInstance().configure(this);
		Igaworks.getInstance().configure(this);
		CrossShockHelper.getInstance().configure(this);
		GoogleAnalyticsHelper.getInstance().configure(this);
		Localpush.getInstance().configure(this);
		UnityAdsHelper.getInstance().configure(this);
	}

	public GameHelper getGameHelper() {
		return mGameHelper;
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// InApp returns false for results it does not handle, and those results get the default
		// handling.
		if (!InApp.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// InApp is released first; after this its onActivityResult answers false.
		InApp.getInstance().onDestroy();
		super.onDestroy();
	}
}
