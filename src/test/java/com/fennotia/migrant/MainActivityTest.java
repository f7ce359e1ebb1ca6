package com.fennotia.migrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleDrawerAndButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Migrant", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        assertEquals(3, drawer.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.unresolved_entry));
        assertNotNull(activity.findViewById(R.id.imageButton1));
    }
}
