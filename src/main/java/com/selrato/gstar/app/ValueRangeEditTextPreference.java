/*
 * Text preference whose dialog stays open until the entry passes an optional numeric range check.
 * After the dialog shows, the positive button's listener is replaced. That listener closes and
 * commits on a valid entry, pops up the range error for an out-of-range number, and ignores text
 * that does not parse. Until setRangeValue is called, the button accepts any text, and only the
 * change listener rejects empty text.
 */
package com.selrato.gstar.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class ValueRangeEditTextPreference extends android.preference.EditTextPreference{
    private static final int STRING_EMPTY_ERROR_CODE = -1;
    private double lowerValue;
    private double upperValue;
    private boolean isValueRange = false;
    /**
     * Used as a string resource id for the error popup, so it must not be 0 or -1, which mean
     * valid and unparsable.
     */
    private int rangeErrorCode;

    public ValueRangeEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Empty text is refused, so the stored value stays unchanged.
                return !((String) newValue).isEmpty();
            }
        });
    }

    public void setRangeErrorCode(int errorCode) {
        rangeErrorCode = errorCode;
    }

    public void setRangeValue(double lower, double upper) {
        isValueRange = true;
        lowerValue = lower;
        upperValue = upper;
    }

    private int isValid(String newValue) {
        int result = 0;
        try {
            if (isValueRange) {
                double value = Double.valueOf(newValue);
                if (!(lowerValue <= value && value <= upperValue)) {
                    result = rangeErrorCode;
                }
            }
        } catch(Exception e) {
            // Unparsable or empty text, for example "abc" or "", lands here.
            result = STRING_EMPTY_ERROR_CODE;
        }

        return result;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        final AlertDialog d = (AlertDialog)getDialog();
        final EditText edit = getEditText();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int errorCode = isValid(edit.getText().toString());
                Boolean canCloseDialog = (errorCode == 0);
                if (canCloseDialog) {
                    d.dismiss();
                    // The replaced listener bypasses the default positive-button handling, so the
                    // value is committed by calling onDialogClosed directly.
                    onDialogClosed(true);
                } else if (errorCode != STRING_EMPTY_ERROR_CODE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(errorCode);
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        });
    }
}
