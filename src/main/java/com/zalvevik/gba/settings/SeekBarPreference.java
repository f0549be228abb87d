/*
 * Dialog preference that picks an integer between minValue and maxValue in multiples of step with
 * a SeekBar, the three read from custom XML attributes with defaults 0, 100 and 1. The bar works
 * in step counts from minValue, and progress is converted to and from the value while the text
 * shows it. currentValue follows the bar; persistedValue holds the stored value, is restored on
 * cancel, and is written only when OK is pressed and the change listener accepts it.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvevik.gbafree.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueView;
    private int currentValue, persistedValue;
    private ValueFormatter formatter;

    private int step;
    private int minValue;
    private int maxValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        step = attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "step", 1);
        minValue = attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "minValue", 0);
        maxValue =
                attrs.getAttributeIntValue("http://schemas.zalvevik.com/emu", "maxValue", 100);

        setDialogLayoutResource(R.layout.seekbar_dialog);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setValue(int value) {
        // Values outside the range, or equal to the current one, are ignored and not persisted.
        if (value < minValue || value > maxValue || value == currentValue) {
            return;
        }
        currentValue = value;
        persistedValue = value;
        persistInt(currentValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Clamps an out-of-range stored value before mapping it onto the bar.
        if (currentValue < minValue) {
            currentValue = minValue;
        }
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The bar maximum is the number of steps; e.g. min 10, max 50, step 5 gives 8.
        seekBar.setMax((maxValue - minValue) / step);
        seekBar.setOnSeekBarChangeListener(this);

        valueView = (TextView) view.findViewById(R.id.value);
        updateSeekBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress back to a value; progress 4 with min 10 and step 5 gives 30.
        currentValue = minValue + step * progress;
        updateValueText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            // Cancelling discards wherever the bar was moved.
            currentValue = persistedValue;
        } else if (callChangeListener(currentValue)) {
            persistInt(this.persistedValue = currentValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored int is read, 0 if absent; otherwise the XML default from
        // onGetDefaultValue is used.
        persistedValue = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
        currentValue = persistedValue;
    }

    private void updateValueText() {
        valueView.setText(formatter != null ? formatter.format(currentValue) : Integer
                .toString(currentValue));
    }

    private void updateSeekBar() {
        // Integer division rounds a value between steps down; e.g. 33 with min 10 and step 5 gives
        // progress 4.
        int progress = (currentValue - minValue) / step;
        seekBar.setProgress(progress);
        seekBar.setSecondaryProgress(progress);
        updateValueText();
    }

    public interface ValueFormatter {
        String format(int value);
    }
}
