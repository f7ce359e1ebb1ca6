/*
 * Checks MainActivity under Robolectric without any server. Actions that would leave the app are
 * only recorded, so each test reads the started intent with getNextStartedActivity and, where the
 * flow goes on, builds the next activity from that intent itself. Clicks that post work are
 * followed by idling the main looper, so listeners and fragment transactions finish before the
 * assertions.
 */
package com.fennotia.migrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: start, share, rate, about, language, info. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a plain screen: a ScrollView around one TextView. */
    static String screenText(Activity activity) {
        // Reads the first child of the content frame, then its first child; a layout of another
        // shape throws ClassCastException. The method is package-private so FormsTest can use it.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static void clickDrawerRow(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        // A null view is passed, with the position as both position and id, so the drawer's click
        // listener may use only those.
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int languageIcon(MainActivity activity) {
        Toolbar actionBar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The language item sits in the support Toolbar's menu; getCreatedFromResId names the
        // drawable resource its icon came from.
        return shadowOf(actionBar.getMenu().findItem(R.id.language).getIcon()).getCreatedFromResId();
    }

    /** Opens the unresolved entry form from the main screen and returns the sex it shows first. */
    private static String firstSexOfUnresolvedEntry(MainActivity activity) {
        // The button handler is called directly with a null View, and the form is built from the
        // intent that call started.
        activity.openUnresolvedEntry(null);
        UnresolvedEntryFormActivity form = Robolectric.buildActivity(UnresolvedEntryFormActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The selected row's text1 holds the entry shown by default, so the spinner's row layout
        // must use that id.
        return text(((Spinner) form.findViewById(R.id.sex)).getSelectedView(), android.R.id.text1);
    }

    @Test
    public void startShowsTitleDrawerAndButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Migrant", text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        String[] titles = {"Share", "Rate", "About"};
        // Rows come in the order Share, Rate, About; the positions 0, 1 and 2 used below rely on
        // that order.
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // getView with a null convertView inflates a new row each time, so this tests the
            // binding rather than recycling.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], text(row, R.id.title));
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }
        assertEquals("Check for a ban on entry", text(activity.getWindow().getDecorView(), R.id.unresolved_entry));
        assertNotNull(activity.findViewById(R.id.imageButton1));
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        clickDrawerRow(activity, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.fennotia.migrant"));
    }

    @Test
    public void rateOpensTheMarketElseTheWebElseAToast() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves, which drives the rate fallbacks.
        shadowOf(activity.getApplication()).checkActivities(true);

        // Nothing resolves yet, so both the market and the web intent fail and the toast shows.
        clickDrawerRow(activity, 1);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fennotia.migrant"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // Only the web URL resolves now: the market intent still fails and the web one is started.
        clickDrawerRow(activity, 1);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fennotia.migrant"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // Once the market URI resolves too, it is the one started, so it is tried before the web
        // URL.
        clickDrawerRow(activity, 1);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aboutShowsTheColouredDeveloperAndCloses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        clickDrawerRow(activity, 2);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_dialog");
        View view = about.getView();
        Spanned developer = (Spanned) ((TextView) view.findViewById(R.id.about_developer)).getText();
        assertEquals("Developer: FennoTia", developer.toString());
        ForegroundColorSpan[] colours = developer.getSpans(0, developer.length(), ForegroundColorSpan.class);
        // The developer text carries two colour spans, list_background first and button_background
        // second.
        assertEquals(activity.getResources().getColor(R.color.list_background), colours[0].getForegroundColor());
        assertEquals(activity.getResources().getColor(R.color.button_background), colours[1].getForegroundColor());

        view.findViewById(R.id.button_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After close and an idle, the dismissal transaction has run and the tag finds nothing.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("about_dialog"));
    }

    @Test
    public void languageRestartsInTheChosenLanguage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Under Robolectric's default locale, the language icon starts as the russian drawable.
        assertEquals(R.drawable.russian, languageIcon(activity));

        shadowOf(activity).clickMenuItem(R.id.language);
        ShadowDialog.getLatestDialog().findViewById(R.id.tajik).performClick();
        // Choosing Tajik finishes this activity and starts MainActivity again, so the test builds
        // the new instance from that intent.
        assertTrue(activity.isFinishing());

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.tajik, languageIcon(restarted));

        // The restarted app keeps the choice, so a form opened from it shows the Tajik list's
        // first entry.
        assertEquals("Мард", firstSexOfUnresolvedEntry(restarted));
    }

    @Test
    @Config(qualifiers = "uz-rUZ")
    public void aRegionalLocaleUsesItsLanguage() {
        // The uz-rUZ qualifier also sets a region; the app must still pick the Uzbek icon and list
        // by its language.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.drawable.uzbek, languageIcon(activity));
        assertEquals("Erkak", firstSexOfUnresolvedEntry(activity));
    }

    @Test
    public void infoButtonsOpenTheInfoScreen() {
        // Each of these screens has an imageButton1 that must start the info screen.
        Class<?>[] screens = {MainActivity.class, WorkPermitFormActivity.class, UnresolvedEntryFormActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.setupActivity(screen.asSubclass(Activity.class));
            activity.findViewById(R.id.imageButton1).performClick();
            Intent info = shadowOf(activity).getNextStartedActivity();
            assertEquals(FennoTiaInfo.class.getName(), info.getComponent().getClassName());
        }
        FennoTiaInfo info = Robolectric.setupActivity(FennoTiaInfo.class);
        assertTrue(screenText(info).startsWith("This app checks your documents"));
    }
}
