package se.garlelin.hereiam;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference that stores a time of day as minutes after midnight, e.g. 13:45 is stored as 825.
 */
public class TimePreference extends DialogPreference {

    private int minutesOfDay = 0;
    private TimePicker timePicker = null;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(context.getText(R.string.general_set));
        setNegativeButtonText(context.getText(R.string.general_cancel));
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // e.g. 825 / 60 = 13 hours and 825 % 60 = 45 minutes.
        timePicker.setCurrentHour(minutesOfDay / 60);
        timePicker.setCurrentMinute(minutesOfDay % 60);
    }

    @Override
    protected View onCreateDialogView() {
        // DialogPreference calls this before onBindDialogView, so timePicker is set by the time it
        // is bound.
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        return (timePicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            minutesOfDay = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

            // The value is persisted only if the change listener accepts it. The field keeps the
            // new value either way.
            if (callChangeListener(minutesOfDay)) {
                persistInt(minutesOfDay);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getInt(index, 0));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int value = 0;
        if (restoreValue) {
            // 0 (midnight) when nothing has been stored.
            value = getPersistedInt(0);
        } else {
            try {
                // A default that does not parse as an integer leaves the value at 0.
                value = Integer.parseInt(defaultValue.toString());
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        minutesOfDay = value;
    }
}
