// Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): no ad ever loads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
