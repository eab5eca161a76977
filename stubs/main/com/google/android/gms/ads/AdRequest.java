// Stand-in for Google Mobile Ads' AdRequest (an ad service is not rebuilt): no ad network here.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
