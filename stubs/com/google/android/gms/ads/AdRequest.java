// Stand-in for the ad service's request (com.google.android.gms.ads), which can't be had here:
// only the members that the app calls. It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
