package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served here:
 * the activity base that a screen holding a MapView extends. A plain Activity; the add-on asks
 * its subclasses whether a route is shown.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
