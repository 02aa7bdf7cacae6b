/*
 * Builds and sends a course mail. onCreate wires the form, reads ticket, course, role and account
 * from the Intent, and starts GetFromTask. That task loads the teacher, student and TA member
 * lists, flattens them into members with two parallel checkbox arrays, and puts the user's display
 * name in the sender field. Tapping To or Cc opens a multi-choice dialog over members, and
 * confirming rebuilds the visible recipients and the matching address list by mapping each index
 * back into its source list. Send checks the required fields, joins the addresses with semicolons
 * and runs SendMailTask, which toasts the server's reply and closes the screen.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

public class SendMailActivity extends Activity implements OnClickListener {
	String accountId;
	/**
	 * This holds one Cc flag per entry of members, in the same order. It stays null until
	 * GetFromTask creates it.
	 */
	boolean[] ccsChecks;
	/**
	 * These are the addresses of the checked Cc entries, in members order. They are rebuilt on
	 * each confirmed dialog.
	 */
	ArrayList<String> ccsMail;
	EditText copies;
	String courseId;
	EditText from;
	Handler handler;
	String loginTicket;
	/**
	 * Display names in the order teachers, then students, then TAs; the two check arrays share
	 * these indexes.
	 */
	String[] members;
	EditText others;
	EditText problems;
	Button send;
	ArrayList<HashMap<String, String>> students;
	int studentsSize;
	EditText subject;
	ArrayList<HashMap<String, String>> tas;
	int tasSize;
	ArrayList<HashMap<String, String>> teachers;
	/**
	 * The three sizes are the offsets that turn a members index back into an index in teachers,
	 * students or tas.
	 */
	int teachersSize;
	EditText to;
	boolean[] tosChecks;
	ArrayList<String> tosMail;
	/**
	 * After onCreate this holds "1" for a student and "0" for any other role.
	 */
	String userRole;

	@Override
	public void onClick(View v) {
		if (v.equals(send)) {
			// At least one To recipient, a subject and a body are required. Cc and the others
			// field may be empty.
			if (tosMail.size() == 0 || subject.getText().toString().equals("")
					|| problems.getText().toString().equals("")) {
				MyToast.makeText(SendMailActivity.this,
						getString(R.string.there_are_some_fields_havent_been_editted), Toast.LENGTH_SHORT).show();
				return;
			}

			StringBuffer tos = new StringBuffer();
			// Each address is followed by a semicolon, so addresses x and y give "x;y;".
			for (int i = 0; i < tosMail.size(); i++) {
				tos.append(tosMail.get(i) + ";");
			}

			StringBuffer ccs = new StringBuffer();
			for (int i = 0; i < ccsMail.size(); i++) {
				ccs.append(ccsMail.get(i) + ";");
			}

			// The nine values are passed in the order SendMailTask reads them as params[0] to
			// params[8], with accountId used as the "from" value.
			new SendMailTask().execute(loginTicket, accountId, tos.toString(), ccs.toString(), others.getText()
					.toString(), subject.getText().toString(), problems.getText().toString(), courseId, userRole);
		} else if (v.equals(to)) {
			// The dialog cannot open until GetFromTask has created the check arrays.
			if (tosChecks == null) {
				return;
			}

			// The dialog edits a copy, so Cancel leaves tosChecks unchanged. Only the positive
			// button copies the choices back.
			final boolean[] checks = new boolean[tosChecks.length];

			for (int i = 0; i < checks.length; i++) {
				checks[i] = tosChecks[i];
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The listener is empty because the dialog itself toggles the entries of the checks
			// array it was given.
			builder.setMultiChoiceItems(members, checks, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			});
			builder.setPositiveButton(getString(R.string.enter), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < tosChecks.length; i++) {
						tosChecks[i] = checks[i];
					}
					// The text and tosMail are rebuilt from scratch, so unchecked people drop out
					// instead of accumulating.
					to.setText("");
					tosMail.clear();
					for (int i = 0; i < tosChecks.length; i++) {
						if (tosChecks[i]) {
							to.append(members[i] + ";");
							// Example with 2 teachers, 30 students and 1 TA: indexes 0 to 1 are
							// teachers, index 5 maps to students 3, and index 32 maps to tas 0.
							if (i < teachersSize) {
								tosMail.add(teachers.get(i).get(
										"EMail"));
							} else if (i >= teachersSize && i < teachersSize + studentsSize) {
								int index = i - teachersSize;
								tosMail.add(students.get(index).get(
										"EMail"));
							} else if (i >= teachersSize + studentsSize) {
								int index = i - teachersSize - studentsSize;
								tosMail.add(tas.get(index).get(
										"EMail"));
							}
						}
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.show();
		} else if (v.equals(copies)) {
			if (ccsChecks == null) {
				return;
			}

			// This is a copy for the same reason as in the To branch: Cancel must keep the current
			// Cc choices.
			final boolean[] checks = ccsChecks.clone();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMultiChoiceItems(members, checks, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			});
			builder.setPositiveButton(getString(R.string.enter), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This replaces the array with a fresh clone rather than copying element by
					// element, which has the same effect for later dialogs.
					ccsChecks = checks.clone();
					copies.setText("");
					ccsMail.clear();
					for (int i = 0; i < ccsChecks.length; i++) {
						if (ccsChecks[i]) {
							copies.append(members[i] + ";");
							if (i < teachersSize) {
								ccsMail.add(teachers.get(i).get(
										"EMail"));
							} else if (i >= teachersSize && i < teachersSize + studentsSize) {
								int index = i - teachersSize;
								ccsMail.add(students.get(index).get(
										"EMail"));
							} else if (i >= teachersSize + studentsSize) {
								int index = i - teachersSize - studentsSize;
								ccsMail.add(tas.get(index).get(
										"EMail"));
							}
						}
					}

				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_send_mail);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
		if (from == LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout titleBackground = (RelativeLayout) findViewById(R.id.titleBackground);
			titleBackground.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		// The field needs this. because the local int from above shadows it.
		this.from = (EditText) findViewById(R.id.from);

		to = (EditText) findViewById(R.id.to);
		to.setOnClickListener(this);

		copies = (EditText) findViewById(R.id.copies);
		copies.setOnClickListener(this);

		others = (EditText) findViewById(R.id.others);

		subject = (EditText) findViewById(R.id.subject);

		problems = (EditText) findViewById(R.id.problems);

		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);

		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		userRole = getIntent().getStringExtra("UserRole");
		// The Intent's role is converted to the value sent as userRole with the mail.
		userRole = userRole.equals("stu") ? "1" : "0";
		accountId = getIntent().getStringExtra("AccountId");

		// The lists are created here so the Send check can read tosMail before any dialog has run.
		tosMail = new ArrayList<String>();
		ccsMail = new ArrayList<String>();

		handler = new Handler();

		// The member requests read the loginTicket and courseId fields; only the personal-data
		// request uses these params.
		new GetFromTask().execute(loginTicket, accountId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_send_mail, menu);
		// The back-to-course-menu item is removed from this screen's menu.
		menu.removeItem(R.id.back_to_course_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			intent = new Intent(SendMailActivity.this, CourseDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.back_to_course_list:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The same "From" preference as in onCreate picks the curriculum or the course list.
			int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
			if (from == LoginiNCTUActivity.fromCurriculum) {
				intent = new Intent(SendMailActivity.this, CurriculumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				intent = new Intent(SendMailActivity.this, CourseListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.logout:
			intent = new Intent(SendMailActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
		return true;
	}

	public void setProgressBarIndeterminateVisibility(int visibility) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);
	}

	class GetFromTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// The three requests run one after another on the worker thread. The fields they fill
			// are later read on the UI thread by the dialogs and the send path.
			teachers = HttpHelper.getListFromServer(SendMailActivity.this, handler, "GetMemberList", "AccountData",
					"loginTicket", loginTicket, "courseId", courseId, "role", "tea");
			students = HttpHelper.getListFromServer(SendMailActivity.this, handler, "GetMemberList", "AccountData",
					"loginTicket", loginTicket, "courseId", courseId, "role", "stu");
			tas = HttpHelper.getListFromServer(SendMailActivity.this, handler, "GetMemberList", "AccountData",
					"loginTicket", loginTicket, "courseId", courseId, "role", "ta");
			teachersSize = teachers.size();
			studentsSize = students.size();
			tasSize = tas.size();

			// All three arrays get the same total length, so one index addresses a name and both
			// of its flags.
			members = new String[teachersSize + studentsSize + tasSize];
			tosChecks = new boolean[teachersSize + studentsSize + tasSize];
			ccsChecks = new boolean[teachersSize + studentsSize + tasSize];

			// members holds teachers first, then students, then TAs
			for (int i = 0; i < teachersSize; i++) {
				members[i] = teachers.get(i).get("Name");
			}

			for (int i = 0; i < studentsSize; i++) {
				members[i + teachersSize] = students.get(i).get("Name");
			}

			for (int i = 0; i < tasSize; i++) {
				members[i + teachersSize + studentsSize] = tas.get(i).get("Name");
			}

			// A separate request fetches the signed-in account's data, and only its "DisplayName"
			// is used as the sender text.
			HashMap<String, String> hashMap = HttpHelper.getMapFromServer(SendMailActivity.this, handler, "GetPersonalData", "loginTicket",
					params[0], "accountId", params[1]);

			return hashMap.get("DisplayName");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The sender field gets the display name, while the mail itself is sent with accountId
			// as "from".
			from.setText(result);

			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	class SendMailTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// No progress bar is shown while sending.
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> key_value = HttpHelper.getMapFromServer(SendMailActivity.this, handler,
					"SendMail", "loginTicket", params[0], "from", params[1], "to", params[2], "cc", params[3],
					"other", params[4], "subject", params[5], "content", params[6], "courseId", params[7], "userRole",
					params[8]);
			// The reply's "Description" entry is the message the user sees in the toast.
			return key_value.get("Description");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			MyToast.makeText(SendMailActivity.this, result, Toast.LENGTH_LONG).show();
			// The screen closes after the toast whatever the reply says.
			finish();
		}

	}

}
