/*
 * Lets the user pick a date, a time or both through the platform picker dialogs and formats the
 * picks as text. Draw records which parts are required and shows only the matching buttons. Each
 * picker listener stores a Calendar and writes the formatted value onto its button. getText
 * rebuilds mSelectedText only once every required part has been picked.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvarix.android.mcc.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeView extends MCCView {
    private boolean mNeedDate;
    private boolean mNeedTime;
    /**
     * Both Calendars stay null until the user confirms the matching dialog.
     */
    private Calendar mSelectedDate = null;
    private Calendar mSelectedTime = null;

    public DateTimeView(Context context) {
        super(context);
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Only year, month and day are set. Month is zero-based, exactly as DatePicker passes
            // it, and the time-of-day fields keep the current clock values, which the dd/MM/yyyy
            // format ignores.
            mSelectedDate = Calendar.getInstance();
            mSelectedDate.set(year, monthOfYear, dayOfMonth);
            Button b = (Button) mView.findViewById(R.id.btn_workflowDate);
            b.setText(new SimpleDateFormat("dd/MM/yyyy").format(mSelectedDate.getTime()));
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            mSelectedTime = Calendar.getInstance();
            // Only hour and minute matter here, because the value is always formatted with HH:mm
            // and the fixed date fields are never shown.
            mSelectedTime.set(1976, 3, 31, hourOfDay, minute);
            Button b = (Button) mView.findViewById(R.id.btn_workflowTime);
            b.setText(new SimpleDateFormat("HH:mm").format(mSelectedTime.getTime()));
        }
    };

    public DateTimeView Draw(boolean withDate, boolean withTime, String headerText) {
        mNeedDate = withDate;
        mNeedTime = withTime;

        mView = LayoutInflater.from(mContext).inflate(R.layout.date_time, null, false);

        TextView lHeader = (TextView) mView.findViewById(R.id.lbl_dateTimeHeader);
        Button d = (Button) mView.findViewById(R.id.btn_workflowDate);
        Button t = (Button) mView.findViewById(R.id.btn_workflowTime);

        // headerText must be non-null; an empty string leaves the header as the layout defines it.
        if (headerText.length() > 0) {
            lHeader.setVisibility(View.VISIBLE);
            lHeader.setText(headerText);
        }
        if (withDate) {
            d.setVisibility(View.VISIBLE);
        }
        if (withTime) {
            t.setVisibility(View.VISIBLE);
        }
        d.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reopens the dialog on the previous pick if there is one, otherwise on today.
                Calendar d =
                        mSelectedDate != null
                                ? mSelectedDate
                                : Calendar.getInstance();

                DatePickerDialog dlg =
                        new DatePickerDialog(mContext, mDateSetListener,
                                d.get(Calendar.YEAR),
                                d.get(Calendar.MONTH),
                                d.get(Calendar.DAY_OF_MONTH));

                dlg.show();
            }
        });
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar t =
                        mSelectedTime != null
                                ? mSelectedTime
                                : Calendar.getInstance();

                TimePickerDialog dlg =
                        new TimePickerDialog(mContext, mTimeSetListener,
                                t.get(Calendar.HOUR_OF_DAY),
                                t.get(Calendar.MINUTE),
                                true);
                dlg.show();
            }
        });

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        ((Activity) mContext).addContentView(mView, p);

        return this;
    }

    @Override
    public String getText() {
        // While a required part is still missing, whatever the base class already holds is
        // returned unchanged. Otherwise the text is built as dd/MM/yyyy, then a space if a date is
        // present, then HH:mm with :00 appended. A time-only pick of 14:30 gives 14:30:00.
        if (mNeedDate && mSelectedDate == null) {
            return super.getText();
        }
        if (mNeedTime && mSelectedTime == null) {
            return super.getText();
        }

        mSelectedText = "";
        if (mSelectedDate != null) {
            mSelectedText += new SimpleDateFormat("dd/MM/yyyy").format(mSelectedDate.getTime());
        }
        if (mSelectedTime != null) {
            mSelectedText += (mSelectedDate != null ? " " : "")
                    + new SimpleDateFormat("HH:mm").format(mSelectedTime.getTime())
                    + ":00";
        }
        return super.getText();
    }
}
