/*
 * Lists the attachment files of one course material and opens any of them after downloading it.
 * onCreate reads the login ticket, resource id and course id from the launching intent, then
 * GetFileListTask fetches the list on a background thread into the shared files field. Only when
 * that task finishes is a FileAdapter built over files and set as both the list's adapter and its
 * click listener, so files is filled before any row is drawn. A click starts a DownloadTask, which
 * saves the file into the app folder and then passes the saved path to another app through an
 * ACTION_VIEW intent.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MaterialFilesActivity extends Activity {
	
	FileAdapter adapter;
	ListView filelist;
	/**
	 * Written by GetFileListTask on its worker thread and read by FileAdapter on the UI thread;
	 * each map holds one file's DisplayFileName, RealityFileName, MimeType and FileSize.
	 */
	ArrayList<HashMap<String, String>> files;
	String loginTicket;
	String resId;
	static final String metaType = "10";
	String courseId;
	Handler handler;
	/**
	 * Keeps at most three decimals and drops trailing zeros, so 1.5 KB prints as "1.5KB" and
	 * exactly 2 MB as "2MB".
	 */
	final DecimalFormat sizeFormat = new DecimalFormat("#.###");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_material_files);
		
		// The "From" preference, read as fromCourseList when unset, decides whether the title bar
		// takes the curriculum background.
		if( PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum )
			((RelativeLayout)findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
		
		((TextView)findViewById(R.id.activityTitle)).setText(getIntent().getStringExtra("DisplayName"));
		filelist = (ListView) findViewById(R.id.filelist);
		loginTicket = getIntent().getStringExtra("LoginTicket");
		resId = getIntent().getStringExtra("ResId");
		courseId = getIntent().getStringExtra("CourseId");
		
		handler = new Handler();
		// GetFileListTask ignores these arguments and reads the same values from this activity's
		// fields, so those fields must be set before this call.
		new GetFileListTask().execute(loginTicket, resId, metaType, courseId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_material_files, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each target is started with CLEAR_TOP, and the course list target follows the same
		// "From" preference as the title bar; every item, including an unknown one, is reported as
		// handled.
		switch(item.getItemId()) {
		case R.id.back_to_course_menu:
			Intent intent1 = new Intent(this, CourseDetailActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			return true;
		case R.id.back_to_course_list:
			if( PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum ) {
				Intent intent2 = new Intent(this, CurriculumActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
			else {
				Intent intent2 = new Intent(this, CourseListActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
			return true;
		case R.id.logout:
			Intent intent3 = new Intent(this, MainActivity.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent3);
			return true;
		default:
			return true;
		}
	}
	
	/**
	 * Takes a View visibility constant rather than the boolean of Activity's method with the same
	 * name, and shows or hides the ProgressBar from this activity's own layout.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}

	class FileAdapter extends BaseAdapter implements OnItemClickListener {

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
			// A fresh row is inflated on every call instead of reusing convertView, so appending
			// to the size text never stacks onto a value from an earlier row.
			LinearLayout fileItem = (LinearLayout) getLayoutInflater().inflate(R.layout.material_file_list_item, null);
			
			// for name
			((TextView)fileItem.findViewById(R.id.name)).setText(files.get(position).get("DisplayFileName"));
			
			// for size
			TextView sizeTv = ((TextView)fileItem.findViewById(R.id.size));
			// Picks the largest unit that keeps the number at or above 1: 1536 gives 1536/1024 =
			// 1.5, shown as "1.5KB", while 1023 stays "1023Bytes". A missing or non-numeric
			// FileSize makes parseLong throw.
			long tmp = Long.parseLong(files.get(position).get("FileSize"));
			if( tmp < 1024 ) //Bytes
				sizeTv.append(String.valueOf(tmp)+"Bytes");
			else if( tmp < 1024*1024 ) // KB
				sizeTv.append(sizeFormat.format(tmp/1024.0f)+"KB");
			else if( tmp < 1024*1024*1024 ) // MB
				sizeTv.append(sizeFormat.format((tmp/1024.0f)/1024.0f)+"MB");
			else // GB
				sizeTv.append(sizeFormat.format(((tmp/1024.0f)/1024.0f)/1024.0f)+"GB");
			
			return fileItem;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With no mounted external storage the click does nothing and shows no message.
			if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) { // if SDcard is ready
				String desFolder = MainActivity.appFolder;
				String desName = files.get(position).get("DisplayFileName");
				String srcName = files.get(position).get("RealityFileName");
				String mimeType = files.get(position).get("MimeType");
				DownloadTask dt = new DownloadTask(mimeType);
				// These reach HttpHelper.downloadFile as input[0], input[1] and input[2] in this
				// order: the RealityFileName, the app folder and the DisplayFileName.
				dt.execute(srcName, desFolder, desName);
			}
		}
		
	}
	
	class DownloadTask extends AsyncTask<String, String, String> {
		
		ProgressDialog pd;
		String mimeType;
		
		public DownloadTask(String mimeType) {
			this.mimeType = mimeType;
			pd = new ProgressDialog(MaterialFilesActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}
		
		@Override
		protected String doInBackground(String... input) {
			return HttpHelper.downloadFile(input[0], input[1], input[2]);
		}
		
		protected void onProgressUpdate(String... progress) {
			
		}
		
		@Override
		protected void onPreExecute() {
			pd.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Takes the text after the last dot, so "notes.pdf" gives "pdf"; with no dot
				// lastIndexOf returns -1 and the whole path is used. A null result throws here and
				// ends in the same toast as a file no app can open.
				String fileExtension = result.substring(result.lastIndexOf(".")+1);
				// An unknown extension keeps the server's type.
				if (MimeTypeMap.getSingleton().hasExtension(fileExtension))
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				intent.setDataAndType(Uri.fromFile(new File(result)), mimeType);
				startActivity(intent); // after download file, open it immediately
			} catch(Exception e) {
				MyToast.makeText(MaterialFilesActivity.this, getString(R.string.there_is_no_application_can_open_this_file), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class GetFileListTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... inputs) {
			// The list goes straight into the files field rather than being returned, so
			// onPostExecute ignores its null argument and FileAdapter reads files directly.
			files = HttpHelper.getListFromServer(MaterialFilesActivity.this, handler, "GetAttachFileList", "AttachFileInfoData",
					"loginTicket",loginTicket,
					"resId",resId,
					"metaType",metaType,
					"courseId",courseId);
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
			
		}
		
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Runs on the UI thread after doInBackground has set files, the first point at which
			// files holds the fetched list.
			adapter = new FileAdapter();
			filelist.setAdapter(adapter);
			filelist.setOnItemClickListener(adapter);
			setProgressBarIndeterminateVisibility(View.GONE);
		}
		
	}

}
