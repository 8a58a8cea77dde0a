/*
 * Shows the terms screen, where a link opens the terms in BrowserActivity, a checkbox gates the
 * accept button, and the accept button notifies the host and records agreement in DataCache. The
 * host is notified only if the attached context implements OnButtonClickListener, which onAttach
 * checks. The checkbox starts checked and the button starts disabled. checkButtonEnable runs on
 * every resume and checkbox click and makes the button's enabled state follow the checkbox, so the
 * button is enabled by the first resume.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.BrowserActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.util2.UrlFactory;

/**
 * EULA画面。
 */
public class TermsOfServiceFragment extends Fragment {

    /**
     * Stays null unless the attached context implements the interface; both click handlers check
     * for null before using it.
     */
    private OnButtonClickListener onButtonClickListener = null;

    private Button mAcceptTerms;

    private AppCompatTextView mTermsOfServicelink;

    private AppCompatCheckBox mTermsOfServiceCheckBox;

    private Bundle mSavedInstanceState;

    /**
     * Implemented by the context the fragment attaches to, which is told when the accept button is
     * pressed.
     */
    public interface OnButtonClickListener {
        public void onClickButton();
    }

    public static TermsOfServiceFragment newInstance() {
        final TermsOfServiceFragment f = new TermsOfServiceFragment();
        return f;
    }

    // アクションバー関連
    private void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setTitle(getResources().getString(R.string.applecation_name));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface still hosts the fragment; clicks then
        // skip the callback.
        if (context instanceof OnButtonClickListener) {
            onButtonClickListener = (OnButtonClickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(
                R.layout.fragment_terms_of_service, container, false);

        mTermsOfServicelink = (AppCompatTextView) view.findViewById(R.id.terms_of_service_link);
        mTermsOfServicelink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    // 利用規約ボタンが押下された場合は特にここではなにもしない。
                }
                // The title extra is an int string resource id, not text, and the data is the
                // terms URI from UrlFactory.
                Intent intent = new Intent(getActivity(), BrowserActivity.class)
                        .setData(UrlFactory.getEulaUri())
                        .putExtra(Intent.EXTRA_TITLE, R.string.terms_of_application_link)
                        .putExtra("ARGUMENT_IS_STAY_IN", false)
                        .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true);
                startActivity(intent);
            }
        });

        mTermsOfServiceCheckBox = (AppCompatCheckBox) view.findViewById(R.id.terms_of_service_checkbox);
        // setChecked does not fire the click listener, so the button stays disabled until onResume
        // calls checkButtonEnable.
        mTermsOfServiceCheckBox.setChecked(true);
        mTermsOfServiceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkButtonEnable();
            }
        });

        mAcceptTerms = (Button) view.findViewById(R.id.accept_terms);
        mAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the DataCache writes below, so it sees the previous
                // agreement and version values if it reads them.
                if (onButtonClickListener != null) {
                    //同意ボタンを押した時の
                    onButtonClickListener.onClickButton();
                }
                //画面の下の同意ボタンを押した
                DataCache.setTermsAgreed(Boolean.TRUE);
                //バージョンを事前にセット
                DataCache.setTermsVersion("1.0.0");
            }
        });
        // Disabled here; onResume enables it, because the checkbox was set checked above.
        mAcceptTerms.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the button on every resume, for example after returning from BrowserActivity.
        checkButtonEnable();
        // The cast requires the host to be an AppCompatActivity.
        setupActionBar(((AppCompatActivity) getActivity())
                .getSupportActionBar());
    }

    private void checkButtonEnable() {
        // The accept button is enabled exactly when the checkbox is checked.
        if (mTermsOfServiceCheckBox.isChecked()) {
            mAcceptTerms.setEnabled(true);
        } else {
            mAcceptTerms.setEnabled(false);
        }
    }
}
