/*
 * Gives a framework PreferenceActivity AppCompat behaviour by routing content views, menu
 * inflation, title changes and lifecycle callbacks to one lazily made AppCompatDelegate. The
 * resulting compat action bar is exposed through getActionBarCompat, which is how hosted fragments
 * reach it.
 */
package settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.util2.ActionModeStyler;

import com.velviro.gadget.mypt.R;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory and onCreate must run before super.onCreate, so AppCompat is
        // set up before the framework inflates any views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Looks up a Toolbar from the window's root view; the cast and the calls below assume one
        // is found, so a null result fails with NullPointerException.
        Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar((ViewGroup) findViewById(android.R.id.content).getRootView());

        // Zero removes the extra start inset between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this,R.style.ActionbarTitleTextSize);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getActionBarCompat() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The new title is forwarded so the compat action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * Created on first use and kept for the activity's life, so every forwarded call reaches the
     * same delegate; the null second argument supplies no AppCompatCallback.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

}
