/*
 * Hosts a WebView built in code that loads a URI passed in the arguments, with JavaScript on and
 * HTTP authentication requests refused. isWebViewAvailable tracks whether the view is alive:
 * onCreateView sets it and onDestroyView clears it. The WebView object itself is destroyed when
 * the view is rebuilt or in onDestroy. While the fragment is resumed, back presses walk the
 * WebView history. When the view is destroyed, the WebView's cache, history and form data are
 * cleared along with the app's cookies and stored HTTP auth credentials.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.fragment.app.Fragment;

public class NotisBrowserFragment extends Fragment implements OnBackPressedListener {
    public final static String ARGUMENT_IS_STAY_IN = "ARGUMENT_IS_STAY_IN";
    public final static String ARGUMENT_URI = "ARGUMENT_URI";

    /**
     * Outlives the view: onDestroyView leaves it in place, so it is destroyed only when a new view
     * is created or in onDestroy.
     */
    private WebView webView;

    /**
     * webView生存フラグ.
     */
    private boolean isWebViewAvailable;

    /**
     * Returns null between onDestroyView and the next onCreateView even though the field still
     * holds a WebView, so callers must check for null.
     */
    public WebView getWebView() {
        return isWebViewAvailable ? webView : null;
    }

    @Override
    public boolean onBackPressed(){
        // isResumed() is checked first, so getWebView() is reached only while the view exists;
        // returning false leaves the back press to the caller.
        if (isResumed() && getWebView().canGoBack()) {
            getWebView().goBack();
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A WebView kept from an earlier view is destroyed before a new one replaces it.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getActivity());
        isWebViewAvailable = true;

        if (getWebView() != null) {
            getWebView().setScrollbarFadingEnabled(true);
            getWebView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            getWebView().setWebChromeClient(new WebChromeClient());
            // Restores the history saved by onSaveInstanceState when the fragment is recreated.
            getWebView().restoreState(savedInstanceState);
            getWebView().setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(
                        WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Every HTTP authentication request is cancelled, so pages that need it fail
                    // to load.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    // A hit test type of 0 means no known element was tapped, as with a redirect,
                    // so the WebView loads the page itself.
                    WebView.HitTestResult hitTestResult = view.getHitTestResult();

                    //リダイレクト時は割り込まない
                    if (hitTestResult.getType() <= 0) {
                        return false;
                    }

                    // When ARGUMENT_SHOULD_OPEN_BROWSER is set, a tapped link is handed to another
                    // app through ACTION_VIEW and the WebView does not load it. This overload
                    // handles Android N and later and the String overload below handles M and
                    // earlier, so each link is handled by only one of them.
                    if (getArguments().getBoolean("ARGUMENT_SHOULD_OPEN_BROWSER")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Context context = view.getContext();
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            context.startActivity(intent);
                            return true;
                        }
                    }

                    return false;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    WebView.HitTestResult hitTestResult = view.getHitTestResult();

                    //リダイレクト時は割り込まない
                    if (hitTestResult.getType() <= 0) {
                        return false;
                    }

                    if (getArguments().getBoolean("ARGUMENT_SHOULD_OPEN_BROWSER")) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            Context context = view.getContext();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                            return true;
                        }
                    }

                    return false;
                }
            });
            getWebView().getSettings().setJavaScriptEnabled(true);

            // Loads only on first creation; when the fragment is restored, the restored history
            // already holds the page.
            if (savedInstanceState == null && getArguments() != null
                    && getArguments().containsKey(ARGUMENT_URI)) {
                Uri uri = getArguments().getParcelable(ARGUMENT_URI);
                if (uri != null) {
                    getWebView().loadUrl(uri.toString());
                }
            }

        }

        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {

        if (getWebView() != null) {
            getWebView().clearCache(true);
            getWebView().clearFormData();
            getWebView().clearHistory();
            getWebView().clearMatches();

            getWebView().clearSslPreferences();
            // The cookie store and WebViewDatabase are shared by the whole app, so these calls
            // also clear cookies, form data and HTTP auth credentials saved by any other WebView.
            CookieManager.getInstance().removeAllCookies(null);
            WebViewDatabase.getInstance(getActivity()).clearFormData();
            WebViewDatabase.getInstance(getActivity()).clearHttpAuthUsernamePassword();
        }

        // From here on getWebView() returns null until the next onCreateView.
        isWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may already be destroyed, e.g. while on the back stack
        if (getWebView() != null) {
            // Saves the WebView history so onCreateView can restore it.
            getWebView().saveState(outState);
        }
    }
}
