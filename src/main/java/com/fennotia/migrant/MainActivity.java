/*
 * Hosts the start screen: it builds a custom action bar title, fills a navigation drawer from two
 * parallel resource arrays, and wires buttons that open the two request forms and an info screen.
 * Taps on drawer rows lead to share, rate or about actions. The options menu works through the
 * drawer toggle and a language item. Choosing a language in the dialog built during onCreate
 * rewrites the resource locale and relaunches this activity, so the menu icon and the forms then
 * read the new language. onCreate must create languageDialog and mDrawerToggle before the menu and
 * post-create callbacks use them.
 */
package com.fennotia.migrant;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fennotia.migrant.drawer.DrawerItem;
import com.fennotia.migrant.drawer.DrawerListAdapter;
import com.fennotia.migrant.fragments.AboutFragmentDialog;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    /**
     * Links the drawer to the home button. It is synced in onPostCreate, and it is given
     * configuration changes and menu selections so its indicator matches the drawer state.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer labels. Index i is paired with icon i of nav_drawer_icons and with click position i
     * in SlideMenuClickListener.
     */
    private String[] navMenuTitles;

    private ArrayList<DrawerItem> drawerItems;
    private DrawerListAdapter drawerListAdapter;

    /**
     * Built once in onCreate and shown again each time the language item is tapped.
     */
    private Dialog languageDialog;
    ImageButton imageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before any of the view setup that follows.
        Fabric.with(this, new Crashlytics());

        ActionBar actionBar = getSupportActionBar();
        // With only the custom view shown, the visible title is the action_bar_title text from
        // abs_layout, which is set just below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        
        
        TextView textViewTitle = (TextView) findViewById(R.id.action_bar_title);
        textViewTitle.setText(getTitle());
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.activity_main);

        Button b = (Button)findViewById(R.id.unresolved_entry);
        // Clearing the transformation method removes the default all-caps rendering, so the label
        // keeps the case written in the resources.
        b.setTransformationMethod(null); 
        
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        TypedArray navMenuIcons = getResources().obtainTypedArray(
                R.array.nav_drawer_icons);

        drawerItems = new ArrayList<DrawerItem>();
        
        // Titles and icons are read by the same index. For example, with three titles and two
        // icons, getResourceId returns -1 for index 2, and that third DrawerItem receives -1 as
        // its icon id.
        for (int i = 0; i < navMenuTitles.length; i++) {
            drawerItems.add(new DrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }

        // The TypedArray is released once its icon ids have been copied into the DrawerItems.
        navMenuIcons.recycle();

        drawerListAdapter = new DrawerListAdapter(getApplicationContext(), drawerItems);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        mDrawerList.setAdapter(drawerListAdapter);

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Both callbacks invalidate the options menu, so onCreateOptionsMenu runs again whenever
        // the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The dialog has to exist before the language item is chosen, because
        // onOptionsItemSelected calls show() on it directly.
        initLanguageDialog();
        openFennoTiaInfo();
    }

    
    /**
     * Maps drawer rows by position: 0 shares the store link through a chooser, 1 opens the store
     * page, and 2 shows the about dialog. Any other position only closes the drawer.
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The drawer closes first for every position, before the chosen activity or dialog
            // starts.
            mDrawerLayout.closeDrawer(findViewById(R.id.drawer));

            switch (position) {
                case 0: {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.fennotia.migrant");
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
                    break;
                }
                case 1: {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    // The market: URI needs an installed store app. If starting it throws, the
                    // same intent is retried with the web address, and a toast appears only if
                    // that also fails.
                    rateIntent.setData(Uri.parse("market://details?id=com.fennotia.migrant"));
                    try {
                        startActivity(rateIntent);
                    } catch (Exception e) {
                        try {
                            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fennotia.migrant"));
                            startActivity(rateIntent);
                        }
                        catch (Exception ee) {
                            showToast("Could not open Android market, please install the market app.");
                        }
                    }
                    break;
                }
                // This case has no break of its own and runs into default, which only breaks.
                case 2: {
                    FragmentManager fm = getSupportFragmentManager();
                    AboutFragmentDialog aboutFragmentDialog = new AboutFragmentDialog();
                    aboutFragmentDialog.show(fm, "about_dialog");
                }
                default:
                    break;
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Sets the title on the support action bar as well as on the window.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on to the toggle so its indicator is redrawn for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        
        // Only the language matches a case, so a locale such as uz_UZ gets the Uzbek icon.
        String language = getResources().getConfiguration().locale.getLanguage();
        switch (language) {
        case "ru": {
            menu.findItem(R.id.language).setIcon(getResources().getDrawable(R.drawable.russian));
            break;
        }
        case "uz": {
            menu.findItem(R.id.language).setIcon(getResources().getDrawable(R.drawable.uzbek));
            break;
        }
        case "tg": {
            menu.findItem(R.id.language).setIcon(getResources().getDrawable(R.drawable.tajik));
            break;
        }
        // Any other language, for example en, also gets the Russian icon.
        default: {
            menu.findItem(R.id.language).setIcon(getResources().getDrawable(R.drawable.russian));
            break;
        }
        }
               
        return true;
    }
    public void openFennoTiaInfo(){
        
        
        // Must run after setContentView, because imageButton1 is looked up in the inflated layout.
        imageButton = (ImageButton) findViewById(R.id.imageButton1);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), FennoTiaInfo.class);
                startActivityForResult(myIntent, 0);
                
            }            
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toggle is asked first, so a tap on the home button opens or closes the drawer. Only
        // items it does not consume reach the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (item.getItemId()) {
                case R.id.language:
                    languageDialog.show();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Both form openers ignore their View argument and start the form activity on top of this one.
     */
    public void openWorkPermit(View view) {
        startActivity(new Intent(this, WorkPermitFormActivity.class));
    }
    
    public void openUnresolvedEntry(View view) {
        startActivity(new Intent(this, UnresolvedEntryFormActivity.class));
    }
    
    private void initLanguageDialog() {
        languageDialog = new Dialog(this);
        // The title bar is removed before setContentView, because window features must be
        // requested before content is set.
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        languageDialog.setContentView(R.layout.language_select);
        // Each button passes a bare language code, so the resulting Locale has no country part.
        languageDialog.findViewById(R.id.russian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocal("ru");
                languageDialog.dismiss();
            }
        });
        languageDialog.findViewById(R.id.uzbek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocal("uz");
                languageDialog.dismiss();
            }
        });
        languageDialog.findViewById(R.id.tajik).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocal("tg");
                languageDialog.dismiss();
            }
        });
    }
    
    private void setLocal(String lang) {
        // The icon switch and the forms' locale lists read the language, for example "tg".
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Writes the locale into this activity's Resources configuration, so strings resolved
        // after this point use the new language.
        res.updateConfiguration(conf, dm);
        
        // Views that are already inflated keep their old text, so the activity finishes and
        // relaunches with its own intent to rebuild every view in the new language.
        Intent refresh = getIntent();
        finish();
        startActivity(refresh);
    }
}
