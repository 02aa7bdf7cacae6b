/*
 * Lets a user ask for a new password by account name. onCreate shows a hint text loaded from a raw
 * resource. Pressing send checks that the field is not empty and asks for confirmation in a
 * dialog. On confirmation, ForgetPasswordTask calls the ForgotPassword service off the UI thread,
 * shows its Description value as a toast and closes the screen.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ForgetPasswordActivity extends Activity implements OnClickListener {

	Button send;
	EditText account;
	TextView hint;
	
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		
		send = (Button)findViewById(R.id.send);
		send.setOnClickListener(this);
		
		account = (EditText)findViewById(R.id.account);
		hint = (TextView)findViewById(R.id.hint);
		
		// Copies the raw resource one byte at a time, and toString decodes it with the platform
		// default charset. If a read fails, the hint shows whatever was read before the error.
		InputStream in = getResources().openRawResource(R.raw.forgetpassword_hint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			for(int i = in.read(); i != -1; i = in.read()) {
				out.write(i);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		hint.setText(out.toString());
		
		handler = new Handler();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_forget_password, menu);
		return true;
	}

	public void onClick(View v) {
		if(v.equals(send)) {
			// Final so the dialog's button listener can still use it when the user confirms.
			final String accountText = account.getText().toString();
			if(accountText.equals("")) {
				MyToast.makeText(this, "您有資料尚未輸入", Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder builder= new AlertDialog.Builder(this);
				builder.setTitle("注意");
				builder.setMessage("系統將寄出一組新密碼至您的信箱？");
				// The request starts only on confirmation; the negative button just dismisses the
				// dialog.
				builder.setPositiveButton(getString(R.string.enter), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new ForgetPasswordTask().execute(accountText);
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			}
		}
	}

	class ForgetPasswordTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread; only the Description entry of the reply is passed on.
			HashMap<String, String> map = HttpHelper.getMapFromServer(ForgetPasswordActivity.this, handler, 
					"ForgotPassword", new String[] {"account", params[0]});
			return map.get("Description");
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Shows the server's message, then finishes the activity whatever the message says.
			MyToast.makeText(ForgetPasswordActivity.this, result, Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}

}
