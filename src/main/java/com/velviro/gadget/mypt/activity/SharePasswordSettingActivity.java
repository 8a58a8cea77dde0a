/*
 * Lets the user decide whether a share is protected by a password and enter it, returning the
 * trimmed password (or an empty string) in EXTRA_SHAREPASSWORD with RESULT_OK. initViews builds
 * the screen from a password and checkbox state on create, on state restore and after a
 * configuration change. Non-gold members see the field and checkbox disabled and get dialog 234
 * when tapping the layout. The OK button stays enabled unless the box is checked and the field
 * holds only spaces.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.StringUtils;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SharePasswordSettingActivity extends Activity
{
    private CheckBox checkBox;
    EditText passwordField;
    FrameLayout okButton;
    /**
     * Set only in initViews' non-gold branch. It is what onSaveInstanceState stores and what
     * onConfigurationChanged passes back to initViews.
     */
    String savedPassword;
    private TextWatcher textWatcher = new PasswordTextWatcher(this);

    private void initViews(String password, boolean checked)
    {
        this.okButton = ((FrameLayout) findViewById(R.id.ok));
        // Always enabled on build; later changes come from onCheckBoxClick and the text watcher.
        this.okButton.setEnabled(true);

        this.checkBox = ((CheckBox) findViewById(R.id.check));
        this.checkBox.setChecked(checked);

        findViewById(R.id.attention).setVisibility(StringUtils.isMailPackage(getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")) ? View.GONE : View.VISIBLE);

        this.passwordField = ((EditText) findViewById(R.id.editText));
        // The hint shows only while the box is checked.
        this.passwordField.setHint(this.checkBox.isChecked() ? getString(R.string.share_setting_password_hint) : null);

        if (ItemRepository.getMembership().isGold())
        {
            findViewById(R.id.text).setEnabled(true);
            findViewById(R.id.gold).setVisibility(View.GONE);

            this.passwordField.setEnabled(this.checkBox.isChecked());
            this.passwordField.setOnKeyListener(ViewUtils.createKeyListener());
            this.passwordField.addTextChangedListener(this.textWatcher);
            ((CheckBox) findViewById(R.id.check)).setEnabled(true);
        }
        else
        {
            findViewById(R.id.text).setEnabled(false);
            findViewById(R.id.gold).setVisibility(View.VISIBLE);

            this.passwordField.setEnabled(false);
            ((CheckBox) findViewById(R.id.check)).setEnabled(false);
            // Non-gold members cannot edit, so the passed-in password is kept to survive restarts.
            this.savedPassword = password;
        }

        this.passwordField.setText(password);
    }

    final boolean shouldEnableOk()
    {
        return (!this.checkBox.isChecked()) || (!isBlank(this.passwordField.getText().toString()));
    }

    public boolean isBlank(String text)
    {
        boolean result = false;

        // Blank means only ASCII and ideographic spaces.
        for (int i = 0; ; i++) {
            // Reaching the end without a non-space character sets the result to true, so an empty
            // string counts as blank.
            if (i < text.length())
            {
                char c = text.charAt(i);
                if ((c == 12288) || (c == ' ')) {
                    continue;
                }
                break;
            }
            result = true;
            break;
        }

        return result;
    }

    public void finish()
    {
        super.finish();

        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onAttentionClick(View view)
    {
        if (!isFinishing())
        {
            if (!ItemRepository.getMembership().isGold()) {
                DialogHelper.showDialog(234, this);
            } else if (this.checkBox.isChecked()) {
                DialogHelper.showDialog(238, this);
            } else {
                DialogHelper.showDialog(239, this);
            }
        }
    }

    public void onCheckBoxClick(View view)
    {
        if (!isFinishing())
        {
            if (((CheckBox) view).isChecked())
            {
                this.passwordField.setHint(R.string.share_setting_password_hint);
                this.passwordField.setEnabled(true);
                this.okButton.setEnabled(shouldEnableOk());
            }
            else
            {
                this.passwordField.setHint(null);
                this.passwordField.setEnabled(false);
                this.okButton.setEnabled(true);
                ViewUtils.hideSoftKeyboard(this.passwordField);
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ViewUtils.hideSoftKeyboard(this.passwordField);
        // The watcher is removed from the old field before the layout is inflated again; initViews
        // attaches it to the new field.
        this.passwordField.removeTextChangedListener(this.textWatcher);
        // The checkbox state is read before setContentView replaces the views.
        boolean checked = this.checkBox.isChecked();
        setContentView(R.layout.share_password_setting);
        initViews(this.savedPassword, checked);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_password_setting);

        if (savedInstanceState == null)
        {
            String password = getIntent().getStringExtra("EXTRA_SHAREPASSWORD");
            // The box starts checked only for a non-null password with non-space content after
            // trim(). For example, "  " starts unchecked.
            initViews(password, (password != null) && (password.trim().length() > 0));
        }
        else
        {
            initViews(savedInstanceState.getString("STATE_KEY_PASSWORD"), savedInstanceState.getBoolean("STATE_KEY_CHECKED"));
        }
    }

    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 234:
            case 238:
            case 239:
                dialog = DialogHelper.createDialog(id, this);
                break;
            default:
                break;
        }

        return dialog;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    public void onLayoutClick(View view)
    {
        if ((!isFinishing()) && (!ItemRepository.getMembership().isGold())) {
            DialogHelper.showDialog(234, this);
        }
    }

    public void onOkButtonClick(View view)
    {
        if (!isFinishing())
        {
            String password = this.checkBox.isChecked() ? this.passwordField.getText().toString().replaceAll("^[\\s\u3000]*", "").replaceAll("[\\s\u3000]*$", "") : "";
            setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_SHAREPASSWORD", password));
            finish();
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("STATE_KEY_PASSWORD", this.savedPassword);
        outState.putBoolean("STATE_KEY_CHECKED", this.checkBox.isChecked());
    }
}
