/*
 * Asks the user to name a new album or folder and sends that name, with the key and flags of a
 * cached object, to the target's listener. newInstance packs the album or folder choice, an
 * initial name and an optional caller bundle into the arguments. onCreate picks the matching
 * cached object from DataCache. onCreateDialog builds the text field and buttons and fills in the
 * name on first show, while a text watcher keeps OK disabled whenever the input is blank.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.model2.MediaObject;

public class RenameAlbumDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_IS_ALBUM = "ARGUMENT_IS_ALBUM";
    private static final String ARGUMENT_NAME = "ARGUMENT_NAME";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private AlertDialog mDialog;
    private EditText mEditText;
    private MediaObject mNewGroup;

    /**
     * getButton returns the buttons only after the dialog is shown; on a fresh dialog the watcher
     * first fires when the name is filled in during onShow.
     */
    private final TextWatcher mEditTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // OK is enabled only when the text is non-empty and is not made up only of whitespace
            // or full-width spaces. For example, "" and "  " disable it, and " a " enables it.
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s) && !s.toString().matches("[\\s　]+"));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Defaults to an album with no initial name.
     */
    public static RenameAlbumDialogFragment newInstance(Fragment fragment, int requestCode) {
        return newInstance(fragment, requestCode, null);
    }

    public static RenameAlbumDialogFragment newInstance(Fragment fragment, int requestCode, String name) {
        return newInstance(fragment, requestCode, true, name);
    }

    public static RenameAlbumDialogFragment newInstance(Fragment fragment, int requestCode, boolean isAlbum, String name) {
        return newInstance(fragment, requestCode, isAlbum, name, null);
    }

    /**
     * isAlbum selects both the hint and the cached object picked in onCreate. A null name leaves
     * the field empty on first show.
     */
    public static RenameAlbumDialogFragment newInstance(Fragment fragment, int requestCode, boolean isAlbum, String name, Bundle userArgs) {
        Bundle args = new Bundle(3);
        args.putBoolean(ARGUMENT_IS_ALBUM, isAlbum);
        args.putString(ARGUMENT_NAME, name);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);
        RenameAlbumDialogFragment f = new RenameAlbumDialogFragment();
        f.setTargetFragment(fragment, requestCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The object chosen here supplies the flags and key passed when OK is pressed.
        mNewGroup = getArguments().getBoolean(ARGUMENT_IS_ALBUM) ? DataCache.getAddAlbumList() : DataCache.getAddFolderList();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);

        mEditText = (EditText) view.findViewById(R.id.name);
        mEditText.addTextChangedListener(mEditTextWatcher);
        mEditText.setHint(getArguments().getBoolean(ARGUMENT_IS_ALBUM) ? R.string.new_album_name : R.string.new_folder_name);

        mDialog = new AlertDialog.Builder(getActivity(), getTheme())
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed exactly as typed, including any leading or trailing
                        // spaces.
                        String text = mEditText.getText().toString();
                        OnRenameAlbumListener listener = getListener(OnRenameAlbumListener.class);
                        if (listener != null) {
                            // The object's flags are passed as the sortOrder parameter and its key
                            // as uid.
                            listener.onRenameAlbum(RenameAlbumDialogFragment.this, getTargetRequestCode(), mNewGroup.getFlags(), mNewGroup.getKey(), text, getArguments().getBundle(ARGUMENT_USER_ARGS));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes through dialog.cancel(), so the fragment's cancel handling
                        // runs; this class calls no listener for it.
                        dialog.cancel();
                    }
                })
                .create();

        // The name is filled in only on a fresh creation, so it does not overwrite the restored
        // text after the dialog is recreated from saved state.
        if (savedInstanceState == null) {
            final String name = getArguments().getString(ARGUMENT_NAME);
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Setting the text here fires the watcher once the buttons exist, and moving
                    // the cursor to the end lets the user add to the name.
                    mEditText.setText(name);
                    mEditText.setSelection(mEditText.getText().length());
                }
            });
        }
        return mDialog;
    }

    public interface OnRenameAlbumListener {
        void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int sortOrder, String uid, String name, Bundle userArgs);
    }
}
