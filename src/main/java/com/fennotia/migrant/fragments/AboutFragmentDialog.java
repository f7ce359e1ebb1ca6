/*
 * Shows the about screen as a frameless dialog themed with the app theme. onCreateView inflates
 * the about layout, colours the developer line and registers the fragment itself as the close
 * button's click listener; that click dismisses the dialog.
 */
package com.fennotia.migrant.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennotia.migrant.R;

public class AboutFragmentDialog  extends DialogFragment implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here in onCreate, before the dialog is created, for STYLE_NO_FRAME
        // and the theme to apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View about = inflater.inflate(R.layout.about, container, false);

        // Colorize text
        colorizeText(about);

        // The fragment is the listener, so its onClick handles only this button.
        about.findViewById(R.id.button_close).setOnClickListener(this);
        return about;
    }


    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Doing some text highlighting
     *
     */
    private void colorizeText(View v) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The trailing space keeps the label apart from the name once both are appended.
        SpannableString ss1 = new SpannableString(getString(R.string.about_developer) + " ");
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.list_background)), 0, ss1.length(), 0);
        ssb.append(ss1);
        SpannableString ss2 = new SpannableString(getString(R.string.about_developer_name));
        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_background)), 0, ss2.length(), 0);
        ssb.append(ss2);
        TextView developer = (TextView) v.findViewById(R.id.about_developer);
        // BufferType.SPANNABLE keeps the two colour spans on the displayed text.
        developer.setText(ssb, TextView.BufferType.SPANNABLE);
    }

}
