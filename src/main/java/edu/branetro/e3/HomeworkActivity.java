/*
 * Shows one homework's details along with its attached and handed-up files, and opens a file after
 * downloading it. `onCreate` reads the IDs from the intent and runs `GetHwInfoTask`. That task
 * makes the attachment-list requests and the homework-info request in a single background call,
 * then fills the text views and binds a `FilesAdapter` to each file list that is not empty.
 * Tapping a file starts a `DownloadTask`, which saves the file under `MainActivity.appFolder` and
 * opens it with an `ACTION_VIEW` intent.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkActivity extends Activity {

	String loginTicket;
	String accountId;
	String hwkId;
	/**
	 * An empty string here makes `GetHwInfoTask` skip the handed-up file request.
	 */
	String hwkSubmitId;
	String courseId;

	Handler handler;

	TextView name;
	TextView unit;
	TextView content;
	TextView deadline;
	TextView way;
	ListView attachFileList;
	ListView handedUpFileList;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_homework);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.titleBackground);
			layout.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		name = (TextView) findViewById(R.id.name);
		unit = (TextView) findViewById(R.id.unit);
		content = (TextView) findViewById(R.id.content);
		deadline = (TextView) findViewById(R.id.deadline);
		way = (TextView) findViewById(R.id.way);
		attachFileList = (ListView) findViewById(R.id.attachfilelist);
		handedUpFileList = (ListView) findViewById(R.id.handedupfilelist);

		Intent intent = getIntent();
		loginTicket = intent.getStringExtra("LoginTicket");
		accountId = intent.getStringExtra("AccountId");
		hwkId = intent.getStringExtra("HomeworkId");
		hwkSubmitId = intent.getStringExtra("HwkSubmitId");
		courseId = intent.getStringExtra("CourseId");

		handler = new Handler();

		GetHwInfoTask task = new GetHwInfoTask();
		// The order matters: `doInBackground` reads `params[0..2]` as ticket, account and homework
		// ID for `GetHomeworkInfo`, while the attachment requests read the fields directly.
		task.execute(new String[] { loginTicket, accountId, hwkId });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_homework, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			intent = new Intent(this, CourseDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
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
		default:
			return true;
		}
	}

	public void setProgressBarIndeterminateVisibility(int flag) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(flag);

	}

	class GetHwInfoTask extends
			AsyncTask<String, String, HashMap<String, String>> {

		/**
		 * Set in `doInBackground` and read in `onPostExecute`; both lists are always assigned
		 * before the result is delivered.
		 */
		ArrayList<HashMap<String, String>> attachfiles;
		ArrayList<HashMap<String, String>> handedupfiles;

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			// The homework's own attachments are requested with `resId` = `hwkId` and `metaType`
			// 20, the same code `FilesAdapter` uses to label them.
			attachfiles = HttpHelper.getListFromServer(HomeworkActivity.this,
					handler, "GetAttachFileList", "AttachFileInfoData",
					new String[] { "loginTicket", loginTicket,
							"resId", hwkId, "metaType",
							"20",
							"courseId", courseId });
			if (!hwkSubmitId.equals("")) {
				handedupfiles = HttpHelper.getListFromServer(HomeworkActivity.this,
						handler, "GetAttachFileList", "AttachFileInfoData",
						new String[] { "loginTicket", loginTicket,
								"resId", hwkSubmitId, "metaType",
								"21",
								"courseId", courseId });
			} else {
				// An empty list, rather than null, lets the size check in `onPostExecute` simply
				// skip the handed-up list.
				handedupfiles = new ArrayList<HashMap<String, String>>();
			}
			// All three requests run one after another in this single background call, so the
			// progress bar covers the whole sequence.
			return HttpHelper.getMapFromServer(HomeworkActivity.this, handler,
					"GetHomeworkInfo", new String[] { "loginTicket",
							params[0], "accountId", params[1], "hwkId",
							params[2] });
		}

		@Override
		protected void onPostExecute(HashMap<String, String> resultTable) {
			name.setText(resultTable.get("DisplayName"));
			((TextView)findViewById(R.id.activityTitle)).setText(resultTable.get("DisplayName"));
			unit.setText(resultTable.get("UnitName"));
			// The two dates are joined with "~", e.g. "BeginDate~EndDate".
			deadline.setText(resultTable.get("BeginDate") + "~"
					+ resultTable.get("EndDate"));
			way.setText(resultTable.get("SubmitType"));
			// The content field is parsed as HTML, so its markup is rendered instead of shown as
			// raw tags.
			content.setText(Html.fromHtml(resultTable.get("Content")));
			// Each file list is made visible only when it has at least one row.
			if (attachfiles.size() > 0) {
				attachFileList.setVisibility(View.VISIBLE);
				FilesAdapter adapter = new FilesAdapter(attachfiles, 20);
				attachFileList.setAdapter(adapter);
				attachFileList.setOnItemClickListener(adapter);
			}
			if (handedupfiles.size() > 0) {
				handedUpFileList.setVisibility(View.VISIBLE);
				FilesAdapter adapter = new FilesAdapter(handedupfiles, 21);
				handedUpFileList.setAdapter(adapter);
				handedUpFileList.setOnItemClickListener(adapter);
			}
			setProgressBarIndeterminateVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

	}

	class FilesAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		ArrayList<HashMap<String, String>> files;
		// 20: homework attachments, 21: handed-up files
		int type;

		public FilesAdapter(ArrayList<HashMap<String, String>> files, int type) {
			this.files = files;
			this.type = type;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new `TextView` is built for every row and `convertView` is never reused.
			TextView textView = new TextView(HomeworkActivity.this);
			textView.setTextAppearance(HomeworkActivity.this,
					android.R.style.TextAppearance_Large);
			// `type` selects the label prefix and text color; any value other than 20 or 21 leaves
			// the row's text empty.
			switch (type) {
			case 20:
				textView.setText(getString(R.string.homework_attach_file)
						+ files.get(position).get("DisplayFileName"));
				textView.setTextColor(Color.BLUE);
				break;
			case 21:
				textView.setText(getString(R.string.handed_up_attach_file)
						+ files.get(position).get("DisplayFileName"));
				textView.setTextColor(Color.parseColor("#800080"));
				break;
			}
			return textView;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The download starts only when external storage is mounted; otherwise the tap does
			// nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String storge = MainActivity.appFolder;
				// `File.getName` keeps only the last path segment, so "dir/report.pdf" becomes
				// "report.pdf".
				String attachfileName = new File(files.get(position).get(
						"DisplayFileName")).getName();
				// "RealityFileName" is used as the source URL given to `downloadFile`.
				String attachUrl = files.get(position).get("RealityFileName");
				String contentType = files.get(position).get("MimeType");
				// The server's MIME type is passed in as the fallback for opening the file.
				DownloadTask task = new DownloadTask(contentType);
				task.execute(new String[] { attachUrl, storge, attachfileName });
			}
		}
	}

	class DownloadTask extends AsyncTask<String, String, String> {

		ProgressDialog pd;
		String mimeType;

		public DownloadTask(String contentType) {
			mimeType = contentType;
			// The dialog is built here on the UI thread, since the task is created from a click
			// handler.
			pd = new ProgressDialog(HomeworkActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// Returns the saved file's path, which `onPostExecute` uses to open the file.
			return HttpHelper.downloadFile(params[0], params[1], params[2]);

		}

		@Override
		protected void onPostExecute(String fileName) {
			pd.dismiss();
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The extension is the text after the last dot, e.g. "report.pdf" gives "pdf";
				// with no dot, `lastIndexOf` returns -1 and the whole name is used.
				String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
				// Replaces the type passed to the constructor with one looked up from the
				// extension; an unknown extension keeps the server's type.
				if (MimeTypeMap.getSingleton().hasExtension(extension))
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(new File(fileName)),
						mimeType);
				// Any exception in this block, including no installed app that can handle the
				// intent, ends in the toast below.
				startActivity(intent);
			} catch (Exception e) {
				MyToast.makeText(
						HomeworkActivity.this,
						HomeworkActivity.this.getString(R.string.there_is_no_application_can_open_this_file),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

	}

}
