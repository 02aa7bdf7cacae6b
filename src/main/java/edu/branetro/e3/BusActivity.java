/*
 * Shows a fixed bus page by loading the bundled bus.html asset into a WebView, with no network
 * access and no menu actions beyond inflating its menu.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class BusActivity extends Activity {
	WebView busWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bus);
		
		busWeb = (WebView)findViewById(R.id.busweb);
		
		String contentStr = "";
		// The whole asset is read into one buffer sized by available(); if opening or reading
		// fails, the stack trace is printed and the WebView is left empty.
		try {
			InputStream is = getAssets().open("bus.html");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			contentStr = new String(buffer);
			busWeb.loadDataWithBaseURL(null, contentStr, "text/html", "UTF-8", null);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_bus, menu);
		return true;
	}

}
