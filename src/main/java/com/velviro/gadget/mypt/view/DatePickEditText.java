package com.velviro.gadget.mypt.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.dialog.DatePickDialogFragment;

import java.util.Calendar;
import java.util.Objects;

import app.util2.DateUtil;
import app.util2.InputMethodUtil;

/**
 * A text field showing a date, which opens a {@link DatePickDialogFragment} when touched
 * and reverts text typed with keys.
 */
public class DatePickEditText extends AppCompatEditText implements TextWatcher {

    //Members of the text view.
    private String dialogTag;
    /**
     * The text before the latest change, used to revert text typed with keys.
     */
    private String lastText;
    private long dateTime;
    private Fragment targetFragment;
    private boolean includeYear;
    private boolean allowNoDate;
    /**
     * Set on key down and consumed by the next afterTextChanged().
     */
    private boolean keyPressed;
    /**
     * Only mode 0 produces date text; other modes format to "".
     */
    private int formatMode;
    private int requestCode;

    /**
     * Saved state of the view.
     */

    private static class SavedState extends BaseSavedState {

        //Local variables of the saver.
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel parcel) {
                        return new SavedState(parcel);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        public String lastText;
        public String dialogTag;
        public long dateTime;
        public boolean includeYear;
        public boolean allowNoDate;
        public int formatMode;

        /**
         * Standard class constructor.
         *
         * @param source container of the instance value.
         */

        public SavedState(Parcel source) {
            // Fields must be read in exactly the order writeToParcel() writes them.
            super(source);
            lastText = source.readString();
            // Written with writeValue() as a boxed Boolean, so it is read back as a Boolean.
            includeYear = (Boolean) source.readValue(null);
            allowNoDate = (Boolean) source.readValue(null);
            formatMode = source.readInt();
            dateTime = source.readLong();
            dialogTag = source.readString();
        }

        /**
         * Standard class constructor.
         *
         * @param superState state of the super class.
         */

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Writes the flatten value into the parcel.
         *
         * @param saver container of the instance value.
         * @param flags control which special types should be written.
         */

        @Override
        public void writeToParcel(Parcel saver, int flags) {
            // The write order here must match the read order in the Parcel constructor.
            super.writeToParcel(saver, flags);
            saver.writeString(lastText);
            saver.writeValue(includeYear);
            saver.writeValue(allowNoDate);
            saver.writeInt(formatMode);
            saver.writeLong(dateTime);
            saver.writeString(dialogTag);
        }

    }

    /**
     * Standard class constructor.
     *
     * @param context Context
     */

    public DatePickEditText(Context context) {
        this(context, null);
    }

    /**
     * Overloaded Constructor of {@link DatePickEditText} instance with the given context and an optional set of attributes.
     *
     * @param context       Context
     * @param attributeSet  AttributeSet
     */

    public DatePickEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.editTextStyle);
    }

    /**
     * Standard constructor of {@link DatePickEditText} instance.
     *
     * @param context       Context
     * @param attributeSet  AttributeSet
     * @param defStyleAttr  style of the view.
     */

    public DatePickEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // TYPE_NULL keeps the soft keyboard from typing; hardware keys can still change the text,
        // which afterTextChanged() reverts.
        setRawInputType(InputType.TYPE_NULL);
        // Stays focusable so that the focus listener and touch handling still work.
        setFocusable(true);
        setOnFocusChangeListener(focusListener);
        setOnKeyListener(keyListener);
        addTextChangedListener(this);
    }

    /**
     * Returns the formatted date-type string, with the given date value and the year.
     *
     * @param dateTime      UNIX time stamp.
     * @param includedYear  a signal to indicate whether the year should be displayed.
     * @return formatted date-type string for format mode 0, otherwise an empty string.
     */

    private String formatDate(long dateTime, boolean includedYear) {
        switch (formatMode) {
            case 0:
                return DateUtil.formatDateLocalized(dateTime, includedYear);
            default:
                return "";
        }
    }

    /**
     * Shows datepick dialog fragment {@link DatePickDialogFragment} unless it is already shown.
     */

    private void showDatePickDialog() {
        // setDatePickDialogTag() must be called before the first touch.
        Objects.requireNonNull(dialogTag);
        // The tag lookup keeps repeated taps from opening a second dialog; targetFragment must be
        // set before this.
        Fragment fragment = targetFragment.getParentFragmentManager().findFragmentByTag(dialogTag);
        if (fragment == null) {
            DatePickDialogFragment
                    .newInstance(targetFragment, requestCode, dateTime, includeYear, allowNoDate)
                    .show(targetFragment.getParentFragmentManager(), dialogTag);
        }
    }

    /**
     * Focus change listener implemented to hide the soft keyboard when this edittext object gained focus.
     */

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) InputMethodUtil.hideKeyboard(v);
        }

    };

    /**
     * Key listener which marks that a key was pressed, so that the following text change is reverted.
     */

    private OnKeyListener keyListener =
            new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) keyPressed = true;
                    // Returning false lets the key be handled normally; the resulting text change
                    // is reverted afterwards.
                    return false;
                }
            };

    /**
     * Reverts a text change made by a key press to the previous no-date text or to the current date.
     */

    @Override
    public void afterTextChanged(Editable s) {
        if (keyPressed) {
            // Cleared before setText(), which calls afterTextChanged() again; otherwise that call
            // would revert once more.
            keyPressed = false;
            // If the text before the key was the no-date string it is put back; otherwise the
            // stored date is formatted again.
            if (TextUtils.equals(lastText, MyptApplication.getAppString(R.string.non_shot_date)))
                setText(MyptApplication.getAppString(R.string.non_shot_date));
            else
                setDateAndText(dateTime, includeYear, allowNoDate);
        }
    }

    /**
     * Keeps the text before the change.
     */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Updated on every change, including text set by code.
        lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Returns the current status of allowing no-date value to be displayed.
     *
     * @return the status of allowing no-date value to be displayed.
     */

    public boolean isAllowNoDate() {
        return allowNoDate;
    }

    /**
     * Reopens the shown {@link DatePickDialogFragment} with the date currently picked in it, without the no-date option.
     */

    public void applyDialogDate() {
        if (targetFragment.getParentFragmentManager().findFragmentByTag(dialogTag) != null) {
            DatePickDialogFragment dialog = (DatePickDialogFragment) targetFragment.getParentFragmentManager().findFragmentByTag(dialogTag);
            DatePickerDialog dialogActual = (DatePickerDialog) dialog.getDialog();
            int year = dialogActual.getDatePicker().getYear();
            int month = dialogActual.getDatePicker().getMonth();
            int day = dialogActual.getDatePicker().getDayOfMonth();
            // getInstance() starts from the current time, so the new value keeps the current time
            // of day. DatePicker months are 0-based like Calendar's.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            dialog.dismiss();
            // The reopened dialog never offers the no-date option; the allowNoDate field itself is
            // left unchanged.
            DatePickDialogFragment.newInstance(targetFragment, requestCode, calendar.getTimeInMillis(), includeYear, false).show(targetFragment.getParentFragmentManager(), dialogTag);
        }
    }

    /**
     * Shows the date pick dialog when the touch ends.
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        // The dialog is shown only when a touch ends, after the normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_UP) showDatePickDialog();
        return result;
    }

    /**
     * Sets the current value of {@link DatePickEditText} instance.
     *
     * @param dateTime      UNIX time stamp.
     * @param includedYear  a signal to indicate whether the year should be displayed.
     * @param noDate        a signal to indicate whether no-date photo is allowed to be displayed.
     */

    public void setDate(long dateTime, boolean includedYear, boolean noDate) {
        // Only stores the values; the shown text is not changed.
        this.dateTime = dateTime;
        includeYear = includedYear;
        allowNoDate = noDate;
    }

    /**
     * Sets the current value and shows it as formatted text.
     *
     * @param dateTime      UNIX time stamp.
     * @param includedYear  a signal to indicate whether the year should be displayed.
     * @param noDate        a signal to indicate whether no-date photo is allowed to be displayed.
     */

    public void setDateAndText(long dateTime, boolean includedYear, boolean noDate) {
        String date = formatDate(dateTime, includedYear);
        setDate(dateTime, includedYear, noDate);
        // keyPressed is cleared here, so the text watcher does not revert this change.
        keyPressed = false;
        setText(date);
    }

    /**
     * Returns the current date value.
     *
     * @return UNIX time stamp.
     */

    public long getDateTime() {
        return dateTime;
    }

    /**
     * Restores the view state.
     *
     * @param state Parcelable
     */

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState() of this class.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        dateTime = savedState.dateTime;
        formatMode = savedState.formatMode;
        allowNoDate = savedState.allowNoDate;
        includeYear = savedState.includeYear;
        lastText = savedState.lastText;
        // targetFragment and requestCode are not saved, so they must be set again after a restore.
        dialogTag = savedState.dialogTag;
    }

    /**
     * Saves the view state.
     *
     * @return Parcelable
     */

    @Override
    public Parcelable onSaveInstanceState() {
        // Makes the superclass save the current text content along with its own state.
        setFreezesText(true);
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.dateTime = dateTime;
        savedState.formatMode = formatMode;
        savedState.allowNoDate = allowNoDate;
        savedState.includeYear = includeYear;
        savedState.lastText = lastText;
        savedState.dialogTag = dialogTag;
        return savedState;
    }

    /**
     * Sets the tag of the date pick dialog shown by this instance.
     *
     * @param id ID string to identify the dialog instance.
     */

    public void setDatePickDialogTag(String id) {
        id = Objects.requireNonNull(id);
        // Each field gets its own dialog tag; for example, id "start" gives
        // DatePickDialogFragment.TAG + "start".
        dialogTag = DatePickDialogFragment.TAG + id;
    }

    /**
     * Sets the format mode of the DatePickEditText instance.
     *
     * @param modeNo the format mode.
     */

    public void setFormatMode(int modeNo) {
        formatMode = modeNo;
    }

    /**
     * Sets the request code of DatePickEditText instance.
     *
     * @param code the request code.
     */

    public void setRequestCode(int code) {
        requestCode = code;
    }

    /**
     * Sets the target fragment which the dialog should displayed on;
     * it's also the input argument for the referred {@link DatePickDialogFragment}.
     *
     * @param target Fragment
     */

    public void setTargetFragment(Fragment target) {
        targetFragment = target;
    }

}
