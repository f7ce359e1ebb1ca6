/*
 * Static screen: after the base onCreate runs, it inflates activity_work_permit_instruction; the
 * work permit form's instruction menu item opens it.
 */
package com.fennotia.migrant;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * A plain screen with its text.
 */
public class WorkPermitInstructionActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_permit_instruction);
    }
}
