/*
 * Lets the user write a discussion topic for a course, choose its unit and forum, set a date range
 * and attach JPEG images, then sends it all to the service. onCreate fills in default dates and
 * starts GetBasicDataTask, which loads the unit and forum lists into shared fields and binds them
 * to the two spinners. onItemSelected then records the chosen unitId and forumId. Picked images
 * are read, Base64-encoded and queued in fileInformations. The finish button checks the form and
 * runs AddTopicTask; only if that succeeds does AttachFileTask upload the queue under the same
 * newTopicId, after which the activity closes.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class AddTopicActivity extends Activity implements OnClickListener, OnItemSelectedListener {
	String loginTicket;
	String courseId;
	String accountId;
	Handler handler;
	/**
	 * Filled by GetBasicDataTask; position i here matches item i of unitsList, and onItemSelected
	 * depends on that.
	 */
	ArrayList<HashMap<String, String>> units;
	String[] unitsList;
	ArrayList<HashMap<String, String>> forums;
	String[] forumsList;
	EditText topic;
	Spinner unit;
	Spinner forum;
	EditText beginDate;
	EditText endDate;
	EditText content;
	Button pickFile;
	Calendar calendar;
	Button finish;
	/**
	 * Both stay null until a spinner reports a selection, and the finish button refuses to submit
	 * while either is null.
	 */
	String unitId;
	String forumId;
	String newTopicId;
	/**
	 * Images waiting to be uploaded, in the order they were picked; AttachFileTask sends them in
	 * this order.
	 */
	ArrayList<FileInformation> fileInformations;
	LinearLayout files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_topic);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The same "From" preference picks the back target in onOptionsItemSelected; the default
		// counts as coming from the course list.
		if (settings.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
			((RelativeLayout) findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);

		topic = (EditText) findViewById(R.id.topic);
		unit = (Spinner) findViewById(R.id.unit);
		forum = (Spinner) findViewById(R.id.forum);
		beginDate = (EditText) findViewById(R.id.begindate);
		endDate = (EditText) findViewById(R.id.enddate);
		calendar = Calendar.getInstance();
		files = (LinearLayout) findViewById(R.id.files);

		// Calendar.MONTH is zero-based, hence the +1. Nothing is zero-padded, so 5 March 2024
		// gives "2024-3-5", the y-m-d form that compareDate splits on dashes.
		beginDate.setText(String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		// The default end date is the same day one month on; add() carries December into January.
		calendar.add(Calendar.MONTH, 1);
		endDate.setText(String.valueOf(calendar.get(Calendar.YEAR)) + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

		beginDate.setOnClickListener(this);
		endDate.setOnClickListener(this);
		content = (EditText) findViewById(R.id.content);
		pickFile = (Button) findViewById(R.id.pickfile);
		pickFile.setOnClickListener(this);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);

		loginTicket = this.getIntent().getStringExtra("LoginTicket");
		courseId = this.getIntent().getStringExtra("CourseId");
		accountId = this.getIntent().getStringExtra("AccountId");
		// Made once per activity, so the topic request and every attachment upload use the same
		// id, and a resubmit after a failure reuses it.
		newTopicId = UUID.randomUUID().toString();

		fileInformations = new ArrayList<FileInformation>();
		handler = new Handler();

		GetBasicDataTask task = new GetBasicDataTask();
		task.execute(loginTicket, courseId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_add_topic, menu);
		return true;
	}

	// Compares two "y-m-d" dates by a rough day count.
	public static int compareDate(String s1, String s2) {
		String[] t1 = s1.split("-");
		String[] t2 = s2.split("-");

		int year1 = Integer.parseInt(t1[0]);
		int month1 = Integer.parseInt(t1[1]);
		int date1 = Integer.parseInt(t1[2]);
		int year2 = Integer.parseInt(t2[0]);
		int month2 = Integer.parseInt(t2[1]);
		int date2 = Integer.parseInt(t2[2]);

		// Each date becomes a rough day count with every month taken as 31 days. For example,
		// "2024-3-5" gives 372*2024 + 31*3 + 5 = 753026. Both strings need three dash-separated
		// integers, or parsing throws. Equal dates return 0, so a topic may begin and end on the
		// same day.
		long d1 = 372 * year1 + 31 * month1 + date1;
		long d2 = 372 * year2 + 31 * month2 + date2;

		if (d1 < d2)
			return -1;
		else if (d1 == d2)
			return 0;
		else
			return 1;
	}

	/**
	 * Runs both list requests off the UI thread and leaves its results in the activity's fields,
	 * not in its return value, which is always null. onPostExecute then binds those arrays to the
	 * spinners on the UI thread.
	 */
	class GetBasicDataTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			units = HttpHelper.getListFromServer(AddTopicActivity.this, handler, "GetTopicUnitList", "TopicUnitData", "loginTicket", loginTicket, "courseId", courseId);

			// Keeps only the display names, one per entry in the same order, as the spinner items.
			unitsList = new String[units.size()];

			for (int i = 0; i < unitsList.length; i++) {
				unitsList[i] = units.get(i).get("UnitName");
			}

			forums = HttpHelper.getListFromServer(AddTopicActivity.this, handler, "GetTopicForumList", "TopicForumData", "loginTicket", loginTicket, "courseId", courseId);

			forumsList = new String[forums.size()];

			for (int i = 0; i < forumsList.length; i++) {
				forumsList[i] = forums.get(i).get("Caption");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			unit.setAdapter(new ArrayAdapter<String>(AddTopicActivity.this, android.R.layout.simple_spinner_dropdown_item, unitsList));
			unit.setOnItemSelectedListener(AddTopicActivity.this);
			forum.setAdapter(new ArrayAdapter<String>(AddTopicActivity.this, android.R.layout.simple_spinner_dropdown_item, forumsList));
			forum.setOnItemSelectedListener(AddTopicActivity.this);
			// Selects the forum whose ForumId matches the caller's extra; if none matches, the
			// spinner stays on its first item.
			String targetForumId = AddTopicActivity.this.getIntent().getStringExtra("ForumId");
			for (int t = 0; t < forums.size(); t++) {
				if (forums.get(t).get("ForumId").equals(targetForumId)) {
					forum.setSelection(t);
					break;
				}
			}
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	/**
	 * Sends the whole form as one "AddDiscussTopic" request. Newlines in the body become "<br>",
	 * so "a\nb" is sent as "a<br>b".
	 */
	class AddTopicTask extends AsyncTask<String, String, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... params) {

			String topicName = topic.getText().toString();
			String beginDate = AddTopicActivity.this.beginDate.getText().toString();
			String endDate = AddTopicActivity.this.endDate.getText().toString();
			String body = content.getText().toString();

			// The form fields are read here in the background thread, so the values sent are the
			// ones on screen when the task runs.
			return HttpHelper.getMapFromServer(AddTopicActivity.this, handler, "AddDiscussTopic", "loginTicket", loginTicket, "newTopicId", newTopicId, "courseId", courseId, "accountId", accountId,
					"unitId", unitId, "forumId", forumId, "beginDate", beginDate, "endDate", endDate, "topicName", topicName, "content", body.replace("\n", "<br>"));
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// Uploads start only after the service has stored the topic, so files go to a topic that
			// exists. Otherwise the form stays open so it can be submitted again.
			if ("true".equals(result.get("boolean"))) {
				new AttachFileTask().execute("");
			} else {
				setProgressBarIndeterminateVisibility(View.GONE);
				MyToast.makeText(AddTopicActivity.this, getString(R.string.unsuccessfully_added), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Uploads each queued image in turn and keeps one status per file; any nonzero status counts
	 * as a failure.
	 */
	class AttachFileTask extends AsyncTask<String, String, int[]> {

		@Override
		protected int[] doInBackground(String... params) {
			// With nothing queued the array is empty, so no toast shows and the activity just
			// closes.
			int[] status = new int[fileInformations.size()];

			for (int s = 0; s < status.length; s++) {
				status[s] = HttpHelper.uploadFile(courseId, newTopicId, accountId, "30", fileInformations.get(s).fileName, fileInformations.get(s).Base64, fileInformations.get(s).ext);
			}

			return status;
		}

		@Override
		protected void onPostExecute(int[] result) {
			setProgressBarIndeterminateVisibility(View.GONE);
			// The topic is stored, so the activity closes; any upload that failed is told first.
			for (int status : result) {
				if (status != 0) {
					MyToast.makeText(AddTopicActivity.this, getString(R.string.some_attachments_could_not_be_uploaded), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			finish();
		}
	}

	/**
	 * Request code that onActivityResult uses to recognise the file picker's answer.
	 */
	private static final int pick_file_request = 0;

	@Override
	public void onClick(View v) {
		if (v.equals(beginDate)) {
			// The picker opens on today's date, and the chosen date is written back in y-m-d form
			// with the zero-based month moved up by one.
			DatePickerDialog dialog = new DatePickerDialog(AddTopicActivity.this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					beginDate.setText(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
				}
			}, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

			dialog.show();
		} else if (v.equals(endDate)) {
			// Same as the begin date picker, but it fills the end date field and opens one month
			// on from the current month, like the default end date.
			DatePickerDialog dialog = new DatePickerDialog(AddTopicActivity.this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endDate.setText(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
				}
			}, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

			dialog.show();
		} else if (v.equals(pickFile)) {
			// Asks any app that can supply JPEG content; the choice comes back in onActivityResult
			// under pick_file_request.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/jpeg");
			startActivityForResult(intent, pick_file_request);
		} else if (v.equals(finish)) {
			String topicName = topic.getText().toString();
			String beginDate = this.beginDate.getText().toString();
			String endDate = this.endDate.getText().toString();
			String body = content.getText().toString();
			// Nothing is sent if any text field is empty or if either spinner has not yet set its
			// id.
			if (topicName.equals("") || beginDate.equals("") || endDate.equals("") || body.equals("") || unitId == null || forumId == null) {
				MyToast.makeText(this, getString(R.string.there_are_some_fields_havent_been_editted), Toast.LENGTH_SHORT).show();
				return;
			} else if (compareDate(beginDate, endDate) > 0) {
				MyToast.makeText(this, getString(R.string.begin_date_cannot_after_end_date), Toast.LENGTH_SHORT).show();
				return;
			}
			AddTopicTask task = new AddTopicTask();
			task.execute(loginTicket, newTopicId, courseId, accountId, unitId, forumId, beginDate, endDate, topicName, body.replace("\n", "<br>"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When no Intent comes back, nothing is added.
		if (data != null) {
			Uri uri = data.getData();
			switch (requestCode) {
			case pick_file_request:
				// Turns the returned content URI into a file path through the MediaStore DATA
				// column. If there is no cursor or the path is null, the pick is dropped without
				// notice.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					String filePath = cursor.getString(0);
					cursor.close();
					if (filePath != null) {
						File source = new File(filePath);
						String fileName = source.getName();

						try {
							FileInputStream fis = new FileInputStream(source);
							// Reads the whole file into one buffer the size of the file and
							// encodes it with Base64.DEFAULT, which puts line breaks into the
							// output.
							byte[] buffer = new byte[(int) source.length()];
							fis.read(buffer);
							fis.close();
							String base64 = new String(Base64.encode(buffer, Base64.DEFAULT));
							// The extension is always "jpg", matching the picker's type. The file
							// name is also listed in the files layout so the user can see what is
							// queued.
							fileInformations.add(new FileInformation(fileName, base64, "jpg"));
							TextView textView = new TextView(this);
							textView.setText(fileName);
							files.addView(textView);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * One queued attachment: the name shown and sent, the Base64 body and the extension passed to
	 * the upload.
	 */
	class FileInformation {
		public String fileName;
		public String Base64;
		public String ext;

		public FileInformation(String fileName, String Base64, String ext) {
			this.fileName = fileName;
			this.Base64 = Base64;
			this.ext = ext;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Each item starts its target activity with CLEAR_TOP and NEW_TASK, so an existing
		// instance is brought forward and the activities above it are cleared.
		case R.id.back_to_course_menu:
			Intent intent1 = new Intent(AddTopicActivity.this, CourseDetailActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				Intent intent = new Intent(AddTopicActivity.this, CurriculumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(AddTopicActivity.this, CourseListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			return true;
		case R.id.logout:
			Intent intent2 = new Intent(AddTopicActivity.this, MainActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			return true;
		default:
			break;
		}

		// Every item, known or not, is reported as handled.
		return true;
	}

	/**
	 * Shows or hides the layout's progress bar; the tasks pass View visibility constants, not a
	 * boolean.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Position arg2 indexes forums or units directly, because each spinner's adapter was built
		// from those lists in the same order. A unit stores its TreeNodeId and a forum stores its
		// ForumId.
		if (arg0.equals(forum)) {
			this.forumId = forums.get(arg2).get("ForumId");
		} else if (arg0.equals(unit)) {
			this.unitId = units.get(arg2).get("TreeNodeId");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
