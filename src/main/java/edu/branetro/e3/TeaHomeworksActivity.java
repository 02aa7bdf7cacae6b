/*
 * Shows a course's homework lists in four swipeable tabs: in progress, pending, finished and
 * notice. onCreate builds one tab per list and one page layout per list, each holding a note and a
 * ListView, all inside a single ViewPager. MyPagerAdapter serves those four layouts as pages and
 * keeps the selected tab and the current page in step in both directions. GetHomeworkTask fetches
 * the four lists in the background into shared fields. It then wraps each list in a
 * HomeworkAdapter, and a click on a row opens TeaHomeworkActivity for that homework.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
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

public class TeaHomeworksActivity extends TabActivity {

	/**
	 * Read from the launching intent in onCreate, then reused by the background requests and
	 * passed on to TeaHomeworkActivity on item click.
	 */
	String loginTicket, courseId, accountId;
	Handler handler;
	/**
	 * Written in doInBackground on a worker thread and read in onPostExecute; index order matches
	 * listType "1" to "4", page positions 0 to 3 and the HomeworkAdapter option constants.
	 */
	ArrayList<HashMap<String, String>> onhws, waithws, finishhws, noticehws;
	ListView onhwList, waithwList, finishhwList, noticehwList;
	TabHost tabHost;
	ViewPager viewPager;
	/**
	 * instantiateItem adds these layouts directly, so each must be assigned before the pager first
	 * builds its pages.
	 */
	LinearLayout linearLayout0, linearLayout1, linearLayout2, linearLayout3;
	HomeworkAdapter onhwAdapter, waithwAdapter, finishhwAdapter, noticehwAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tea_homeworks);
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With no stored "From" value the default is fromCourseList; only fromCurriculum changes
		// the title bar background.
		int from = settings.getInt("From", LoginiNCTUActivity.fromCourseList);
		if (from == LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout titleBackground = (RelativeLayout) findViewById(R.id.titleBackground);
			titleBackground
					.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		// These lists are created in code rather than found in the layout; they are put into the
		// page layouts further down.
		onhwList = new ListView(this);
		waithwList = new ListView(this);
		finishhwList = new ListView(this);
		noticehwList = new ListView(this);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		Intent intent = getIntent();
		loginTicket = intent.getStringExtra("LoginTicket");
		courseId = intent.getStringExtra("CourseId");
		accountId = intent.getStringExtra("AccountId");

		handler = new Handler();

		tabHost = getTabHost();

		LinearLayout tab0 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView text0 = (TextView) tab0.findViewById(R.id.tabText);
		text0.setText(getString(R.string.in_progress));

		LinearLayout tab1 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView text1 = (TextView) tab1.findViewById(R.id.tabText);
		text1.setText(getString(R.string.pending));

		LinearLayout tab2 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView text2 = (TextView) tab2.findViewById(R.id.tabText);
		text2.setText(getString(R.string.finished));

		LinearLayout tab3 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.tab, null);
		TextView text3 = (TextView) tab3.findViewById(R.id.tabText);
		text3.setText(getString(R.string.notice));

		// All four tabs use the same viewPager as content, so a tab holds no view of its own;
		// onTabChanged moves the pager to the matching page.
		tabHost.addTab(tabHost.newTabSpec("on").setIndicator(tab0)
				.setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("wait").setIndicator(tab1)
				.setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("finish").setIndicator(tab2)
				.setContent(R.id.viewPager));
		tabHost.addTab(tabHost.newTabSpec("notice").setIndicator(tab3)
				.setContent(R.id.viewPager));

		// One object acts as pager adapter, page listener and tab listener: a swipe calls
		// onPageSelected, which sets the tab, and a tab tap calls onTabChanged, which sets the
		// page.
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setOnPageChangeListener(myPagerAdapter);
		tabHost.setOnTabChangedListener(myPagerAdapter);
		// Starts on the pending tab, index 1, which through onTabChanged also moves the pager to
		// page 1.
		tabHost.setCurrentTab(1);

		// Each page needs its own note view, because an Android view can have only one parent.
		TextView note0 = new TextView(this);
		note0.setTextAppearance(this, android.R.style.TextAppearance_Large);
		note0.setTextColor(Color.RED);
		note0.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));

		TextView note1 = new TextView(this);
		note1.setTextAppearance(this, android.R.style.TextAppearance_Large);
		note1.setTextColor(Color.RED);
		note1.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));

		TextView note2 = new TextView(this);
		note2.setTextAppearance(this, android.R.style.TextAppearance_Large);
		note2.setTextColor(Color.RED);
		note2.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));

		TextView note3 = new TextView(this);
		note3.setTextAppearance(this, android.R.style.TextAppearance_Large);
		note3.setTextColor(Color.RED);
		note3.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));

		linearLayout0 = new LinearLayout(this);
		linearLayout0.setOrientation(LinearLayout.VERTICAL);
		linearLayout0.addView(note0);
		linearLayout0.addView(onhwList);
		linearLayout1 = new LinearLayout(this);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		linearLayout1.addView(note1);
		linearLayout1.addView(waithwList);
		linearLayout2 = new LinearLayout(this);
		linearLayout2.setOrientation(LinearLayout.VERTICAL);
		linearLayout2.addView(note2);
		linearLayout2.addView(finishhwList);
		linearLayout3 = new LinearLayout(this);
		linearLayout3.setOrientation(LinearLayout.VERTICAL);
		linearLayout3.addView(note3);
		linearLayout3.addView(noticehwList);

		// The lists stay without adapters until the task finishes; doInBackground reads the fields
		// rather than these parameters.
		GetHomeworkTask task = new GetHomeworkTask();
		task.execute(loginTicket, courseId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_tea_homeworks, menu);
		return true;
	}

	/**
	 * Each navigation branch starts its target with CLEAR_TOP and NEW_TASK; every item, including
	 * unknown ones, returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			Intent i = new Intent(TeaHomeworksActivity.this,
					CourseDetailActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The same "From" preference read in onCreate chooses which list screen to go back to.
			int from = settings.getInt("From", LoginiNCTUActivity.fromCourseList);
			if (from == LoginiNCTUActivity.fromCurriculum) {
				Intent j = new Intent(TeaHomeworksActivity.this,
						CurriculumActivity.class);
				j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(j);
			} else {
				Intent j = new Intent(TeaHomeworksActivity.this,
						CourseListActivity.class);
				j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(j);
			}
			return true;
		case R.id.logout:
			Intent h = new Intent(TeaHomeworksActivity.this, MainActivity.class);
			h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(h);
			return true;
		default:
			return true;
		}
	}

	/**
	 * Takes an int and sets the visibility of the layout's progressBar view; it is called at the
	 * start and end of GetHomeworkTask.
	 */
	public void setProgressBarIndeterminateVisibility(int visible) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visible);
	}

	class GetHomeworkTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		/**
		 * Runs on the UI thread before doInBackground, so the progress bar shows during all four
		 * requests.
		 */
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		/**
		 * Makes four requests in sequence to "GetTeaHomeworkList", differing only in listType, and
		 * stores each result in its field; it returns null, so onPostExecute ignores its argument
		 * and reads the fields.
		 */
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			onhws = HttpHelper.getListFromServer(TeaHomeworksActivity.this,
					handler, "GetTeaHomeworkList", "HomeworkData",
					new String[] { "loginTicket", loginTicket, "courseId",
							courseId, "listType", "1" });
			waithws = HttpHelper.getListFromServer(TeaHomeworksActivity.this,
					handler, "GetTeaHomeworkList", "HomeworkData",
					new String[] { "loginTicket", loginTicket, "courseId",
							courseId, "listType", "2" });
			finishhws = HttpHelper.getListFromServer(TeaHomeworksActivity.this,
					handler, "GetTeaHomeworkList", "HomeworkData",
					new String[] { "loginTicket", loginTicket, "courseId",
							courseId, "listType", "3" });
			noticehws = HttpHelper.getListFromServer(TeaHomeworksActivity.this,
					handler, "GetTeaHomeworkList", "HomeworkData",
					new String[] { "loginTicket", loginTicket, "courseId",
							courseId, "listType", "4" });
			return null;
		}

		protected void onProgressUpdate(String... v) {

		}

		/**
		 * The HomeworkAdapter constructor calls size() on each list, so every list must be
		 * non-null at this point.
		 */
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			onhwAdapter = new HomeworkAdapter(onhws,
					HomeworkAdapter.option_on);
			onhwList.setAdapter(onhwAdapter);
			onhwList.setOnItemClickListener(onhwAdapter);

			waithwAdapter = new HomeworkAdapter(waithws,
					HomeworkAdapter.option_wait);
			waithwList.setAdapter(waithwAdapter);
			waithwList.setOnItemClickListener(waithwAdapter);

			finishhwAdapter = new HomeworkAdapter(finishhws,
					HomeworkAdapter.option_finish);
			finishhwList.setAdapter(finishhwAdapter);
			finishhwList.setOnItemClickListener(finishhwAdapter);

			noticehwAdapter = new HomeworkAdapter(noticehws,
					HomeworkAdapter.option_notice);
			noticehwList.setAdapter(noticehwAdapter);
			noticehwList.setOnItemClickListener(noticehwAdapter);

			// Hidden only after all four lists have their adapters.
			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	/**
	 * Page positions 0 to 3 map to linearLayout0 to linearLayout3 and to the tab tags "on",
	 * "wait", "finish" and "notice".
	 */
	class MyPagerAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener, OnTabChangeListener {

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removes the same layout field that instantiateItem added, so that the layout can be
			// added again when its page comes back into range.
			if (position == 0) {
				((ViewPager) container).removeView(linearLayout0);
			} else if (position == 1) {
				((ViewPager) container).removeView(linearLayout1);
			} else if (position == 2) {
				((ViewPager) container).removeView(linearLayout2);
			} else if (position == 3) {
				((ViewPager) container).removeView(linearLayout3);
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Returns the layout itself as the page key, which isViewFromObject then matches by
			// identity.
			if (position == 0) {
				((ViewPager) container).addView(linearLayout0);
				return linearLayout0;
			} else if (position == 1) {
				((ViewPager) container).addView(linearLayout1);
				return linearLayout1;
			} else if (position == 2) {
				((ViewPager) container).addView(linearLayout2);
				return linearLayout2;
			} else if (position == 3) {
				((ViewPager) container).addView(linearLayout3);
				return linearLayout3;
			}
			// Not reached by the pager, since getCount limits positions to 0 to 3.
			return null;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			if (arg0 == arg1)
				return true;
			return false;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Keeps the tab in step with a swipe; the page index equals the tab index.
		 */
		public void onPageSelected(int arg0) {
			tabHost.setCurrentTab(arg0);
		}

		/**
		 * Maps a tab tag to a page index; the strings must match the tags given in onCreate.
		 */
		public void onTabChanged(String s) {
			if (s.equals("on")) {
				viewPager.setCurrentItem(0);
			} else if (s.equals("wait")) {
				viewPager.setCurrentItem(1);
			} else if (s.equals("finish")) {
				viewPager.setCurrentItem(2);
			} else if (s.equals("notice")) {
				viewPager.setCurrentItem(3);
			}
		}

	}

	/**
	 * Adapts one homework list and handles clicks on it; an empty list is shown as one message row
	 * instead of homework rows.
	 */
	class HomeworkAdapter extends BaseAdapter implements OnItemClickListener {
		ArrayList<HashMap<String, String>> homeworks;
		boolean noHomeworks;
		public final static int option_on = 0;
		public final static int option_wait = 1;
		public final static int option_finish = 2;
		public final static int option_notice = 3;

		public HomeworkAdapter(ArrayList<HashMap<String, String>> h, int option) {
			homeworks = h;
			// noHomeworks is computed before the placeholder is added, so it stays true while the
			// list then has size 1 and getCount returns 1. The placeholder goes into the passed
			// list itself, so the activity's field holds it too.
			noHomeworks = (h.size() == 0);
			if (noHomeworks) {
				HashMap<String, String> map = new HashMap<String, String>();

				// An option outside 0 to 3 adds a map with no "Title" entry.
				switch (option) {
				case option_on:
					map.put("Title",
							getString(R.string.no_in_progress_homework));
					break;
				case option_wait:
					map.put("Title", getString(R.string.no_pending_homework));
					break;
				case option_finish:
					map.put("Title", getString(R.string.no_finished_homework));
					break;
				case option_notice:
					map.put("Title", getString(R.string.no_notice_homework));
					break;
				}
				h.add(map);
			}
		}

		@Override
		public int getCount() {
			return homeworks.size();
		}

		@Override
		public Object getItem(int i) {
			return homeworks.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {
			// The message row is built anew on each call and ignores the recycled view v.
			if (noHomeworks) {
				final TextView t = new TextView(TeaHomeworksActivity.this);
				t.setTextAppearance(TeaHomeworksActivity.this, android.R.style.TextAppearance_Large);
				t.setTextColor(Color.RED);
				t.setText(homeworks.get(0).get("Title"));
				t.setGravity(Gravity.CENTER);
				t.setTextSize(25);
				t.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						150));
				return t;
			}
			// The first call inflates a row and stores its three TextViews in the tag; recycled
			// rows reuse those views without calling findViewById again.
			ViewHolder holder = null;
			if (v == null) {
				holder = new ViewHolder();
				LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
						R.layout.tea_homeworks_list_item, null);

				holder.name = (TextView) ll.findViewById(R.id.name);
				holder.handcount = (TextView) ll.findViewById(R.id.handcount);
				holder.date = (TextView) ll.findViewById(R.id.date);

				v = ll;

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			HashMap<String, String> homework = homeworks.get(i);
			holder.name.setText(homework.get("DisplayName"));
			// If SubmitCount is "12" and NoSubmitCount is "3", the text reads "<submitted>:12
			// <unsubmitted>:3"; a missing key shows as "null" through string concatenation.
			holder.handcount.setText(getString(R.string.submitted) + ":"
					+ homework.get("SubmitCount") + " "
					+ getString(R.string.unsubmitted) + ":"
					+ homework.get("NoSubmitCount"));
			// Joins BeginDate and EndDate with "~", so "A" and "B" become "A~B".
			holder.date.setText(homework.get("BeginDate") + "~"
					+ homework.get("EndDate"));
			return v;
		}

		class ViewHolder {
			public TextView name;
			public TextView handcount;
			public TextView date;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The placeholder row has no HomeworkId, so clicks are ignored while the list is
			// empty.
			if (noHomeworks)
				return;
			Intent intent = new Intent(TeaHomeworksActivity.this,
					TeaHomeworkActivity.class);
			intent.putExtra("LoginTicket", loginTicket);
			intent.putExtra("CourseId", courseId);
			intent.putExtra("AccountId", accountId);
			// position indexes homeworks directly, the same index that getItemId returns.
			intent.putExtra("HomeworkId",
					homeworks.get(position).get("HomeworkId"));
			startActivity(intent);
		}

	}

}
