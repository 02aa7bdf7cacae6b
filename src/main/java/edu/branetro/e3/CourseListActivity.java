/*
 * Shows the user's courses in up to three swipeable pages, one per role ("tea", "ta", "stu"), each
 * a ListView under a matching tab. onCreate reads the login ticket, account id and position status
 * from default SharedPreferences and adds a tab for each role keyword found in the status. It then
 * wires MyPagerAdapter so tab clicks and page swipes follow each other. SetCourseListTask fetches
 * the three role lists off the UI thread and, when done, gives each ListView a CourseAdapter.
 * Tapping a course stores its details in the same preferences and opens CourseDetailActivity.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseListActivity extends TabActivity {

	ViewPager viewPager;
	TabHost tabHost;
	
	ListView stuCourseList;
	ListView teaCourseList;
	ListView taCourseList;
	
	/**
	 * Filled by SetCourseListTask on its worker thread and read in its onPostExecute; null until
	 * then.
	 */
	ArrayList<HashMap<String, String>> stuCourses;
	ArrayList<HashMap<String, String>> teaCourses;
	ArrayList<HashMap<String, String>> taCourses;
	
	CourseAdapter stuCourseAdapter;
	CourseAdapter teaCourseAdapter;
	CourseAdapter taCourseAdapter;
	
	SharedPreferences preferences;
	/**
	 * Shared editor that CourseAdapter.onItemClick uses to save the chosen course.
	 */
	SharedPreferences.Editor preferenceEditor;

	String loginTicket;
	String accountId;
	/**
	 * onCreate and MyPagerAdapter each test this free-text status for the same keywords in the
	 * same order, so tabs and pages come out equal in count and order.
	 */
	String coursePositionStatus;
	
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_course_list);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferenceEditor = preferences.edit();
		loginTicket = preferences.getString("LoginTicket", "");
		accountId = preferences.getString("AccountId", "");
		coursePositionStatus = preferences.getString("CoursePositionStatus", "");
		
		stuCourseList = new ListView(this);
		teaCourseList = new ListView(this);
		taCourseList = new ListView(this);
		 
		handler = new Handler();
		
		tabHost = getTabHost();	

		// 設置分頁外觀
		LinearLayout teaTab = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView) teaTab.findViewById(R.id.tabText)).setText(getString(R.string.teacher));
		LinearLayout taTab = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView) taTab.findViewById(R.id.tabText)).setText(getString(R.string.ta));
		LinearLayout stuTab = (LinearLayout) getLayoutInflater().inflate(R.layout.tab, null);
		((TextView) stuTab.findViewById(R.id.tabText)).setText(getString(R.string.student));

		// 設置分頁內容
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Counts the tabs added so far; each tab's tag is its index as a string, which
		// onTabChanged parses back into a page position.
		int tabIndex = 0;
		if(coursePositionStatus.contains("教師")) {
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(tabIndex++)).setIndicator(teaTab).setContent(R.id.viewPager));
		}
		if(coursePositionStatus.contains("助教")) {
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(tabIndex++)).setIndicator(taTab).setContent(R.id.viewPager));
		}
		if(coursePositionStatus.contains("修課生") || coursePositionStatus.contains("旁聽生")) {
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(tabIndex++)).setIndicator(stuTab).setContent(R.id.viewPager));
		}

		if(tabIndex == 1)
			getTabWidget().setVisibility(View.GONE); // 若只有一個分頁就不讓使用者看到
		
		// 同步頁面與分頁的切換
		MyPagerAdapter mpa = new MyPagerAdapter();
		// The adapter's constructor attaches the ListViews to viewPager in the same teacher, TA,
		// student order used for the tabs above, so tab index and page position line up.
		viewPager.setAdapter(mpa);
		viewPager.setOnPageChangeListener(mpa);
		tabHost.setOnTabChangedListener(mpa);
		// Selects the last tab added: with teacher and student tabs, tabIndex is 2, so tab 1
		// (student) is shown and onTabChanged moves the pager to page 1.
		tabHost.setCurrentTab(tabIndex - 1);

		// The fetched lists only reach the ListViews in onPostExecute; until then the pages are
		// empty and the progress bar is visible.
		new SetCourseListTask().execute(loginTicket, accountId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_course_list, menu);
		return true;
	}

	/**
	 * Each option relaunches a screen with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already
	 * in the task, the activities above it are removed. Returns true for every item, including ids
	 * that match no case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intentReturn;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			intentReturn = new Intent(this, CourseDetailActivity.class);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentReturn);
			break;
		case R.id.back_to_course_list:
			intentReturn = new Intent(this, CourseListActivity.class);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentReturn);
			break;
		case R.id.logout:
			intentReturn = new Intent(this, MainActivity.class);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentReturn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentReturn);
			break;
		}
		
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Overload taking a View visibility constant; it toggles the layout's progressBar view and is
	 * called by SetCourseListTask before and after loading.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		((ProgressBar)findViewById(R.id.progressBar)).setVisibility(visibility);
    }

	/**
	 * Backs one role's ListView and also handles its row taps; the role only picks the row icon.
	 */
	class CourseAdapter extends BaseAdapter implements OnItemClickListener {

		ArrayList<HashMap<String, String>> courses;
		String role;
		String teacher_;
		String name_;
		String number_;
		/**
		 * Set once in the constructor from whether the list was empty. Afterwards the list holds a
		 * placeholder, so this flag, not the size, tells the two cases apart.
		 */
		boolean noCourses;
		int imgsrc;
		
		public CourseAdapter(ArrayList<HashMap<String, String>> courses, String role) {
			this.courses = courses;
			this.role = role;

			if(role.equals("stu")) {
				imgsrc = R.drawable.ic_course_list_item_stu;
			}
			else if(role.equals("tea")) {
				imgsrc = R.drawable.ic_course_list_item_tea;
			}
			else if(role.equals("ta")) {
				imgsrc = R.drawable.ic_course_list_item_ta;
			}
			
			teacher_ = getString(R.string.Teacher_);
			name_ = getString(R.string.name_);
			number_ = getString(R.string.Number_);

			if(courses.size() == 0) {
				noCourses = true;
			} else {
				noCourses = false;
			}
			
			// Appends a placeholder so that getCount returns 1 and one warning row is shown; this
			// adds to the caller's own list.
			if(noCourses) {
				HashMap<String, String> _course = new HashMap<String, String>();
				_course.put("Title", getString(R.string.you_have_no_class_in_this_identity));
				courses.add(_course);
			}
		}

		public int getCount() {
			return courses.size();
		}

		public Object getItem(int pos) {
			return courses.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The warning row is inflated fresh each time and never gets a ViewHolder tag. Its
			// arrow is hidden because onItemClick ignores taps in this state.
			if(noCourses) {
				LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.course_list_item_stu, null);
				TextView warning = (TextView)view.findViewById(R.id.coursename);
				warning.setTextColor(Color.RED);
				warning.setText(getString(R.string.you_have_no_class_in_this_identity));
				ImageView img = (ImageView)view.findViewById(R.id.roleimage);
				img.setImageResource(imgsrc);
				ImageView arrow = (ImageView)view.findViewById(R.id.clickableIndication);
				arrow.setVisibility(View.INVISIBLE);
				return view;
			}

			ViewHolder holder;

			// Inflates and caches the child views only when no recycled row is given. The icon is
			// set once here because every row of this adapter shares it.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.course_list_item_stu, null);
				holder.teacher = (TextView) convertView.findViewById(R.id.teacher);
				holder.courseName = (TextView) convertView.findViewById(R.id.coursename);
				holder.courseNumber = (TextView) convertView.findViewById(R.id.coursenumber);
				holder.img = (ImageView)convertView.findViewById(R.id.roleimage);
				holder.img.setImageResource(imgsrc);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> item = courses.get(position);

			holder.teacher.setText(teacher_ + item.get("TeacherName") + " " + getString(R.string.teacher));
			// A PositionStatus of "1" gets a prefix before the name; any other value shows the
			// name alone.
			if(item.get("PositionStatus").equals("1")){
				holder.courseName.setText("(旁聽)" + name_ + item.get("CourseName"));
			}else{
				holder.courseName.setText(name_ + item.get("CourseName"));
			}
			// For example, CrsYear 101, CrsSemester 1 and CourseNo 1234 give number_ followed by
			// "101(1)/1234".
			holder.courseNumber.setText(number_ + item.get("CrsYear") + "("
					+ item.get("CrsSemester") + ")/" + item.get("CourseNo"));

			return convertView;
		}
		
		/**
		 * Saves the tapped course's id, role, name and number plus an origin marker. commit writes
		 * them synchronously before CourseDetailActivity starts, so the values are already stored
		 * when it opens.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!noCourses) {
				HashMap<String, String> item = courses.get(position);

				String courseId = item.get("CourseId");
				String userRole = item.get("UserRole");
				String courseName = item.get("CourseName");
				String courseNo = item.get("CourseNo");

				Intent intentCourse = new Intent(CourseListActivity.this, CourseDetailActivity.class);

				// 將課程資訊儲存到SharedPreferences
				preferenceEditor.putString("CourseId", courseId);
				preferenceEditor.putString("UserRole", userRole);
				preferenceEditor.putString("CourseName", courseName);
				preferenceEditor.putString("CourseNo", courseNo);
				preferenceEditor.putInt("From", LoginiNCTUActivity.fromCourseList);
				preferenceEditor.commit();

				startActivity(intentCourse);
			}
		}

		/**
		 * Holds a row's child views in its tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			public TextView teacher;
			public TextView courseName;
			public TextView courseNumber;
			public ImageView img;
		}
	}

	/**
	 * Serves the prebuilt ListViews as pages and keeps the tab host and the pager in step in both
	 * directions.
	 */
	class MyPagerAdapter extends PagerAdapter implements OnPageChangeListener, OnTabChangeListener {

		ArrayList<ListView> lists = new ArrayList<ListView>();

		public MyPagerAdapter() {
			if(coursePositionStatus.contains("教師")) {
				lists.add(teaCourseList);
				viewPager.addView(teaCourseList);
			}
			if(coursePositionStatus.contains("助教")) {
				lists.add(taCourseList);
				viewPager.addView(taCourseList);
			}
			if(coursePositionStatus.contains("修課生") || coursePositionStatus.contains("旁聽生")) {
				lists.add(stuCourseList);
				viewPager.addView(stuCourseList);
			}
			
		}

		public int getCount() {
			return lists.size();
		}

		/**
		 * The pages are the ListViews themselves, so an identity check is enough.
		 */
		public boolean isViewFromObject(View view, Object object) {
			if (view == object)
				return true;
			else
				return false;
		}

		/**
		 * The views were attached in the constructor, so this only returns the one at this
		 * position without adding it again.
		 */
		public Object instantiateItem(View container, int position) {
			return lists.get(position);
		}

		/**
		 * Left empty, so the pages are never detached from the pager.
		 */
		public void destroyItem(View container, int position, Object object) {
		}

		// 滑動頁面時同步切換分頁
		public void onPageSelected(int position) {
			// Changing the tab fires onTabChanged, which then asks the pager for the page it is
			// already on.
			tabHost.setCurrentTab(position);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Tab tags are the indices set in onCreate, so parsing the tag gives the page position.
		 */
		public void onTabChanged(String tabId) {
			viewPager.setCurrentItem(Integer.parseInt(tabId));
		}

	}

	/**
	 * Loads all three role lists on a worker thread. The results travel through the activity
	 * fields, not through the return value.
	 */
	class SetCourseListTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(ProgressBar.VISIBLE);
		}

		/**
		 * The three requests run one after another and send the same ticket and account id,
		 * differing only in the role parameter.
		 */
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			stuCourses = HttpHelper.getListFromServer(CourseListActivity.this, handler, 
					"GetCourseList", "CourseData", new String[] {"loginTicket", loginTicket, "accountId", accountId, "role", "stu"});
			teaCourses = HttpHelper.getListFromServer(CourseListActivity.this, handler, 
					"GetCourseList", "CourseData", new String[] {"loginTicket", loginTicket, "accountId", accountId, "role", "tea"});
			taCourses = HttpHelper.getListFromServer(CourseListActivity.this, handler, 
					"GetCourseList", "CourseData", new String[] {"loginTicket", loginTicket, "accountId", accountId, "role", "ta"});
			return null;
		}

		protected void onProgressUpdate(String... values) {

		}

		/**
		 * Runs on the UI thread after all three requests finish; each adapter also becomes its
		 * list's click listener.
		 */
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			
			stuCourseAdapter = new CourseAdapter(stuCourses, "stu");
			stuCourseList.setAdapter(stuCourseAdapter);
			stuCourseList.setOnItemClickListener(stuCourseAdapter);
			
			teaCourseAdapter = new CourseAdapter(teaCourses, "tea");
			teaCourseList.setAdapter(teaCourseAdapter);
			teaCourseList.setOnItemClickListener(teaCourseAdapter);
			
			taCourseAdapter = new CourseAdapter(taCourses, "ta");
			taCourseList.setAdapter(taCourseAdapter);
			taCourseList.setOnItemClickListener(taCourseAdapter);

			setProgressBarIndeterminateVisibility(ProgressBar.GONE);
		}
	}
}
