/*
 * Opens a date picker capped at the current moment and reports the chosen day to the target
 * fragment as midnight in milliseconds, in UTC or the default time zone. newInstance packs the
 * start time, a UTC flag and a show-today flag into the arguments. onCreateDialog seeds the picker
 * from a Calendar in the matching zone. On selection it formats the day as yyyyMMdd, parses it
 * back to midnight and passes that to the listener from getListener. A day whose midnight lies
 * after now is replaced by today's midnight and flagged.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.util2.DateUtil;

public class DatePickDialogFragment extends BaseDialogFragment {
    /**
     * Holds the simple name of the platform DatePickerDialog class, not of this fragment.
     */
    public static final String TAG = DatePickerDialog.class.getSimpleName();

    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";
    private static final String ARGUMENT_IS_UTC = "ARGUMENT_IS_UTC";
    private static final String ARGUMENT_NEED_SHOW_TODAY = "ARGUMENT_NEED_SHOW_TODAY";

    private static final String YMD_FORMAT = "yyyyMMdd";
    private static final String UTC_TIME_ZONE = "UTC";

    private long convertStringToDatetime(String dateString, boolean isUTC) {
        DateFormat dateformat = getYmdFormat(isUTC);
        Date date;
        // Stays 0, the epoch, when the string does not parse, so callers get 0 rather than an
        // exception.
        long datetime = 0;
        try {
            date = dateformat.parse(dateString);
            datetime = date.getTime();
        } catch (ParseException e) {
        }
        return datetime;
    }

    private boolean isFutureDate(String dateString, boolean isUTC) {
        long currentDatetime = System.currentTimeMillis();
        long selectedDaytime = convertStringToDatetime(dateString, isUTC);
        // Compares the selected day's midnight with now, so today is not future: its midnight is
        // earlier than the current time.
        return (selectedDaytime > currentDatetime);
    }

    private long getRemovedTimeDate(long timeInMillis, boolean isUTC) {
        // Round-trips through yyyyMMdd to drop the time of day, yielding midnight of the same day
        // in the chosen zone.
        String timeRemovedDateStr = DateUtil.formatWithPattern(new Date(timeInMillis), YMD_FORMAT, isUTC);
        return convertStringToDatetime(timeRemovedDateStr, isUTC);
    }

    private SimpleDateFormat getYmdFormat(boolean isUTC) {
        SimpleDateFormat ymdFormat = new SimpleDateFormat(YMD_FORMAT);
        if (isUTC) {
            // Without this branch the format uses the device's default time zone.
            ymdFormat.setTimeZone(TimeZone.getTimeZone(UTC_TIME_ZONE));
        }
        return ymdFormat;
    }

    public interface OnDateSetListener {
        void onDateSet(long datetimeInMillis, boolean isUTC, boolean myspaceFlg);
    }

    public static DatePickDialogFragment newInstance(Fragment fragment, int requestCode, long datetimeInMillis, boolean isUTC, boolean todayFlag) {
        Bundle bundle = new Bundle(1);
        bundle.putLong(ARGUMENT_DATE_TIME, datetimeInMillis);
        bundle.putBoolean(ARGUMENT_IS_UTC, isUTC);
        bundle.putBoolean(ARGUMENT_NEED_SHOW_TODAY, todayFlag);

        DatePickDialogFragment dialogFragment = new DatePickDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.setTargetFragment(fragment, requestCode);

        return dialogFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long targetTimeInMillis = getArguments().getLong(ARGUMENT_DATE_TIME);
        final boolean isUTC = getArguments().getBoolean(ARGUMENT_IS_UTC);
        boolean needShowToday = getArguments().getBoolean(ARGUMENT_NEED_SHOW_TODAY);

        final Calendar cal = isUTC ?
                Calendar.getInstance(TimeZone.getTimeZone(UTC_TIME_ZONE)) :
                Calendar.getInstance();

        // The show-today flag overrides the passed time entirely.
        if (needShowToday) {
            cal.setTimeInMillis(System.currentTimeMillis());
        } else {
            cal.setTimeInMillis(targetTimeInMillis);
        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so it is shifted by one; month index 0 and day 5 give
                // "01" and "05" as the last four digits.
                String formatDate = String.format("%d%02d%02d", year, monthOfYear + 1, dayOfMonth);

                boolean myspaceFlg = false;
                long datetimeInMillis;

                // The picker's maximum is now, but a day whose midnight is still after now becomes
                // today's midnight with myspaceFlg set to true.
                if (isFutureDate(formatDate, isUTC)) {
                    myspaceFlg = true;
                    long timeInMillis = System.currentTimeMillis();
                    datetimeInMillis = getRemovedTimeDate(timeInMillis, isUTC);
                } else {
                    datetimeInMillis = convertStringToDatetime(formatDate, isUTC);
                }

                OnDateSetListener listener = getListener(OnDateSetListener.class);
                if (listener != null) {
                    listener.onDateSet(datetimeInMillis, isUTC, myspaceFlg);
                }
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
        DatePicker dp = dialog.getDatePicker();
        dp.setMaxDate(System.currentTimeMillis());
        // The minimum 0 is the epoch; the maximum is the moment the dialog is built.
        dp.setMinDate(0);
        dialog.setTitle("");

        return dialog;
    }
}
