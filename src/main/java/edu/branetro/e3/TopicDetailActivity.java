/*
 * Shows one discussion topic and its replies in one list, with attachment buttons that download
 * and open files, and lets the user reply to or delete posts. Every onResume starts
 * GetTopicInfoTask, which fetches the topic's attachments and details off the UI thread and then,
 * in onPostExecute, stores them and starts GetReplyList. GetReplyList fetches the replies and each
 * reply's attachments, then installs a new ReplysAdapter and hides the progress bar. The adapter
 * reads the fields topicInfo, topicFiles, replys and replysFiles, so it is only set after both
 * tasks have filled them. Deleting a reply reloads through the same chain, and deleting the topic
 * closes the screen.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class TopicDetailActivity extends Activity {
	/**
	 * Session and resource ids, read from intent extras in onCreate and passed on to every server
	 * call and to the reply screen.
	 */
	String loginTicket;
	String accountId;
	String topicId;
	String replyId;
	/**
	 * Row 0 of the list; topicFiles holds its attachments.
	 */
	HashMap<String, String> topicInfo;
	/**
	 * Index-aligned with replys: element i holds the attachments of reply i.
	 */
	ArrayList<ArrayList<HashMap<String, String>>> replysFiles;
	ArrayList<HashMap<String, String>> replys;
	ArrayList<HashMap<String, String>> topicFiles;
	String courseId;
	String treeNodeId;
	ListView replyList;
	Handler handler;
	/**
	 * Sent as the isTea argument on every topic and reply fetch.
	 */
	static final String isTea = "true";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_detail);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset From preference counts as fromCourseList, so only fromCurriculum changes the
		// title bar background.
		int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
		// 如果是從 CurriculumActivity 點進來的
    	if(from==LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout titleBackground = (RelativeLayout)findViewById(R.id.titleBackground);
			titleBackground.setBackgroundResource(R.drawable.curriculum_titlebar);
    	}
		
		
		replyList = (ListView) findViewById(R.id.replylist);

		Intent intent = getIntent();
		loginTicket = intent.getStringExtra("LoginTicket");
		accountId = intent.getStringExtra("AccountId");
		topicId = intent.getStringExtra("TopicId");
		replyId = intent.getStringExtra("ReplyId");
		courseId = intent.getStringExtra("CourseId");
		treeNodeId = intent.getStringExtra("TreeNodeId");
		// Created on the UI thread in onCreate and handed to every HttpHelper call made from
		// background tasks.
		handler = new Handler();
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_topic_detail, menu);
		return true;
	}

	/**
	 * Every branch returns true, including unknown items. CLEAR_TOP brings an existing instance of
	 * the target back to the front and removes the activities above it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.logout:
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_list:
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Reads the same From preference as onCreate, so this item returns to whichever list
			// the user came from.
			int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
			// 如果是從 CurriculumActivity 點進來的
	    	if(from==LoginiNCTUActivity.fromCurriculum) {
	    		Intent intent2 = new Intent(this, CurriculumActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
				return true;
	    	}
			
			intent = new Intent(this, CourseListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_menu:
			intent = new Intent(this, CourseDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again on each return, for example from AddReplyActivity, so a
		// new reply shows up without a manual refresh.
		new GetTopicInfoTask().execute(loginTicket, accountId, topicId, replyId,
				isTea);
	}

	/**
	 * Takes a View visibility constant rather than a boolean and applies it to the layout's own
	 * progressBar, since the window title is turned off in onCreate.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);

	}

	class GetTopicInfoTask extends
			AsyncTask<String, String, HashMap<String, String>> {
		/**
		 * Carries the topic's attachment list from doInBackground to onPostExecute.
		 */
		ArrayList<HashMap<String, String>> files;

		@Override
		protected void onPreExecute() {

			setProgressBarIndeterminateVisibility(ProgressBar.VISIBLE);

		}

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			// Two blocking requests run in sequence here: the attachment list first, then the
			// topic details.
			files = HttpHelper.getListFromServer(TopicDetailActivity.this,handler,
					"GetAttachFileList", "AttachFileInfoData", "loginTicket",
					loginTicket, "resId", topicId, "metaType", "30",
					"courseId", courseId);
			// The shown list reads topicInfo and topicFiles, so they are replaced only on the UI
			// thread, in onPostExecute.
			return HttpHelper.getMapFromServer(TopicDetailActivity.this,handler,
					"GetTopicInfo", "loginTicket", loginTicket, "accountId",
					accountId, "topicId", topicId, "replyId", replyId, "isTea",
					isTea);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// The progress bar stays visible because the chained GetReplyList hides it only when
			// it finishes.
			topicInfo = result;
			topicFiles = files;
			new GetReplyList().execute(loginTicket, accountId, topicId, replyId,
					isTea);

		}

	}

	class GetReplyList extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		/**
		 * Filled in doInBackground and copied to replysFiles in onPostExecute.
		 */
		ArrayList<ArrayList<HashMap<String, String>>> files;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {

			// 回應留言; the shown list keeps reading replys and replysFiles until onPostExecute
			// replaces them on the UI thread.
			ArrayList<HashMap<String, String>> replys = HttpHelper.getListFromServer(TopicDetailActivity.this,handler,
					"GetReplyList", "DiscussReplyData", "loginTicket",
					loginTicket, "accountId", accountId, "topicId", topicId,
					"replyId", replyId, "isTea", isTea);
			// files is built in the same order as replys, so files.get(i) holds the
			// attachments of replys.get(i); getView relies on this index match.
			files = new ArrayList<ArrayList<HashMap<String, String>>>();
			// One extra request per reply: with 3 replies this task makes 4 requests, and the
			// whole refresh makes 6.
			for (int i = 0; i < replys.size(); i++) {
				
				files.add(HttpHelper.getListFromServer(TopicDetailActivity.this,handler,
						"GetAttachFileList", "AttachFileInfoData",
						"loginTicket", loginTicket, "resId",
						replys.get(i).get("ReplyId"), "metaType", "31",
						"courseId", courseId));
			}
			return replys;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			replys = result;
			replysFiles = files;
			// A new adapter is built on each load rather than notifying the old one, and it reads
			// the fields that were just assigned.
			ReplysAdapter adapter = new ReplysAdapter();
			replyList.setAdapter(adapter);

			setProgressBarIndeterminateVisibility(ProgressBar.GONE);

		}

	}

	class ReplysAdapter extends BaseAdapter {

		public int getCount() {
			// The extra row is the topic. With 2 replies there are 3 rows: position 0 is the
			// topic, and positions 1 and 2 map to replys 0 and 1.
			return replys.size() + 1;
		}

		public Object getItem(int position) {
			if (position == 0) {
				return topicInfo;
			} else {
				return replys.get(position - 1);
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Caches the row's child views so that findViewById runs only when a row is first
			// inflated.
			class ViewHolder {

				public TextView title;
				public TextView timePoster;
				public TextView content;

				public LinearLayout fileLayout;
				public Button reply;
				public LinearLayout titleBar;
				public Button delete;
			}
			View v = convertView;

			// A recycled convertView already carries its holder in its tag, so only new rows are
			// inflated.
			if (v == null) {

				LayoutInflater inflater = getLayoutInflater();
				LinearLayout tmp = (LinearLayout) inflater.inflate(
						R.layout.reply_list_item, null);
				ViewHolder holder = new ViewHolder();

				// 初始化所有holder
				holder.title = (TextView) tmp.findViewById(R.id.title);
				holder.timePoster = (TextView) tmp
						.findViewById(R.id.timeposter);
				holder.content = (TextView) tmp.findViewById(R.id.content);
				holder.fileLayout = (LinearLayout) tmp
						.findViewById(R.id.filelist);
				holder.reply = (Button) tmp.findViewById(R.id.reply);
				holder.delete = (Button) tmp.findViewById(R.id.delete);
				holder.titleBar = (LinearLayout) tmp.findViewById(R.id.titlebar);

				v = tmp;
				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();

			// Rows are recycled, so a view last used for a deleted reply (hidden title, red
			// centred text, no delete button) must be put back to the normal state before reuse.
			holder.content.setTextColor(Color.BLACK);
			holder.content.setGravity(Gravity.TOP | Gravity.START);
			holder.title.setVisibility(View.VISIBLE);
			holder.timePoster.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.VISIBLE);

			if (position == 0) {
				holder.title.setText(topicInfo.get("Caption"));
				holder.timePoster.setText(topicInfo.get("PostDate") + " by "
						+ topicInfo.get("Poster"));
				holder.content.setText(Html.fromHtml(topicInfo
						.get("Content")));
				// This local is taken from the fetched topic, hides the field, and is what the
				// listeners capture.
				final String topicId = topicInfo.get("TopicId");
				holder.reply.setVisibility(View.VISIBLE);
				holder.titleBar.setBackgroundColor(Color.parseColor("#FF8000"));
				holder.reply.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(TopicDetailActivity.this,
								AddReplyActivity.class);

						intent.putExtra("LoginTicket", loginTicket);
						intent.putExtra("TopicId", topicId);
						// Passes the ReplyId extra this screen was opened with, not the id of any
						// row.
						intent.putExtra("ReplyId", replyId);
						intent.putExtra("AccountId", accountId);
						intent.putExtra("CourseId", courseId);

						startActivity(intent);
					}
				});
				
				holder.delete.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								TopicDetailActivity.this);
						dialog.setMessage(getString(R.string.are_you_sure_to_delete));

						dialog.setPositiveButton(getString(R.string.enter),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										new DeleteTopicTask().execute(topicId);
									}
								});
						dialog.setNegativeButton(getString(R.string.cancel), null);
						dialog.show();

					}
				});

				// Clears attachment buttons left over from the view's previous row before adding
				// this row's buttons.
				holder.fileLayout.removeAllViews();
				if (topicFiles.size() > 0) {
					for (int i = 0; i < topicFiles.size(); i++) {
						final HashMap<String, String> fileData = topicFiles
								.get(i);
						Button file = new Button(TopicDetailActivity.this);
						file.setTextColor(Color.BLUE);
						file.setBackgroundColor(Color.TRANSPARENT);
						// Labels count from 1: the first file (i = 0) is shown as the attachment
						// string followed by "1:" and its display name.
						file.setText(getString(R.string.attachment) + String.valueOf(i + 1)
								+ ":" + fileData.get("DisplayFileName"));

						file.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Topic attachments are saved under the external storage root;
								// reply attachments go to MainActivity.appFolder.
								new DownloadTask(fileData.get("MimeType"))
										.execute(fileData
												.get("RealityFileName"), Environment
												.getExternalStorageDirectory()
												.toString(), fileData
												.get("DisplayFileName"));
							}
						});
						holder.fileLayout.addView(file);
					}

				}

			} else {
				// Shifts past the topic row, so the same index i selects the reply in replys and
				// its files in replysFiles.
				int i = position - 1;
				final HashMap<String, String> replyData = replys.get(i);
				holder.reply.setVisibility(View.GONE);

				holder.fileLayout.removeAllViews();
				// A deleted reply keeps its row as a placeholder that shows only the deleted text,
				// with no title, time or delete button.
				if (replyData.get("IsDeletedMark").equals("true")) {
					holder.title.setVisibility(View.GONE);
					holder.timePoster.setVisibility(View.GONE);
					holder.content.setText(getString(R.string.deleted));
					holder.content.setTextColor(Color.RED);
					holder.content.setGravity(Gravity.CENTER_VERTICAL);
					holder.delete.setVisibility(View.GONE);
				} else {
					holder.titleBar.setBackgroundColor(Color.parseColor("#F5F175"));
					holder.title.setText(replyData.get("Caption"));
					holder.timePoster.setText(replyData.get("PostDate")
							+ " by " + replyData.get("Poster"));
					holder.content.setText(Html.fromHtml(replyData
							.get("Content")));

					// The reply's own id hides the field and is captured by the delete listener,
					// so each row deletes its own reply.
					final String replyId = replyData.get("ReplyId");
					 // 設定刪除監聽器
					holder.delete.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									TopicDetailActivity.this);
							
							dialog.setMessage(getString(R.string.are_you_sure_to_delete));

							dialog.setPositiveButton(getString(R.string.enter),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											new DeleteReplyTask().execute(replyId);
										}
									});
							dialog.setNegativeButton(getString(R.string.cancel), null);
							dialog.show();

						}
					});

					// Relies on replysFiles being index-aligned with replys.
					if (replysFiles.get(i).size() > 0) {
						ArrayList<HashMap<String, String>> files = replysFiles
								.get(i);

						for (int i2 = 0; i2 < files.size(); i2++) {
							final HashMap<String, String> fileData = files
									.get(i2);
							Button file = new Button(TopicDetailActivity.this);
							file.setTextColor(Color.BLUE);
							file.setBackgroundColor(Color.TRANSPARENT);
							file.setText(getString(R.string.attachment) + String.valueOf(i2 + 1)
									+ ":" + fileData.get("DisplayFileName"));

							file.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									new DownloadTask(fileData.get("MimeType"))
											.execute(
													fileData
															.get("RealityFileName"),
													MainActivity.appFolder,
													fileData
															.get("DisplayFileName"));
								}
							});
							holder.fileLayout.addView(file);
						}

					}

				}

			}
			return v;

		}

	}

	/**
	 * Downloads one attachment while a progress dialog is shown, then tries to open it with an
	 * ACTION_VIEW intent.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		/**
		 * The type reported by the server, which onPostExecute may overwrite.
		 */
		String mimeType;

		public DownloadTask(String mimeType) {
			super();
			
			this.mimeType=mimeType;

			// The dialog is built in the constructor, so the task must be created on the UI
			// thread, as the click listeners do.
			pd = new ProgressDialog(TopicDetailActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}

		@Override
		protected String doInBackground(String... params) {

			// The arguments are, in order, the stored file name, the target folder and the display
			// name; HttpHelper returns the path of the saved file.
			return HttpHelper.downloadFile(params[0], params[1],
					params[2]);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected void onPostExecute(String filePath) {
			pd.dismiss();
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);

				// 路径为所要打开文件的路径
				String fileType = filePath
						.substring(filePath.lastIndexOf(".") + 1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// A type looked up from the file's extension replaces the one given to the
				// constructor; an unknown extension keeps the server's type.
				if (mime.hasExtension(fileType))
					mimeType = mime.getMimeTypeFromExtension(fileType);

				i.setDataAndType(Uri.fromFile(new File(filePath)),
						mimeType); // MIME_TYPE是所要打开文件的类型
				TopicDetailActivity.this.startActivity(i);
			} catch (Exception e) {
				Toast.makeText(TopicDetailActivity.this, getString(R.string.there_is_no_application_can_open_this_file),
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	// 刪除留言
	class DeleteReplyTask extends
			AsyncTask<String, String, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			return HttpHelper.getMapFromServer(TopicDetailActivity.this,
					handler, "DeleteDiscussReply", "loginTicket", loginTicket,
					"replyId", params[0]);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// Success here means only that the server's result map is not empty.
			if (result.size() > 0) {

				MyToast.makeText(TopicDetailActivity.this, getString(R.string.successfully_deleted),
						Toast.LENGTH_SHORT).show();
			} else {
				MyToast.makeText(TopicDetailActivity.this, getString(R.string.unsuccessfully_deleted),
						Toast.LENGTH_SHORT).show();
			}
			
			// Reloads the topic and replies so the deleted reply shows its placeholder; this runs
			// whatever the outcome.
			new GetTopicInfoTask().execute(loginTicket, accountId, topicId,
					replyId, isTea);
		}
	}
	
	
	// 刪除文章
		class DeleteTopicTask extends
				AsyncTask<String, String, HashMap<String, String>> {

			@Override
			protected HashMap<String, String> doInBackground(String... params) {
				return HttpHelper.getMapFromServer(TopicDetailActivity.this,
						handler, "DeleteDiscussTopic", "loginTicket", loginTicket,
						"topicId", params[0]);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				// Success requires the "boolean" key to be "true"; writing the literal first means
				// a missing key counts as failure instead of throwing.
				if ("true".equals(result.get("boolean"))) {
					MyToast.makeText(TopicDetailActivity.this, getString(R.string.successfully_deleted),
							Toast.LENGTH_SHORT).show();
				} else {
					MyToast.makeText(TopicDetailActivity.this, getString(R.string.unsuccessfully_deleted),
							Toast.LENGTH_SHORT).show();
				}
				
				
				// Closes the screen after either toast, because a deleted topic has nothing left
				// to show.
				finish();
			}
		}
}
