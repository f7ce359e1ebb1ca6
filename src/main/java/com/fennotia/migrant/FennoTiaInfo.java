/*
 * Static screen: onCreate lets the base activity restore its state, then inflates layout
 * activity_fenno_tia_info, and it holds no other logic.
 */
package com.fennotia.migrant;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * A plain screen with its text.
 */
public class FennoTiaInfo extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenno_tia_info);
    }
}
