/*
 * Builds a form that collects document and blank series and numbers, a passport number, a captcha
 * answer and a response type chosen from a spinner, and submits them as a WorkPermitRequest.
 * onCreate sets a custom action bar, fills the spinner from a locale-specific JSON asset, starts
 * loading a captcha and marks required labels with a red asterisk. sendRequest checks the required
 * fields, reads every input plus the cookies of the current CaptchaTask, and runs a
 * WorkPermitSendRequestTask. The captchaTask field is shared: updateCaptcha replaces it and
 * sendRequest reads it, so a captcha load must have started first, which onCreate ensures.
 */
package com.fennotia.migrant;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fennotia.migrant.entities.Entity;
import com.fennotia.migrant.json.JSONResourceReader;
import com.fennotia.migrant.requests.WorkPermitRequest;
import com.fennotia.migrant.tasks.CaptchaTask;
import com.fennotia.migrant.tasks.WorkPermitSendRequestTask;

import java.util.Arrays;
import java.util.List;

public class WorkPermitFormActivity extends ActionBarActivity  {
	/**
	 * Matched against the locale's language alone, so a device set to "en_US" gets the "en" data.
	 */
	private static List<String> AVAILABLE_LOCALES = Arrays.asList("en", "ru", "tg", "uz");
	/**
	 * Assigned in openFennoTiaInfo when the listener is attached.
	 */
	ImageButton imageButton;
	/**
	 * Passed as the last constructor argument to each CaptchaTask built in updateCaptcha.
	 */
	private final String FORM_URL = "info-patent";
	/**
	 * Stays null until updateCaptcha runs and is replaced on every refresh, so sendRequest always
	 * reads the task created most recently.
	 */
	private CaptchaTask captchaTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup action bar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The custom view holds action_bar_title, which is looked up through the activity before
		// setContentView, and again later by the spinner listener.
		getSupportActionBar().setCustomView(R.layout.abs_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView textViewTitle = (TextView) findViewById(R.id.action_bar_title);
		textViewTitle.setText(getString(R.string.title_activity_work_permit_form));

		// Must come before the spinner setup, the captcha load and the asterisk calls, because
		// they all find their views in this layout and would get null without it.
		setContentView(R.layout.activity_work_permit_form);
		setupResponseTypesSpinner();
		// The view argument is unused by updateCaptcha, so null is passed; this first load makes
		// captchaTask non-null before any submit.
		updateCaptcha(null);
		
		// Mark with asterisk required fields
		setRequiredAsterisk((TextView) findViewById(R.id.response_type_label));
		setRequiredAsterisk((TextView) findViewById(R.id.doc_series_label));
		setRequiredAsterisk((TextView) findViewById(R.id.doc_number_label));
		setRequiredAsterisk((TextView) findViewById(R.id.blank_series_label));
		setRequiredAsterisk((TextView) findViewById(R.id.blank_number_label));
		setRequiredAsterisk((TextView) findViewById(R.id.passport_number_label));
		setRequiredAsterisk((TextView) findViewById(R.id.captcha_label));
		
		openFennoTiaInfo();
	}

	public void openFennoTiaInfo() {
		imageButton = (ImageButton) findViewById(R.id.imageButton1);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), FennoTiaInfo.class);
				startActivityForResult(myIntent, 0);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_work_permit_form, menu);
		
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// Only the instruction item is handled here; everything else, including the up button
		// enabled in onCreate, goes to the superclass.
		switch (item.getItemId()) {
		case R.id.instruction:
			startActivity(new Intent(this, WorkPermitInstructionActivity.class));
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
	
		return result;
	}

	/**
	 * Sets spinner items and change action bar title on item set
	 * 
	 */
	private void setupResponseTypesSpinner() {
		Spinner responseTypesSpinner = (Spinner) findViewById(R.id.response_type);

		// Use the current locale, fall back to "ru" if there is no such locale among available
		String locale = getResources().getConfiguration().locale.getLanguage();
		// For example, "uz" is kept and reads data/uz/responsetypes.json, while "de" or an empty
		// language falls back to data/ru/responsetypes.json.
		if (null == locale || locale.isEmpty() || ! AVAILABLE_LOCALES.contains(locale)) {
			locale = "ru";
		}
		
		JSONResourceReader reader = new JSONResourceReader(getAssets(), "data/" + locale + "/responsetypes.json");
		// The anonymous TypeToken subclass keeps the generic List<Entity> type, so Gson builds
		// Entity objects rather than untyped maps.
		List<Entity> responseTypesList = reader.constructUsingGson(new TypeToken<List<Entity>>() {}.getType());
		// The adapter shows each Entity through its toString, which is the same text the selection
		// listener copies into the title.
		ArrayAdapter<Entity> spinnerArrayAdapter = new ArrayAdapter<Entity>(
				this, com.fennotia.migrant.R.layout.simple_list_item_1, responseTypesList);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		responseTypesSpinner.setAdapter(spinnerArrayAdapter);

		responseTypesSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						TextView textViewTitle = (TextView) findViewById(R.id.action_bar_title);
						// The custom title follows the selected response type's text.
						textViewTitle.setText(parent.getItemAtPosition(position).toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter) {
						getSupportActionBar().setTitle("");
					}

				});
	}
	
	/**
	 * Collect all attrs and start task to send request and parse response
	 * 
	 */
	public void sendRequest(View view) {
		// Nothing is built or sent when any required field is empty; validate has already marked
		// those fields.
		if (validate()) {
			WorkPermitRequest request = new WorkPermitRequest();
			// The selected spinner item is cast to Entity and only its id is sent.
			request.setResponseType(((Entity) ((Spinner) findViewById(R.id.response_type)).getSelectedItem()).getId());
			request.setDocSeries(((EditText) findViewById(R.id.doc_series)).getText().toString());
			request.setDocNumber(((EditText) findViewById(R.id.doc_number)).getText().toString());
			request.setBlankSeries(((EditText) findViewById(R.id.blank_series)).getText().toString());
			request.setBlankNumber(((EditText) findViewById(R.id.blank_number)).getText().toString());
			// vid is the one input read without a check, matching the absence of an asterisk for
			// it in onCreate.
			request.setVid(((EditText) findViewById(R.id.vid)).getText().toString());
			request.setPassportNumber(((EditText) findViewById(R.id.passport_number)).getText().toString());
			request.setCaptcha(((EditText) findViewById(R.id.captcha)).getText().toString());
			// Cookies come from the CaptchaTask built by the most recent updateCaptcha call.
			request.setCookie(captchaTask.getCookies());
			
			WorkPermitSendRequestTask workPermitSendRequestTask = new WorkPermitSendRequestTask(this, request,
					getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_message));
			// The task receives this activity, the request and the progress dialog title and
			// message.
			workPermitSendRequestTask.execute();
		}
	}
	
	/**
	 * Fill form inputs with predefined values for manual testing<br/>
	 * 
	 */
	private void fillForm() {
		// Get the widget reference from xml layout
		((EditText) findViewById(R.id.doc_series)).setText("67");
		((EditText) findViewById(R.id.doc_number)).setText("14005570");
	    ((EditText) findViewById(R.id.blank_series)).setText("PA");
	    ((EditText) findViewById(R.id.blank_number)).setText("2733158");
	    ((EditText) findViewById(R.id.passport_number)).setText("0428206");
	}
	
	/**
	 * Get captcha cookies and image from server and setup layout to show it<br/>
	 * 
	 */
	public void updateCaptcha(View view) {
		// A new CaptchaTask is built on every call and replaces the field, receiving the progress
		// layout, captcha layout, progress view, image, refresh button and FORM_URL.
		captchaTask = new CaptchaTask(findViewById(R.id.captcha_progress_layout),
				findViewById(R.id.captcha_layout),
				findViewById(R.id.captcha_progress),
				findViewById(R.id.captcha_image),
				findViewById(R.id.update_captcha),
				FORM_URL) ;
		captchaTask.execute();
	}
	
	
	/**
	 * Validate form fields for empty value<br/>
	 * 
	 * @return true if all required fields are filled out, otherwise false
	 */
	private boolean validate() { 
		// Every check runs without an early return, so all empty fields get their error at once;
		// with doc_series and captcha empty, both are marked and false is returned.
		boolean result = true;
		
		// Only a zero-length text fails; a value of a single space passes.
		if (((EditText) findViewById(R.id.doc_series)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.doc_series)).setError(getString(R.string.error_cannot_be_empty));
		}
		
		if (((EditText) findViewById(R.id.doc_number)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.doc_number)).setError(getString(R.string.error_cannot_be_empty));
		}
		
		if (((EditText) findViewById(R.id.blank_series)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.blank_series)).setError(getString(R.string.error_cannot_be_empty));
		}
		
		if (((EditText) findViewById(R.id.blank_number)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.blank_number)).setError(getString(R.string.error_cannot_be_empty));
		}
		
		if (((EditText) findViewById(R.id.passport_number)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.passport_number)).setError(getString(R.string.error_cannot_be_empty));
		}
		
		if (((EditText) findViewById(R.id.captcha)).getText().toString().isEmpty()) {
			result = false;
			((EditText) findViewById(R.id.captcha)).setError(getString(R.string.error_cannot_be_empty));
		}
	
		return result;
	}

	/**
	 * Append asterisk at the end of TextView to mark field as required<br/>
	 * 
	 */
	private void setRequiredAsterisk(TextView view) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(view.getText());
		// The length before the asterisk is the span start; for a label "Captcha" of length 7, the
		// span covers index 7 to 8, so only the "*" turns red.
		int ssbLength = ssb.length();
		ssb.append("*");
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the asterisk out of the red
		// colour.
		ssb.setSpan(new ForegroundColorSpan(Color.RED), ssbLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(ssb);
	}
}
