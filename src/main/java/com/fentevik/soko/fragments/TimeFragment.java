/*
 * Shows a time picker set to the current hour and minute and keeps the chosen time as an
 * "hour:minute" string that getSelectedDate returns.
 */
package com.fentevik.soko.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.fentevik.soko.R;

import java.util.Calendar;

public class TimeFragment extends Fragment {
    TimePicker timePicker;
    StringBuilder mTime;


    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onViewCreated appends the initial time, so the builder exists when
        // the view is set up.
        mTime = new StringBuilder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timePicker = view.findViewById(R.id.timePicker);
        Calendar calendar = Calendar.getInstance();
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // Hour and minute are appended without zero padding in 24-hour form, e.g. 9:05 gives "9:5"
        // and 21:30 gives "21:30".
        mTime.append(timePicker.getCurrentHour()).append(":").append(timePicker.getCurrentMinute());
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Each change replaces the builder, so only the latest choice is kept.
                mTime = new StringBuilder();
                mTime.append(hourOfDay).append(":").append(minute);
            }
        });
    }

    /**
     * Returns the last time set by the picker, or the current time from view creation if the user
     * never changed it.
     */
    public String getSelectedDate(){
        return mTime.toString();
    }
}
