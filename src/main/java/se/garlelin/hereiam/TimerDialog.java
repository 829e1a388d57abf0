/*
 * Dialog for picking an interval of hours and minutes in a 24-hour picker, whether it repeats, and
 * how many times. Its set, reset and cancel buttons are handled by separate listener classes that
 * read this dialog's fields and report through the TimeSelectionCallback. The stop spinner and
 * time picker keep stopCount and the repeat hint current through updateRepeatInfo, which
 * multiplies the interval by the count to show a total duration.
 */
package se.garlelin.hereiam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

public final class TimerDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    /**
     * Package-private so the button, check box and spinner listeners can read and change these
     * widgets.
     */
    final TimePicker timePicker;
    final Spinner stopSpinner;
    final View stopRepeatingView;
    final TextView repeatInfo;
    final CheckBox repeatCheckBox;

    final TimeSelectionCallback callback;
    int hour;
    int minute;
    boolean is24Hour;
    boolean repeat;

    /**
     * Zero means no repeat limit; otherwise it holds the number parsed from the spinner's selected
     * text.
     */
    int stopCount;

    private Context context;

    public TimerDialog(Activity context, TimeSelectionCallback callback, int hour, int minute, boolean repeat, int stopRepeatingAt) {
        this(context, callback, hour, minute, repeat, stopRepeatingAt, (byte) 0);
    }

    private TimerDialog(Activity context, TimeSelectionCallback callback, int hour, int minute, boolean repeat, int stopRepeatingAt, byte unused) {
      super(context, 0);
      stopCount = 0;
      this.context = context;
      this.callback = callback;
      this.hour = hour;
      this.minute = minute;
      this.is24Hour = true;
      this.repeat = repeat;
      // The given count also decides the spinner's starting position below.
      this.stopCount = stopRepeatingAt;

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.timepicker_dialog, null);
      setView(view);

      timePicker = (TimePicker) view.findViewById(R.id.timePicker);
      timePicker.setIs24HourView(true);
      timePicker.setCurrentHour(this.hour);
      timePicker.setCurrentMinute(this.minute);
      timePicker.setOnTimeChangedListener(this);

      stopRepeatingView = view.findViewById(R.id.rlStopRepeating);
      stopRepeatingView.setVisibility(repeat ? View.VISIBLE : View.GONE);

      stopSpinner = (Spinner) view.findViewById(R.id.spinnerStopRepeating);
      // A nonzero count maps to position count - 1, so a count of 3 selects position 2.
      if (stopRepeatingAt == 0) {
        stopSpinner.setSelection(0);
      } else {
        stopSpinner.setSelection(stopCount - 1);
      }

      repeatInfo = (TextView) view.findViewById(R.id.tvRepeatInfo);
      repeatInfo.setVisibility(repeat ? View.VISIBLE : View.GONE);

      repeatCheckBox = (CheckBox) view.findViewById(R.id.cbRepeat);
      repeatCheckBox.setChecked(repeat);
      // The listener is attached after setChecked, so the starting state is set by the visibility
      // calls above rather than by the listener.
      repeatCheckBox.setOnCheckedChangeListener(new RepeatCheckedListener(this));

      View title = View.inflate(context, R.layout.timer_header, null);
      setCustomTitle(title);
      setTitle(context.getString(R.string.message_timer));
      setIcon(R.drawable.clock);
      // Each button gets its own listener instead of this dialog's onClick.
      setButton(BUTTON_POSITIVE, context.getString(R.string.general_set), new SetTimeClickListener(this));
      setButton(BUTTON_NEUTRAL, context.getString(R.string.general_reset), new ResetTimeClickListener(this));
      setButton(BUTTON_NEGATIVE, context.getString(R.string.general_cancel), new CancelTimeClickListener(this));
      // Run once here so the hint and stopCount match the spinner's starting position before any
      // listener is attached.
      updateRepeatInfo();

      // The spinner still reports its selection once laid out, which calls updateRepeatInfo again.
      stopSpinner.setOnItemSelectedListener(new RepeatSpinnerListener(this));
    }

  /**
   * Position 0 gives the plain hint and a count of 0. Any other position parses the selected text
   * as the count and shows interval times count as the duration, e.g. 1 h 30 min with count 4
   * gives 5400000 ms times 4, which is 21600000 ms.
   */
  final void updateRepeatInfo() {
        if (stopSpinner.getSelectedItemPosition() == 0) {
          repeatInfo.setText(context.getText(R.string.repeated_sending_hint));
          stopCount = 0;
        } else {
          // The selected item's text has to parse as an integer, otherwise NumberFormatException
          // is thrown.
          stopCount = Integer.valueOf(stopSpinner.getSelectedItem().toString());

          // Long arithmetic keeps the product from overflowing an int once it is multiplied by the
          // count.
          long duration = (((long) timePicker.getCurrentHour()) * 60L * 60L * 1000L) + 
            (((long) timePicker.getCurrentMinute()) * 60L * 1000L);
          duration *= stopCount;

          String formattedDuration = TimerService.formatDuration(duration, context);
          // An empty formatted duration, as at 0:00, is shown as "0 " followed by the minutes
          // word.
          if ("".equals(formattedDuration)) {
            formattedDuration = "0 " + context.getText(R.string.minutes);
          }

          // "$1" in the max-times text is replaced with the count, e.g. a count of 4 puts "4" in
          // its place.
          repeatInfo.setText(
              context.getText(R.string.repeated_sending_hint) + 
              " " +
              context.getText(R.string.repeated_sending_max_times_hint).toString().replace("$1", stopCount + "") +
              "\n" +
              context.getText(R.string.duration) +
              ": " +
              formattedDuration);
        }
      }

    /**
     * Zeroes the stored hour, minute and repeat flag and pushes them into whichever widgets exist;
     * the hint is made INVISIBLE, so it keeps its space unlike GONE.
     */
    final void resetTime() {
        hour = 0;
        minute = 0;
        repeat = false;
        if (repeatInfo != null) {
          repeatInfo.setVisibility(View.INVISIBLE);
        }
        if (repeatCheckBox != null) {
          repeatCheckBox.setChecked(false);
        }
        if (timePicker != null) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    /**
     * Does nothing, since every button has its own listener.
     */
    public final void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public final void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // This method itself restores only hour, minute and 24-hour mode from the keys written by
        // onSaveInstanceState.
        int hour = state.getInt("hour");
        int minute = state.getInt("minute");
        // The mode is set before the hour so the hour is applied in the matching view.
        timePicker.setIs24HourView(state.getBoolean("is24hour"));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", timePicker.getCurrentHour());
        state.putInt("minute", timePicker.getCurrentMinute());
        state.putBoolean("is24hour", timePicker.is24HourView());
        return state;
    }

    /**
     * The hint is refreshed only when a stop count is set, because with a count of 0 it shows no
     * duration.
     */
    public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
      if (stopCount != 0) {
        updateRepeatInfo();
      }
    }
}
