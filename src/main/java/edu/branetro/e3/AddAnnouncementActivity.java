/*
 * Lets a user write a course announcement (title, content, type, begin and end dates, notification
 * choice) and post it to the service. onCreate fills the two spinners, sets the begin date to
 * today and the end date to a computed default, and reads the login ticket, course id and account
 * id from the launching intent. onClick opens a date picker for either date field, or, for the add
 * button, checks that no field is empty and that the begin date is not after the end date before
 * starting AddAnnouncementTask. The spinner listener keeps bulType and notify in step with the
 * selections, and the task sends them with the typed text through HttpHelper, closing the screen
 * when Status is "0".
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One instance serves as click listener for the two date fields and the add button, and as
 * selection listener for both spinners, so each callback tells the sources apart by comparing the
 * passed view with the fields.
 */
public class AddAnnouncementActivity extends Activity implements
		OnClickListener, OnItemSelectedListener {

	EditText content;
	EditText name;
	EditText beginDate;
	EditText endDate;

	Spinner type;
	Spinner inform;

	/**
	 * Starts at "1" to match the spinner's first item, since onItemSelected stores position + 1.
	 */
	String bulType = "1";
	/**
	 * Starts at "0" to match the first notification item, since onItemSelected stores the position
	 * as is.
	 */
	String notify = "0";

	/**
	 * Compares dates written as "y-m-d" with integer parts. There must be at least three
	 * dash-separated numbers, or the parse or the array index throws. Each date becomes year*372 +
	 * month*31 + day, so "2013-9-1" gives 748836 + 279 + 1 = 749116. The result is -1, 0 or 1.
	 */
	public static int compareDate(String left, String right) {
		String[] dateLeft = left.split("-");
		String[] dateRight = right.split("-");

		int ly = Integer.parseInt(dateLeft[0]);
		int lm = Integer.parseInt(dateLeft[1]);
		int ld = Integer.parseInt(dateLeft[2]);

		int ry = Integer.parseInt(dateRight[0]);
		int rm = Integer.parseInt(dateRight[1]);
		int rd = Integer.parseInt(dateRight[2]);

		long dl = ly * 372 + lm * 31 + ld;
		long dr = ry * 372 + rm * 31 + rd;

		if (dl < dr) {
			return -1;
		} else if (dl > dr) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public void onClick(View v) {
		// The date fields are clickable text boxes; a tap opens a picker instead of relying on
		// typed dates, so the text stays in the y-m-d form compareDate parses.
		if (v.equals(beginDate)) {
			// The begin picker always opens on today's date, not on the date already in the field.
			DatePickerDialog dialog = new DatePickerDialog(
					AddAnnouncementActivity.this, new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, so 1 is added; no zero padding is
							// used, e.g. 5 March 2013 becomes "2013-3-5".
							beginDate.setText(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth);
						}

					}, Calendar.getInstance().get(Calendar.YEAR), Calendar
							.getInstance().get(Calendar.MONTH), Calendar
							.getInstance().get(Calendar.DAY_OF_MONTH));
			dialog.show();
		} else if (v.equals(endDate)) {
			final int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
			final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			int y = 0;
			int m = 0;
			int d = 0;
			// Default end date by current month: January and February give 28 February of this
			// year, March to July give 31 July, August to December give 28 February of next year.
			// For October 2013 the picker opens on 2014-2-28.
			if (currentMonth <= 2) {
				y = currentYear;
				m = 2;
				d = 28;
			} else if (currentMonth <= 7) {
				y = currentYear;
				m = 7;
				d = 31;
			} else {
				y = currentYear + 1;
				m = 2;
				d = 28;
			}

			DatePickerDialog dialog = new DatePickerDialog(
					AddAnnouncementActivity.this, new OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							endDate.setText(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth);
						}

					}, y, m - 1, d);
			dialog.show();
		} else if (v.equals(finish)) {
			String title = name.getText().toString();
			String begindatetext = beginDate.getText().toString();
			String enddatetext = endDate.getText().toString();
			String contentinput = content.getText().toString();

			// Every text field must be non-empty; the first failing check shows a toast and
			// returns without sending.
			if (title.equals("") || begindatetext.equals("")
					|| enddatetext.equals("") || contentinput.equals("")) {
				MyToast.makeText(AddAnnouncementActivity.this,
						getString(R.string.there_are_some_fields_havent_been_editted),
								Toast.LENGTH_SHORT).show();
				return;
			}

			// Equal dates compare as 0 and are allowed; only a begin date strictly after the end
			// date is rejected.
			if (compareDate(begindatetext, enddatetext) > 0) {
				MyToast.makeText(AddAnnouncementActivity.this,
						getString(R.string.begin_date_cannot_after_end_date),
						Toast.LENGTH_SHORT).show();
				return;
			}
			AddAnnouncementTask task = new AddAnnouncementTask();
			String[] s = new String[9];
			s[0] = loginTicket;
			s[1] = courseId;
			s[2] = accountId;
			s[3] = bulType;
			s[4] = title;
			// Newlines are turned into HTML line breaks for the service.
			s[5] = contentinput.replace("\n", "<br>");
			s[6] = begindatetext;
			s[7] = enddatetext;
			s[8] = notify;
			task.execute(s);
		}
	}

	/**
	 * Default shared preferences; only the "From" entry is read here.
	 */
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_announcement);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// "From" records which list the user came from; when it is the curriculum, the curriculum
		// title bar is used. A missing entry counts as the course list.
		if (preferences.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			((RelativeLayout) findViewById(R.id.titleBackground))
					.setBackgroundResource(R.drawable.curriculum_titlebar);
		}
		type = (Spinner) findViewById(R.id.type);
		String[] item = new String[2];
		// Position 0 is the newest type and position 1 the important type, giving bulType "1" and
		// "2".
		item[0] = getString(R.string.newest_announcement);
		item[1] = getString(R.string.important_announcement);
		type.setAdapter(new ArrayAdapter<String>(
				AddAnnouncementActivity.this,
				android.R.layout.simple_spinner_dropdown_item, item));
		type.setOnItemSelectedListener(AddAnnouncementActivity.this);

		name = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);

		beginDate = (EditText) findViewById(R.id.begindate);
		final int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Today's date in the same unpadded y-m-d form the pickers write.
		beginDate.setText(currentYear + "-" + currentMonth + "-"
				+ Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		int y = 0;
		int m = 0;
		int d = 0;
		// Same default end-date rule as in onClick, so the field and the end picker start on the
		// same date.
		if (currentMonth <= 2) {
			y = currentYear;
			m = 2;
			d = 28;
		} else if (currentMonth <= 7) {
			y = currentYear;
			m = 7;
			d = 31;
		} else {
			y = currentYear + 1;
			m = 2;
			d = 28;
		}
		endDate = (EditText) findViewById(R.id.enddate);
		endDate.setText(y + "-" + m + "-" + d);

		inform = (Spinner) findViewById(R.id.inform);
		String[] item2 = new String[3];
		// Position here becomes notify directly: 0, 1 or 2.
		item2[0] = getString(R.string.no_need_to_inform);
		item2[1] = getString(R.string.after_announce);
		item2[2] = getString(R.string.after_announcement_start);
		inform.setAdapter(new ArrayAdapter<String>(
				AddAnnouncementActivity.this,
				android.R.layout.simple_spinner_dropdown_item, item2));
		inform.setOnItemSelectedListener(AddAnnouncementActivity.this);

		finish = (Button) findViewById(R.id.add);
		// getStringExtra returns null for any extra the launching intent did not set.
		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		accountId = getIntent().getStringExtra("AccountId");

		beginDate.setOnClickListener(AddAnnouncementActivity.this);
		endDate.setOnClickListener(AddAnnouncementActivity.this);
		finish.setOnClickListener(AddAnnouncementActivity.this);

		// Created on the main thread in onCreate and passed with each HttpHelper request.
		handler = new Handler();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add_announcement, menu);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		if (arg0.equals(type)) {
			// Spinner position 0 or 1 maps to type "1" or "2".
			bulType = String.valueOf(arg2 + 1);
		} else if (arg0.equals(inform)) {
			notify = String.valueOf(arg2);
		}
	}

	/**
	 * Set from intent extras in onCreate and sent with every request.
	 */
	String loginTicket;
	String courseId;
	String accountId;
	Button finish;

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	class AddAnnouncementTask extends
			AsyncTask<String, String, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... args) {
			// The request values are read from the views and fields when the task runs.
			String ti = name.getText().toString();
			String bgd = beginDate.getText().toString();
			String ed = endDate.getText().toString();
			String co = content.getText().toString().replace("\n", "<br>");
			return HttpHelper.getMapFromServer(
					AddAnnouncementActivity.this,
					handler,
					"AddAnnouncement",
					"loginTicket",
					loginTicket,
					"courseId",
					courseId,
					"accountId",
					accountId,
					"bulType",
					bulType,
					"caption",
					ti,
					"content",
					co,
					"beginDate",
					bgd,
					"endDate",
					ed,
					"notify",
					notify);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// Status "0" means success: a toast is shown and the screen closes. Any other value
			// keeps the screen open with its input so it can be sent again.
			if ("0".equals(result.get("Status"))) {
				Toast.makeText(AddAnnouncementActivity.this,
						getString(R.string.successfully_added), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				MyToast.makeText(AddAnnouncementActivity.this,
						getString(R.string.unsuccessfully_added), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	Handler handler;

	/**
	 * Each item restarts its target screen with CLEAR_TOP and NEW_TASK, which removes the
	 * activities above an existing instance of that screen. Every item, including ones not matched
	 * here, reports as handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			i = new Intent(AddAnnouncementActivity.this, CourseDetailActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case R.id.back_to_course_list:
			// Goes back to the curriculum or the course list depending on the same "From"
			// preference as in onCreate.
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				i = new Intent(AddAnnouncementActivity.this, CurriculumActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				i = new Intent(AddAnnouncementActivity.this, CourseListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			break;
		case R.id.logout:
			i = new Intent(AddAnnouncementActivity.this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		}
		return true;
	}

	/**
	 * Shows or hides the layout's own progress bar; visibility takes a View constant such as
	 * View.VISIBLE or View.GONE.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}

}
