// Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): ads load and show nothing.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
