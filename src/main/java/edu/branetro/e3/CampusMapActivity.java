/*
 * Builds a two-tab screen with no window title, one tab per campus. Each tab header is a custom
 * view inflated from the tab layout, with its label taken from a string resource, and each tab's
 * content is a view already inside this activity's layout.
 */
package edu.branetro.e3;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class CampusMapActivity extends TabActivity {

	TabHost tabHost;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_campus_map);

		// The tab host can only be read after setContentView, because it comes from the inflated
		// layout; tabs appear in the order of the addTab calls, so "kuangfu" is first.
		tabHost = getTabHost();
		LinearLayout tab1 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView t1 = (TextView) tab1.findViewById(R.id.tabText);
		t1.setText(getString(R.string.kuang_fu_campus));
		LinearLayout tab2 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView t2 = (TextView) tab2.findViewById(R.id.tabText);
		t2.setText(getString(R.string.boai_campus));
		tabHost.addTab(tabHost.newTabSpec("kuangfu").setIndicator(tab1)
				.setContent(R.id.nctu));
		tabHost.addTab(tabHost.newTabSpec("boai").setIndicator(tab2)
				.setContent(R.id.buoay));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_campus_map, menu);
		return true;
	}

}
