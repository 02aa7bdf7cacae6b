/*
 * Shows the menu of sections for one course, reading the login ticket, account, course and role
 * from default shared preferences rather than from the launching intent. One adapter both draws
 * the rows and handles clicks. For any role other than "stu" it hides the Score row by reporting
 * six rows and shifting positions above 4 up by one. Each click starts the matching section
 * activity with the needed ids as extras. The options menu goes back to this screen, to the course
 * list or curriculum depending on the stored "From" value, or to the main screen.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CourseDetailActivity extends Activity {

	CourseDetailListAdapter adapter;
	ListView courseDetailList;
	
	SharedPreferences preferences;
	/**
	 * Copied from shared preferences in onCreate; a missing key leaves an empty string.
	 */
	String loginTicket;
	String accountId;
	String courseId;
	String userRole;
	String courseName;
	String courseNo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_course_detail);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		loginTicket = preferences.getString("LoginTicket", "");
		accountId = preferences.getString("AccountId", "");
		courseId = preferences.getString("CourseId", "");
		userRole = preferences.getString("UserRole", "");
		courseName = preferences.getString("CourseName", "");
		courseNo = preferences.getString("CourseNo", "");
		
		// When the stored "From" value marks the curriculum as the entry point, the title bar uses
		// the curriculum background; a missing value counts as the course list.
		if(preferences.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum){
			RelativeLayout titleBackground = (RelativeLayout)findViewById(R.id.titleBackground);
			titleBackground.setBackgroundResource(R.drawable.curriculum_titlebar);
		}
		
		TextView activityTitle = (TextView)findViewById(R.id.activityTitle);
		activityTitle.setText(courseName);
		
		// The same adapter instance is the click listener, so getView and onItemClick apply the
		// same position shift from one role check.
		adapter = new CourseDetailListAdapter();
		courseDetailList = (ListView)findViewById(R.id.coursedetaillist);
		courseDetailList.setAdapter(adapter);
		courseDetailList.setOnItemClickListener(adapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_course_detail, menu);
		return true;
	}
	
	/**
	 * Every navigation target is started with CLEAR_TOP and NEW_TASK, so if the target already
	 * sits in the back stack, the activities above it are removed; every case, including unknown
	 * items, reports the selection as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			// Targets this activity's own class rather than another screen.
			Intent backToCourseMenu = new Intent(CourseDetailActivity.this, CourseDetailActivity.class);
			backToCourseMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			backToCourseMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(backToCourseMenu);
			return true;

		case R.id.back_to_course_list:
			// Reads "From" again at click time instead of using a stored field, defaulting to the
			// course list when it is unset.
			int source = PreferenceManager.getDefaultSharedPreferences(CourseDetailActivity.this).getInt("From", LoginiNCTUActivity.fromCourseList);

			if(source == LoginiNCTUActivity.fromCurriculum){
				Intent backToCurriculum = new Intent(CourseDetailActivity.this, CurriculumActivity.class);
				backToCurriculum.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				backToCurriculum.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(backToCurriculum);
				return true;
			}
			else{
				Intent backToCourseList = new Intent(CourseDetailActivity.this, CourseListActivity.class);
				backToCourseList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				backToCourseList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(backToCourseList);	
				return true;
			}

		// Logout only changes the activity stack; the stored preferences read in onCreate are left
		// as they are here.
		case R.id.logout:
			Intent logout = new Intent(CourseDetailActivity.this, MainActivity.class);
			logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(logout);
			return true;
		
		default:
			return true;
		}

	}
	
	/**
	 * Fixed-length list whose icons and labels are set in code; the role read in onCreate decides
	 * both the row count and how positions map to sections.
	 */
	class CourseDetailListAdapter extends BaseAdapter implements OnItemClickListener{

		public CourseDetailListAdapter() {
			super();
		}
		/**
		 * Row count depends on role: "stu" gets seven rows including Score, and any other role,
		 * including the empty role from a missing preference, gets six.
		 */
		public int getCount() {
			int count = 0;
			//0~5 => "Announcements", "Documents", "Assignments", "Discussion", "E-Mail", "Score"
			//6 => "Members"
			//如果角色是老師，則不顯示Score
			if(userRole.equals("stu")){
				count = 7;
			}
			else{
				count = 6;
			}
			return count;
		}

		/**
		 * Returns no item; rows are identified by position alone.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Worked example for a non-student: list position 5 becomes 6, so the sixth and last row
		 * draws Members and case 5 (Score) is never reached; positions 0 to 4 are unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			//如果身份是老師，則position增一，也就是不會執行到5，相當於沒有Score
			if(!userRole.equals("stu") && position > 4){
				position = position + 1;
			}
			// Each call inflates a new row view.
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
					R.layout.course_detail_list_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView englistTitle = (TextView) view.findViewById(R.id.englistTitle);
			TextView chineseTitle = (TextView) view.findViewById(R.id.chineseTitle);
			switch (position) {
			case 0:
				image.setImageResource(R.drawable.annou);
				englistTitle.setText("Announcements");
				chineseTitle.setText("(公告)");
				break;
			case 1:
				image.setImageResource(R.drawable.docs);
				englistTitle.setText("Documents");
				chineseTitle.setText("(教材)");
				break;
			case 2:
				image.setImageResource(R.drawable.assign);
				englistTitle.setText("Assignments");
				chineseTitle.setText("(作業)");
				break;
			case 3:
				image.setImageResource(R.drawable.discuss);
				englistTitle.setText("Discussion");
				chineseTitle.setText("(討論)");
				break;
			case 4:
				image.setImageResource(R.drawable.contact);
				englistTitle.setText("E-Mail");
				chineseTitle.setText("(寄送郵件)");
				break;
			case 5:
				image.setImageResource(R.drawable.score);
				englistTitle.setText("Score");
				chineseTitle.setText("(成績)");
				break;
			case 6:
				image.setImageResource(R.drawable.member);
				englistTitle.setText("Members");
				chineseTitle.setText("(成員名單)");
				break;
			}
			return view;
		}
		
		/**
		 * Must shift positions exactly as getView does, so that a tap opens the section its row
		 * shows; for a non-student, tapping position 5 opens Members.
		 */
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			
			//如果身份是老師，則position增一，也就是不會執行到5，相當於沒有Score
			if(!userRole.equals("stu") && position > 4){
				position = position + 1;
			}
			
			switch(position){
			// Every case passes LoginTicket and CourseId; which of UserRole and AccountId are
			// added differs from section to section.
			case 0:
				Intent announcement = new Intent(CourseDetailActivity.this, AnnouncementsActivity.class);
				announcement.putExtra("LoginTicket", loginTicket);
				announcement.putExtra("CourseId", courseId);
				announcement.putExtra("UserRole", userRole);
				announcement.putExtra("AccountId", accountId);
				startActivity(announcement);
				break;
			case 1:
				Intent documents = new Intent(CourseDetailActivity.this, MaterialsActivity.class);
				documents.putExtra("LoginTicket", loginTicket);
				documents.putExtra("CourseId", courseId);
				documents.putExtra("UserRole", userRole);
				startActivity(documents);
				break;
			case 2:
				
				// Assignments opens a different activity for the student role than for any other
				// role, with the same three extras.
				if(userRole.equals("stu")){
					Intent homeworks = new Intent(CourseDetailActivity.this, HomeworksActivity.class);
					homeworks.putExtra("LoginTicket", loginTicket);
					homeworks.putExtra("CourseId", courseId);
					homeworks.putExtra("AccountId", accountId);
					startActivity(homeworks);
				}
				else{
					Intent teahomeworks = new Intent(CourseDetailActivity.this, TeaHomeworksActivity.class);
					teahomeworks.putExtra("LoginTicket", loginTicket);
					teahomeworks.putExtra("CourseId", courseId);
					teahomeworks.putExtra("AccountId", accountId);
					startActivity(teahomeworks);
				}
				break;
			case 3:
				Intent discuss = new Intent(CourseDetailActivity.this, ForumListActivity.class);
				discuss.putExtra("LoginTicket", loginTicket);
				discuss.putExtra("CourseId", courseId);
				discuss.putExtra("AccountId", accountId);
				discuss.putExtra("UserRole", userRole);
				startActivity(discuss);
				break;
			case 4:
				Intent contact = new Intent(CourseDetailActivity.this, SendMailActivity.class);
				contact.putExtra("LoginTicket", loginTicket);
				contact.putExtra("CourseId", courseId);
				contact.putExtra("AccountId", accountId);
				contact.putExtra("UserRole", userRole);
				startActivity(contact);
				break;
			case 5:
				Intent score = new Intent(CourseDetailActivity.this, ScoreActivity.class);
				score.putExtra("LoginTicket", loginTicket);
				score.putExtra("CourseId", courseId);
				score.putExtra("AccountId", accountId);
				startActivity(score);
				break;
			case 6:
				Intent member = new Intent(CourseDetailActivity.this, MembersActivity.class);
				member.putExtra("LoginTicket", loginTicket);
				member.putExtra("CourseId", courseId);
				member.putExtra("UserRole", userRole);
				startActivity(member);
				break;
			}
		}
	}
}
