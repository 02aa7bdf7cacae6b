/*
 * Shows a course's materials split into lecture and reference lists, lets the user switch between
 * them by tab or by swiping, and opens a material's file list on tap. onCreate builds two
 * ListViews in code, hands them to a two-page ViewPager, and joins the pager and the TabHost
 * through MyPagerAdapter, which listens to each and moves the other. GetMaterialsTask then fetches
 * both lists in the background, one request per document type, and wraps each in a
 * MaterialsAdapter. For the student role that adapter drops closed or out-of-date entries using
 * compareDate on "Y/M/D" strings, and an emptied list gets a single placeholder row.
 */
package edu.branetro.e3;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class MaterialsActivity extends TabActivity {
	
	TabHost tabHost;
	ViewPager viewPager;
	ListView lecturesList;
	ListView referencesList;
	MaterialsAdapter lectureAdapter;
	MaterialsAdapter referenceAdapter;
	Handler handler;
	String loginTicket;
	String courseId;
	String userRole;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_materials);
		
		if( PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum )
			((RelativeLayout)findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
		
		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		userRole = getIntent().getStringExtra("UserRole");
		// Created in code rather than taken from the layout; the pager adds and removes these same
		// two instances as its pages.
		lecturesList = new ListView(this);
		referencesList = new ListView(this);
		handler = new Handler();
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabHost = getTabHost();
		
		LinearLayout lectureTab = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView)lectureTab.findViewById(R.id.tabText)).setText(getString(R.string.lecture));
		LinearLayout referenceTab = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView)referenceTab.findViewById(R.id.tabText)).setText(getString(R.string.reference));
		
		// Both tabs name the same ViewPager as their content, so a tab switch changes only the
		// selected indicator, and onTabChanged moves the page shown.
		tabHost.addTab(tabHost.newTabSpec("lecture").setIndicator(lectureTab).setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("reference").setIndicator(referenceTab).setContent(R.id.viewPager));
		
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setOnPageChangeListener(myPagerAdapter);
		tabHost.setOnTabChangedListener(myPagerAdapter);
		
		new GetMaterialsTask().execute(loginTicket, courseId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_materials, menu);
		return true;
	}
	
	class MyPagerAdapter extends PagerAdapter implements OnPageChangeListener, OnTabChangeListener {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Returns the ListView itself as the page key, which is why isViewFromObject can
			// compare by identity; getCount limits positions to 0 and 1.
			if(position == 0) {
				((ViewPager)container).addView(lecturesList);
				return lecturesList;
			}
			else if(position == 1) {
				((ViewPager)container).addView(referencesList);
				return referencesList;
			}
			else {
				return null;
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if(position == 0) {
				((ViewPager)container).removeView(lecturesList);
			}
			else if(position == 1) {
				((ViewPager)container).removeView(referencesList);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if(view == object) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Swiping to a page selects the tab at the same index, and onTabChanged does the reverse,
		 * so tab and page stay on the same index.
		 */
		@Override
		public void onPageSelected(int position) {
			tabHost.setCurrentTab(position);
		}

		@Override
		public void onTabChanged(String tabId) {
			if(tabId.equals("lecture")) {
				viewPager.setCurrentItem(0);
			}
			else if(tabId.equals("reference")) {
				viewPager.setCurrentItem(1);
			}
		}
	}
	
	class GetMaterialsTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		/**
		 * Held in task fields rather than returned, so onPostExecute ignores its null argument and
		 * builds both adapters from these.
		 */
		ArrayList<HashMap<String, String>> lectures;
		ArrayList<HashMap<String, String>> references;

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... inputs) {
			// The two requests run one after the other on the same worker thread and differ only
			// in docType: "1" fills the lecture list and "2" the reference list.
			lectures = HttpHelper.getListFromServer(MaterialsActivity.this, handler, "GetMaterialDocList", "MaterialDocData",
					"loginTicket",loginTicket,
					"courseId",courseId,
					"docType","1");
			references = HttpHelper.getListFromServer(MaterialsActivity.this, handler, "GetMaterialDocList", "MaterialDocData",
					"loginTicket",loginTicket,
					"courseId",courseId,
					"docType","2");
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
			
		}
		
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			lectureAdapter = new MaterialsAdapter(lectures, MaterialsAdapter.option_lecture);
			referenceAdapter = new MaterialsAdapter(references, MaterialsAdapter.option_reference);
			lecturesList.setAdapter(lectureAdapter);
			referencesList.setAdapter(referenceAdapter);
			lecturesList.setOnItemClickListener(lectureAdapter);
			referencesList.setOnItemClickListener(referenceAdapter);
			
			// TabHost ignores a request for the tab already shown, so switching to tab 1 and back
			// makes onTabChanged fire, leaving the pager on page 0 in step with the lecture tab.
			tabHost.setCurrentTab(1);
			tabHost.setCurrentTab(0);
			
			setProgressBarIndeterminateVisibility(View.GONE);
		}
		
	}
	
	class MaterialsAdapter extends BaseAdapter implements OnItemClickListener {
		public static final int option_lecture = 0;
		public static final int option_reference = 1;
		/**
		 * The list passed in, filtered in place and possibly given a placeholder, so the caller's
		 * list changes too.
		 */
		ArrayList<HashMap<String, String>> materials;
		/**
		 * Set before any placeholder is added; when true the single row is the placeholder, which
		 * getView draws as a message and onItemClick ignores.
		 */
		boolean noMaterials;
		
		public MaterialsAdapter(ArrayList<HashMap<String, String>> materials, int option) {
			this.materials = materials;
			// Calendar.MONTH counts from 0, hence the +1; the parts carry no zero padding, which
			// compareDate does not need because it parses each part as a number.
			String today = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
					+"/"+(String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1))
					+"/"+String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			
			// For students, remove materials that are closed or out of date.
			for(int i=0; i<materials.size(); i++) {
				Log.i("e3", "today="+today);
				Log.i("e3", "begindate="+materials.get(i).get("BeginDate"));
				Log.i("e3", "enddate="+materials.get(i).get("EndDate"));
				// Only the role "stu" is filtered; an entry survives when OpenState is not "0" and
				// today lies from BeginDate to EndDate, both ends inclusive, because compareDate
				// returns 0 for the same day.
				if(userRole.equals("stu")) {
					if( materials.get(i).get("OpenState").equals("0") ||
							compareDate(today, materials.get(i).get("BeginDate")) < 0 ||
							compareDate(today, materials.get(i).get("EndDate")) > 0 ) {
						// Removing shifts the next entry down into slot i, so i is stepped back to
						// check that entry on the next pass: with [A, B] and A removed at i=0, i
						// becomes -1, then 0, and B is checked.
						materials.remove(i);
						i--;
					}
				}
			}
			
			noMaterials = materials.size()==0;
			if( noMaterials ) {
				HashMap<String, String> map = new HashMap<String, String>();
				switch(option) {
					case option_lecture:
						map.put("Title", getString(R.string.no_lectures));
						break;
					case option_reference:
						map.put("Title", getString(R.string.no_references));
						break;
				}
				// The placeholder holds only a Title, so getCount returns 1 and the list shows one
				// message row.
				materials.add(map);
			}
		}

		@Override
		public int getCount() {
			return materials.size();
		}

		@Override
		public Object getItem(int position) {
			return materials.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View listItem;
			
			// In a placeholder list every row comes from this branch, and in any other list from
			// the holder branch, so a convertView reused by the same list carries a ViewHolder tag
			// when it reaches the cast below.
			if(noMaterials) {
				TextView empty = new TextView(MaterialsActivity.this);
				empty.setTextAppearance(MaterialsActivity.this, android.R.style.TextAppearance_Medium);
				empty.setTextColor(Color.RED);
				empty.setText(materials.get(0).get("Title"));
				empty.setGravity(Gravity.CENTER);
				// The float setTextSize uses scaled pixels, while the 150 row height below is in
				// plain pixels.
				empty.setTextSize(25);
				empty.setLayoutParams(new AbsListView.LayoutParams
										(ViewGroup.LayoutParams.MATCH_PARENT, 150));
				return empty;
			}
			else if(convertView == null) {
				viewHolder = new ViewHolder();
				listItem = getLayoutInflater().inflate(R.layout.materials_list_item, null);
				viewHolder.materialsName = ((TextView)listItem.findViewById(R.id.materialsname));
				viewHolder.date = ((TextView)listItem.findViewById(R.id.date));
				listItem.setTag(viewHolder);
			}
			else {
				listItem = convertView;
			}
			
			HashMap<String, String> map = materials.get(position);
			// Works for both branches: a new row had its holder set as the tag just above, and a
			// reused row kept the tag from when it was built.
			viewHolder = (ViewHolder) listItem.getTag();
			viewHolder.materialsName.setText(map.get("DisplayName"));
			viewHolder.date.setText(map.get("BeginDate")+"~"+map.get("EndDate"));
			
			return listItem;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(!noMaterials) {
				Intent intent = new Intent(MaterialsActivity.this, MaterialFilesActivity.class);
				intent.putExtra("LoginTicket", loginTicket);
				intent.putExtra("CourseId", courseId);
				// These extras match the keys MaterialFilesActivity reads in onCreate, with the
				// material's DocumentId sent as ResId.
				intent.putExtra("ResId", materials.get(position).get("DocumentId"));
				intent.putExtra("DisplayName", materials.get(position).get("DisplayName"));
				startActivity(intent);
			}
		}
		
		class ViewHolder {
			public TextView materialsName;
			public TextView date;
		}
	}
	
	/**
	 * Returns -1, 0 or 1 from a value Y*372 + M*31 + D. "10/2/5" gives 3720+62+5 = 3787. Each date
	 * needs three numeric "/"-separated parts, or this throws.
	 */
	private int compareDate(String date1, String date2) {
		final int earlier = -1;
		final int equal = 0;
		final int later = 1;
		
		String[] date1Split = date1.split("/");
		String[] date2Split = date2.split("/");
		// Days 1 to 31 fit in one 31-step, and months 1 to 12 give month-day parts from 32 to 403,
		// a spread under 372, so a later date scores higher: 10/12/31 gives 4123 and 11/1/1 gives
		// 4124.
		int date1Value = Integer.parseInt(date1Split[0])*372+Integer.parseInt(date1Split[1])*31+Integer.parseInt(date1Split[2]);
		int date2Value = Integer.parseInt(date2Split[0])*372+Integer.parseInt(date2Split[1])*31+Integer.parseInt(date2Split[2]);
		
		if(date1Value < date2Value)
			return earlier;
		else if(date1Value > date2Value)
			return later;
		else 
			return equal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same handling as in MaterialFilesActivity: each target starts with CLEAR_TOP, the course
		// list target follows the "From" preference, and every item counts as handled.
		switch(item.getItemId()) {
		case R.id.back_to_course_menu:
			Intent intent1 = new Intent(this, CourseDetailActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			return true;
		case R.id.back_to_course_list:
			if( PreferenceManager.getDefaultSharedPreferences(this).getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum ) {
				Intent intent2 = new Intent(this, CurriculumActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
			else {
				Intent intent2 = new Intent(this, CourseListActivity.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
			return true;
		case R.id.logout:
			Intent intent3 = new Intent(this, MainActivity.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent3);
			return true;
		default:
			return true;
		}
	}
	
	/**
	 * Overloads Activity's boolean method with a View visibility constant and toggles the
	 * progressBar in this activity's own layout.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}
}
