// Stand-in for the ad library's banner view: it holds the banner's place in layout_main,
// shows no ad and calls nothing outside. Only the members that Main calls are here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub extends plain View, unlike the library's AdView, which is a ViewGroup.
 */
public class AdView extends View {

    // ---------------------------------------------------------------------------------------------
    public AdView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    // ---------------------------------------------------------------------------------------------
    // Takes the ad request; the stand-in loads nothing
    public void loadAd(AdRequest request) {
    }
}
