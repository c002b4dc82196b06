package com.norvalin.smstransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A row of the About group: its title, value at the end, and a badge when badgeState is 1.
 */
public class AboutPreference extends Preference
{
    public CharSequence value;
    // The bound row, null until the list has shown it.
    public View itemView;
    public int badgeState;

    public AboutPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.about_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        itemView = holder.itemView;
        ((TextView) itemView.findViewById(R.id.value)).setText(value);
        itemView.findViewById(R.id.badge).setVisibility(badgeState == 1 ? View.VISIBLE : View.GONE);
    }
}
