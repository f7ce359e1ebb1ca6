/*
 * Collects an unresolved-entry request and hands it to UnresolvedEntrySendRequestTask. The request
 * holds the name fields, sex, birth date, citizenship, document type, number, validity date,
 * issuer and a captcha answer. onCreate prepares two date pickers that write dd.MM.yyyy text into
 * their views, starts a CaptchaTask for FORM_URL, fills four spinners from language-specific JSON
 * assets and marks the required labels with a red asterisk. sendRequest checks only the three text
 * fields, then reads every view and the cookies of the current captchaTask, so the cookies always
 * come from the captcha fetched most recently.
 */
package com.fennotia.migrant;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fennotia.migrant.entities.Entity;
import com.fennotia.migrant.json.JSONResourceReader;
import com.fennotia.migrant.requests.UnresolvedEntryRequest;
import com.fennotia.migrant.tasks.CaptchaTask;
import com.fennotia.migrant.tasks.UnresolvedEntrySendRequestTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UnresolvedEntryFormActivity extends ActionBarActivity {

    /**
     * Passed to every CaptchaTask created in updateCaptcha.
     */
    private final String FORM_URL = "info-passport";

    private DatePickerDialog birthdayDatePickerDialog;
    private DatePickerDialog validityDatePickerDialog;
    /**
     * One formatter serves both pickers and the initial birthday text. Locale.ROOT keeps the
     * output independent of the chosen language, so 5 March 1990 always becomes 05.03.1990.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Replaced on each updateCaptcha call. sendRequest reads its cookies from the latest instance.
     */
    private CaptchaTask captchaTask = null;

    /**
     * The language codes that setSpinners accepts as asset folder names. Any other code falls back
     * to ru.
     */
    private static List<String> AVAILABLE_LOCALES = Arrays.asList("en", "ru", "tg", "uz");

    ImageButton imageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        TextView textViewTitle = (TextView) findViewById(R.id.action_bar_title);
        // The title goes on the custom action bar view rather than through setTitle.
        textViewTitle.setText(getString(R.string.title_activity_unresolved_entry_form));

        setContentView(R.layout.activity_unresolved_entry_form);

        Date now = new Date();
        Calendar calendar = Calendar.getInstance();

        dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);

        TextView birthdayTextView = (TextView) findViewById(R.id.birthday);
        // Only the birthday view gets today's date as initial text. The validity date view keeps
        // its layout text until a date is picked.
        birthdayTextView.setText(dateFormatter.format(now));

        // Both pickers open on today's date taken from calendar, not on the date already shown in
        // their views.
        birthdayDatePickerDialog = new DatePickerDialog(
            this,
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // monthOfYear is zero-based, as Calendar expects, so it is passed straight
                    // through. Picking 5 March 1990 sets (1990, 2, 5) and displays 05.03.1990. The
                    // time fields keep the current time, but the format drops them.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    TextView birthdayTextView = (TextView) findViewById(R.id.birthday);
                    birthdayTextView.setText(dateFormatter.format(newDate.getTime()));
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        );

        validityDatePickerDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        TextView validityTextView = (TextView) findViewById(R.id.doc_validity_date);
                        validityTextView.setText(dateFormatter.format(newDate.getTime()));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // null stands in for a clicked button, since updateCaptcha never reads its argument.
        updateCaptcha(null);
        // The spinners must be filled before sendRequest runs, because it casts each selected item
        // to Entity.
        setSpinners();
        
        // The red asterisks mark nine labels, but validate() checks only lastname, name and
        // doc_number. The spinners, date views and captcha field are not checked there.
        setRequiredAsterisk((TextView)findViewById(R.id.lastname_label));
        setRequiredAsterisk((TextView)findViewById(R.id.name_label));
        setRequiredAsterisk((TextView)findViewById(R.id.sex_label));
        setRequiredAsterisk((TextView)findViewById(R.id.birthday_label));
        setRequiredAsterisk((TextView)findViewById(R.id.citizenship_label));
        setRequiredAsterisk((TextView)findViewById(R.id.doc_type_label));
        setRequiredAsterisk((TextView)findViewById(R.id.doc_number_label));
        setRequiredAsterisk((TextView)findViewById(R.id.doc_issuer_label));
        setRequiredAsterisk((TextView)findViewById(R.id.captcha_label));
        
        openFennoTiaInfo();
    }
    public void openFennoTiaInfo(){
        
        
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_unresolved_entry_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Only the instruction item is handled here. Every other item goes to the superclass.
            case R.id.instruction:
                Intent intent = new Intent(this, UnresolvedEntryInstructionActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Both date handlers ignore the View argument and just show the prepared picker.
     */
    public void selectBirthday(View btn) {
        birthdayDatePickerDialog.show();
    }

    public void selectValidityDate(View btn) {
        validityDatePickerDialog.show();
    }

    public void sendRequest(View btn) {
        // Nothing is built or sent unless validate() passes. When it fails, its errors stay on the
        // fields.
        if (validate()) {
            UnresolvedEntryRequest request = new UnresolvedEntryRequest();

            request.setLastnameLat(((EditText) findViewById(R.id.lastname_lat)).getText().toString());
            request.setNameLat(((EditText) findViewById(R.id.name_lat)).getText().toString());
            request.setLastname(((EditText) findViewById(R.id.lastname)).getText().toString());
            request.setName(((EditText) findViewById(R.id.name)).getText().toString());
            request.setMiddleName(((EditText) findViewById(R.id.middle_name)).getText().toString());
            // Spinner fields send the id of the selected Entity, not its displayed text.
            request.setSex(((Entity) ((Spinner) findViewById(R.id.sex)).getSelectedItem()).getId());
            // Both dates are sent as the dd.MM.yyyy text shown in their views.
            request.setBirthday(((TextView) findViewById(R.id.birthday)).getText().toString());
            request.setCitizenship(((Entity) ((Spinner) findViewById(R.id.citizenship)).getSelectedItem()).getId());
            request.setDocType(((Entity) ((Spinner) findViewById(R.id.doc_type)).getSelectedItem()).getId());
            request.setDocNumber(((EditText) findViewById(R.id.doc_number)).getText().toString());
            request.setValidityDate(((TextView) findViewById(R.id.doc_validity_date)).getText().toString());
            request.setIssuer(((Entity) ((Spinner) findViewById(R.id.doc_issuer)).getSelectedItem()).getId());
            request.setCaptcha(((EditText) findViewById(R.id.captcha)).getText().toString());
            // Pairs the captcha answer with the cookies of the task that fetched the image now
            // shown.
            request.setCookie(captchaTask.getCookies());

            // The two strings supply the progress dialog's title and message.
            UnresolvedEntrySendRequestTask unresolvedEntrySendRequestTask = new UnresolvedEntrySendRequestTask(
                this,
                request,
                getString(R.string.progress_dialog_title),
                getString(R.string.progress_dialog_message)
            );

            unresolvedEntrySendRequestTask.execute();
        }
    }

    public void updateCaptcha(View btn) {
        // A new task is built on every call and replaces the field, so an earlier task's cookies
        // are no longer used by sendRequest.
        captchaTask = new CaptchaTask(
            findViewById(R.id.captcha_progress_layout),
            findViewById(R.id.captcha_layout),
            findViewById(R.id.captcha_progress),
            findViewById(R.id.captcha_image),
            findViewById(R.id.update_captcha),
            FORM_URL
        );

        captchaTask.execute();
    }

    private boolean validate() {
        // All three checks run even after one fails, so every empty field shows its error at once.
        // Because isEmpty is used, text made only of spaces counts as filled.
        boolean isValid = true;

        if (((EditText) findViewById(R.id.lastname)).getText().toString().isEmpty()) {
            isValid = false;
            ((EditText) findViewById(R.id.lastname)).setError(getString(R.string.error_cannot_be_empty));
        }
        if (((EditText) findViewById(R.id.name)).getText().toString().isEmpty()) {
            isValid = false;
            ((EditText) findViewById(R.id.name)).setError(getString(R.string.error_cannot_be_empty));
        }
        if (((EditText) findViewById(R.id.doc_number)).getText().toString().isEmpty()) {
            isValid = false;
            ((EditText) findViewById(R.id.doc_number)).setError(getString(R.string.error_cannot_be_empty));
        }

        return isValid;
    }

    private void setSpinners() {
        // Any language outside AVAILABLE_LOCALES falls back to "ru". A region-tagged locale such as
        // "uz_UZ" gets the "uz" data.
        String currentLocale = getResources().getConfiguration().locale.getLanguage();

        if (currentLocale == null || currentLocale.isEmpty() || !AVAILABLE_LOCALES.contains(currentLocale)) {
            currentLocale = "ru";
        }

        // Each list is parsed with Gson from data/<language>/<name>.json into Entity objects. For
        // example, under tg the sex list comes from data/tg/sex.json.
        JSONResourceReader jsonResourceReader = new JSONResourceReader(getAssets(), "data/" + currentLocale + "/sex.json");
        List<Entity> sex = jsonResourceReader.constructUsingGson(new TypeToken<List<Entity>>(){}.getType());
        ArrayAdapter<Entity> dataAdapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1, sex);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(R.id.sex)).setAdapter(dataAdapter);

        jsonResourceReader = new JSONResourceReader(getAssets(), "data/" + currentLocale + "/countries.json");
        List<Entity> countries = jsonResourceReader.constructUsingGson(new TypeToken<List<Entity>>(){}.getType());
        dataAdapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1, countries);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(R.id.citizenship)).setAdapter(dataAdapter);

        jsonResourceReader = new JSONResourceReader(getAssets(), "data/" + currentLocale + "/doctypes.json");
        List<Entity> docTypes = jsonResourceReader.constructUsingGson(new TypeToken<List<Entity>>(){}.getType());
        dataAdapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1, docTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(R.id.doc_type)).setAdapter(dataAdapter);

        // Issuers reuse countries.json, which is read again into a separate list with its own
        // adapter for the doc_issuer spinner.
        jsonResourceReader = new JSONResourceReader(getAssets(), "data/" + currentLocale + "/countries.json");
        List<Entity> issuers = jsonResourceReader.constructUsingGson(new TypeToken<List<Entity>>(){}.getType());
        dataAdapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1, issuers);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)findViewById(R.id.doc_issuer)).setAdapter(dataAdapter);
    }
    
    /**
     * Appends a red * after the label's current text, so "Name" becomes "Name*" with only the star
     * coloured. Each call adds another star, so onCreate calls it once per label.
     */
    private void setRequiredAsterisk(TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(tv.getText());
        int start = ssb.length();
        ssb.append("*");
        int end = ssb.length();
        ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);

    }
}
