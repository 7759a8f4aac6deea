/*
 * Stand-in for the ad request of Google's ad library, which no registry here serves.
 * It carries nothing; the AdView stand-in loads no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
