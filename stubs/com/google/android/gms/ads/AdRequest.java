// Stand-in for the ad library's ad request and its builder: it carries nothing and calls
// nothing outside. Only the members that Main calls are here.
package com.google.android.gms.ads;

public class AdRequest {

    // ---------------------------------------------------------------------------------------------
    // The request's builder
    public static class Builder {

        // Build the request
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
