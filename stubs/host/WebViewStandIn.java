/*
 * Stand-in for a part of the phone that Robolectric lacks: the platform WebView restores nothing and
 * returns null when given no saved state (a fresh screen), where Robolectric's WebView shadow fails.
 * Everything else is Robolectric's. Named in src/test/resources/robolectric.properties.
 */
package host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
