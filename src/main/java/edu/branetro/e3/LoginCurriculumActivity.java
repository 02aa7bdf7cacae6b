/*
 * Shows a sign-in screen for the curriculum feature, with an online login or an offline path to
 * CurriculumActivity. onCreate clears any stored LoginTicket and AccountId, restores the remember
 * flag and saved credentials from the default SharedPreferences, and wires the buttons to onClick.
 * A login click saves or clears the credentials, then runs LoginTask off the UI thread. On
 * success, LoginTask's onPostExecute stores the new ticket and account id in the same preferences
 * before opening CurriculumActivity. Every write goes through the single shared Editor and is
 * committed at once.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.util.HashMap;

public class LoginCurriculumActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	ImageButton login, offline;
	EditText account, password;
	CheckBox remember;
	SharedPreferences preferences;
	Editor preferenceEditor;
	public final static String preference_Key_Account = "account";
	public final static String preference_Key_Password = "password";
	public final static String preference_Key_Remember = "remember";
	/**
	 * Created in onCreate and passed to every HttpHelper request, so it exists before any task
	 * runs; tasks only start from clicks made after onCreate.
	 */
	Handler handler;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Commits the flag at once, so the remember choice persists even if the user never logs
		// in.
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
			// Credentials are saved or wiped before the blank check, so a click with empty fields
			// still overwrites or removes the stored values.
			if (remember.isChecked()) {
				preferenceEditor.putString(preference_Key_Account, user);
				preferenceEditor.putString(preference_Key_Password, psw);
				preferenceEditor.commit();
			} else {
				preferenceEditor.remove(preference_Key_Account);
				preferenceEditor.remove(preference_Key_Password);
				preferenceEditor.commit();
			}
			// The online flag is committed before the request starts, so it reads true even when
			// the login later fails.
			if (!user.equals("") && !psw.equals("")) {
				preferenceEditor.putBoolean("online_curriculum", true);
				preferenceEditor.commit();
				// The arguments are laid out as name, value, name, value, and LoginTask forwards
				// them unchanged to HttpHelper.
				new LoginTask()
						.execute(new String[] { "account", user, "password", psw });
			} else
				MyToast.makeText(
						getApplicationContext(),
						getString(R.string.account_and_password_cannot_be_blank),
						Toast.LENGTH_SHORT).show();
		} else if (v.equals(offline)) {
			// The offline entry sends no request and opens CurriculumActivity with the flag set to
			// false.
			preferenceEditor.putBoolean("online_curriculum", false);
			preferenceEditor.commit();
			Intent i = new Intent(this, CurriculumActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login_curriculum);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferenceEditor = preferences.edit();

		// 兩個都要刪除
		preferenceEditor.remove("LoginTicket");
		preferenceEditor.remove("AccountId");
		// Once this commits, any ticket from an earlier session is gone; LoginTask writes fresh
		// values only after a successful login.
		preferenceEditor.commit();

		login = (ImageButton) findViewById(R.id.login);
		offline = (ImageButton) findViewById(R.id.offline);
		offline.setOnClickListener(this);
		login.setOnClickListener(this);

		account = (EditText) findViewById(R.id.account);
		password = (EditText) findViewById(R.id.password);

		remember = (CheckBox) findViewById(R.id.remember);
		// The checkbox is set before its listener is attached, so restoring its state does not
		// write back to preferences.
		remember.setChecked(preferences.getBoolean(preference_Key_Remember,
				false));
		remember.setOnCheckedChangeListener(this);

		// Saved values fill the fields only when remember is on; a missing key gives empty text.
		if (remember.isChecked()) {
			account.setText(preferences.getString(preference_Key_Account, ""));
			password.setText(preferences.getString(preference_Key_Password, ""));
		}

		handler = new Handler();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login_curriculum, menu);
		return true;
	}

	// 忘記密碼: 向伺服器查詢並顯示回傳的說明
	class ForgetPasswordTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sends one name and value pair for the ForgotPassword action and returns only the
			// Description entry of the reply.
			HashMap<String, String> result = HttpHelper.getMapFromServer(
					LoginCurriculumActivity.this, handler, "ForgotPassword",
					"account", params[0]);
			return result.get("Description");
		}

		@Override
		protected void onPostExecute(String description) {
			Toast.makeText(LoginCurriculumActivity.this, description,
					Toast.LENGTH_SHORT).show();
		}
	}

	class LoginTask extends AsyncTask<String, String, HashMap<String, String>> {
		ProgressDialog pd;

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			// The whole alternating name and value array from onClick is forwarded as the
			// parameters of the Login action.
			return HttpHelper.getMapFromServer(
					LoginCurriculumActivity.this, handler, "Login", params);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			pd.dismiss();
			// Success needs a non-empty reply that holds a LoginTicket; the dialog is dismissed
			// first, so it closes on both paths.
			if (result.size() > 0 && result.get("LoginTicket") != null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.log_in_success), Toast.LENGTH_LONG)
						.show();

				Intent i = new Intent(LoginCurriculumActivity.this,
						CurriculumActivity.class);
				// The ticket and account id are committed before startActivity, so they are stored
				// by the time the next screen starts.
				preferenceEditor.putString("LoginTicket",
						result.get("LoginTicket"));
				preferenceEditor.putString("AccountId", result.get("AccountId"));
				preferenceEditor.commit();
				startActivity(i);
			} else {
				// The wrong-credentials toast appears only when isMobileNetworkAvailable reports
				// true; otherwise a failed login shows nothing here.
				if (HttpHelper
						.isMobileNetworkAvailable(LoginCurriculumActivity.this))
					MyToast.makeText(getApplicationContext(),
							getString(R.string.wrong_account_and_password),
							Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is made here on the UI thread and kept in pd for onPostExecute to
			// dismiss.
			pd = new ProgressDialog(LoginCurriculumActivity.this);
			pd.setMessage(getString(R.string.loging_in));
			pd.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}
}
