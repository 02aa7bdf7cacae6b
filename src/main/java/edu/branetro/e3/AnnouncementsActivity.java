/*
 * Lists a course's announcements in two tabs, latest and overdue, each a ListView shown as one
 * page of a single ViewPager. MyPagerAdapter supplies both pages and listens to the pager and the
 * TabHost, so swiping moves the tab and tapping a tab moves the pager. Every onResume runs
 * GetAnnouncementsListTask, which makes two server requests in the background and then installs a
 * fresh AnnouncementsAdapter on each list. A row click opens AnnouncementActivity with that
 * announcement's fields, and users whose role is not "stu" also get a menu entry to add an
 * announcement.
 */
package edu.branetro.e3;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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
import java.util.HashMap;

public class AnnouncementsActivity extends TabActivity {
	TabHost tabHost;
	ViewPager viewPager;
	
	
	/**
	 * Built in code rather than taken from the layout; MyPagerAdapter adds and removes these exact
	 * instances as pager pages.
	 */
	ListView newAnnouncementsList, oldAnnouncementsList;
	AnnouncementsAdapter newAdapter, oldAdapter;
	String loginTicket, courseId, userRole, accountId;
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_announcements);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
			((RelativeLayout)findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
		Intent i = getIntent();
		loginTicket = i.getStringExtra("LoginTicket");
		courseId = i.getStringExtra("CourseId");
		userRole = i.getStringExtra("UserRole");
		accountId = i.getStringExtra("AccountId");
		
		newAnnouncementsList = new ListView(this);
		oldAnnouncementsList = new ListView(this);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		handler = new Handler();
		
		tabHost = getTabHost();	
		LinearLayout tabContent = (LinearLayout)getLayoutInflater().inflate(R.layout.tab, null);
		TextView tabText = (TextView)tabContent.findViewById(R.id.tabText);
		tabText.setText(getString(R.string.latest) + getString(R.string.announcements));
		LinearLayout tabContent2 = (LinearLayout)getLayoutInflater().inflate(R.layout.tab, null);
		TextView tabTextView = (TextView)tabContent2.findViewById(R.id.tabText);
		tabTextView.setText(getString(R.string.overdue) + getString(R.string.announcements));
		
		// Both tabs name the same ViewPager as content, so the TabHost serves only as a tab strip
		// and the pager decides which list is visible.
		tabHost.addTab(tabHost.newTabSpec("new").setIndicator(tabContent).setContent(
			R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("old").setIndicator(tabContent2).setContent(
			R.id.viewPager));
		
		MyPagerAdapter adapter = new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		// One object is registered as both pager listener and tab listener, which is what keeps
		// tab index and page index equal.
		viewPager.setOnPageChangeListener(adapter);
		tabHost.setOnTabChangedListener(adapter);
		// addTab already made tab 0 current before the listener was set; switching to 1 and back
		// makes the host report a change to "new", so onTabChanged drives the pager to page 0.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_announcements, menu);
		// userRole is compared directly, so the Intent has to supply it; any role other than "stu"
		// keeps the add-announcement entry.
		if (userRole.equals("stu"))
			menu.removeItem(R.id.add_announcement);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			i = new Intent(this, CourseDetailActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				i = new Intent(this, CurriculumActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				i = new Intent(this, CourseListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			return true;
		case R.id.logout:
			i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		case R.id.add_announcement:
			i = new Intent(this, AddAnnouncementActivity.class);
			i.putExtra("LoginTicket", loginTicket);
			i.putExtra("CourseId", courseId);
			i.putExtra("AccountId", accountId);
			startActivity(i);
			return true;
		default:
			return true;
		}
	}

	public void setProgressBarIndeterminateVisibility(int v) {
		((ProgressBar)findViewById(R.id.progressBar)).setVisibility(v);
	}
	
	
	/**
	 * Backs one announcement ListView and handles its clicks. An empty server list is never shown
	 * empty: the constructor appends one placeholder map whose Title is the matching "no
	 * announcements" message. noAnnouncements is taken before that append and switches getView and
	 * onItemClick into placeholder mode. The list passed in is itself modified.
	 */
	class AnnouncementsAdapter extends BaseAdapter implements OnItemClickListener {
		ArrayList<HashMap<String, String>> announcements;
		boolean noAnnouncements;
		public static final int option_newest = 0;
		public static final int option_overdue = 1;
		public AnnouncementsAdapter(ArrayList<HashMap<String, String>> announcements, int option) {
			super();
			this.announcements = announcements;
			noAnnouncements = announcements.size() == 0;
			if (noAnnouncements) {
				HashMap<String, String> m = new HashMap<String, String>();
				// Any option other than the two constants adds a placeholder with no Title, which
				// shows as an empty row.
				switch (option) {
				case option_newest:
					m.put("Title", getString(R.string.no_new_announcement));
					break;
				case option_overdue:
					m.put("Title", getString(R.string.no_overdue_announcement));
					break;
				}
				announcements.add(m);
			}
		}
	
		@Override
		public int getCount() {
			return announcements.size();
		}
		
		@Override
		public Object getItem(int position) {
			return announcements.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The placeholder row is a one-off large red centred TextView, 150 pixels high, and is
			// not recycled through convertView.
			if (noAnnouncements) {
				TextView tv = new TextView(AnnouncementsActivity.this);
				tv.setTextAppearance(AnnouncementsActivity.this, android.R.style.TextAppearance_Large);
				tv.setTextColor(Color.RED);
				tv.setText(announcements.get(0).get("Title"));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(25.0f);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 150);
				tv.setLayoutParams(params);
				return tv;
			}
			
			// Rows are inflated once and then recycled; the ViewHolder stored in the tag keeps the
			// three TextViews so rebinding skips findViewById.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				LinearLayout v = (LinearLayout)getLayoutInflater().inflate(R.layout.announcement_list_item, null);
				TextView title = (TextView)v.findViewById(R.id.title);
				TextView date = (TextView)v.findViewById(R.id.date);
				TextView type = (TextView)v.findViewById(R.id.type);
				holder.title = title;
				holder.date = date;
				holder.type = type;
				convertView = v;
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			HashMap<String, String> m = announcements.get(position);
			holder.title.setText(m.get("Caption"));
			holder.date.setText(m.get("BeginDate") + "~" + m.get("EndDate"));
			// BulType "1" shows the newest label; any other value shows the important label.
			holder.type.setText(m.get("BulType").equals("1") ? getString(R.string.newest_announcement) : getString(R.string.important_announcement));
			return convertView;
		}
		
		class ViewHolder {
			public TextView title, date, type;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Placeholder rows ignore clicks. The extras use the keys AnnouncementActivity reads,
			// and BulType is parsed from its server string into the int that screen expects.
			if (!noAnnouncements) {
				String caption = announcements.get(position).get("Caption");
				String beginDate = announcements.get(position).get("BeginDate");
				String endDate = announcements.get(position).get("EndDate");
				String content = announcements.get(position).get("Content");
				String bulletinId = announcements.get(position).get("BulletinId");
				int bulType = Integer.valueOf(announcements.get(position).get("BulType"));
				Intent i = new Intent(AnnouncementsActivity.this, AnnouncementActivity.class);
				i.putExtra("Caption", caption);
				i.putExtra("BeginDate", beginDate);
				i.putExtra("EndDate", endDate);
				i.putExtra("Content", content);
				i.putExtra("BulletinId", bulletinId);
				i.putExtra("LoginTicket", loginTicket);
				i.putExtra("CourseId", courseId);
				i.putExtra("BulType", bulType);
				startActivity(i);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GetAnnouncementsListTask task = new GetAnnouncementsListTask();
		task.execute(loginTicket, courseId);
	}
	
	/**
	 * Runs both requests one after the other on the background thread and keeps the results in
	 * fields. doInBackground returns null, so onPostExecute reads the fields and ignores its
	 * argument. The requests differ only in bulType: "1" fills the latest tab and "2" the overdue
	 * tab.
	 */
	public class GetAnnouncementsListTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		ArrayList<HashMap<String, String>> newAnnouncements, oldAnnouncements;
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			newAnnouncements = HttpHelper.getListFromServer(
					AnnouncementsActivity.this, handler, "GetStuAnnouncementList", "BulletinData", 
					"loginTicket", loginTicket, "courseId", courseId, "bulType", "1");
			oldAnnouncements = HttpHelper.getListFromServer(
					AnnouncementsActivity.this, handler, "GetStuAnnouncementList", "BulletinData", 
					"loginTicket", loginTicket, "courseId", courseId, "bulType", "2");
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// New adapters replace the ones from an earlier resume, each wrapping its freshly
			// fetched list.
			newAdapter = new AnnouncementsAdapter(newAnnouncements, AnnouncementsAdapter.option_newest);
			oldAdapter = new AnnouncementsAdapter(oldAnnouncements, AnnouncementsAdapter.option_overdue);
			
			newAnnouncementsList.setAdapter(newAdapter);
			oldAnnouncementsList.setAdapter(oldAdapter);
			
			newAnnouncementsList.setOnItemClickListener(newAdapter);
			oldAnnouncementsList.setOnItemClickListener(oldAdapter);
			setProgressBarIndeterminateVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			
		}
	}

	/**
	 * Serves exactly two pages, the latest list at 0 and the overdue list at 1, and maps page
	 * index to tab tag in both directions.
	 */
	class MyPagerAdapter extends PagerAdapter implements OnPageChangeListener, OnTabChangeListener {

		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			// The page key returned is the ListView itself, which is why isViewFromObject can
			// compare by identity.
			if (position == 0) {
				((ViewPager)collection).addView(newAnnouncementsList);
				return newAnnouncementsList;
			} else if (position == 1) {
				((ViewPager)collection).addView(oldAnnouncementsList);
				return oldAnnouncementsList;
			}
			
			return null;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			if (position == 0) {
				((ViewPager)collection).removeView(newAnnouncementsList);
			} else if (position == 1) {
				((ViewPager)collection).removeView(oldAnnouncementsList);
			}
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			tabHost.setCurrentTab(position);
		}

		@Override
		public void onTabChanged(String tabId) {
			// The tags "new" and "old" given in onCreate map to pages 0 and 1; an unknown tag
			// leaves the pager where it is.
			if (tabId.equals("new"))
				viewPager.setCurrentItem(0);
			else if (tabId.equals("old"))
				viewPager.setCurrentItem(1);
		}
	}

}
