/*
 * Lets a user send a help message. The form collects the sender, the problem text, a reply method
 * and contact details, and the send button starts a background request to the server. On creation
 * a second background task fetches the list of help classes and keeps the id of one matching entry
 * in problemType, which the send request later passes as classId. Both tasks call HttpHelper with
 * the shared handler, and a progress bar in the layout is shown while the class list loads.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactUsActivity extends Activity implements OnClickListener {

	EditText from;
	EditText problems;
	Spinner replyMethod;
	EditText contactInformation;
	Button send;

	String problemType;
	String[] replyMethodStrs;
	/**
	 * Starts at "1" to match the phone option, which is spinner position 0 and is shown before the
	 * user picks anything.
	 */
	String replyMethodStr = "1";
	Handler handler;
	ArrayList<HashMap<String, String>> helpClasses;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_contact_us);

		from = (EditText) findViewById(R.id.from);
		problems = (EditText) findViewById(R.id.problems);
		replyMethod = (Spinner) findViewById(R.id.replytype);
		contactInformation = (EditText) findViewById(R.id.replydata);
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);

		replyMethodStrs = new String[] { getString(R.string.phone),
				getString(R.string.email), };

		ArrayAdapter<String> replyMethodAdapter = new ArrayAdapter<String>(
				ContactUsActivity.this,
				android.R.layout.simple_spinner_dropdown_item, replyMethodStrs);
		replyMethod.setAdapter(replyMethodAdapter);

		replyMethod.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// Maps the spinner position to the server's reply-type code and to a keyboard for
				// the contact field: position 0 gives code "1" with a phone keypad, and position 1
				// gives code "3" with an email-address keyboard.
				switch (position) {
				// 聯絡電話
				case 0:
					replyMethodStr = "1";
					contactInformation.setInputType(InputType.TYPE_CLASS_PHONE);
					break;
				case 1:
					replyMethodStr = "3";
					contactInformation
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		handler = new Handler();
		// The string argument is not read by the task; the fetch is started after handler is
		// assigned because doInBackground hands that handler to HttpHelper.
		new GetHelpClassTask().execute("");

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_contact_us, menu);
		return true;
	}

	public void onClick(View v) {

		if (v.equals(send)) {

			String accountId = "";
			String fromStr = from.getText().toString();
			String problemStr = problems.getText().toString();
			String contactInformationStr = contactInformation.getText()
					.toString();

			// All three text fields must be non-empty before sending; problemType is not checked
			// here, so a send before the class list arrives, or with no matching caption, carries
			// the field's initial null as the class id.
			if (problemStr.equals("") || fromStr.equals("")
					|| contactInformationStr.equals("")) {
				MyToast.makeText(ContactUsActivity.this,
						getString(R.string.there_are_some_fields_havent_been_editted),
						Toast.LENGTH_SHORT).show();
			} else {
				// Argument order must match the indices read in SendMailTask.doInBackground: from,
				// class id, content, reply type, reply data, account id.
				new SendMailTask().execute(fromStr, problemType, problemStr,
						replyMethodStr, contactInformationStr, accountId);
			}
		}
	}

	class GetHelpClassTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
		
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
		    return HttpHelper.getListFromServer(ContactUsActivity.this, handler, "GetHelpClassList",
					"HelpClassData", "", "");
		}

		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Scans every entry and keeps the ClassId of the last one whose Caption equals the
			// fixed label, so with duplicate captions the later entry wins; the progress bar is
			// hidden only after the scan.
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i).get("Caption").equals("ICT客服")) {
					problemType = result.get(i).get("ClassId");
				}
			}
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	class SendMailTask extends
			AsyncTask<String, String, HashMap<String, String>> {
		protected HashMap<String, String> doInBackground(String... params) {
			// The array alternates parameter names and values, pairing each name with the value at
			// the same position in the execute call.
			return HttpHelper.getMapFromServer(
					ContactUsActivity.this,
					handler,
					"RegistryHelpMessage",
					new String[] {
					"from", params[0], "classId", params[1],
					"content", params[2],
					"replyType", params[3],
					"replyData", params[4],
					"accountId", params[5] });
		}

		/**
		 * Shows the server's Description text and then closes the screen, whatever the reply says.
		 */
		protected void onPostExecute(HashMap<String, String> result) {
			MyToast.makeText(ContactUsActivity.this, result.get("Description"),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Shows or hides the progress bar from this layout using the given View visibility constant,
	 * such as VISIBLE or GONE.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility){
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);
	}

}
