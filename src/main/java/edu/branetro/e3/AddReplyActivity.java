/*
 * Lets a user reply to a discussion topic and attach JPEG images to the reply. onCreate reads the
 * ticket and ids from the intent, makes a UUID for the new reply and starts InitialTask, which
 * fetches the topic and the user's data to fill in the respondent name and a "Re:" subject. The
 * attach button opens a content picker; onActivityResult reads the chosen file whole,
 * Base64-encodes it and adds it to fileInformations, with a label in the files layout. The finish
 * button runs AddReplyTask, and only after the service accepts the reply does AttachFileTask
 * upload each attachment under the same UUID, after which the screen closes.
 */
package edu.branetro.e3;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AddReplyActivity extends Activity implements OnClickListener {

	Button attachFile;
	Button finish;
	TextView respondent;
	EditText topic;
	EditText content;
	String loginTicket;
	LinearLayout files;
	String courseId;
	/**
	 * Created once per screen in onCreate; it is sent both with the reply and with each attachment
	 * upload, so the uploads are tied to that reply.
	 */
	String newTopicReplyId;
	String topicId;
	String replyId;
	String accountId;
	Handler handler;
	/**
	 * Filled by InitialTask on its worker thread and read in its onPostExecute.
	 */
	HashMap<String, String> topicInfo;
	HashMap<String, String> replier;

	/**
	 * Request code for the file picker; onActivityResult only handles results that carry it.
	 */
	private static int pick_file_request = 0;

	SharedPreferences preferences;

	/**
	 * Filled on the main thread in onActivityResult and read in order by AttachFileTask, so list
	 * order is upload order.
	 */
	ArrayList<FileInformation> fileInformations;

	/**
	 * One picked attachment: its file name, its Base64 text and its extension.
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; only a null intent stops handling, which is what a cancelled
		// picker returns.
		if (data != null) {
			Uri uri = data.getData();
			if (requestCode == pick_file_request) {
				// resolve the picked content to a file path
				Cursor cursor = getContentResolver().query(uri, new String[]{
						MediaStore.Images.ImageColumns.DATA
				}, null, null, null);
				// The query reads the DATA column, the file path behind the picked content; a null
				// cursor or a null path means there is no path to read and nothing is attached.
				if (cursor != null) {
					cursor.moveToFirst();
					String picturePath = cursor.getString(0);
					cursor.close();
					if (picturePath != null) {
						File f = new File(picturePath);
						String fileName = f.getName();
						FileInputStream fis;
						try {
							fis = new FileInputStream(f);
							// The whole file is loaded into one buffer sized to its length and
							// encoded in one go; Base64.DEFAULT inserts line breaks into the
							// output.
							byte[] buffer = new byte[(int) f.length()];
							fis.read(buffer);
							fis.close();
							String base64 = new String(Base64
									.encode(buffer, Base64.DEFAULT));
							// The extension is always "jpg", matching the image/jpeg type the
							// picker asks for.
							fileInformations.add(new FileInformation(fileName,
									base64, "jpg"));
							// One label per attachment, showing its file name under the others.
							TextView fileNameAdded = new TextView(this);
							fileNameAdded.setText(fileName);
							files.addView(fileNameAdded);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_reply);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			((RelativeLayout) findViewById(R.id.titleBackground))
					.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		setTitle(getString(R.string.reply_to_topic));

		loginTicket = getIntent().getStringExtra("LoginTicket");
		topicId = getIntent().getStringExtra("TopicId");
		replyId = getIntent().getStringExtra("ReplyId");
		accountId = getIntent().getStringExtra("AccountId");
		courseId = getIntent().getStringExtra("CourseId");
		respondent = (TextView) findViewById(R.id.respondent);
		topic = (EditText) findViewById(R.id.discussiontopic);
		content = (EditText) findViewById(R.id.content);
		files = (LinearLayout) findViewById(R.id.files);
		attachFile = (Button) findViewById(R.id.pickfile);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(AddReplyActivity.this);
		attachFile.setOnClickListener(AddReplyActivity.this);
		// A fresh random id for the reply this screen will create.
		newTopicReplyId = UUID.randomUUID().toString();
		fileInformations = new ArrayList<AddReplyActivity.FileInformation>();
		handler = new Handler();

		// The arguments are not read; doInBackground uses the activity fields directly.
		InitialTask task = new InitialTask();
		task.execute(loginTicket, accountId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add_reply, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(finish)) {
			String ti = topic.getText().toString();
			String co = content.getText().toString();
			// Subject and content are both required; the subject is prefilled by InitialTask but
			// can be cleared.
			if (ti.equals("") || co.equals("")) {
				MyToast.makeText(AddReplyActivity.this,
						getString(R.string.there_are_some_fields_havent_been_editted),
								Toast.LENGTH_SHORT).show();
				return;
			}

			AddReplyTask task = new AddReplyTask();
			String[] s = new String[8];
			s[0] = loginTicket;
			s[1] = newTopicReplyId;
			s[2] = topicId;
			s[3] = replyId;
			s[4] = accountId;
			s[5] = ti;
			s[6] = co.replace("\n", "<br>");
			// Newlines in the content become HTML line breaks.
			s[7] = "1";
			task.execute(s);
		} else if (v.equals(attachFile)) {
			// Asks any app that can supply JPEG content; the result comes back to onActivityResult
			// with pick_file_request.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/jpeg");
			startActivityForResult(intent, pick_file_request);
		}
	}

	/**
	 * Uploads the attachments one at a time in list order; a failed one is told when all are done.
	 */
	class AttachFileTask extends AsyncTask<String, String, int[]> {
		@Override
		protected int[] doInBackground(String... params) {
			// upload files
			int[] statuses = new int[fileInformations.size()];
			for (int i = 0; i < statuses.length; i++) {
				// Each upload sends the course, the reply UUID, the account, the fixed value "31"
				// and the attachment's name, Base64 data and extension; a status of 0 counts as
				// success.
				statuses[i] = HttpHelper
						.uploadFile(
								courseId,
								newTopicReplyId,
								accountId,
								"31",
								fileInformations
										.get(i).fileName,
								fileInformations
										.get(i).Base64,
								fileInformations
										.get(i).ext);
			}
			return statuses;
		}

		@Override
		protected void onPostExecute(int[] result) {
			setProgressBarIndeterminateVisibility(View.GONE);
			// The reply is stored, so the screen closes; any upload that failed is told first.
			for (int status : result) {
				// break keeps it to one toast however many uploads failed.
				if (status != 0) {
					MyToast.makeText(AddReplyActivity.this, getString(R.string.some_attachments_could_not_be_uploaded), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			finish();
		}

	}

	class AddReplyTask extends
			AsyncTask<String, String, HashMap<String, String>> {
		@Override
		protected HashMap<String, String> doInBackground(String... args) {
			// AddDiscussReply
			// {loginTicket: loginTicket, newTopicReplyId: newTopicReplyId,
			// topicId: topicId, replyId: replyId, accountId: accountId,
			// subject: subject, content: content, smiley: smiley}
			String ti = topic.getText().toString();
			String co = content.getText().toString();
			return HttpHelper.getMapFromServer(
					AddReplyActivity.this,
					handler,
					"AddDiscussReply",
					"loginTicket",
					loginTicket,
					"newTopicReplyId",
					newTopicReplyId,
					"topicId",
					topicId,
					"replyId",
					replyId,
					"accountId",
					accountId,
					"subject",
					ti,
					"content",
					co.replace("\n", "<br>"),
					"smiley",
					"1");

		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// Attachments are sent only after the service has stored the reply. Otherwise the
			// screen stays open so the reply can be sent again.
			if ("true".equals(result.get("boolean"))) {
				// The argument is not read; the task uploads whatever is in fileInformations.
				new AttachFileTask().execute("");
			} else {
				// On this path the progress bar is hidden here; on success it stays visible until
				// AttachFileTask finishes.
				setProgressBarIndeterminateVisibility(View.GONE);
				MyToast.makeText(AddReplyActivity.this, getString(R.string.unsuccessfully_added), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request; it is hidden by whichever path ends the reply flow.
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

	}

	/**
	 * Same navigation as the other screens: each target restarts with CLEAR_TOP and NEW_TASK, and
	 * every item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			i = new Intent(AddReplyActivity.this,
					CourseDetailActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case R.id.back_to_course_list:
			// Goes back to the curriculum or the course list depending on the "From" preference,
			// as in onCreate.
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				i = new Intent(AddReplyActivity.this,
						CurriculumActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				i = new Intent(AddReplyActivity.this,
						CourseListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			break;
		case R.id.logout:
			i = new Intent(AddReplyActivity.this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		}
		return true;
	}

	/**
	 * Shows or hides the layout's progress bar; visibility takes a View constant such as
	 * View.VISIBLE or View.GONE.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}

	/**
	 * Loads what the form shows before the user types: the topic's caption and the replying user's
	 * display name.
	 */
	class InitialTask extends
			AsyncTask<String, String, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... loginTickets) {
			// GetTopicInfo {loginTicket: loginTicket, accountId: accountId,
			// topicId: topicId, replyId: replyId, isTea: true}
			topicInfo = HttpHelper.getMapFromServer(
					AddReplyActivity.this,
					handler,
					"GetTopicInfo",
					"loginTicket",
					loginTicket,
					"accountId",
					accountId,
					"topicId",
					topicId,
					"replyId",
					replyId,
					"isTea",
					"true");
			// GetPersonalData {loginTicket: loginTicket, accountId: accountId}
			replier = HttpHelper.getMapFromServer(
					AddReplyActivity.this,
					handler,
					"GetPersonalData",
					"loginTicket",
					loginTicket,
					"accountId",
					accountId);
			// Both results are kept in fields, so the returned value is not used; the two requests
			// run one after the other on the worker thread.
			return null;
		}

		@Override
		protected void onPreExecute() {

			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// The name comes from "DisplayName" and the subject is "Re:" plus the topic's
			// "Caption", e.g. caption "Week 3" gives "Re:Week 3".
			respondent.setText(replier.get("DisplayName"));
			topic.setText("Re:" + topicInfo.get("Caption"));
			setProgressBarIndeterminateVisibility(View.GONE);
		}

	}

}
