/*
 * Shows a signed-in user's weekly course timetable as a 7-column by 16-row grid, with courses that
 * have no time slot listed below it, for each of three roles: student, teacher and teaching
 * assistant. onCreate wires the views and starts GetCurriculumTask. That task either downloads
 * course lists and time slots from the server and caches them to files, or, when the
 * online_curriculum preference is off, reads those files back. When the task finishes,
 * setCurriculum builds a CurriculumAdapter and an OtherCourseAdapter over the chosen role's data,
 * and the options menu later switches roles the same way. Tapping a course stores its identifiers
 * in default shared preferences and opens CourseDetailActivity, while touch handling pans the grid
 * together with its time and date bars and pinches resize it.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import edu.branetro.e3.helpers.CourseInformation;
import edu.branetro.e3.helpers.HttpHelper;
import edu.branetro.e3.helpers.MyToast;
import edu.branetro.e3.helpers.UnScrollableGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class CurriculumActivity extends Activity implements OnClickListener {
	/**
	 * Role selectors passed to setCurriculum; each picks one set of course list, block array and
	 * other-course list.
	 */
	final static int option_stu = 0;
	final static int option_tea = 1;
	final static int option_ta = 2;
	/**
	 * Label modes for the time bar, toggled by onClick; order starts as order_time, so the first
	 * click switches the labels to section letters.
	 */
	final static int order_alpha = 0;
	final static int order_time = 1;
	UnScrollableGridView curriculum;
	/**
	 * One cell per timetable slot per role, 7 * 16 = 112 cells in row-major order: index = row * 7
	 * + column, with rows following alphaOrder and columns the weekdays.
	 */
	CourseInformation[] stublocks, teablocks, tablocks;
	/**
	 * Per role, courses returned by the server with no time slot, shown in the list below the grid
	 * instead of in a cell.
	 */
	ArrayList<CourseInformation> stuothers, teaothers, taothers;
	ListView otherCoursesLayout;
	/**
	 * Raw course rows from the server or the cache, keyed by field names such as CourseId and
	 * CourseName; their order fixes each course's cell color.
	 */
	ArrayList<HashMap<String, String>> stuCourses, teaCourses, taCourses;
	String role = "學生";
	SharedPreferences preferences;
	SharedPreferences.Editor preferenceEditor;
	/**
	 * Read once in onCreate; decides whether data is fetched or read from the cache, and whether
	 * cells and list rows respond to taps.
	 */
	boolean online_curriculum;
	String loginTicket, accountId;
	Handler handler;
	LinearLayout timebarHolder, datebarHolder;
	ScrollView sv, timebar;
	HorizontalScrollView datebar, hsv;

	/**
	 * Last pointer position for panning; originalDist is the finger distance at the previous pinch
	 * step, and firstTouch marks that the next move only sets these anchors.
	 */
	float mx, my;
	float originalDist;
	TextView space;
	boolean firstTouch = true;
	int order = order_time;
	int[] colors;
	/**
	 * Section codes from the top row to the bottom; a code's position plus one is the row number
	 * returned by convertSectionToInt.
	 */
	static final String[] alphaOrder = { "M", "N", "A", "B", "C", "D", "X",
			"E", "F", "G", "H", "Y", "I", "J", "K", "L" };
	/**
	 * Clock labels paired by position with alphaOrder, so timeOrder[i] is shown in row i when the
	 * time bar is in time mode.
	 */
	static final String[] timeOrder = { "06:00", "07:00", "08:00", "09:00",
			"10:10", "11:10", "12:20", "13:20", "14:20", "15:30", "16:30",
			"17:30", "18:30", "19:30", "20:30", "21:30" };

	/**
	 * Linear search giving the 1-based row of a section code: "A" gives 3 and "L" gives 16, and a
	 * code not in alphaOrder gives -1.
	 */
	private static int convertSectionToInt(String section) {
		for (int i = 0; i < alphaOrder.length; i++)
			if (alphaOrder[i].equals(section))
				return i + 1;
		return -1;
	}

	/**
	 * Rebuilds both adapters from scratch for the chosen role, so each switch recolors that role's
	 * blocks; an option outside the three constants leaves both adapters null.
	 */
	private void setCurriculum(int option) {
		CurriculumAdapter curriculumAdapter = null;
		OtherCourseAdapter otherCourseAdapter = null;
		switch (option) {
		case option_stu:
			curriculumAdapter = new CurriculumAdapter(stuCourses, stublocks);
			otherCourseAdapter = new OtherCourseAdapter(stuothers);
			( (TextView) findViewById(R.id.activityTitle) ).setText(getString(R.string.my_curriculum) + "-" + getString(R.string.student));
			// Warns, but still shows the empty grid, when this role has no course at all.
			if(stuCourses.size() == 0)
				MyToast.makeText(this, getString(R.string.you_have_no_course_in_this_identity_please_choose_another_identity), Toast.LENGTH_LONG).show();
			break;
		case option_tea:
			curriculumAdapter = new CurriculumAdapter(teaCourses, teablocks);
			otherCourseAdapter = new OtherCourseAdapter(teaothers);
			( (TextView) findViewById(R.id.activityTitle) ).setText(getString(R.string.my_curriculum) + "-" + getString(R.string.teacher));
			if(teaCourses.size() == 0)
				MyToast.makeText(this, getString(R.string.you_have_no_course_in_this_identity_please_choose_another_identity), Toast.LENGTH_LONG).show();
			break;
		case option_ta:
			curriculumAdapter = new CurriculumAdapter(taCourses, tablocks);
			otherCourseAdapter = new OtherCourseAdapter(taothers);
			( (TextView) findViewById(R.id.activityTitle) ).setText(getString(R.string.my_curriculum) + "-" + getString(R.string.ta));
			if(taCourses.size() == 0)
				MyToast.makeText(this, getString(R.string.you_have_no_course_in_this_identity_please_choose_another_identity), Toast.LENGTH_LONG).show();
			break;
		}
		// Listeners are attached only in online mode, so a timetable read from the cache is
		// view-only.
		curriculum.setAdapter(curriculumAdapter);
		if (online_curriculum)
			curriculum.setOnItemClickListener(curriculumAdapter);
		otherCoursesLayout.setAdapter(otherCourseAdapter);
		if (online_curriculum)
			otherCoursesLayout.setOnItemClickListener(otherCourseAdapter);
	}

	/**
	 * Adapter over the fixed 112-cell grid that also acts as its click listener; it paints each
	 * block by course and sizes each cell to a seventh of the grid's width and a sixteenth of its
	 * height.
	 */
	class CurriculumAdapter extends BaseAdapter implements
			OnItemClickListener {
		CourseInformation[] blocks;
		ArrayList<HashMap<String, String>> courses;
		boolean showTime = true;
		/**
		 * Density-scaled padding of about one dp, rounded to the nearest pixel; the black frame
		 * shows through it as the lines between cells.
		 */
		int paddingDip = (int) (0.5f + 1 * getResources().getDisplayMetrics().density); // 一個像素
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		public CurriculumAdapter(
				ArrayList<HashMap<String, String>> courses,
				CourseInformation[] blocks) {
			this.blocks = blocks;
			this.courses = courses;
			// Colors are written into the block objects themselves, so a role's array carries the
			// colors of the latest adapter built for it.
			for (int i = 0; i < blocks.length; i++) {
				int j;
				// 找出此方塊所屬的課程，依課程順序上色
				for (j = 0; j < courses.size(); j++)
					if (blocks[i].displayStr.contains(courses.get(j).get(
							"CourseName")))
						break;
				// A block takes the color of the first course whose name occurs in its text,
				// cycling through the ten pastels, so the course at index 12 gets colors[2]; a
				// block matching no course is painted white.
				if (j < courses.size())
					blocks[i].color = colors[j % 10];
				else
					blocks[i].color = Color.WHITE;
			}
		}

		public int getCount() {
			// blocks長度固定
			return blocks.length;
		}

		public Object getItem(int position) {
			return blocks[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled frame when the grid offers one and finds its TextView through the tag
		 * instead of searching children. Layout params are reset on every call because pinching
		 * changes the grid's size, and the cell size uses integer division, which is why the pinch
		 * code keeps the width a multiple of 7 and the height a multiple of 16.
		 */
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// 產生方塊元件
			if (convertView == null) {
				FrameLayout frameLayout = new FrameLayout(
						CurriculumActivity.this);
				frameLayout.setPadding(paddingDip, paddingDip, paddingDip,
						paddingDip);
				frameLayout.setBackgroundColor(Color.BLACK);
				TextView textView = new TextView(CurriculumActivity.this);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				frameLayout.addView(textView);
				frameLayout.setTag(textView); // 將textView置於frameLayout的tag中
				convertView = frameLayout; // 將這個frameLayout回傳給View convertView
			}
			// 設定方塊的長寬
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					curriculum.getWidth() / 7, curriculum.getHeight() / 16));
			// 取得frameLayout的tag，即textView
			TextView textView = (TextView) convertView.getTag();
			// 設定名稱和地點
			textView.setText(blocks[position].displayStr);
			textView.setBackgroundColor(blocks[position].color);
			// 回傳這個frameLayout
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Cells without text have no course behind them, so tapping them does nothing.
			if (!blocks[position].displayStr.equals("")) {
				Intent intent = new Intent(CurriculumActivity.this,
						CourseDetailActivity.class);
				// The course is handed over through default shared preferences rather than Intent
				// extras; commit writes synchronously, so the values are stored before
				// CourseDetailActivity starts, and From records fromCurriculum as the origin.
				preferenceEditor.putString("CourseId",
						blocks[position].courseId);
				preferenceEditor.putString("UserRole",
						blocks[position].userRole);
				preferenceEditor.putString("CourseName",
						blocks[position].courseName);
				preferenceEditor.putString("CourseNo",
						blocks[position].courseNo);
				preferenceEditor.putInt("From", LoginiNCTUActivity.fromCurriculum);
				preferenceEditor.commit();
				startActivity(intent);
			}
		}
	}

	/**
	 * List adapter for a role's unscheduled courses, also its click listener; it builds a new
	 * single-line blue TextView for every row and does not reuse convertView.
	 */
	class OtherCourseAdapter extends BaseAdapter implements
			OnItemClickListener {
		ArrayList<CourseInformation> courses;

		public OtherCourseAdapter(ArrayList<CourseInformation> courses) {
			this.courses = courses;
			
			// Constructing the adapter also removes the dividers of the shared ListView.
			otherCoursesLayout.setDivider(null);
		}

		public int getCount() {
			return courses.size();
		}

		public Object getItem(int position) {
			return courses.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			// 產生方塊元件
			TextView textView = new TextView(CurriculumActivity.this);
			textView.setTextAppearance(CurriculumActivity.this,
					android.R.style.TextAppearance_Small);
			
			textView.setSingleLine();
			textView.setTextColor(Color.BLUE);
			textView.setText(courses.get(position).displayStr);
			// 回傳這個textView
			return textView;
		}

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(CurriculumActivity.this,
					CourseDetailActivity.class);
			// Same preference handoff as a grid tap, without the blank check, because every listed
			// item is a course.
			preferenceEditor.putString("CourseId", courses.get(position).courseId);
			preferenceEditor.putString("UserRole", courses.get(position).userRole);
			preferenceEditor.putString("CourseName", courses.get(position).courseName);
			preferenceEditor.putString("CourseNo", courses.get(position).courseNo);
			preferenceEditor.putInt("From", LoginiNCTUActivity.fromCurriculum);
			preferenceEditor.commit();
			startActivity(intent);
		}
	}

	/**
	 * loginTicket and accountId stay null offline; the offline branch of the task never reads
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_curriculum);
		curriculum = (UnScrollableGridView) findViewById(R.id.curriculum);
		otherCoursesLayout = (ListView) findViewById(R.id.othercourses);
		sv = (ScrollView) findViewById(R.id.vs);
		hsv = (HorizontalScrollView) findViewById(R.id.hs);
		timebar = (ScrollView) findViewById(R.id.timebar);
		timebarHolder = (LinearLayout) findViewById(R.id.timebarHolder);
		timebarHolder.setOnClickListener(this);
		datebar = (HorizontalScrollView) findViewById(R.id.datebar);
		space = (TextView) findViewById(R.id.space);
		datebarHolder = (LinearLayout) findViewById(R.id.datebarHolder);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferenceEditor = preferences.edit();
		online_curriculum = preferences.getBoolean("online_curriculum", false);
		if (online_curriculum) {
			loginTicket = preferences.getString("LoginTicket", "");
			accountId = preferences.getString("AccountId", "");
		}
		stuothers = new ArrayList<CourseInformation>();
		teaothers = new ArrayList<CourseInformation>();
		taothers = new ArrayList<CourseInformation>();
		// Each block array is filled with fresh CourseInformation objects, so no cell is null
		// before the task writes into it or the adapter reads it.
		stublocks = new CourseInformation[7 * 16];
		teablocks = new CourseInformation[7 * 16];
		tablocks = new CourseInformation[7 * 16];
		for (int i = 0; i < stublocks.length; i++) {
			stublocks[i] = new CourseInformation(); // new進stublocks的每個位置
			teablocks[i] = new CourseInformation();
			tablocks[i] = new CourseInformation();
		}
		// Ten background colors, cycled by course order in CurriculumAdapter.
		colors = new int[10];
		colors[0] = Color.parseColor("#fff8ca");
		// green
		colors[1] = Color.parseColor("#ddf5cd");
		colors[2] = Color.parseColor("#ffecf9");
		// lightblue
		colors[3] = Color.parseColor("#d9f4fd");
		colors[4] = Color.parseColor("#d6e8dd");
		// blue
		colors[5] = Color.parseColor("#d1d1e2");
		// orange
		colors[6] = Color.parseColor("#ffebdf");
		// brown
		colors[7] = Color.parseColor("#f0dcd6");
		// grey
		colors[8] = Color.parseColor("#e4e5e6");
		// darkgrey
		colors[9] = Color.parseColor("#d8d5d3");
		// Created on the UI thread and handed to every HttpHelper call made from the background
		// task.
		handler = new Handler();
		
		// 要求螢幕右上角的圖轉起來
		GetCurriculumTask getCurriculumTask = new GetCurriculumTask();
		// The execute arguments are not read by doInBackground, which uses the loginTicket and
		// accountId fields directly.
		getCurriculumTask.execute(loginTicket, accountId);
	}

	/**
	 * Overload taking a View visibility constant; it shows or hides the layout's own progress bar
	 * rather than a window feature.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);
	}

	/**
	 * Loads all three roles' timetables off the UI thread, then picks and shows the default role
	 * in onPostExecute; it returns no result, so onPostExecute always receives null.
	 */
	class GetCurriculumTask extends
			AsyncTask<String, String, String[]> {
		/**
		 * Online, the work runs in a fixed order: each role's course list, one time-slot request
		 * per course, the personal data for the role, and then every list, block array and the
		 * role saved under the file names the offline branch reads back.
		 */
		protected String[] doInBackground(String... params) {
			if (online_curriculum) {
				stuCourses = HttpHelper.getListFromServer(
						CurriculumActivity.this, handler, "GetCourseList",
						"CourseData", "loginTicket", loginTicket, "accountId",
						accountId, "role", "stu");
				for (int i = 0; i < stuCourses.size(); i++) {
					ArrayList<HashMap<String, String>> courseTime = HttpHelper.getListFromServer(CurriculumActivity.this, handler,
									"GetCourseTime", "CourseTimeData",
									"loginTicket", loginTicket, "courseId",
									stuCourses.get(i).get("CourseId"));

					// A course with no time slot goes to the other-course list with its name as
					// display text, and the loop below adds nothing for it.
					if (courseTime.size() == 0)
						stuothers.add(new CourseInformation(stuCourses
								.get(i).get("CourseId"), stuCourses.get(i)
								.get("UserRole"), stuCourses.get(i).get(
								"CourseName"), stuCourses.get(i)
								.get("CourseNo"), stuCourses.get(i).get(
								"CourseName"), 0));
					for (int j = 0; j < courseTime.size(); j++) {
						HashMap<String, String> courseTimes = courseTime.get(j);
						// Cell index = WeekDay + 7 * (row - 1) - 1: WeekDay 3 with Section "A"
						// (row 3) gives 3 + 14 - 1 = 16, the third cell of the third row, so
						// WeekDay 1 to 7 cover columns 0 to 6.
						int index = Integer
								.valueOf(courseTimes.get("WeekDay"))
								+ 7
								* (convertSectionToInt(courseTimes
										.get("Section")) - 1) - 1;
						// Slots whose PositionStatus is "1" get the suffix (旁聽) after the room;
						// the teacher and TA loops have no such case.
						if (stuCourses.get(i).get("PositionStatus").equals("1"))
							stublocks[index].displayStr = courseTimes
									.get("CourseName")
									+ "\n"
									+ courseTimes.get("RoomNo") + "(旁聽)";
						else
							stublocks[index].displayStr = courseTimes
									.get("CourseName")
									+ "\n"
									+ courseTimes.get("RoomNo");

						// Two slots that land on the same cell overwrite each other, so the cell
						// keeps the last course written there.
						stublocks[index].courseName = (courseTimes
								.get("CourseName"));
						stublocks[index].courseId = (courseTimes
								.get("CourseId"));
						stublocks[index].courseNo = stuCourses.get(i)
								.get("CourseNo");
						stublocks[index].userRole = stuCourses.get(i)
								.get("UserRole");
					}
				}

				// Teacher pass, the same as the student pass without the PositionStatus check.
				teaCourses = HttpHelper.getListFromServer(
						CurriculumActivity.this, handler, "GetCourseList",
						"CourseData", "loginTicket", loginTicket, "accountId",
						accountId, "role", "tea");
				for (int i = 0; i < teaCourses.size(); i++) {
					ArrayList<HashMap<String, String>> courseTime = HttpHelper.getListFromServer(CurriculumActivity.this, handler,
									"GetCourseTime", "CourseTimeData",
									"loginTicket", loginTicket, "courseId",
									teaCourses.get(i).get("CourseId"));
					if (courseTime.size() == 0)
						teaothers.add(new CourseInformation(teaCourses
								.get(i).get("CourseId"), teaCourses.get(i)
								.get("UserRole"), teaCourses.get(i).get(
								"CourseName"), teaCourses.get(i)
								.get("CourseNo"), teaCourses.get(i).get(
								"CourseName"), 0));

					for (int j = 0; j < courseTime.size(); j++) {
						HashMap<String, String> courseTimes = courseTime.get(j);
						int index = Integer
								.valueOf(courseTimes.get("WeekDay"))
								+ 7
								* (convertSectionToInt(courseTimes
										.get("Section")) - 1) - 1;
						teablocks[index].displayStr = courseTimes
								.get("CourseName")
								+ "\n"
								+ courseTimes.get("RoomNo");
						teablocks[index].courseName = (courseTimes
								.get("CourseName"));
						teablocks[index].courseId = (courseTimes
								.get("CourseId"));
						teablocks[index].courseNo = teaCourses.get(i).get(
								"CourseNo");
						teablocks[index].userRole = teaCourses.get(i).get(
								"UserRole");
					}
				}

				// Teaching-assistant pass, the same shape as the teacher pass.
				taCourses = HttpHelper.getListFromServer(
						CurriculumActivity.this, handler, "GetCourseList",
						"CourseData", "loginTicket", loginTicket, "accountId",
						accountId, "role", "ta");
				for (int i = 0; i < taCourses.size(); i++) {
					ArrayList<HashMap<String, String>> courseTime = HttpHelper.getListFromServer(CurriculumActivity.this, handler,
									"GetCourseTime", "CourseTimeData",
									"loginTicket", loginTicket, "courseId",
									taCourses.get(i).get("CourseId"));
					if (courseTime.size() == 0)
						taothers.add(new CourseInformation(taCourses.get(i)
								.get("CourseId"), taCourses.get(i).get(
								"UserRole"), taCourses.get(i).get("CourseName"),
								taCourses.get(i).get("CourseNo"), taCourses
										.get(i).get("CourseName"), 0));

					for (int j = 0; j < courseTime.size(); j++) {
						HashMap<String, String> courseTimes = courseTime.get(j);
						int index = Integer
								.valueOf(courseTimes.get("WeekDay"))
								+ 7
								* (convertSectionToInt(courseTimes
										.get("Section")) - 1) - 1;
						tablocks[index].displayStr = courseTimes
								.get("CourseName")
								+ "\n"
								+ courseTimes.get("RoomNo");
						tablocks[index].courseName = (courseTimes
								.get("CourseName"));
						tablocks[index].courseId = (courseTimes
								.get("CourseId"));
						tablocks[index].courseNo = taCourses.get(i).get(
								"CourseNo");
						tablocks[index].userRole = taCourses.get(i).get(
								"UserRole");
					}
				}

				// This role string chooses the default timetable in onPostExecute.
				HashMap<String, String> map = HttpHelper.getMapFromServer(CurriculumActivity.this, handler,
						"GetPersonalData","loginTicket", loginTicket, "accountId",
						accountId);
				role = map.get("Role");

				// These file names must match the ones read in the offline branch.
				HttpHelper.saveObjectToFile(CurriculumActivity.this, stuCourses,
						"stuCourses");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, teaCourses,
						"teaCourses");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, taCourses,
						"taCourses");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, stublocks,
						"stublocks");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, teablocks,
						"teablocks");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, tablocks,
						"tablocks");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, stuothers,
						"stuothers");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, teaothers,
						"teaothers");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, taothers,
						"taothers");
				HttpHelper.saveObjectToFile(CurriculumActivity.this, role,
						"role");
			} else {
				// Reads the files written by the last online run; a cast throws if a file holds
				// another type, and the catch below handles it.
				try {
					stuCourses = (ArrayList<HashMap<String, String>>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"stuCourses");
					teaCourses = (ArrayList<HashMap<String, String>>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"teaCourses");
					taCourses = (ArrayList<HashMap<String, String>>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"taCourses");
					role = (String) HttpHelper.readObjectFromFile(
							CurriculumActivity.this, "role");
					stuothers = (ArrayList<CourseInformation>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"stuothers");
					teaothers = (ArrayList<CourseInformation>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"teaothers");
					taothers = (ArrayList<CourseInformation>) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"taothers");
					stublocks = (CourseInformation[]) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"stublocks");
					teablocks = (CourseInformation[]) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"teablocks");
					tablocks = (CourseInformation[]) HttpHelper
							.readObjectFromFile(CurriculumActivity.this,
									"tablocks");
				} catch (Exception e) {
					// On any failure the lists become empty and the role becomes student, but the
					// block arrays are not reset: each keeps the empty cells from onCreate unless
					// its own read had already succeeded.
					stuCourses = new ArrayList<HashMap<String, String>>();
					teaCourses = new ArrayList<HashMap<String, String>>();
					taCourses = new ArrayList<HashMap<String, String>>();
					role = "學生";
					stuothers = new ArrayList<CourseInformation>();
					teaothers = new ArrayList<CourseInformation>();
					taothers = new ArrayList<CourseInformation>();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so adapters and views are touched only here;
		 * a null role falls back to the student default.
		 */
		protected void onPostExecute(String[] s) {
			if(role==null)role="學生";
			// 若使用者擁有"教師"身分，進入後，default顯示老師身分的課表
			if(role.contains("教師")){
				setCurriculum(option_tea);
			}
			else{
				setCurriculum(option_stu);
			}
			// 關閉右上角轉轉的圖
			setProgressBarIndeterminateVisibility(View.GONE);
		}

		// 要求螢幕右上角的圖轉起來
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the menu whose student, teacher and ta items are handled in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_curriculum, menu);
		return true;
	}

	/**
	 * Each role item rebuilds the grid and the list for that role through setCurriculum; the event
	 * is reported as handled in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until GetCurriculumTask has shown a timetable the course lists may still be null.
		if (curriculum.getAdapter() == null)
			return true;
		// Handle item selection
		switch (item.getItemId()) {
		case (R.id.student):
			setCurriculum(option_stu);
			break;
		case (R.id.teacher):
			setCurriculum(option_tea);
			break;
		case (R.id.ta):
			setCurriculum(option_ta);
			break;
		}
		return true;
	}

	/**
	 * Only the time bar holder is registered with this listener; each click swaps the sixteen row
	 * labels between clock times and section letters by position, so row i shows either
	 * timeOrder[i] or alphaOrder[i].
	 */
	public void onClick(View v) {
		if (v.equals(timebarHolder)) {
			// 取得各按鈕TextView物件，修改文字內容
			if (order == order_alpha) {
				( (TextView) timebar.findViewById(R.id.M) ).setText(timeOrder[0]);
				( (TextView) timebar.findViewById(R.id.N) ).setText(timeOrder[1]);
				( (TextView) timebar.findViewById(R.id.A) ).setText(timeOrder[2]);
				( (TextView) timebar.findViewById(R.id.B) ).setText(timeOrder[3]);
				( (TextView) timebar.findViewById(R.id.C) ).setText(timeOrder[4]);
				( (TextView) timebar.findViewById(R.id.D) ).setText(timeOrder[5]);
				( (TextView) timebar.findViewById(R.id.X) ).setText(timeOrder[6]);
				( (TextView) timebar.findViewById(R.id.E) ).setText(timeOrder[7]);
				( (TextView) timebar.findViewById(R.id.F) ).setText(timeOrder[8]);
				( (TextView) timebar.findViewById(R.id.G) ).setText(timeOrder[9]);
				( (TextView) timebar.findViewById(R.id.H) ).setText(timeOrder[10]);
				( (TextView) timebar.findViewById(R.id.Y) ).setText(timeOrder[11]);
				( (TextView) timebar.findViewById(R.id.I) ).setText(timeOrder[12]);
				( (TextView) timebar.findViewById(R.id.J) ).setText(timeOrder[13]);
				( (TextView) timebar.findViewById(R.id.K) ).setText(timeOrder[14]);
				( (TextView) timebar.findViewById(R.id.L) ).setText(timeOrder[15]);
				// Records the mode now shown, so the next click goes the other way.
				order = order_time;
			} else if (order == order_time) {
				( (TextView) timebar.findViewById(R.id.M) ).setText(alphaOrder[0]);
				( (TextView) timebar.findViewById(R.id.N) ).setText(alphaOrder[1]);
				( (TextView) timebar.findViewById(R.id.A) ).setText(alphaOrder[2]);
				( (TextView) timebar.findViewById(R.id.B) ).setText(alphaOrder[3]);
				( (TextView) timebar.findViewById(R.id.C) ).setText(alphaOrder[4]);
				( (TextView) timebar.findViewById(R.id.D) ).setText(alphaOrder[5]);
				( (TextView) timebar.findViewById(R.id.X) ).setText(alphaOrder[6]);
				( (TextView) timebar.findViewById(R.id.E) ).setText(alphaOrder[7]);
				( (TextView) timebar.findViewById(R.id.F) ).setText(alphaOrder[8]);
				( (TextView) timebar.findViewById(R.id.G) ).setText(alphaOrder[9]);
				( (TextView) timebar.findViewById(R.id.H) ).setText(alphaOrder[10]);
				( (TextView) timebar.findViewById(R.id.Y) ).setText(alphaOrder[11]);
				( (TextView) timebar.findViewById(R.id.I) ).setText(alphaOrder[12]);
				( (TextView) timebar.findViewById(R.id.J) ).setText(alphaOrder[13]);
				( (TextView) timebar.findViewById(R.id.K) ).setText(alphaOrder[14]);
				( (TextView) timebar.findViewById(R.id.L) ).setText(alphaOrder[15]);
				order = order_alpha;
			}
		}
	}

	/**
	 * Touches above the top of the other-course list's parent drive the grid: one finger pans and
	 * two fingers resize. Every event is consumed, including those below that line.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getY() < ((LinearLayout) otherCoursesLayout.getParent()).getTop()) {
			float x, y;
			int offsetX, offsetY;
			// The single-pointer branch compares the raw action and handles only down, move and
			// up; other actions fall through to the final return.
			if (event.getPointerCount() == 1)
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mx = event.getX();
					my = event.getY();
					return true;
				case MotionEvent.ACTION_MOVE:
					// The first move after a gesture starts only re-anchors, which avoids a jump
					// when a pinch has left old coordinates in mx and my.
					if (firstTouch) {
						firstTouch = false;
						mx = event.getX();
						my = event.getY();
						return true;
					}
					x = event.getX();
					y = event.getY();
					// Offsets are the previous position minus the current one, so content follows
					// the finger: moving 20 pixels left scrolls 20 pixels right.
					offsetX = (int) (mx - x);
					offsetY = (int) (my - y);
					// All four scroll views get the same offsets, so the time and date bars stay
					// lined up with the grid.
					sv.scrollBy(offsetX, offsetY);
					hsv.scrollBy(offsetX, offsetY);
					timebar.scrollBy(offsetX, offsetY);
					datebar.scrollBy(offsetX, offsetY);
					mx = x;
					my = y;
					return true;
				case MotionEvent.ACTION_UP:
					firstTouch = true;
					return true;
				}
			else
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// With two or more pointers only the first two are measured; the first move
				// records their distance, and later moves scale by the ratio to the previous step.
				case MotionEvent.ACTION_MOVE:
					if (firstTouch) {
						x = event.getX(0) - event.getX(1);
						y = event.getY(0) - event.getY(1);
						originalDist = (float) Math.sqrt(x * x + y * y);
						firstTouch = false;
						return true;
					}
					// A zero starting distance would make the ratio a division by zero, so the
					// gesture is re-anchored instead.
					if (originalDist == 0) {
						firstTouch = true;
						return true;
					}
					x = event.getX(0) - event.getX(1);
					y = event.getY(0) - event.getY(1);
					float newDist = (float) Math.sqrt(x * x + y * y);
					float scale = newDist / originalDist;
					// The scale is step to step, so successive moves compound.
					originalDist = newDist;
					int w = (int) (curriculum.getWidth() * scale);
					// The width rounds down to a multiple of 7 and the height to a multiple of 16,
					// so cells divide evenly: width 720 at scale 1.1 is 792, trimmed to 791 for
					// cells 113 wide, and height 900 gives 990, trimmed to 976 for rows 61 high.
					w -= w % 7;
					int h = (int) (curriculum.getHeight() * scale);
					h -= h % 16;
					// 按比例縮放
					datebarHolder
							.setLayoutParams(new FrameLayout.LayoutParams(w,
									datebarHolder.getHeight()));
					// The time bar keeps its width and takes the new height, just as the date bar
					// keeps its height and takes the new width, so both stay aligned with the
					// resized grid.
					timebarHolder
							.setLayoutParams(new FrameLayout.LayoutParams(
									timebarHolder.getWidth(), h));
					curriculum.setLayoutParams(new FrameLayout.LayoutParams(w,
							h));
					return true;
				// Lifting one finger of a pinch re-anchors the pan that may follow.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					firstTouch = true;
					return true;
				}
		}
		return true;
	}
}
