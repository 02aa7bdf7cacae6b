/*
 * Presents the app's start menu: three buttons open the campus login, the curriculum login and the
 * campus map, and the options menu opens the bus screen. onCreate also makes sure the download
 * folder named by appFolder exists.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import java.io.File;

public class MainActivity extends Activity implements OnClickListener {

	Button curriculum, inctu, campusMap;
	
	/**
	 * Computed once when the class loads, from the external storage root; LoginiNCTUActivity
	 * downloads news attachments into this folder.
	 */
	public final static String appFolder = Environment.getExternalStorageDirectory().toString()+"/iNCTU";

	@Override
	public void onClick(View v) {
		if (v.equals(inctu)) {
			Intent i = new Intent(this, LoginiNCTUActivity.class);
			startActivity(i);
		} else if (v.equals(curriculum)) {
			Intent i = new Intent(this, LoginCurriculumActivity.class);
			startActivity(i);
		} else if (v.equals(campusMap)) {
			Intent i = new Intent(this, CampusMapActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		inctu = (Button) findViewById(R.id.inctu);
		curriculum = (Button) findViewById(R.id.curriculum);
		campusMap = (Button) findViewById(R.id.map);
		campusMap.setOnClickListener(this);
		inctu.setOnClickListener(this);
		curriculum.setOnClickListener(this);
		
		File file = new File(appFolder);
		// mkdir creates only the last folder level, and it runs on each start until the folder
		// exists.
		if (!file.exists())
			file.mkdir();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item reports as handled, but only the bus item starts an activity.
		if (item.getItemId() == R.id.bus)
			startActivity(new Intent(this, BusActivity.class));
		return true;
	}
}
