// Small replacement for the outside picker library (com.bigkoo.pickerview), written from the app's calls.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a day in a plain DatePickerDialog that opens on today.
 */
public class TimePickerView {

    public interface OnTimeSelectListener {
        /**
         * @param date the chosen day at 00:00 local time
         * @param v the dialog's DatePicker
         */
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {

        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean hasRange;
        private int startYear;
        private int endYear;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Accepted and ignored: the flags choose the year, month, day, hour, minute and second
         * columns, and the date dialog always shows year, month and day.
         */
        public Builder setType(boolean[] type) {
            return this;
        }

        /**
         * Accepted and ignored: the date dialog has no column labels.
         */
        public Builder setLabel(String labelYear, String labelMonth, String labelDay,
                                String labelHours, String labelMins, String labelSeconds) {
            return this;
        }

        /**
         * Limits the choice to 1 January of startYear through 31 December of endYear.
         */
        public Builder setRange(int startYear, int endYear) {
            this.hasRange = startYear <= endYear;
            this.startYear = startYear;
            this.endYear = endYear;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean hasRange;
    private final int startYear;
    private final int endYear;

    private TimePickerView(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        hasRange = builder.hasRange;
        startYear = builder.startYear;
        endYear = builder.endYear;
    }

    /**
     * Shows the dialog on today, or on the nearest end of the range when today is outside it.
     * Confirming calls the listener; cancelling calls nothing.
     */
    public void show() {
        Calendar start = Calendar.getInstance();
        Calendar min = null;
        Calendar max = null;
        if (hasRange) {
            min = Calendar.getInstance();
            min.clear();
            min.set(startYear, Calendar.JANUARY, 1);
            max = Calendar.getInstance();
            max.clear();
            max.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
            if (start.before(min)) {
                start = min;
            } else if (start.after(max)) {
                start = max;
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            chosen.set(year, month, dayOfMonth);
            listener.onTimeSelect(chosen.getTime(), view);
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        if (hasRange) {
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        dialog.show();
    }
}
