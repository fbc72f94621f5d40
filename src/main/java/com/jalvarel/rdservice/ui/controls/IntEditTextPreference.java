package com.jalvarel.rdservice.ui.controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

import com.jalvarel.rdservice.misc.IntUtils;

/**
 * A text preference whose value is stored as an int. Text that is not a number is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().contains(getKey()) ? Integer.toString(getPersistedInt(0)) : defaultReturnValue;
    }

    @Override
    protected boolean persistString(String value) {
        return IntUtils.isParsable(value) && persistInt(IntUtils.parse(value));
    }
}
