/*
 * Builds an AlertDialog around an inflated date picker and time picker, both preset from the given
 * date, and serves as its own listener for the OK button. onClick joins the values of both pickers
 * into one Date and passes it to the callback; Cancel has no listener and only closes the dialog.
 */
package com.test.BTClient;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框：确定后把选中的日期和时间交给 OnDateSetListener
 */
public class CustomDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(DatePicker startDatePicker, Date selectDate);
    }

    private final OnDateSetListener mCallBack;
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    /**
     * @param showTime 是否同时选择时间
     */
    public CustomDatePickerDialog(Context context, int theme, OnDateSetListener callBack, Date date, boolean showTime) {
        super(context, theme);
        mCallBack = callBack;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_date_picker, null);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.app_button_ok), this);
        // The null is cast so that the overload taking a click listener is chosen instead of the
        // one taking a Message.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.app_button_cancel), (OnClickListener) null);

        Calendar calendar = Calendar.getInstance();
        // date must not be null, since Calendar.setTime dereferences it.
        calendar.setTime(date);
        mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // Calendar months and DatePicker months are both zero-based, so March is 2 on both sides
        // and needs no adjustment.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // When hidden, the time picker still holds the hour and minute of date, so onClick keeps
        // that time of day.
        mTimePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar calendar = Calendar.getInstance();
        // Seconds are forced to 0, but the milliseconds of the moment getInstance was called
        // remain; picking 9 March 2027 08:41 gives 08:41:00 plus those milliseconds.
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
        mCallBack.onDateSet(mDatePicker, calendar.getTime());
    }
}
