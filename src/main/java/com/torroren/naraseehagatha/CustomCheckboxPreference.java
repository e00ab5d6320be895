/*
 * Checkbox preference for the support preference library whose title may wrap over several lines
 * instead of being held to one. The four constructors only pass through to the parent.
 */
package com.torroren.naraseehagatha;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public CustomCheckboxPreference(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }

    @TargetApi(21)
    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
    }

    /**
     * Runs after the parent binds the row; the title is found by the platform id, and a layout
     * without it is left as it is.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView tv=(TextView) holder.findViewById(android.R.id.title);
        if (tv!=null) {
            tv.setSingleLine(false);
        }
    }

}
