/*
 * Shows one announcement: it fills an HTML template from assets with the caption, type, dates and
 * body passed in the launching Intent, renders it in a WebView, then fetches the announcement's
 * attachment list in the background. When attachments come back, FilesAdapter lists them and also
 * acts as the click listener. A click starts a DownloadTask that saves the file under
 * MainActivity.appFolder and hands it to whichever app can view it. The "From" preference chooses
 * both the title bar background and the list that the menu returns to.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AnnouncementActivity extends Activity {
	WebView content;
	ListView fileList;
	TextView attachFile;
	String title, beginDate, endDate, contentStr, bulletinId, loginTicket, courseId;
	int bulType;
	static final String metaType = "80"; 
	FilesAdapter adapter;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_announcement);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The curriculum title bar is used only when the stored "From" value equals
		// fromCurriculum; a missing key counts as fromCourseList and keeps the layout's
		// background.
		if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
			((RelativeLayout)findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
		content = ((WebView)findViewById(R.id.content));
		fileList = (ListView)findViewById(R.id.filelist);
		attachFile = (TextView)findViewById(R.id.attachfile);
		
		Intent intent = getIntent();
		title = intent.getStringExtra("Caption");
		((TextView)findViewById(R.id.activityTitle)).setText(title);
		beginDate = intent.getStringExtra("BeginDate");
		endDate = intent.getStringExtra("EndDate");
		contentStr = intent.getStringExtra("Content");
		bulletinId = intent.getStringExtra("BulletinId");
		loginTicket = intent.getStringExtra("LoginTicket");
		bulType = intent.getIntExtra("BulType", 1);
		courseId = intent.getStringExtra("CourseId");
		// This must run after the extras above are read, because getContentStr substitutes title,
		// type, dates and body into the template.
		content.loadDataWithBaseURL(null, getContentStr(), "text/html", "UTF-8", null);
		
		handler = new Handler();
		
		GetAttachFileListTask task = new GetAttachFileListTask();
		task.execute(loginTicket, bulletinId, metaType, courseId);
	}
	
	/**
	 * Reads the whole announce.html asset into a String and swaps each fixed placeholder token for
	 * a field: title, type label, begin date, end date and body. String.replace changes every
	 * occurrence, so a token that appears twice is filled twice. If the asset cannot be read, the
	 * stack trace is printed and an empty string is returned, so the WebView shows a blank page.
	 */
	private String getContentStr() {
		String contentHtml = "";
		try {
			InputStream is = getAssets().open("announce.html");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			contentHtml = new String(buffer);
			contentHtml = contentHtml.replace("公告標題", title);
			String type = "";
			// BulType 1, which is also the default when the extra is absent, gets the newest
			// label; every other value gets the important label.
			if (bulType == 1)
				type = getString(R.string.newest_announcement);
			else
				type = getString(R.string.important_announcement);
			contentHtml = contentHtml.replace("公告類別", type);
			contentHtml = contentHtml.replace("開始日期", beginDate);
			contentHtml = contentHtml.replace("結束日期", endDate);
			contentHtml = contentHtml.replace("內文", contentStr);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return contentHtml;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_announcement, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			i = new Intent(this, CourseDetailActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities above an existing
			// CourseDetailActivity and return to it rather than stack a new copy; the other menu
			// targets use the same flags.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				i = new Intent(this, CurriculumActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				i = new Intent(this, CourseListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			return true;
		case R.id.logout:
			i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		default:
			return true;
		}
	}

	public void setProgressBarIndeterminateVisibility(int v) {
		((ProgressBar)findViewById(R.id.progressBar)).setVisibility(v);
	}

	/**
	 * Reduces a display name to its last path segment so the file lands directly inside the
	 * download folder. Backslashes become slashes first so both separators split: a name like
	 * docs\week1/notes.pdf becomes notes.pdf. A bare "." or ".." becomes "_" or "__", and null
	 * comes back as null.
	 */
	private static String baseFileName(String name) {
		if (name == null)
			return null;
		String base = new File(name.replace('\\', '/')).getName();
		if (base.equals(".") || base.equals(".."))
			base = base.replace('.', '_');
		return base;
	}

	/**
	 * The same list backs the rows and the click handling, so a clicked position indexes the
	 * attachment map that was displayed.
	 */
	class FilesAdapter extends BaseAdapter implements OnItemClickListener {
		
		ArrayList<HashMap<String, String>> files;
		public FilesAdapter(ArrayList<HashMap<String, String>> files) {
			super();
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
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(AnnouncementActivity.this);
			tv.setText(files.get(position).get("DisplayFileName"));
			tv.setTextAppearance(AnnouncementActivity.this, android.R.style.TextAppearance_Large);
			tv.setTextColor(Color.BLUE);
			return tv;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String mount = Environment.getExternalStorageState();
	        if (mount.equals(Environment.MEDIA_MOUNTED)) { // SDCard is ready
	        	String fileDir = MainActivity.appFolder;
	        	// DisplayFileName names the saved file, RealityFileName identifies the file to
	        	// fetch, and MimeType is kept as the fallback type for the viewer.
	        	String fileName = baseFileName(files.get(position).get("DisplayFileName"));
	        	String fileIndex = files.get(position).get("RealityFileName");
	        	String mimeType = files.get(position).get("MimeType");
	        	DownloadTask task = new DownloadTask(mimeType);
	        	task.execute(fileIndex, fileDir, fileName);
	        }
		}
	}	

	/**
	 * Downloads one attachment off the UI thread while a progress dialog is up, then opens the
	 * saved path with an ACTION_VIEW Intent. Any exception while opening, including no app to
	 * handle the Intent, ends in a toast.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		String mimeType;
		public DownloadTask(String mimeType) {
			this.mimeType = mimeType;
			pd = new ProgressDialog(AnnouncementActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}
		
		@Override
		protected String doInBackground(String... params) {
			return HttpHelper.downloadFile(params[0], params[1], params[2]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The extension is the text after the last dot, so a path ending in report.pdf
				// gives pdf; with no dot, lastIndexOf returns -1 and the whole path is taken as
				// the extension.
				String ext = result.substring(result.lastIndexOf(".")+1);
				// An unknown extension keeps the server's type.
				if (MimeTypeMap.getSingleton().hasExtension(ext))
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				i.setDataAndType(Uri.fromFile(new File(result)), mimeType);
				startActivity(i);
			} catch (Exception e) {
				MyToast.makeText(AnnouncementActivity.this, getString(R.string.there_is_no_application_can_open_this_file), Toast.LENGTH_SHORT).show();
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
	
	class GetAttachFileListTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			// Each map in the result must carry DisplayFileName, RealityFileName and MimeType,
			// which FilesAdapter reads; the handler created in onCreate is passed along to the
			// helper.
			return HttpHelper.getListFromServer(
				AnnouncementActivity.this, handler, "GetAttachFileList", "AttachFileInfoData", 
				"loginTicket", loginTicket, "resId", bulletinId, 
				"metaType", metaType, "courseId", courseId);
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// The heading and adapter are set only for a non-empty result, while the progress bar
			// is hidden either way.
			if (result.size() > 0) {
				attachFile.setVisibility(View.VISIBLE);
				adapter = new FilesAdapter(result);
				fileList.setAdapter(adapter);
				fileList.setOnItemClickListener(adapter);
			}
			setProgressBarIndeterminateVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			
		}
	}
}
