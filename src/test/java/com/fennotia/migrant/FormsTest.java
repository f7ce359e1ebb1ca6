/*
 * Drives both check forms end to end under Robolectric: each test starts a local HTTPS server from
 * a data file, opens a form through MainActivity's buttons, fills and sends it, and reads the
 * result AlertDialog. AsyncTasks go to a paused executor, so no network work runs until runTasks,
 * which open, send and the refresh step call. The server's lastCaptchaCode supplies the answer a
 * person would read from the captcha picture.
 */
package com.fennotia.migrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import docscheck.DocsCheckServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The two forms, opened from MainActivity, against the docs-check stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    /**
     * Integer.getInteger gives null when the https.proxyPort property is unset, and unboxing that
     * null then fails class initialization, so these tests need the property; the server listens
     * on this port.
     */
    private static final int PORT = Integer.getInteger("https.proxyPort");
    private static final String CONNECTION_ERROR = "Произошла ошибка при соединении с сервером. попробуйте еще раз.";

    private DocsCheckServer server;
    /**
     * Holds each AsyncTask the forms start instead of running it; JUnit builds a new test instance
     * per test, so no task carries over.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test has issued no captchas yet, so each form loads its own; the data
        // file holds the records the result texts below expect.
        server = DocsCheckServer.start(PORT, "stubs/server/documents.tsv");
        // Installed before any activity exists, so the tasks a form starts while it opens are held
        // too.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void tearDown() {
        // The server-down test stops and nulls the server and may then start a new one, so only a
        // server that is still set gets stopped here.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the AsyncTasks started so far, then their onPostExecute on the main thread. */
    private void runTasks() {
        tasks.runAll();
        // onPostExecute is posted to the main looper; without this idle, the views would still
        // show their state from before the task.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> form) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View unresolvedEntry = main.findViewById(R.id.unresolved_entry);
        // The work permit button is reached as the first child of the unresolved-entry button's
        // parent, so both buttons must share one container with work permit first.
        View workPermit = ((ViewGroup) unresolvedEntry.getParent()).getChildAt(0);
        (form == WorkPermitFormActivity.class ? workPermit : unresolvedEntry).performClick();
        T activity = Robolectric.buildActivity(form, shadowOf(main).getNextStartedActivity()).setup().get();
        runTasks();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A required label must end in a red '*', which getSpans finds over its last character. A
     * label with no span throws ArrayIndexOutOfBoundsException at spans[0] rather than failing an
     * assertion.
     */
    private static void assertRequired(Activity activity, int... labels) {
        for (int label : labels) {
            Spanned text = (Spanned) ((TextView) activity.findViewById(label)).getText();
            ForegroundColorSpan[] spans = text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class);
            assertEquals('*', text.charAt(text.length() - 1));
            assertEquals(Color.RED, spans[0].getForegroundColor());
        }
    }

    private static void assertCaptchaShown(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captcha_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.captcha_progress_layout).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.captcha_image)).getDrawable());
    }

    /** Sends the form and returns the result dialog's title and message. */
    private String[] send(Activity activity, String captcha) {
        type(activity, R.id.captcha, captcha);
        // The send button is taken as the last child of the captcha field's parent, so the layout
        // must keep it after that field.
        ViewGroup fields = (ViewGroup) activity.findViewById(R.id.captcha).getParent();
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        runTasks();
        // This is the latest dialog of the whole test; if a send showed none, the previous result
        // would be read again.
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        return new String[] {shadowOf(result).getTitle().toString(), shadowOf(result).getMessage().toString()};
    }

    /**
     * Each named field must carry the error Cannot be empty, and no AlertDialog may exist, showing
     * that no result came back.
     */
    private static void assertNothingSent(Activity activity, int... fields) {
        for (int field : fields) {
            assertEquals("Cannot be empty", ((EditText) activity.findViewById(field)).getError().toString());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * With 14005570 these values match a record in the data file, and 14005571 matches none; the
     * response type stays at the spinner's default.
     */
    private static void fillWorkPermit(Activity activity, String docNumber) {
        type(activity, R.id.doc_series, "67");
        type(activity, R.id.doc_number, docNumber);
        type(activity, R.id.blank_series, "PA");
        type(activity, R.id.blank_number, "2733158");
        type(activity, R.id.passport_number, "0428206");
    }

    @Test
    public void workPermitFormListsTypesMarksFieldsAndShowsTheCaptcha() {
        WorkPermitFormActivity form = open(WorkPermitFormActivity.class);
        Spinner types = (Spinner) form.findViewById(R.id.response_type);
        assertEquals(2, types.getCount());
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's locale is en_US: its language picks the English list.
        assertEquals("Work permit", text(form, R.id.action_bar_title));
        assertRequired(form, R.id.response_type_label, R.id.doc_series_label, R.id.doc_number_label,
                R.id.blank_series_label, R.id.blank_number_label, R.id.passport_number_label, R.id.captcha_label);
        assertCaptchaShown(form);
    }

    @Test
    public void workPermitCheckMarksEmptyFieldsAndSendsNothing() {
        WorkPermitFormActivity form = open(WorkPermitFormActivity.class);
        // The send handler is called directly with a null View, so it must not rely on its
        // argument.
        form.sendRequest(null);
        assertNothingSent(form, R.id.doc_series, R.id.doc_number, R.id.blank_series, R.id.blank_number,
                R.id.passport_number, R.id.captcha);
        assertNull(((EditText) form.findViewById(R.id.vid)).getError());
    }

    @Test
    public void workPermitCheckShowsTheServersAnswer() {
        WorkPermitFormActivity form = open(WorkPermitFormActivity.class);
        fillWorkPermit(form, "14005570");
        String[] held = send(form, server.lastCaptchaCode());
        assertEquals("Document is valid", held[0]);
        assertEquals("Document 67 14005570 (blank PA 2733158) is valid until 01.03.2027.", held[1]);

        fillWorkPermit(form, "14005571");
        // Only the document number differs, so the lookup misses and the title changes.
        assertEquals("Document not found", send(form, server.lastCaptchaCode())[0]);

        // A wrong but non-empty answer passes the form's empty check, so the post goes out and the
        // server's message shows under the app's error title.
        String[] wrongCaptcha = send(form, "x" + server.lastCaptchaCode());
        assertEquals("Ошибка", wrongCaptcha[0]);
        assertEquals("The code from the picture is wrong.", wrongCaptcha[1]);
    }

    @Test
    public void workPermitWithTheServerDownOffersRefreshAndShowsTheConnectionError() throws Exception {
        // With no server, the captcha fetch fails while the form opens; the form must then offer
        // its refresh button and hide the progress spinner.
        server.stop();
        server = null;
        WorkPermitFormActivity form = open(WorkPermitFormActivity.class);
        View refresh = form.findViewById(R.id.update_captcha);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.captcha_progress).getVisibility());

        fillWorkPermit(form, "14005570");
        assertEquals(CONNECTION_ERROR, send(form, "12345")[1]);

        // Restarting on the same port and clicking refresh queues a new captcha fetch, which
        // runTasks completes.
        server = DocsCheckServer.start(PORT, "stubs/server/documents.tsv");
        refresh.performClick();
        runTasks();
        assertCaptchaShown(form);
    }

    /** The form's instruction menu item opens that instruction screen, which shows its text. */
    private void assertInstructionOpens(Class<? extends Activity> form, Class<? extends Activity> screen, String text) {
        Activity activity = open(form);
        shadowOf(activity).clickMenuItem(R.id.instruction);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity instruction = Robolectric.buildActivity(screen, next).setup().get();
        // screenText needs a ScrollView around one TextView, so both instruction layouts must keep
        // that shape.
        assertTrue(MainActivityTest.screenText(instruction).startsWith(text));
    }

    @Test
    public void workPermitInstructionOpens() {
        assertInstructionOpens(WorkPermitFormActivity.class, WorkPermitInstructionActivity.class, "1. Choose what to check.");
    }

    @Test
    public void unresolvedEntryFormFillsListsDatesAndShowsTheCaptcha() {
        UnresolvedEntryFormActivity form = open(UnresolvedEntryFormActivity.class);
        assertEquals(2, ((Spinner) form.findViewById(R.id.sex)).getCount());
        assertEquals(6, ((Spinner) form.findViewById(R.id.citizenship)).getCount());
        assertEquals(3, ((Spinner) form.findViewById(R.id.doc_type)).getCount());
        assertEquals(6, ((Spinner) form.findViewById(R.id.doc_issuer)).getCount());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date()), text(form, R.id.birthday));

        // DatePickerDialog months count from zero: {1990, 2, 5} must show 05.03.1990 and {2031,
        // 11, 31} must show 31.12.2031.
        int[][] pickers = {{R.id.birthday, 1990, 2, 5}, {R.id.doc_validity_date, 2031, 11, 31}};
        for (int[] picker : pickers) {
            form.findViewById(picker[0]).performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(picker[1], picker[2], picker[3]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("05.03.1990", text(form, R.id.birthday));
        assertEquals("31.12.2031", text(form, R.id.doc_validity_date));

        assertRequired(form, R.id.lastname_label, R.id.name_label, R.id.sex_label, R.id.birthday_label,
                R.id.citizenship_label, R.id.doc_type_label, R.id.doc_number_label, R.id.doc_issuer_label,
                R.id.captcha_label);
        assertCaptchaShown(form);
    }

    @Test
    public void unresolvedEntryCheckMarksEmptyFieldsAndSendsNothing() {
        UnresolvedEntryFormActivity form = open(UnresolvedEntryFormActivity.class);
        form.sendRequest(null);
        // Only these required fields are typed text; the other required values come from spinners
        // and the date field, which start filled.
        assertNothingSent(form, R.id.lastname, R.id.name, R.id.doc_number);
    }

    @Test
    public void unresolvedEntryCheckSendsTheEntityIdsAndShowsTheServersAnswer() {
        UnresolvedEntryFormActivity form = open(UnresolvedEntryFormActivity.class);
        type(form, R.id.lastname, "Yusupova");
        type(form, R.id.name, "Dilnoza");
        ((TextView) form.findViewById(R.id.birthday)).setText("03.11.1988");
        ((Spinner) form.findViewById(R.id.sex)).setSelection(1);
        ((Spinner) form.findViewById(R.id.citizenship)).setSelection(1);
        ((Spinner) form.findViewById(R.id.doc_issuer)).setSelection(1);
        type(form, R.id.doc_number, "AA1234567");
        // Sex, citizenship and issuer travel as the selected Entity ids, and the matched record
        // depends on them.
        String[] held = send(form, server.lastCaptchaCode());
        assertEquals("Entry is banned", held[0]);
        assertEquals("Entry is banned for Yusupova Dilnoza, born 03.11.1988, document AA1234567 until 01.02.2028.", held[1]);

        ((Spinner) form.findViewById(R.id.citizenship)).setSelection(0);
        // Setting citizenship back to index 0 changes the lookup key, so the same person is no
        // longer found.
        assertEquals("No ban on entry", send(form, server.lastCaptchaCode())[0]);
    }

    @Test
    public void unresolvedEntryInstructionOpens() {
        assertInstructionOpens(UnresolvedEntryFormActivity.class, UnresolvedEntryInstructionActivity.class, "1. Enter your last name");
    }
}
