/*
 * Shows a login form whose button is enabled only while both the user ID field and the password
 * field are non-empty. The user ID comes from the argument if one is given, otherwise from the
 * stored account email. Pressing the button or the keyboard's done action hides the keyboard and
 * hands both values to the inherited login. On success the screen either forwards the delete flag
 * to the home screen or simply finishes. On a configuration change the view is rebuilt by detach
 * and attach, and the focused field is restored in onStart through mSavedInstanceState.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.NewAccountPlanActivity;

import app.util2.InputMethodUtil;
import app.util2.UrlFactory;

public class LoginFragment extends AbstractLoginFragment {

    /**
     * Set only for a non-empty user ID; when it is absent, onCreateView falls back to the account
     * email.
     */
    public static final String ARGUMENT_USER_ID = "ARGUMENT_USER_ID";

    private static final String STATE_KEY_FOCUSED_ID = "STATE_KEY_FOCUSED_ID";

    /**
     * Holds the focused view id across the detach and attach in onConfigurationChanged; it is
     * discarded in onCreateView when the system passes saved state, and read once in onStart.
     */
    private Bundle mSavedInstanceState;

    private EditText mUserId;
    private EditText mPassword;
    private TextView mLogin;

    public static LoginFragment newInstance() {
        return newInstance(null);
    }

    public static LoginFragment newInstance(String userId) {
        Bundle args = new Bundle(1);
        // A null or empty ID leaves the argument out, so the check in onCreateView falls through
        // to the stored email.
        if (!TextUtils.isEmpty(userId)) {
            args.putString(ARGUMENT_USER_ID, userId);
        }
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(args);
        return loginFragment;
    }

    private boolean canLogin() {
        // Shared by the button, the done action and the text watcher, so all three apply the same
        // rule.
        return !TextUtils.isEmpty(mUserId.getText()) && !TextUtils.isEmpty(mPassword.getText());
    }

    private void hideSoftInput() {
        EditText targetEditText = null;
        // The keyboard is hidden from whichever field has focus; if neither has it, nothing is
        // done.
        if (mUserId.isFocused()) {
            targetEditText = mUserId;
        } else if (mPassword.isFocused()) {
            targetEditText = mPassword;
        }

        if (targetEditText != null) {
            InputMethodUtil.hideKeyboard(targetEditText);
        }
    }

    private void login() {
        hideSoftInput();
        login(mUserId.getText().toString(), mPassword.getText().toString());
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // The up arrow is shown unless the starting intent sets this extra to false.
        actionBar.setDisplayHomeAsUpEnabled(getActivity().getIntent()
                .getBooleanExtra("EXTRA_DISPLAY_HOME_AS_UP_ENABLED", true));
        actionBar.setBackgroundDrawable(
                ResourcesCompat.getDrawable(getResources(),R.drawable.ab_transparent_nis_grayline,null));
        actionBar.setTitle(R.string.login);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // savedInstanceStateを使用しない
        mSavedInstanceState = new Bundle();
        // Only a focused view that has an id can be found again after the rebuild, so any other
        // focus is not recorded.
        View focus = getView().findFocus();
        if ((focus != null) && (focus.getId() != View.NO_ID)) {
            mSavedInstanceState.putInt(STATE_KEY_FOCUSED_ID, focus.getId());
        }

        // 再作成
        getParentFragmentManager()
                .beginTransaction()
                .detach(this)
                .attach(this)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ログイン画面を表示
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        mUserId = (EditText) rootView.findViewById(R.id.user_id);
        mUserId.addTextChangedListener(editTextWatcher);

        mPassword = (EditText) rootView.findViewById(R.id.password);
        mPassword.addTextChangedListener(editTextWatcher);

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Returning false when a field is empty leaves the done key to its default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (canLogin()) {
                        login();
                        result = true;
                    }
                }
                return result;
            }
        });

        // mLogin must be assigned before setText below, because setText fires the watcher, which
        // calls mLogin.setEnabled.
        mLogin = (TextView) rootView.findViewById(R.id.login);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canLogin()) {
                    login();
                }
            }
        });

        CharSequence userId = null;
        // An argument user ID takes precedence over the account email; the cursor is then placed
        // at the end of the text.
        if (getArguments().containsKey(ARGUMENT_USER_ID)) {
            userId = getArguments().getCharSequence(ARGUMENT_USER_ID);
        } else {
            userId = accountInfo.getEmail();
        }

        if (!TextUtils.isEmpty(userId)) {
            mUserId.setText(userId);
            mUserId.setSelection(userId.length());
        }

        rootView.findViewById(R.id.remind_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        UrlFactory.getForgotPasswordUri()));
            }
        });

        rootView.findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewAccountPlanActivity.class));
            }
        });

        if (savedInstanceState != null) {
            // システムによる再作成時は保存したフォーカス情報を破棄する
            mSavedInstanceState = null;
        }

        return rootView;
    }

    @Override
    protected void onLoginSucceeded() {
        super.onLoginSucceeded();
        // Only the splash hands EXTRA_DELETE_DATA on to this screen, for home: go on there, and home
        // answers the splash in this screen's place.
        Intent intent = getActivity().getIntent();
        // The activity finishes in both cases; without the extra it just returns to its caller.
        if (intent.hasExtra("EXTRA_DELETE_DATA")) {
            getActivity().startActivity(new Intent(getActivity(), HomeActivity.class)
                    .putExtra("EXTRA_DELETE_DATA", intent.getBooleanExtra("EXTRA_DELETE_DATA", false))
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        }
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow pops this fragment instead of finishing the activity.
        if (id == android.R.id.home) {
            getParentFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the fragment and the action bar unless detached; onResume shows the fragment again
        // and sets the bar up anew.
        if (isDetached() == false) {
            getParentFragmentManager().beginTransaction().hide(this).commit();

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getParentFragmentManager().beginTransaction().show(this).commit();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setupActionBar(actionBar);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores focus once, only if the saved view id still exists in the new view, then clears
        // the bundle so later starts leave focus alone.
        if (mSavedInstanceState != null) {
            View rootView = getView();
            int viewId = mSavedInstanceState.getInt(STATE_KEY_FOCUSED_ID, View.NO_ID);
            View focus = null;
            if (viewId != View.NO_ID) {
                focus = rootView.findViewById(viewId);
            }

            if (focus != null) {
                focus.requestFocus();
            }
            mSavedInstanceState = null;
        }
    }

    /**
     * Declared as a field so that it is built with the fragment and exists when onCreateView
     * attaches it to both fields.
     */
    private final TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit in either field, keeping the button's enabled state in step
            // with canLogin.
            mLogin.setEnabled(canLogin());
        }
    };
}
