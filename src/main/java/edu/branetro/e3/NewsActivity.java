/*
 * Fetches a list of news items through HttpHelper.getE3News in the background and shows one titled
 * row per item. A row's indicator arrow is visible when the item has attachments, body text or an
 * attached file name. A tap opens NewsDetailActivity when there are attachments or body text.
 * Separately, it downloads the file named in "athFileName" through DownloadTask, which then asks
 * the system to open the saved file by its MIME type. The adapter reads the news field set in
 * onPostExecute, so it only exists after the fetch completes.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NewsActivity extends Activity {
	ListView newsList;
	ArrayList<HashMap<String, String>> news;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		newsList = (ListView) findViewById(R.id.newslist);
		handler = new Handler();
		GetNewsTask getNewsTask = new GetNewsTask();
		// The empty-string argument is ignored by doInBackground.
		getNewsTask.execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_news, menu);
		return true;
	}
	
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar))
				.setVisibility(visibility);
	}

	class GetNewsTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			return HttpHelper.getE3News(NewsActivity.this, handler);
		}

		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// news is assigned before the adapter is made because getCount and getView read the
			// field directly.
			news = result;
			NewsAdapter adapter = new NewsAdapter();
			newsList.setAdapter(adapter);
			newsList.setOnItemClickListener(adapter);
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	class NewsAdapter extends BaseAdapter implements OnItemClickListener {
		@Override
		public int getCount() {
			return news.size();

		}

		@Override
		public Object getItem(int arg0) {
			return news.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				LinearLayout layout = (LinearLayout) (getLayoutInflater()
						.inflate(R.layout.news_list_item, null));
				holder.textView = (TextView) layout.findViewById(R.id.title);
				holder.clickableIndicator = (ImageView) layout
						.findViewById(R.id.clickableIndicator);
				convertView = layout;
				convertView.setTag(holder);

			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.textView.setText(news.get(arg0).get("標題"));
			HashMap<String, String> e = news.get(arg0);
			// The arrow is hidden only when all three are empty: count "0", empty body and empty
			// file name. For example, count "2" with an empty body still shows it.
			if (e.get("AttachFileCount").equals("0")
					&& e.get("內文").equals("") && e.get("athFileName").equals("")) {
				holder.clickableIndicator.setVisibility(ImageView.INVISIBLE);
			} else {
				holder.clickableIndicator.setVisibility(ImageView.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView textView;
			public ImageView clickableIndicator;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			HashMap<String, String> e = news.get(arg2);
			// Both branches can run on one tap: an item with body text and an attached file name
			// opens the detail screen and also starts a download. AttachFileCount is parsed with
			// Integer.valueOf, so it must be a decimal number.
			if (!e.get("AttachFileCount").equals("0") || !e.get("內文").equals("")) {
				Intent intent = new Intent(NewsActivity.this,
						NewsDetailActivity.class);
				intent.putExtra("NewsId", e.get("NewsId"));
				intent.putExtra("AttachFileCount",
						Integer.valueOf(e.get("AttachFileCount")));
				intent.putExtra("Title", e.get("標題"));
				intent.putExtra("Content", e.get("內文"));
				startActivity(intent);
			}
			if(!e.get("athFileName").equals("")) {
				DownloadTask downloadTask = new DownloadTask();
				// Only the last path segment of athFileName is kept as the local name; for
				// example, "docs/a/notice.pdf" is saved as "notice.pdf" in MainActivity.appFolder.
				downloadTask.execute(e.get("athFileUrl"), MainActivity.appFolder,
						new File(e.get("athFileName")).getName());
			}
		}
	}

	class DownloadTask extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		/**
		 * The dialog is built when the task object is made, which happens on the UI thread in
		 * onItemClick.
		 */
		public DownloadTask() {
			pd = new ProgressDialog(NewsActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}
        protected void onPreExecute() {
        	pd.show();
        }
        @Override
        protected String doInBackground(String... params) {
			// params are, in order, URL, target folder and file name; the returned string is
			// treated as the saved file's path.
			return HttpHelper.downloadFile(params[0], params[1], params[2]);
		}
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// A failed download (null path) and no app for ACTION_VIEW both show the same toast.
			try {
				// MimeTypeMap expects the extension without the leading dot
				String extension = result.substring(result.lastIndexOf(".") + 1);
				// For ".../notice.pdf" the extension is "pdf"; with no dot at all, lastIndexOf
				// gives -1, so the whole path is passed as the extension.
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						extension);
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				// Uri.fromFile makes a file URI for the saved path; startActivity throws when no
				// app handles that URI and type, which lands in the catch below.
				myIntent.setDataAndType(Uri.fromFile(new File(result)), mime);
				startActivity(myIntent);
			} catch (Exception e) {
				// The same message covers every exception raised in the try block.
				MyToast.makeText(NewsActivity.this, getString(R.string.there_is_no_application_can_open_this_file), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
