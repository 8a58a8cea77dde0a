/*
 * Shows the URI passed in the arguments inside a WebView, and lets back presses walk the page
 * history before the fragment gives them up. A fresh WebView is built on each onCreateView, with
 * its navigation state saved to and restored from the fragment bundle. Link taps are passed to
 * other apps through ACTION_VIEW intents, while other loads stay inside the view. When the view is
 * destroyed, cache, form data, history, cookies and stored HTTP auth credentials are cleared. The
 * WebView object itself is destroyed in onDestroy.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

public class BrowserFragment extends Fragment implements OnBackPressedListener {

    public static final String TERMS = "TERMS";
    public static final String ARGUMENT_URI = "ARGUMENT_URI";
    public static final String ARGUMENT_IS_STAY_IN = "ARGUMENT_IS_STAY_IN";

    private WebView webView;
    /**
     * True from view creation until onDestroyView; getWebView returns null while false.
     */
    private boolean isWebViewAvailable;

    public WebView getWebView() {
        return isWebViewAvailable ? webView : null;
    }

    @Override
    public boolean onBackPressed() {
        // isResumed is checked first so getWebView is not dereferenced while the view may be gone;
        // true means the press was consumed.
        if(isResumed() && getWebView().canGoBack()){
            getWebView().goBack();
            return true;
        }else{
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 毎回 oncreateview で WebView を新たに作るようにしておく
        if (webView != null) {
            // The previous instance is destroyed before being replaced, so two WebViews are never
            // kept at once.
            webView.destroy();
        }
        webView = new WebView(getActivity());
        isWebViewAvailable = true;
        WebView web = getWebView();
        if (web != null) {
            web.setScrollbarFadingEnabled(true);
            web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            web.setWebChromeClient(new WebChromeClient());
            // Restores the history saved by onSaveInstanceState; on first creation the argument
            // URI is loaded further down instead.
            web.restoreState(savedInstanceState);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Every HTTP auth challenge is cancelled, so protected pages never receive
                    // credentials.
                    handler.cancel();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Uri clicked_uri = request.getUrl();
                    // リンクがクリックされたときのみ
                    if (url != null && view.getHitTestResult().getType() > 0) {
                        // A hit type above 0 excludes WebView.HitTestResult.UNKNOWN_TYPE, so
                        // navigations not tied to a touched element stay in the WebView.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, clicked_uri);
                            view.getContext().startActivity(i);
                            return true;
                        } catch (Exception e) {
                            Log.i("TAG", "shouldOverrideUrlLoading Exception:" + e);
                            // If starting the activity throws, a second attempt with the same URI
                            // is made only when ARGUMENT_SHOULD_OPEN_BROWSER is set and the SDK is
                            // N or later.
                            if (view.getHitTestResult().getType() > 0) {
                                // 外部ブラウザで開くフラグが立っている場合は外部ブラウザを起動する
                                if (
                                        getArguments().getBoolean(
                                                "ARGUMENT_SHOULD_OPEN_BROWSER"
                                        ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ) {
                                    try {
                                        view.getContext().startActivity(new Intent(
                                                Intent.ACTION_VIEW, request.getUrl()
                                        ));
                                        return true;
                                    } catch (Exception e2) {
                                        Log.i("TAG", "shouldOverrideUrlLoading Exception:" + e2);
                                    }
                                }
                            }
                        }
                    }
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }

                // String overload: a link opens externally only when ARGUMENT_SHOULD_OPEN_BROWSER
                // is set and the SDK is M or lower; everything else loads in place.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // リンクがクリックされたときのみ
                    if (view.getHitTestResult().getType() > 0) {
                        // 外部ブラウザで開くフラグが立っている場合は外部ブラウザを起動する
                        if (
                                getArguments().getBoolean(
                                        "ARGUMENT_SHOULD_OPEN_BROWSER"
                                ) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                        ) {
                            view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            );
                            return true;
                        }
                    }
                    return false;
                }
            });

            // JavaScript runs for every page this view loads.
            getWebView().getSettings().setJavaScriptEnabled(true);

            // 引数で渡された URI を WebView に読み込む
            if (savedInstanceState == null) {
                // The argument URI is loaded only on first creation, since on recreation the
                // restored state supplies the page; a missing or null URI leaves the view blank.
                if (getArguments() != null) {
                    if (getArguments().containsKey(ARGUMENT_URI)) {
                        Uri url_uri = getArguments().getParcelable(ARGUMENT_URI);
                        if (url_uri != null) {
                            web.loadUrl(url_uri.toString());
                        }
                    }
                }
            }
        }

        return this.webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView web = getWebView();
        if (web != null) {
            // Written into the same bundle that restoreState reads in onCreateView.
            web.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        WebView web = getWebView();
        if (web != null) {
            web.clearCache(true);
            web.clearFormData();
            web.clearHistory();
            web.clearMatches();
            web.clearSslPreferences();
            // CookieManager and WebViewDatabase are app-wide, so this clears cookies and saved
            // auth for every WebView in the process, not just this one.
            CookieManager.getInstance().removeAllCookies(null);
            WebViewDatabase wvd = WebViewDatabase.getInstance(getActivity());
            wvd.clearFormData();
            wvd.clearHttpAuthUsernamePassword();
        }
        // From here getWebView returns null, although the object lives until onDestroy or the next
        // onCreateView.
        isWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Released here rather than in onDestroyView, so between those calls the instance waits
        // for either destruction or replacement in onCreateView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

}
