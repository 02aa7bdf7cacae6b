/*
 * Shows a student's homework for one course on four swipeable pages: to be submitted, peer
 * assessment, overdue and submitted. onCreate reads the login ticket, course id and account id
 * from the launching Intent, builds each page as a red notice above a ListView, and starts
 * GetHwsTask. That task fetches four lists in the background into shared fields, then, back on the
 * UI thread, wraps each list in a HomeworkAdapter, which also opens HomeworkActivity for a tapped
 * row. MyPagerAdapter keeps the tab strip and the ViewPager on the same index in both directions,
 * and the options menu navigates back to earlier screens.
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

@SuppressWarnings("deprecation")
public class HomeworksActivity extends TabActivity 
{

    /**
     * Every tab's content is the same ViewPager, so the tabs only act as indicators and the pager
     * does the real page switching.
     */
    TabHost tabHost;
    ViewPager viewPager;
    
    /**
     * These lists stay empty until GetHwsTask.onPostExecute attaches their adapters.
     */
    ListView waithwList, peerhwList, overduehwList, okhwList;
    /**
     * Pager page n is always linearLayoutn; the layouts live in fields so MyPagerAdapter can add
     * and remove the same instances again.
     */
    LinearLayout linearLayout0, linearLayout1, linearLayout2, linearLayout3;
    HomeworkAdapter waithwAdapter, peerhwAdapter, overduehwAdapter, okhwAdapter;
    Handler handler;
    /**
     * Copied from the launching Intent, sent with every server request and forwarded to
     * HomeworkActivity on a row tap.
     */
    String loginTicket, courseId, accountId;
    /**
     * Written by GetHwsTask.doInBackground and read in onPostExecute; HomeworkAdapter adds a
     * placeholder entry to any of these lists that arrives empty.
     */
    ArrayList<HashMap<String, String>> waithws, peerhws, overduehws, okhws;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_homeworks);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the "From" preference is unset, it defaults to fromCourseList; only fromCurriculum
        // swaps the title bar background.
        if(sharedPreferences.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
        	((RelativeLayout) findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);

        
        waithwList = new ListView(this);
        peerhwList = new ListView(this);
        overduehwList = new ListView(this);
        okhwList = new ListView(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        
        loginTicket = getIntent().getStringExtra("LoginTicket");
        courseId = getIntent().getStringExtra("CourseId");
        accountId = getIntent().getStringExtra("AccountId");
        
        // Created here on the main thread, so it is bound to that thread's looper; it is handed to
        // every HttpHelper call.
        handler = new Handler();
        
        tabHost = getTabHost();
        
        LinearLayout wait = (LinearLayout) this.getLayoutInflater().inflate(R.layout.tab, null);
        TextView tv = (TextView) wait.findViewById(R.id.tabText);
        tv.setText(getString(R.string.to_be_submitted));
        
        LinearLayout peer = (LinearLayout) this.getLayoutInflater().inflate(R.layout.tab, null);
        tv = (TextView) peer.findViewById(R.id.tabText);
        tv.setText(getString(R.string.peer_assessment));
        
        LinearLayout overdue = (LinearLayout) this.getLayoutInflater().inflate(R.layout.tab, null);
        tv = (TextView) overdue.findViewById(R.id.tabText);
        tv.setText(getString(R.string.overdue));
        
        LinearLayout ok = (LinearLayout) this.getLayoutInflater().inflate(R.layout.tab, null);
        tv = (TextView) ok.findViewById(R.id.tabText);
        tv.setText(getString(R.string.submitted));
        
        // The order of these four calls fixes the indices wait=0, peer=1, overdue=2, ok=3, which
        // onTabChanged and instantiateItem rely on.
        tabHost.addTab(tabHost.newTabSpec("wait").setIndicator(wait).setContent(R.id.viewPager));
        tabHost.addTab(tabHost.newTabSpec("peer").setIndicator(peer).setContent(R.id.viewPager));
        tabHost.addTab(tabHost.newTabSpec("overdue").setIndicator(overdue).setContent(R.id.viewPager));
        tabHost.addTab(tabHost.newTabSpec("ok").setIndicator(ok).setContent(R.id.viewPager));
        
        // One object is the pager's adapter, its page-change listener and the tab-change listener,
        // so it can keep both widgets in sync.
        MyPagerAdapter adapter = new MyPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);
        tabHost.setOnTabChangedListener(adapter);
        
        // Each page gets its own header view because a view can have only one parent; all four
        // show the same notice text.
        TextView wait_header = new TextView(this);
        wait_header.setTextAppearance(this, android.R.style.TextAppearance_Large);
        wait_header.setTextColor(Color.RED);
		wait_header.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));
		TextView peer_header = new TextView(this);
        peer_header.setTextAppearance(this, android.R.style.TextAppearance_Large);
        peer_header.setTextColor(Color.RED);
		peer_header.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));
		TextView overdue_header = new TextView(this);
        overdue_header.setTextAppearance(this, android.R.style.TextAppearance_Large);
        overdue_header.setTextColor(Color.RED);
		overdue_header.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));
		TextView ok_header = new TextView(this);
        ok_header.setTextAppearance(this, android.R.style.TextAppearance_Large);
        ok_header.setTextColor(Color.RED);
		ok_header.setText(getString(R.string.iCT_only_provide_explorering_homework_You_cant_submit_homework_by_iCT));
				
		linearLayout0 = new LinearLayout(this); 
    	linearLayout0.setOrientation(LinearLayout.VERTICAL);
		linearLayout0.addView(wait_header);
		linearLayout0.addView(waithwList);
		
		linearLayout1 = new LinearLayout(this); 
    	linearLayout1.setOrientation(LinearLayout.VERTICAL);
		linearLayout1.addView(peer_header);
		linearLayout1.addView(peerhwList);
		
		linearLayout2 = new LinearLayout(this); 
    	linearLayout2.setOrientation(LinearLayout.VERTICAL);
		linearLayout2.addView(overdue_header);
		linearLayout2.addView(overduehwList);
		
		linearLayout3 = new LinearLayout(this); 
    	linearLayout3.setOrientation(LinearLayout.VERTICAL);
		linearLayout3.addView(ok_header);
		linearLayout3.addView(okhwList);
        
        // Started last so that the lists, layouts and tabs already exist when onPostExecute fills
        // them.
        GetHwsTask task = new GetHwsTask();
        task.execute(loginTicket, courseId, accountId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_homeworks, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		Intent intent;
		// Every branch adds FLAG_ACTIVITY_CLEAR_TOP, so if the target is already in the task, the
		// activities above it, this one included, are closed. Unmatched ids still return true.
		switch(item.getItemId())
		{
			case R.id.back_to_course_menu:
				intent = new Intent(this, CourseDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			case R.id.back_to_course_list:
				// Reads the same preference as onCreate, so the return goes to the screen the user
				// came from: the curriculum or the course list.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				if(sharedPreferences.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
				{
					intent = new Intent(this, CurriculumActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else
				{
					intent = new Intent(this, CourseListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				return true;
			case R.id.logout:
				intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
		}		
		return true;
	}

	// Shows or hides the progress bar of the custom title layout
	public void setProgressBarIndeterminateVisibility(int visibility)
	{
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
	}

	/**
	 * Sync chain: a swipe calls onPageSelected, which calls setCurrentTab, which fires
	 * onTabChanged, which calls setCurrentItem with the page already shown, so the loop stops
	 * there.
	 */
	class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, OnTabChangeListener
	{
		public void onPageSelected(int position)
		{
			tabHost.setCurrentTab(position);
		}
		
		public void onPageScrollStateChanged(int state)
		{
			
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}

		/**
		 * Tab ids must match the strings passed to newTabSpec in onCreate; an unknown id leaves
		 * the pager unchanged.
		 */
		public void onTabChanged(String tabId) 
		{
			if(tabId.equals("wait"))
				viewPager.setCurrentItem(0);
			else if(tabId.equals("peer"))
				viewPager.setCurrentItem(1);
			else if(tabId.equals("overdue"))
				viewPager.setCurrentItem(2);
			else if(tabId.equals("ok"))
				viewPager.setCurrentItem(3);
		}

		/**
		 * Detaches the page's cached layout without destroying it, so a later instantiateItem can
		 * attach the same instance again.
		 */
		public void destroyItem(View container, int position, Object object)
		{
			if(position == 0)
				((ViewPager) container).removeView(linearLayout0);
			else if(position == 1)
				((ViewPager) container).removeView(linearLayout1);
			else if(position == 2)
				((ViewPager) container).removeView(linearLayout2);
			else if(position == 3)
				((ViewPager) container).removeView(linearLayout3);
		}

		public int getCount()
		{
			return 4;
		}

		/**
		 * Returns null for positions beyond 3, but getCount of 4 keeps the pager from asking for
		 * them.
		 */
		public Object instantiateItem(View container, int position)
		{
			if(position == 0)
			{
				((ViewPager) container).addView(linearLayout0);
				return linearLayout0;
			}
			else if(position == 1)
			{
				((ViewPager) container).addView(linearLayout1);
				return linearLayout1;
			}
			else if(position == 2)
			{
				((ViewPager) container).addView(linearLayout2);
				return linearLayout2;
			}
			else if(position == 3)
			{
				((ViewPager) container).addView(linearLayout3);
				return linearLayout3;
			}
			else
				return null;
		}

		/**
		 * instantiateItem returns the page view itself as its key, so identity comparison is
		 * enough.
		 */
		public boolean isViewFromObject(View view, Object object)
		{
			if(view == object)
				return true;
			return false;
		}
		
	}
    
	/**
	 * Backs one ListView and handles its taps. The option constants select the empty-list message
	 * and match the page indices.
	 */
	class HomeworkAdapter extends BaseAdapter implements OnItemClickListener
	{
		public static final int option_wait = 0;
		public static final int option_peer = 1;
		public static final int option_overdue = 2;
		public static final int option_ok = 3;
		
		ArrayList<HashMap<String, String>> homeworks;
		boolean noHomeworks;
		
		/**
		 * The list must be non-null. An empty list gets one map holding only a "Title" message
		 * chosen by option, and the caller's own list is changed. For example, an empty overdue
		 * list becomes size 1, shows no_unsubmitted_homework, and its tap does nothing.
		 */
		public HomeworkAdapter(ArrayList<HashMap<String, String>> homeworks, int option)
		{
			this.homeworks = homeworks;
			this.noHomeworks = (homeworks.size() == 0);
			if(noHomeworks)
			{
				HashMap<String, String> temp = new HashMap<String, String>();
				switch(option)
				{
					case option_wait:
						temp.put("Title", getString(R.string.no_tosubmit_homework));
						break;
					case option_peer:
						temp.put("Title", getString(R.string.no_peer_assessment_homework));
						break;
					case option_overdue:
						temp.put("Title", getString(R.string.no_unsubmitted_homework));
						break;
					case option_ok:
						temp.put("Title", getString(R.string.no_submitted_homework));
						break;
				}
				homeworks.add(temp);
			}
		}

		public int getCount()
		{
			return homeworks.size();
		}

		public Object getItem(int position)
		{
			return homeworks.get(position);
		}

		/**
		 * Uses the row position as its id.
		 */
		public long getItemId(int id)
		{
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The placeholder view is built fresh on every call, without convertView, as centred
			// red text in a row of fixed 150-pixel height.
			if(noHomeworks)
			{
				TextView empty = new TextView(HomeworksActivity.this);
				empty.setTextAppearance(HomeworksActivity.this, android.R.style.TextAppearance_Large);
				empty.setTextColor(Color.RED);
				empty.setText(homeworks.get(0).get("Title"));
				empty.setGravity(Gravity.CENTER);
				empty.setTextSize(25f);
				empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 150));
				return empty;
			}
			else
			{
				ViewHolder vh;
		        // ViewHolder pattern: inflate the row layout once, cache its three TextViews in
		        // the tag, and reuse them for recycled rows.
		        if(convertView == null) 
		        {
		            vh = new ViewHolder();
		            LinearLayout view = (LinearLayout) HomeworksActivity.this.getLayoutInflater().inflate(R.layout.homeworks_list_item, null);
		            vh.name = (TextView) view.findViewById(R.id.name);
		            vh.date = (TextView) view.findViewById(R.id.date);
		            vh.type = (TextView) view.findViewById(R.id.type);
		            convertView = view;
		            convertView.setTag(vh);
		        }
			
		        vh = (ViewHolder) convertView.getTag();
		        HashMap<String, String> temp = homeworks.get(position);
		        vh.name.setText(temp.get("DisplayName"));
		        // Shown as "BeginDate~EndDate"; a missing key prints as "null" through string
		        // concatenation.
		        vh.date.setText(temp.get("BeginDate") + "~"+ temp.get("EndDate"));
		        vh.type.setText(temp.get("SubmitType"));
			
		        return convertView;
			}
		}
		
		class ViewHolder
		{
			public TextView name;
			public TextView date;
			public TextView type;
		}

		/**
		 * Placeholder rows are ignored; real rows pass the session extras plus that row's
		 * HomeworkId and HwkSubmitId.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(!noHomeworks)
			{
				Intent intent = new Intent(HomeworksActivity.this, HomeworkActivity.class);
		    	intent.putExtra("LoginTicket", loginTicket);
		    	intent.putExtra("AccountId", accountId);
		    	intent.putExtra("HomeworkId", homeworks.get(position).get("HomeworkId"));
		    	intent.putExtra("CourseId", courseId);
		    	intent.putExtra("HwkSubmitId", homeworks.get(position).get("HwkSubmitId"));
			    startActivity(intent);
			}
		}
	}
    
    /**
     * Runs the four list requests off the UI thread, then binds the results on it.
     */
    class GetHwsTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>>
    {

		/**
		 * The result parameter is not used; the four fields set by doInBackground are read
		 * directly, because onPostExecute runs only after doInBackground returns.
		 */
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result)
		{
			waithwAdapter = new HomeworkAdapter(waithws, HomeworkAdapter.option_wait);
	        waithwList.setAdapter(waithwAdapter);
	        waithwList.setOnItemClickListener(waithwAdapter);
	        
	        peerhwAdapter = new HomeworkAdapter(peerhws, HomeworkAdapter.option_peer);
	        peerhwList.setAdapter(peerhwAdapter);
	        peerhwList.setOnItemClickListener(peerhwAdapter);
	        
	        overduehwAdapter = new HomeworkAdapter(overduehws, HomeworkAdapter.option_overdue);
	        overduehwList.setAdapter(overduehwAdapter);
	        overduehwList.setOnItemClickListener(overduehwAdapter); 

	        okhwAdapter = new HomeworkAdapter(okhws, HomeworkAdapter.option_ok);
	        okhwList.setAdapter(okhwAdapter);
	        okhwList.setOnItemClickListener(okhwAdapter); 
	        
	        // Setting the tab that is already current does nothing in TabHost, so switching to 1
	        // and back to 0 makes onTabChanged fire and moves the pager to page 0.
	        tabHost.setCurrentTab(1);
	        tabHost.setCurrentTab(0);
	        
	        // Hides the spinner shown in onPreExecute once all four lists are bound.
	        setProgressBarIndeterminateVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute()
		{
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			
		}

		/**
		 * Four sequential calls to GetStuHomeworkList that differ only in listType: 1 to 4 fill
		 * wait, peer, overdue and ok in that order. The params passed to execute are ignored in
		 * favour of the activity's fields.
		 */
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params)
		{
			waithws = HttpHelper.getListFromServer(HomeworksActivity.this, handler, "GetStuHomeworkList", "HomeworkData", "loginTicket", loginTicket, "courseId", courseId, "accountId", accountId, "listType", "1");
			peerhws = HttpHelper.getListFromServer(HomeworksActivity.this, handler, "GetStuHomeworkList", "HomeworkData", "loginTicket", loginTicket, "courseId", courseId, "accountId", accountId, "listType", "2");
			overduehws = HttpHelper.getListFromServer(HomeworksActivity.this, handler, "GetStuHomeworkList", "HomeworkData", "loginTicket", loginTicket, "courseId", courseId, "accountId", accountId, "listType", "3");
			okhws = HttpHelper.getListFromServer(HomeworksActivity.this, handler, "GetStuHomeworkList", "HomeworkData", "loginTicket", loginTicket, "courseId", courseId, "accountId", accountId, "listType", "4");
			return null;
		}
    	
    }

}
