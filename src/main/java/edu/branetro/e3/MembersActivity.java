/*
 * Lists the members of one course on three swipeable pages, one per role, each tied to a tab.
 * onCreate reads the login ticket, course id and viewer role from the intent, builds the three
 * ListViews, and links tabs and pager through one MyPagerAdapter. It then starts
 * GetMemberListTask, which asks the server for the "tea", "stu" and "ta" lists in the background.
 * The MemberAdapters are made and attached only after all three lists arrive, so the pages stay
 * empty until then. Tapping a member opens MemberActivity with that member's details as intent
 * extras.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class MembersActivity extends TabActivity {
	/**
	 * Created in code rather than inflated; these three are the only views the pager adds or
	 * removes.
	 */
	ListView teacherList, studentList, taList;
	/**
	 * Written by GetMemberListTask.doInBackground and read by onPostExecute; the lists pass
	 * through these fields, not through the task result.
	 */
	ArrayList<HashMap<String, String>> teachers;
	ArrayList<HashMap<String, String>> students;
	ArrayList<HashMap<String, String>> tas;
	MemberAdapter teacherAdapter, studentAdapter, taAdapter;
	TabHost tabHost;
	ViewPager viewPager;
	/**
	 * Created on the UI thread and passed to every HttpHelper call made from the background task.
	 */
	Handler handler;
	String loginTicket;
	String courseId;
	String userRole;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_members);
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
    	if(preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum){
        	RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.titleBackground);
        	titleLayout.setBackgroundResource(R.drawable.curriculum_titlebar);
    	}
		
		teacherList = new ListView(this);
		studentList = new ListView(this);
		taList = new ListView(this);
		handler = new Handler();
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		userRole = getIntent().getStringExtra("UserRole");
		
		// Tabs and pager are set up before the fetch starts, so the empty pages are already shown
		// while loading.
		setupTabs();
		
		GetMemberListTask getMemberListTask = new GetMemberListTask();
		getMemberListTask.execute(new String[] { loginTicket, courseId });
	}
	void setupTabs(){
		tabHost = getTabHost();
		LinearLayout teacherTab = (LinearLayout)(getLayoutInflater().inflate(R.layout.tab, null));
		TextView textView = (TextView)teacherTab.findViewById(R.id.tabText);
		textView.setText(getString(R.string.teacher)+"/"+getString(R.string.ta));
		LinearLayout taTab = (LinearLayout)(getLayoutInflater().inflate(R.layout.tab, null));
		textView = (TextView)taTab.findViewById(R.id.tabText);
		textView.setText(getString(R.string.observer));
		LinearLayout studentTab = (LinearLayout)(getLayoutInflater().inflate(R.layout.tab, null));
		textView = (TextView)studentTab.findViewById(R.id.tabText);
		textView.setText(getString(R.string.student2));
		
		// All tabs use the same ViewPager as content; the tab id, through onTabChanged, decides
		// which page shows. Adding them in this order gives tab indexes 0, 1, 2, which
		// onPageSelected uses as page numbers.
		tabHost.addTab(tabHost.newTabSpec("teacher").setIndicator(teacherTab).setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("ta").setIndicator(studentTab).setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("student").setIndicator(taTab).setContent(R.id.viewPager));
		
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setOnPageChangeListener(myPagerAdapter);
		tabHost.setOnTabChangedListener(myPagerAdapter);
		// Moving from tab 0 to tab 1 fires onTabChanged("ta"), which moves the pager to page 1,
		// the studentList.
		tabHost.setCurrentTab(1);
	}
	/**
	 * Acts as the pager's adapter and as listener on both sides, so a tab change moves the page
	 * and a swipe moves the tab.
	 */
	class MyPagerAdapter extends PagerAdapter implements OnPageChangeListener, OnTabChangeListener{
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Positions map 0 to teacherList, 1 to studentList and 2 to taList, the same as
			// instantiateItem; any other position does nothing.
			if (position == 0) {
				((ViewPager) container).removeView(teacherList);
			}
			else if(position == 1){
				((ViewPager) container).removeView(studentList);
			}
			else if(position == 2){
				((ViewPager) container).removeView(taList);
			}
		}
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			Object obj = null;
			if (position == 0) {
				((ViewPager) container).addView(teacherList);
				obj = teacherList;
			}
			else if(position == 1){
				((ViewPager) container).addView(studentList);
				obj = studentList;
			}
			else if(position == 2){
				((ViewPager) container).addView(taList);
				obj = taList;
			}
			return obj;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (view == object) {
				return true;
			}
			return false;
		}

		@Override
		public void onTabChanged(String tabId) {
			// Tab ids map to pages 0, 1 and 2; an unknown id leaves the pager where it is.
			if (tabId.equals("teacher")) {
				viewPager.setCurrentItem(0);
			}
			else if(tabId.equals("ta")){
				viewPager.setCurrentItem(1);
			}
			else if(tabId.equals("student")){
				viewPager.setCurrentItem(2);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The page index is used directly as the tab index, which holds because tabs were
			// added in page order.
			tabHost.setCurrentTab(arg0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_members, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			Intent intent = new Intent(this, CourseDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_list:
        	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        	if(preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum){
            	Intent intent2 = new Intent(this, CurriculumActivity.class);
    			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(intent2);
    			return true;
        	}
			Intent intent1 = new Intent(this, CourseListActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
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
	 * Takes a View visibility constant and applies it to the layout's own progressBar; the window
	 * title is turned off in onCreate, so loading is shown here instead.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar))
				.setVisibility(visibility);
	}

	class GetMemberListTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			// Three blocking requests run one after another, differing only in the role value, so
			// the wait is the sum of all three. null is returned because the lists go into fields.
			teachers = HttpHelper.getListFromServer(MembersActivity.this,
					handler, "GetMemberList", "AccountData", new String[] {
							"loginTicket", loginTicket, "courseId", courseId, "role", "tea" });
			students = HttpHelper.getListFromServer(MembersActivity.this,
					handler, "GetMemberList", "AccountData", new String[] {
							"loginTicket", loginTicket, "courseId", courseId, "role", "stu" });
			tas = HttpHelper.getListFromServer(MembersActivity.this,
					handler, "GetMemberList", "AccountData", new String[] {
							"loginTicket", loginTicket, "courseId", courseId, "role", "ta" });
			return null;
		}

		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Runs on the UI thread once all three fields are set; each MemberAdapter calls size()
			// on its list, so each fetch result must be a list, not null.
			teacherAdapter = new MemberAdapter(teachers);
			studentAdapter = new MemberAdapter(students);
			taAdapter = new MemberAdapter(tas);
			teacherList.setAdapter(teacherAdapter);
			studentList.setAdapter(studentAdapter);
			taList.setAdapter(taAdapter);
			// Each adapter also handles taps on its own list.
			teacherList.setOnItemClickListener(teacherAdapter);
			studentList.setOnItemClickListener(studentAdapter);
			taList.setOnItemClickListener(taAdapter);
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}
	
	/**
	 * Backs one role list and handles its taps. An empty list gets a single placeholder row, so
	 * getCount returns 1 and that row shows a centred red message instead of a member.
	 */
	class MemberAdapter extends BaseAdapter implements OnItemClickListener{
		ArrayList<HashMap<String, String>> members;
		boolean noMember;
		public MemberAdapter(ArrayList<HashMap<String, String>> members) {
			this.members = members;
			// The flag is fixed at construction; the placeholder is added to the very list passed
			// in, so the matching field (teachers, students or tas) also gains that entry.
			noMember = members.size() == 0;
			if(noMember){
				HashMap<String, String> e = new HashMap<String, String>();
				e.put("Title", getString(R.string.the_class_has_no_observer));
				members.add(e);
			}
		}
		@Override
		public int getCount() {
			return members.size();

		}
		@Override
		public Object getItem(int arg0) {
			return members.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			// The placeholder view is built fresh on each call and convertView is ignored, since
			// it is not the member row layout.
			if(noMember){
				TextView titleTextView = new TextView(MembersActivity.this);
				titleTextView.setTextAppearance(MembersActivity.this, 
						android.R.style.TextAppearance_Medium);
				titleTextView.setTextColor(Color.RED);
				titleTextView.setText(members.get(0).get("Title"));
				titleTextView.setGravity(Gravity.CENTER);
				titleTextView.setTextSize(25);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, 150);
				titleTextView.setLayoutParams(layoutParams);
				return titleTextView;
			}
			else{
				// Row views are inflated once and then reused; the ViewHolder kept as the tag
				// spares the findViewById lookups on each rebind.
				if (convertView == null) {
					ViewHolder holder = new ViewHolder();
					LinearLayout layout = (LinearLayout) (getLayoutInflater().inflate(
							R.layout.member_list_item, null));
					holder.icon = (ImageView) layout.findViewById(R.id.icon);
					holder.name = (TextView) layout.findViewById(R.id.name);
					holder.depart = (TextView) layout.findViewById(R.id.depart);
					convertView = layout;
					convertView.setTag(holder);
				}

				ViewHolder holder = (ViewHolder) convertView.getTag();
				HashMap<String, String> e = members.get(arg0);
				// A missing key shows as the text "null", since concatenating a null String gives
				// "null".
				holder.name.setText(getString(R.string.name_) + e.get("Name"));
				holder.depart.setText(getString(R.string.department_) + e.get("DepartId"));
				
				String userRole = e.get("UserRole");
				// "mtea" and any role not listed get the generic member icon; only "ta" and "stu"
				// have icons of their own.
				if(userRole.equals("mtea")){
					holder.icon.setImageResource(R.drawable.member);
				}
				else if(userRole.equals("ta")){
					holder.icon.setImageResource(R.drawable.member_ta);
				}
				else if(userRole.equals("stu")){
					holder.icon.setImageResource(R.drawable.member_stu);
				}
				else{
					holder.icon.setImageResource(R.drawable.member);
				}
				return convertView;
			}
		}
		class ViewHolder {
			public ImageView icon;
			public TextView name;
			public TextView depart;
		}
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// the "no member" placeholder row has no member details to show
			if(noMember){
				return;
			}
			// Member fields go across as string extras under the key names MemberActivity reads
			// back.
			Intent intent = new Intent(MembersActivity.this, MemberActivity.class);
			HashMap<String, String> e = members.get(arg2);
			intent.putExtra("DepartId", e.get("DepartId"));
			intent.putExtra("Name", e.get("Name"));
			intent.putExtra("EMail", e.get("EMail"));
			intent.putExtra("MSNAccount", e.get("MSNAccount"));
			intent.putExtra("Mobile", e.get("Mobile"));
			intent.putExtra("Tel", e.get("Tel"));
			intent.putExtra("Url", e.get("Url"));
			intent.putExtra("OfficeLab", e.get("OfficeLab"));
			intent.putExtra("NickName", e.get("NickName"));
			intent.putExtra("Introduce", e.get("Introduce"));
			// This is the activity's own UserRole from its launching intent; MemberActivity uses
			// it to choose its template.
			intent.putExtra("UserRole", userRole);
			startActivity(intent);
		}
	}
	
}
