/*
 * Shows a sign-up screen with two plans: it fetches the storage capacity of each plan behind a
 * progress dialog and opens registration or login pages in a Custom Tab. ButterKnife binds the
 * views in onCreateView, where the capacity request, the click handlers and the action bar are all
 * set up. onDestroyView unbinds those views and cancels any capacity request still running. The
 * toolbar found in onCreateView is used in onResume and onPause to keep the scroll content padded
 * below it on non-tablet screens. An orientation change detaches and reattaches the fragment,
 * which rebuilds the view and repeats the whole setup, including the capacity request.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetDeciceUuid;
import com.velviro.gadget.mypt.dto.ga.GetStorageCapacity;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;

import api.task.DeviceUuidTask;
import api.task.StorageCapacityTask;
import app.model.ApiResult;

import java.util.Locale;

import app.util2.ScreenUtil;
import app.util2.ErrorDialogs;
import app.util2.UrlFactory;
import app.util2.ActionModeStyler;
import net.ellazo.DeviceUuidCallback;

public class NewAccountPlanFragment extends Fragment {

    /**
     * Bound from the inflated layout in onCreateView and set back to null by unbind(), so these
     * views can be used only between onCreateView and onDestroyView.
     */
    @BindView(R.id.basic_capacity)
    TextView basicCapacity;

    @BindView(R.id.nikon_id_capacity)
    TextView nikonIdCapacity;

    @BindView(R.id.entry_basic_plan)
    TextView entryBasicPlan;

    @BindView(R.id.entry_nikon_id_plan)
    TextView entryNikonIdPlan;

    @BindView(R.id.to_login)
    TextView toLogin;

    @BindView(R.id.new_account_content)
    ScrollView content;

    /**
     * Holds the binding made in onCreateView; unbinding it a second time throws, so it is released
     * only once, in onDestroyView.
     */
    Unbinder unbinder;

    /**
     * Kept as a field so onDestroyView can cancel a capacity request that is still running when
     * the view goes away.
     */
    private StorageCapacityTask getStorageCapacityLogic;

    /**
     * Last orientation seen, set in onCreate and compared in onConfigurationChanged, so only a
     * real orientation switch rebuilds the view.
     */
    private int oldOrientation;

    private Toolbar toolbar;
    /**
     * Keeps the top padding of the scroll content equal to the toolbar's height and applies it
     * again on every layout pass, so it follows changes in that height. Left, right and bottom
     * padding keep their values. It is registered only while the fragment is resumed on non-tablet
     * screens.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mToolbarGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            content.setPadding(
                    content.getPaddingLeft(), toolbar.getHeight(), content.getPaddingRight(), content.getPaddingBottom());
        }
    };

    /**
     * Instantiates a new create account plan fragment.
     */
    public NewAccountPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the fetched device UUID. Any result other than SUCCESS stores an empty string
     * instead, so a value is written on every result.
     */
    private void getDeviceUuid() {
        DeviceUuidTask getDeviceIdLogic = new DeviceUuidTask();
        getDeviceIdLogic.setListener(new DeviceUuidCallback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, GetDeciceUuid getDeviceUuid) {
                String deviceUuid;
                switch (resultCode) {
                    case SUCCESS:
                        deviceUuid = getDeviceUuid.getDeviceUuid();
                        break;
                    default:
                        deviceUuid = "";
                }
                DataCache.saveDeviceUuid(deviceUuid);
            }
        });
        getDeviceIdLogic.execute();
    }

    /**
     * New instance.
     *
     * @return the fragment
     */
    public static NewAccountPlanFragment newInstance() {
        return new NewAccountPlanFragment();
    }

    /**
     * Shows a progress dialog and then requests both capacities; the listener dismisses the dialog
     * after either outcome.
     */
    private void setCapacityCount() {
        ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");
        getStorageCapacityLogic = new StorageCapacityTask();
        getStorageCapacityLogic.setListener(new StorageCapacityTask.StorageCapacityListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, GetStorageCapacity capacity) {
                switch (resultCode) {
                    case SUCCESS:
                        // Each capacity is divided by 1000 with integer division before
                        // formatting, so 5000 shows as 5 and 5999 also shows as 5.
                        basicCapacity.setText(getString(
                                R.string.format_cache_size_giga_unit, String.valueOf(capacity.getStorageCapacity0() / 1000)));
                        nikonIdCapacity.setText(getString(
                                R.string.format_cache_size_giga_unit, String.valueOf(capacity.getStorageCapacity2() / 1000)));
                        break;
                    default:
                        // INVISIBLE rather than GONE keeps the space these labels take, so the
                        // layout does not shift when they are hidden.
                        basicCapacity.setVisibility(View.INVISIBLE);
                        nikonIdCapacity.setVisibility(View.INVISIBLE);
                        // The error dialog that is shown depends on the result code.
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                        break;
                }
                ProgressDialog.dismissDialog(getParentFragmentManager());
            }
        });
        getStorageCapacityLogic.execute();
    }

    /**
     * Each plan button first requests a device UUID, but only when no device UUID is stored. The
     * page opens right after the request starts, without waiting for its result.
     */
    private void setEntryPlan() {
        entryBasicPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Locale.getDefault();
                // A failed request stores an empty string, so the next click on either plan button
                // tries again.
                if (DataCache.getDeviceUuid().isEmpty()) {
                    getDeviceUuid();
                }
                CustomTabsIntent customTabsIntent =
                        new CustomTabsIntent.Builder().build();
                // getRegisterUri(false) opens the page for this button and getRegisterUri(true)
                // the page for the other plan button.
                customTabsIntent.launchUrl(getActivity(), UrlFactory.getRegisterUri(false));
            }
        });

        entryNikonIdPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataCache.getDeviceUuid().isEmpty()) {
                    getDeviceUuid();
                }
                CustomTabsIntent customTabsIntent =
                        new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(getActivity(), UrlFactory.getRegisterUri(true));
            }
        });

        toLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent customTabsIntent =
                        new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(getActivity(), UrlFactory.getLoginUri());
            }
        });
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        // The second argument is the mask: within it, title and home are switched on and
        // home-as-up is switched off, while options outside it stay as they were.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.new_registration);
        actionBar.setBackgroundDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ab_transparent_nis_grayline, null));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (oldOrientation != newConfig.orientation) {
            // The orientation is updated before the transaction, so a later change to the same
            // orientation does nothing. Detaching and reattaching rebuilds the view through
            // onDestroyView and onCreateView, which fetches the capacities again.
            // commitAllowingStateLoss avoids an exception if state has already been saved.
            oldOrientation = newConfig.orientation;
            // detach & attach this fragment to refresh layout.
            getParentFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Records the starting orientation so the first configuration change has something to
        // compare against.
        oldOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_account_plan, container, false);

        // Binding has to happen before the setup calls below, because they use the bound views.
        unbinder = ButterKnife.bind(this, view);

        setCapacityCount();

        setEntryPlan();

        // The host activity must be an AppCompatActivity, or this cast throws.
        setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar());

        // Searches the whole window from its root view for the toolbar; onResume and onPause use
        // it and always run after this.
        toolbar = (Toolbar) ActionModeStyler.findToolbar((ViewGroup) (getActivity().findViewById(android.R.id.content)).getRootView());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();

        // Cancels a capacity request still running, because its listener writes into views that
        // unbind() has just cleared.
        if (getStorageCapacityLogic != null) {
            getStorageCapacityLogic.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removed here and added again in onResume, so each resume adds the listener once and each
        // pause removes it.
        if (!ScreenUtil.isTablet()) {
            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(mToolbarGlobalLayoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!ScreenUtil.isTablet()) {
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(mToolbarGlobalLayoutListener);
        }
    }

}
