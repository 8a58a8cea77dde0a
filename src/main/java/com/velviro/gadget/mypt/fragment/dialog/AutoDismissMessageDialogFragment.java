/*
 * Displays a message described by an AutoDismissMessageDialogFragmentInfo and closes it after that
 * info's delay, telling the target fragment first. newInstance stores the info, the target with
 * its request code, and an optional user Bundle. onCreate restores the info, and onCreateDialog
 * turns it into text. onResume queues a delayed empty message and onPause removes it, so the
 * countdown restarts from the full delay after each pause. Handling that message notifies the
 * target through getListener and then dismisses.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class AutoDismissMessageDialogFragment extends BaseDialogFragment {
    private static final String ARGUMENT_INFO = "ARGUMENT_INFO";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private AutoDismissMessageDialogFragmentInfo mInfo;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getListener gives null unless a dialog exists, the fragment is resumed and the
            // target implements the interface; the dismissal below happens either way.
            OnDialogDimissListener listener = getListener(OnDialogDimissListener.class);
            if (listener != null) {
                listener.onDialogDismiss(AutoDismissMessageDialogFragment.this,
                        getTargetRequestCode(), getArguments().getBundle(ARGUMENT_USER_ARGS));
            }
            dismiss();
        }
    };

    public interface OnDialogDimissListener {
        void onDialogDismiss(AutoDismissMessageDialogFragment dialogFragment, int requestCode, Bundle args);
    }

    public static AutoDismissMessageDialogFragment newInstance(AutoDismissMessageDialogFragmentInfo info, Fragment targetFragment, int requestCode) {
        return newInstance(info, targetFragment, requestCode, null);
    }

    public static AutoDismissMessageDialogFragment newInstance(AutoDismissMessageDialogFragmentInfo info, Fragment targetFragment, int requestCode, Bundle userArgs) {
        Bundle args = new Bundle(2);
        args.putSerializable(ARGUMENT_INFO, info);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);

        AutoDismissMessageDialogFragment fragment = new AutoDismissMessageDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = (AutoDismissMessageDialogFragmentInfo) getArguments().getSerializable(ARGUMENT_INFO);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = mInfo.getMessage(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_message, null);
        TextView textView = (TextView) view.findViewById(R.id.message);
        textView.setText(message);

        return new AlertDialog.Builder(getActivity(), getTheme())
                .setView(view)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeMessages(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            long millis = mInfo.getDelayMillis();
            // Every BaseInfo entry carries 2000 ms, so each resume arms a fresh two-second timer.
            mHandler.sendEmptyMessageDelayed(0, millis);
        }
    }
}
