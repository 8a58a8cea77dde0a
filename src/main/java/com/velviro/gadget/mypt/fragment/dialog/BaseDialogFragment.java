/*
 * Resolves the target fragment as a callback of the requested type, or null unless a dialog
 * exists, the fragment is resumed and the target implements that type.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class BaseDialogFragment extends DialogFragment {
    protected <E> E getListener(Class<E> classz) {
        Fragment target = getTargetFragment();
        if (getDialog() != null && isResumed() && classz.isInstance(target)) {
            return classz.cast(target);
        } else {
            return null;
        }
    }
}
