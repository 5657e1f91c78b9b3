/*
 * Wraps Unity Ads to show a rewarded video and report to native code whether it was skipped.
 * configure initializes the SDK with this object as listener. show posts to the UI thread. The SDK
 * callbacks then set m_isSkip in onVideoCompleted and pass it to native code in onHide.
 */
package com.velrevan.zikirifree;

import android.content.Context;
import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityAdsHelper implements IUnityAdsListener{

	private final static String TAG = "UnityAds_TAG";
	private static Context context = null;
	private static AppActivity app = null;
	private static UnityAdsHelper instance = null;
	private static boolean m_isSkip;
	private static boolean m_canShow = false;

	public static UnityAdsHelper getInstance() {
		if(instance == null) {
			instance = new UnityAdsHelper();
		}
		return instance;
	}

	public void configure(Context context) {
		this.context = context;
		this.app = (AppActivity) context;

		UnityAds.init(app, "YOUR_UNITY_ADS_GAME_ID", this);
		UnityAds.setListener(this);
	}

	/**
	 * m_isSkip is reset before each show, so onHide reports the latest video. It stays true if no
	 * completion event arrives.
	 */
	public static void show() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityAds.setZone("rewardedVideoZone");
				m_isSkip = true;
				if(UnityAdsHelper.canShow()) {
					UnityAds.show();
					Log.d(TAG, "show");
				}
			}
		});
	}

	/**
	 * The return value comes from checking both readiness calls on the calling thread; the
	 * UI-thread update of m_canShow runs later and does not change what is returned.
	 */
	public static boolean canShow() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_canShow = UnityAds.canShow() && UnityAds.canShowAds();
			}
		});
		return (UnityAds.canShow() && UnityAds.canShowAds());
	}

	@Override
	public void onFetchCompleted() {
		Log.d(TAG, "onFetchCompleted");
	}

	@Override
	public void onFetchFailed() {
		Log.d(TAG, "onFetchFailed");
	}

	/**
	 * Native code receives the skip flag from onVideoCompleted. The flag is true when the ad
	 * closes without that event.
	 */
	@Override
	public void onHide() {
		Log.d(TAG, "onHide");
		cplusCallcallBackShow(m_isSkip);
	}

	@Override
	public void onShow() {
		Log.d(TAG, "onShow");
	}

	@Override
	public void onVideoCompleted(String itemKey, boolean skipped) {
		Log.d(TAG, "onVideoCompleted : " + itemKey +"  : "+ skipped);
		m_isSkip = skipped;
	}

	@Override
	public void onVideoStarted() {
		Log.d(TAG, "onVideoStarted");
	}

	private native static void cplusCallcallBackShow(boolean isSkipped);
}
