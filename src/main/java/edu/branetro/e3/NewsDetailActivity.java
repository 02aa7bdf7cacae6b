/*
 * Shows one news item passed in by intent extras: its title, its HTML body and, when the
 * attachment count is above zero, a list of attached files. A background task fetches that list by
 * news id, then adds one blue clickable label per file. Clicking a label starts a second task that
 * downloads the file into the app folder behind a progress dialog, then asks another app to open
 * it by MIME type, or shows a toast if that fails.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NewsDetailActivity extends Activity {

	TextView title;
	TextView content;
	LinearLayout fileList;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_detail);
		
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);

		title.setText(getIntent().getStringExtra("Title"));
		content.setText(Html.fromHtml(getIntent().getStringExtra("Content")));

		fileList = (LinearLayout) findViewById(R.id.filelist);

		// Created on the main thread before the file-list task starts, because that task hands it
		// to the request helper.
		handler = new Handler();

		// A missing count defaults to 0, so the list is hidden and no request is made.
		if(getIntent().getIntExtra("AttachFileCount", 0) == 0)
			fileList.setVisibility(View.GONE);
		else {
			newsId = getIntent().getStringExtra("NewsId");
			(new GetFilesTask()).execute(newsId);
		}
	}

	/**
	 * Set only when attachments exist and stays null otherwise.
	 */
	String newsId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_news_detail, menu);
		return true;
	}

	class GetFilesTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... param) {
			return HttpHelper.getE3NewsFileList(NewsDetailActivity.this, handler, param[0]);
		}

		protected void onPostExecute(ArrayList<HashMap<String, String>> newsFiles) {

			// Each entry is read for "Title" here and for "athFileName" and "athFileUrl" when
			// clicked.
			for(int i=0;i<newsFiles.size();i++) {
				final HashMap<String, String> file = newsFiles.get(i);
				TextView tv = new TextView(NewsDetailActivity.this);
				tv.setText(file.get("Title"));
				tv.setTextColor(Color.BLUE);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String fileName = new File(file.get("athFileName")).getName();
						// "report.pdf" gives "pdf"; a name without a dot gives -1 + 1 = 0, so the
						// whole name is used.
						String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

						String downloadDir = MainActivity.appFolder;
						String fileUrl = file.get("athFileUrl");

						(new DownloadTask(mimeType)).execute(fileUrl, downloadDir, fileName);
					}
				});
				fileList.addView(tv);
			}
		}
	}

	class DownloadTask extends AsyncTask<String, String, String> {

		String mimeType;
		ProgressDialog pd;

		public DownloadTask(String mimeType) {
			super();
			this.mimeType = mimeType;

			// Built here so it already exists when onPreExecute shows it.
			pd = new ProgressDialog(NewsDetailActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}

		@Override
		protected String doInBackground(String... param) {
			return HttpHelper.downloadFile(param[0], param[1], param[2]);
		}

		@Override
		protected void onProgressUpdate(String... param) {

		}

		@Override
		protected void onPostExecute(String filePath) {
			pd.dismiss();

			// Any exception in this block, including one from a null path, ends in the toast.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW); // 用來開啟其他程式的intent
				String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
				// Recomputed from the saved path, replacing the type given to the constructor.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
				startActivity(intent);
			} catch (Exception e) {
				MyToast.makeText(NewsDetailActivity.this, getString(R.string.there_is_no_application_can_open_this_file), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}
	}
}
