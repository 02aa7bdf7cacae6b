/*
 * Shows the attachments submitted for one homework and opens the one the user taps. onCreate reads
 * the login ticket, submission id and course id from the launching intent, then starts
 * GetFileListTask to fetch the file list in the background. When the list arrives, it goes into a
 * FilesAdapter, which acts as both the list's adapter and its click listener. A click starts a
 * DownloadTask, which saves the file and passes the saved path to a viewer through an ACTION_VIEW
 * intent. The options menu jumps back to earlier screens with the stack above them cleared.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkSubmittedFilesActivity extends Activity {
	
	/**
	 * Sent as the metaType field of every file-list request from this screen.
	 */
	static final String metaType = "21";
	/**
	 * Created in onCreate before the list task starts and handed to HttpHelper.getListFromServer.
	 */
	Handler handler;
	ListView fileList;
	String loginTicket;
	String resId;
	String courseId;

	/**
	 * Must be executed with three strings in this order: server file name, target folder, name to
	 * save under.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		
		String mimeType;
		
		/**
		 * Shown in onPreExecute and dismissed when the download returns, whether or not it worked.
		 */
		ProgressDialog pd;
		
		public DownloadTask(String mimeType) {
			this.mimeType = mimeType;
			pd = new ProgressDialog(HomeworkSubmittedFilesActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}
		
		@Override
		protected String doInBackground(String... params) {
			return HttpHelper.downloadFile(params[0], params[1], params[2]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// Any failure here, such as a null path reaching lastIndexOf or no activity able to
			// handle the intent, falls through to the toast below.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Takes everything after the last dot, so "report.final.pdf" gives "pdf"; with no
				// dot, lastIndexOf returns -1, the start becomes 0, and the whole name is used.
				String extension = result.substring(result.lastIndexOf(".")+1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// A known extension overwrites the MIME type passed to the constructor; an unknown
				// one keeps the server's type.
				if (mime.hasExtension(extension))
					mimeType = mime.getMimeTypeFromExtension(extension);
				i.setDataAndType(Uri.fromFile(new File(result)), mimeType);
				startActivity(i);
			} catch (Exception e) {
				MyToast.makeText(
						HomeworkSubmittedFilesActivity.this,
						getString(R.string.there_is_no_application_can_open_this_file),
						Toast.LENGTH_SHORT)
						.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			pd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
		}
	}
	
	/**
	 * Each row is a server map with keys such as DisplayFileName, RealityFileName and MimeType;
	 * the same list backs both display and clicks, so one position always means one file.
	 */
	class FilesAdapter extends BaseAdapter implements OnItemClickListener {
		
		ArrayList<HashMap<String, String>> files;

		public FilesAdapter(ArrayList<HashMap<String, String>> files) {
			this.files = files;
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
			// A new TextView is built for every row and convertView is ignored, so rows are not
			// recycled.
			TextView textView = new TextView(HomeworkSubmittedFilesActivity.this);
			textView.setTextAppearance(HomeworkSubmittedFilesActivity.this, android.R.style.TextAppearance_Medium);
			textView.setTextColor(Color.BLUE);
			textView.setText(files.get(position).get("DisplayFileName"));
			return textView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Downloads only when external storage is mounted; otherwise the click does nothing
			// and shows no message.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Download file
				String folder = MainActivity.appFolder;
				String displayFileName = files.get(position).get("DisplayFileName");
				String realFileName = files.get(position).get("RealityFileName");
				String mimeType = files.get(position).get("MimeType");
				// The argument order must match DownloadTask.doInBackground: server name, folder,
				// then the display name.
				new DownloadTask(mimeType).execute(realFileName, folder, displayFileName);
			}
		}
		
	}

	class GetFileListTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			// The strings passed to execute are not read; the request values come from the
			// activity fields set in onCreate.
			return HttpHelper.getListFromServer(
					HomeworkSubmittedFilesActivity.this,
					handler,
					"GetAttachFileList",
					"AttachFileInfoData",
					new String[] {
							"loginTicket",      loginTicket,
							"resId",            resId,
							"metaType",			metaType,
							"courseId",			courseId,
					});
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			FilesAdapter adapter = new FilesAdapter(result);
			fileList.setAdapter(adapter);
			fileList.setOnItemClickListener(adapter);
			// Stops the title-bar spinner started in onPreExecute.
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_homework_submitted_files);

		// The stored "From" value picks the title bar look; it defaults to the course-list path
		// when unset, and the same check picks the back target in the menu.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("From",
				LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			((RelativeLayout) findViewById(R.id.titleBackground))
					.setBackgroundResource(R.drawable.curriculum_titlebar);

		}

		setTitle(getString(R.string.homework_content));
		
		fileList = (ListView) findViewById(R.id.filelist);
		
		loginTicket = getIntent().getStringExtra("LoginTicket");
		// HwkSubmitId becomes the resId field of the list request.
		resId = getIntent().getStringExtra("HwkSubmitId");
		courseId = getIntent().getStringExtra("CourseId");
		
		
		handler = new Handler();
		new GetFileListTask().execute(
				new String[] {loginTicket, resId, metaType, courseId});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_homework_submitted_files,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.back_to_course_menu: {
			// CLEAR_TOP with NEW_TASK brings back an existing instance of the target and drops the
			// activities above it.
			Intent intent = new Intent(this, CourseDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		case R.id.back_to_course_list: {
			// Returns to the curriculum screen if the user came from it, otherwise to the course
			// list.
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				Intent intent1 = new Intent(this, CurriculumActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
			} else {
				Intent intent1 = new Intent(this, CourseListActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
			}
			return true;
		}
		case R.id.logout: {
			Intent intent2 = new Intent(this, MainActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
			return true;
		}
		// Unrecognised items are still reported as handled.
		default:
			return true;
		}
	}
}
