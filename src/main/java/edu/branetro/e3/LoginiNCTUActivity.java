/*
 * Runs the main campus login screen. It signs the user in, opens CourseListActivity, and links to
 * the forgotten-password, contact and news screens. onCreate clears the stored session, restores
 * remembered credentials and starts GetNewsTask to show the newest headline. In one background
 * run, LoginTask sends the login request and then a second request for the user's course roles,
 * using the ticket and account id the first request returned. On success, the ticket, account id
 * and role string are all committed to the default SharedPreferences. Tapping the headline either
 * downloads its attachment through DownloadTask and opens it in a viewer app, or opens
 * NewsDetailActivity with the item's fields.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginiNCTUActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	public final static int fromCourseList = 0;
	public final static int fromCurriculum = 1;
	ImageButton login;
	Button forgetPassword;
	ImageButton news;
	ImageButton contactUs;
	EditText account, password;
	CheckBox remember;
	SharedPreferences preferences;
	Editor preferenceEditor;
	public final static String preference_Key_Account = "account";
	public final static String preference_Key_Password = "password";
	public final static String preference_Key_Remember = "remember";
	Handler handler;
	/**
	 * Shows the title of the first news item; it becomes clickable only after GetNewsTask receives
	 * at least one item.
	 */
	TextView newsContent;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Commits at once, so the remember choice persists even without a login.
		if (buttonView.equals(remember)) {
			preferenceEditor.putBoolean(preference_Key_Remember, isChecked);
			preferenceEditor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(login)) {
			String user = account.getText().toString(), psw = password
					.getText().toString();
			// As on the curriculum login, credentials are stored or wiped before the blank check,
			// so empty fields also overwrite the saved values.
			if (remember.isChecked()) {
				preferenceEditor.putString(preference_Key_Account, user);
				preferenceEditor.putString(preference_Key_Password, psw);
				preferenceEditor.commit();
			} else {
				preferenceEditor.remove(preference_Key_Account);
				preferenceEditor.remove(preference_Key_Password);
				preferenceEditor.commit();
			}
			// No online flag is written on this screen; only non-blank fields start LoginTask.
			if (!user.equals("") && !psw.equals(""))
				new LoginTask()
						.execute(new String[] { "account", user, "password", psw });
			else
				MyToast.makeText(
						getApplicationContext(),
						getString(R.string.account_and_password_cannot_be_blank),
						Toast.LENGTH_SHORT).show();
		} else if (v.equals(forgetPassword)) {
			// Forgotten passwords are handled by ForgetPasswordActivity, not by a task in this
			// class.
			Intent i = new Intent(this, ForgetPasswordActivity.class);
			startActivity(i);
		} else if (v.equals(contactUs)) {
			Intent i = new Intent(this, ContactUsActivity.class);
			startActivity(i);
		} else if (v.equals(news)) {
			Intent i = new Intent(this, NewsActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_logini_nctu);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferenceEditor = preferences.edit();

		// 兩個都要刪除
		preferenceEditor.remove("LoginTicket");
		preferenceEditor.remove("AccountId");
		// The session is cleared on each creation; LoginTask restores LoginTicket, AccountId and
		// CoursePositionStatus only after a successful login.
		preferenceEditor.commit();

		login = (ImageButton) findViewById(R.id.login);
		login.setOnClickListener(this);
		contactUs = (ImageButton) findViewById(R.id.contactus);
		contactUs.setOnClickListener(this);

		remember = (CheckBox) findViewById(R.id.remember);
		// The checkbox is set before its listener is attached, so restoring it does not commit
		// back to preferences.
		remember.setChecked(preferences.getBoolean(preference_Key_Remember,
				false));
		remember.setOnCheckedChangeListener(this);

		account = (EditText) findViewById(R.id.account);
		password = (EditText) findViewById(R.id.password);

		if (remember.isChecked()) {
			account.setText(preferences.getString(preference_Key_Account, ""));
			password.setText(preferences.getString(preference_Key_Password, ""));
		}

		forgetPassword = (Button) findViewById(R.id.forgetpassword);
		forgetPassword.setOnClickListener(this);
		news = (ImageButton) findViewById(R.id.news);
		news.setOnClickListener(this);

		newsContent = (TextView) findViewById(R.id.newscontent);

		// The handler must exist before GetNewsTask starts below, because that task passes it to
		// HttpHelper.
		handler = new Handler();
		// 載入最新消息
		new GetNewsTask().execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_logini_nctu, menu);
		return true;
	}

	// 只取附件名稱的檔名部分, 不含任何目錄
	private static String attachmentFileName(String name) {
		// Backslashes become slashes first, so File.getName splits on either kind. For example,
		// dir\sub\notes.pdf yields notes.pdf, and a name with no separators comes back unchanged.
		return new File(name.replace('\\', '/')).getName();
	}

	// 設定版面上進度條的可見度
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar))
				.setVisibility(visibility);
	}

	/**
	 * Downloads one file and opens it with whatever app handles its type. The params are the
	 * source URL, the target folder and the file name, and the result is the path that
	 * HttpHelper.downloadFile returns.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		ProgressDialog pd;

		public DownloadTask() {
			super();
			// The dialog is built when the task is constructed, shown in onPreExecute and
			// dismissed first in onPostExecute.
			pd = new ProgressDialog(LoginiNCTUActivity.this);
			pd.setMessage(getString(R.string.downloading));
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpHelper.downloadFile(params[0], params[1],
					params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// A failed download (null path) and no app for ACTION_VIEW both show the same toast.
			try {
				// Takes the text after the last dot, so /folder/notes.pdf gives pdf. A path with
				// no dot gives a lastIndexOf of -1, plus one makes 0, and the whole path becomes
				// the extension.
				String extension = result
						.substring(result.lastIndexOf(".") + 1); // 不含點
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				// An unrecognised extension gives a null type, and the intent is still sent with
				// that type.
				String mimeType = myMime.getMimeTypeFromExtension(extension);
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				// The viewer receives a file Uri built from the returned path.
				newIntent.setDataAndType(Uri.fromFile(new File(result)), mimeType);
				startActivity(newIntent);
			} catch (Exception e) {
				MyToast.makeText(LoginiNCTUActivity.this, getString(R.string.there_is_no_application_can_open_this_file), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}
	}

	/**
	 * Fetches the news list in the background and shows only its first entry; the layout's
	 * progress bar stays visible while the task runs.
	 */
	class GetNewsTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			return HttpHelper
					.getE3News(LoginiNCTUActivity.this, handler);
		}

		@Override
		protected void onPostExecute(
				final ArrayList<HashMap<String, String>> result) {
			// An empty list leaves the headline text and its click behaviour as they were; the
			// progress bar is hidden either way.
			if (result.size() > 0) {
				final HashMap<String, String> map = result.get(0);
				newsContent.setText(map.get("標題"));
				newsContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A non-empty attachment name makes the headline download that file into
						// MainActivity.appFolder under its bare file name; otherwise the detail
						// screen opens.
						if (!map.get("athFileName").equals("")) {
							new DownloadTask().execute(map.get("athFileUrl"),
									MainActivity.appFolder,
									attachmentFileName(map.get("athFileName")));
						} else {
							Intent i = new Intent(LoginiNCTUActivity.this,
									NewsDetailActivity.class);
							i.putExtra("NewsId", map.get("NewsId"));
							// The count arrives as a string in the map and is passed on as an
							// Integer extra.
							i.putExtra("AttachFileCount",
									Integer.valueOf(map.get("AttachFileCount")));
							i.putExtra("Title", map.get("標題"));
							i.putExtra("Content", map.get("內文"));
							startActivity(i);
						}

					}
				});
			}

			setProgressBarIndeterminateVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

	}

	/**
	 * Logs in and collects the user's course roles in one background run, keeping the roles in
	 * personalCoursePosition for onPostExecute.
	 */
	class LoginTask extends AsyncTask<String, String, HashMap<String, String>> {
		ProgressDialog pd;
		StringBuffer personalCoursePosition;

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			// The role request reads LoginTicket and AccountId from this reply, so it always runs
			// after the login request and uses whatever values that request returned.
			HashMap<String, String> result = HttpHelper.getMapFromServer(
					LoginiNCTUActivity.this, handler, "Login", params);

			// 取得使用者在各課程中的身分 (老師或助教)
			ArrayList<HashMap<String, String>> coursePositions = HttpHelper.getListFromServer(
					LoginiNCTUActivity.this, handler,
					"GetPersonalCoursePosition", "CoursePositionStatus",
					"loginTicket", result.get("LoginTicket"),
					"accountId", result.get("AccountId"));

			// 	Role轉爲String, 以 "/" 分隔
			personalCoursePosition = new StringBuffer();
			// Each Role is followed by a slash, so roles A and B give A/B/, and an empty list
			// gives an empty string.
			for (int i = 0; i < coursePositions.size(); i++)
				personalCoursePosition.append(coursePositions.get(i).get("Role")+"/");
			
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			pd.dismiss();
			// Only a reply that holds a LoginTicket counts as success; pd is dismissed first, so
			// the dialog closes on every outcome.
			if (result.size() > 0 && result.get("LoginTicket") != null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.log_in_success), Toast.LENGTH_SHORT)
						.show();
				Intent i = new Intent(LoginiNCTUActivity.this,
						CourseListActivity.class);
				preferenceEditor.putString("LoginTicket",
						result.get("LoginTicket"));
				preferenceEditor.putString("AccountId", result.get("AccountId"));
				
				// 	將老師兼任的部分存下來
				preferenceEditor.putString("CoursePositionStatus",
						personalCoursePosition.toString());
				
				// The ticket, account id and role string are committed together before
				// CourseListActivity starts.
				preferenceEditor.commit();
				startActivity(i);
			} else {
				// The wrong-credentials toast shows only when isMobileNetworkAvailable reports
				// true; otherwise a failed login shows nothing here.
				if (HttpHelper
						.isMobileNetworkAvailable(LoginiNCTUActivity.this))
					MyToast.makeText(getApplicationContext(),
							getString(R.string.wrong_account_and_password),
							Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(LoginiNCTUActivity.this);
			pd.setMessage(getString(R.string.loging_in));
			pd.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}
}
