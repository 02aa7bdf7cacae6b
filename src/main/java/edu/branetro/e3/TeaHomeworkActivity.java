/*
 * Shows a teacher's view of one homework assignment in two tabs, one for students who have not
 * submitted and one for students who have. onCreate reads the login ticket and the course,
 * homework and account ids from the launching intent, builds both tabs, and starts
 * GetHomeworkDataTask. That task runs three HttpHelper requests off the UI thread, stores the
 * results in activity fields, and then fills both tabs on the UI thread. Tapping a submitted
 * student opens HomeworkSubmittedFilesActivity, and the options menu jumps back to other screens.
 */
package edu.branetro.e3;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TeaHomeworkActivity extends TabActivity {
	/**
	 * Copied from the intent extras in onCreate and reused for every server request and every
	 * intent this activity starts.
	 */
	String loginTicket;
	String courseId;
	String hwkId;
	String accountId;

	TabHost tabHost;
	Handler handler;
	/**
	 * Written by GetHomeworkDataTask.doInBackground and read only afterwards in onPostExecute, so
	 * they stay null until the task finishes.
	 */
	HashMap<String, String> homeworkInfo;
	ArrayList<HashMap<String, String>> nosubmitStudents;
	ArrayList<HashMap<String, String>> submitStudents;

	/**
	 * Both tab containers hold views with the same ids, so after onPostExecute these fields point
	 * at the views of the not-submitted tab, which is filled second.
	 */
	TextView name;
	TextView unit;
	TextView deadline;
	WebView description;
	TextView way;
	ListView nosubmitStudentList;
	ListView submitStudentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tea_homework);
		// If "From" is missing, the default fromCourseList applies, so only a stored
		// fromCurriculum swaps in the curriculum title bar.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			((RelativeLayout) findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		/* get info from intent */
		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		hwkId = getIntent().getStringExtra("HomeworkId");
		accountId = getIntent().getStringExtra("AccountId");
		// Created here on the main thread and handed to every HttpHelper call made from the
		// background task.
		handler = new Handler();
		tabHost = getTabHost();

		/* make tabs */
		LinearLayout nosubmitLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView) nosubmitLayout.findViewById(R.id.tabText)).setText(getString(R.string.not_submitted_student));
		LinearLayout submitLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView) submitLayout.findViewById(R.id.tabText)).setText(getString(R.string.submitted_student));

		// The not-submitted tab is added first, so TabHost shows it when the screen opens.
		tabHost.addTab(tabHost.newTabSpec("nosubmit").setIndicator(nosubmitLayout).setContent(R.id.nosubmitlist));
		tabHost.addTab(tabHost.newTabSpec("submit").setIndicator(submitLayout).setContent(R.id.submitlist));

		// doInBackground never reads these arguments; it uses the activity fields set just above.
		new GetHomeworkDataTask().execute(loginTicket, courseId, accountId, hwkId);
	}

	class GetHomeworkDataTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		@Override
		protected void onPreExecute() {
			// The int View.VISIBLE selects this class's own overload at the bottom of the file,
			// which shows the layout's ProgressBar.
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
			// The three requests run one after another. listType "0" fills nosubmitStudents and
			// "1" fills submitStudents, and both lists are read from the "SubmitData" element.
			homeworkInfo = HttpHelper.getMapFromServer(TeaHomeworkActivity.this, handler, "GetHomeworkInfo",
					"loginTicket", loginTicket, "accountId", accountId, "hwkId", hwkId);
			nosubmitStudents = HttpHelper.getListFromServer(TeaHomeworkActivity.this, handler,
					"GetHwkSubmitList", "SubmitData", "loginTicket", loginTicket, "courseId", courseId,
					"hwkId", hwkId, "listType", "0");
			submitStudents = HttpHelper.getListFromServer(TeaHomeworkActivity.this, handler,
					"GetHwkSubmitList", "SubmitData", "loginTicket", loginTicket, "courseId", courseId,
					"hwkId", hwkId, "listType", "1");
			// The results live in the fields, so the returned value is null and onPostExecute
			// ignores it.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			/* submitted student tab */
			final View submitLayout = findViewById(R.id.submitlist);

			name = (TextView) submitLayout.findViewById(R.id.name);
			name.setText(homeworkInfo.get("DisplayName"));

			unit = (TextView) submitLayout.findViewById(R.id.unit);
			unit.setText(homeworkInfo.get("UnitName"));

			description = (WebView) submitLayout.findViewById(R.id.decription);
			// With a null base URL, the HTML in "Content" is rendered as-is in the WebView.
			description.loadDataWithBaseURL(null, homeworkInfo.get("Content"), "text/html", "UTF-8", null);

			deadline = (TextView) submitLayout.findViewById(R.id.deadline);
			// Joins the two values with "~", so BeginDate "A" and EndDate "B" show as "A~B". A
			// missing key shows as the word null, because Java string concatenation turns null
			// into "null".
			deadline.setText(homeworkInfo.get("BeginDate") + "~" + homeworkInfo.get("EndDate"));
			
			way = (TextView) submitLayout.findViewById(R.id.way);
			way.setText(homeworkInfo.get("SubmitType"));
			
			LinearLayout studentList = (LinearLayout)submitLayout.findViewById(R.id.studentlist);
			for (int i = 0 ; i < submitStudents.size() ; i++) {
				LinearLayout submitStudent = (LinearLayout) getLayoutInflater().inflate(
						R.layout.submit_student_list_item, null);
				// A final copy of the loop counter, so each click listener keeps its own row
				// position.
				final int index = i;
				
				((TextView) submitStudent.findViewById(R.id.name)).setText(
						Html.fromHtml(submitStudents.get(i).get("Submiter")));
				((TextView) submitStudent.findViewById(R.id.submittime))
						.append(submitStudents.get(i).get("SubmitTime"));

				// Opens the submitted files for this row, passing its HwkSubmitId.
				submitStudent.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(TeaHomeworkActivity.this, HomeworkSubmittedFilesActivity.class);
						intent.putExtra("LoginTicket", loginTicket);
						intent.putExtra("CourseId", courseId);
						intent.putExtra("HwkSubmitId", submitStudents.get(index).get("HwkSubmitId"));
						startActivity(intent);
					}
				});

				// Rows go straight into a LinearLayout, so every row is inflated at once and none
				// are recycled.
				studentList.addView(submitStudent);
			}
			
			/* no submit student tab */
			final View nosubmitLayout = findViewById(R.id.nosubmitlist);

			name = (TextView) nosubmitLayout.findViewById(R.id.name);
			name.setText(homeworkInfo.get("DisplayName"));

			unit = (TextView) nosubmitLayout.findViewById(R.id.unit);
			unit.setText(homeworkInfo.get("UnitName"));

			description = (WebView) nosubmitLayout.findViewById(R.id.decription);
			description.loadDataWithBaseURL(null, homeworkInfo.get("Content"), "text/html", "UTF-8", null);

			deadline = (TextView) nosubmitLayout.findViewById(R.id.deadline);
			deadline.setText(homeworkInfo.get("BeginDate") + "~" + homeworkInfo.get("EndDate"));

			way = (TextView) nosubmitLayout.findViewById(R.id.way);
			way.setText(homeworkInfo.get("SubmitType"));
			
			LinearLayout studentList2 = (LinearLayout)nosubmitLayout.findViewById(R.id.studentlist);
			// Rows here get no click listener, so tapping a student who has not submitted does
			// nothing.
			for (int i = 0 ; i < nosubmitStudents.size() ; i++) {
				LinearLayout nosubmitStudent = (LinearLayout) getLayoutInflater().inflate(
						R.layout.nosubmit_student_list_item, null);
				
				((TextView) nosubmitStudent.findViewById(R.id.name)).setText(
						Html.fromHtml(nosubmitStudents.get(i).get("Submiter")));

				studentList2.addView(nosubmitStudent);
			}
			
			/* hide progress bar */
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	/**
	 * A list adapter for the same student maps. On an empty list it shows one red message row
	 * instead of student rows.
	 */
	class StudentListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		ArrayList<HashMap<String, String>> students;
		boolean submit;
		boolean noStudents;

		public StudentListAdapter(ArrayList<HashMap<String, String>> students, boolean submit) {
			this.students = students;
			this.submit = submit;

			// Checked before the placeholder is added, so noStudents stays true even though the
			// list then holds one entry.
			noStudents = students.size() == 0;
			if (noStudents) {
				HashMap<String, String> map = new HashMap<String, String>();
				if (submit)
					map.put("Title", getString(R.string.there_is_no_submitted_student));
				else
					map.put("Title", getString(R.string.there_is_no_unsubmitted_student));
				// Adds to the caller's own list, so getCount returns 1 for an empty input and the
				// list passed in is no longer empty.
				students.add(map);
			}
		}

		public int getCount() {
			return students.size();
		}

		public Object getItem(int position) {
			return students.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			// Both branches build the same empty-message view and differ only in the row layout
			// and in whether a submit time is shown.
			if (submit) {
				if (noStudents) {
					TextView tempView = new TextView(TeaHomeworkActivity.this);
					tempView.setTextAppearance(TeaHomeworkActivity.this, android.R.style.TextAppearance_Large);
					tempView.setTextColor(Color.RED);
					tempView.setText(students.get(0).get("Title"));
					tempView.setGravity(Gravity.CENTER_VERTICAL);
					tempView.setTextSize(25);
					// Width wraps the text, and height is fixed at 150 pixels.
					tempView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT, 150));
					return tempView;
				} else {
					LinearLayout submitStudent = (LinearLayout) getLayoutInflater().inflate(
							R.layout.submit_student_list_item, null);
					((TextView) submitStudent.findViewById(R.id.name)).setText(Html.fromHtml(students.get(position).get(
							"Submiter")));
					((TextView) submitStudent.findViewById(R.id.submittime)).append(students.get(position).get(
							"SubmitTime"));
					result = submitStudent;
				}
			} else {
				if (noStudents) {
					TextView tempView = new TextView(TeaHomeworkActivity.this);
					tempView.setTextAppearance(TeaHomeworkActivity.this, android.R.style.TextAppearance_Large);
					tempView.setTextColor(Color.RED);
					tempView.setText(students.get(0).get("Title"));
					tempView.setGravity(Gravity.CENTER_VERTICAL);
					tempView.setTextSize(25);
					tempView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT, 150));
					return tempView;
				} else {
					LinearLayout nosubmitStudent = (LinearLayout) getLayoutInflater().inflate(
							R.layout.nosubmit_student_list_item, null);
					((TextView) nosubmitStudent.findViewById(R.id.name)).setText(Html.fromHtml(students.get(position)
							.get("Submiter")));
					result = nosubmitStudent;
				}
			}

			return result;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Only submitted lists react to taps. This path passes "HwkId" from the row, whereas
			// the tab rows pass "HwkSubmitId".
			if (submit) {
				Intent intent = new Intent(TeaHomeworkActivity.this, HomeworkSubmittedFilesActivity.class);
				intent.putExtra("LoginTicket", loginTicket);
				intent.putExtra("CourseId", courseId);
				intent.putExtra("HwkId", students.get(pos).get("HwkId"));
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_tea_homework, menu);
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.back_to_course_menu:
				Intent intent = new Intent(this, CourseDetailActivity.class);
				// CLEAR_TOP removes the activities above an existing CourseDetailActivity in the
				// task and brings it to the front.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			case R.id.back_to_course_list:
				// Uses the same "From" preference check as onCreate, so the return target matches
				// the title bar style.
				if (PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
					intent = new Intent(this, CurriculumActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					intent = new Intent(this, CourseListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				return true;
			case R.id.logout:
				intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
		}
		// Items not matched above are also reported as handled.
		return true;
	}

	/**
	 * This takes an int, unlike Activity's boolean version, so it overloads rather than overrides
	 * it. It needs R.id.progressBar in the current layout.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);
	}
}
