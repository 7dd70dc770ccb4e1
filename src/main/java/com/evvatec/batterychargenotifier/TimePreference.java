/*
 * A preference that edits a stored hour:minute string through a TimePicker dialog and keeps the
 * parsed value in a SimpleTime. onSetInitialValue loads the stored or default text into time.
 * onBindDialogView copies time into the picker that onCreateDialogView made. onDialogClosed takes
 * the picked time back, saves it as "H:MM" text and shows it in the summary in 12-hour form.
 */
package com.evvatec.batterychargenotifier;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
    private TimePicker picker = null;
    /**
     * Current value; each path that changes it also refreshes the summary.
     */
    private SimpleTime time;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText(R.string.button_okay);
        setNegativeButtonText(R.string.button_cancel);

        time = new SimpleTime();
    }

    @Override
    public CharSequence getSummary() {
        if (time == null) {
            return null;
        }
        else {
            return time.toFriendlyString();
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // picker is set here because the dialog view is created by onCreateDialogView before it is
        // bound.
        picker.setCurrentHour(time.getHourOfDay());
        picker.setCurrentMinute(time.getMinute());
    }

    @Override
    protected View onCreateDialogView() {
        picker=new TimePicker(getContext());
        return(picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Cancel leaves time and the stored value untouched. On OK, the change listener can still
        // stop the value from being persisted, and time then goes back to what it was.
        if (positiveResult) {
            String previous = time.toString();
            time.setHourOfDay(picker.getCurrentHour());
            time.setMinute(picker.getCurrentMinute());
            setSummary(getSummary());
            if (callChangeListener(time.toString())) {
                persistString(time.toString());
                notifyChanged();
            }
            else {
                time.fromString(previous);
                setSummary(getSummary());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns the text of the defaultValue attribute, which onSetInitialValue then parses.
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored text wins and the default is only its fallback. Without it
        // a given default is parsed directly. With no default, both branches read the stored text
        // with "0:00" as the fallback.
        if (restoreValue) {
            if (defaultValue == null) {
                time.fromString(getPersistedString(new SimpleTime().toString()));
            }
            else {
                time.fromString(getPersistedString((String)defaultValue));
            }
        }
        else if (defaultValue == null) {
            time.fromString(getPersistedString(new SimpleTime().toString()));
        }
        else {
            time.fromString((String)defaultValue);
        }
        setSummary(getSummary());
    }
}
