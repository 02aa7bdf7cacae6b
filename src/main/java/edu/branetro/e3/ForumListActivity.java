/*
 * Shows the forums of one course, fetched from the server, and opens a forum's topics when one is
 * tapped. `onCreate` reads the login and course details from the launching intent and starts
 * `GetForumListTask`, which fetches the rows off the UI thread. When the rows arrive, the task
 * installs a `ForumAdapter` as both the list's adapter and its click listener. A stored "From"
 * preference picks the title-bar background and where the back-to-list menu item goes.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumListActivity extends Activity {

	/**
	 * Filled once from the launching intent's extras; used both in the server request and as
	 * extras for `TopicListActivity`.
	 */
	String loginTicket;
	String courseId;
	String accountId;
	String userRole;

	ListView forumList;
	Handler handler;
	ForumAdapter adapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_list);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing "From" key falls back to `fromCourseList`, so only a stored `fromCurriculum`
		// value swaps the title-bar background.
		if (preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.titleBackground);
			layout.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		forumList = (ListView) findViewById(R.id.forumlist);

		Intent intent = getIntent();
		loginTicket = intent.getStringExtra("LoginTicket");
		courseId = intent.getStringExtra("CourseId");
		accountId = intent.getStringExtra("AccountId");
		userRole = intent.getStringExtra("UserRole");

		// Created on the UI thread in `onCreate` and handed to `HttpHelper` from the background
		// task, so it must exist before the task starts.
		handler = new Handler();

		GetForumListTask task = new GetForumListTask();
		// The arguments passed here go unused: `doInBackground` reads the `loginTicket` and
		// `courseId` fields directly.
		task.execute(loginTicket, courseId);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_forum_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			intent = new Intent(this, CourseDetailActivity.class);
			// `CLEAR_TOP` returns to an existing course-detail instance in the stack, dropping the
			// activities above it, rather than stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_list:
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The same preference test as in `onCreate` picks the back destination, so the
			// title-bar style and the back target agree.
			if (preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum) {
				intent = new Intent(this, CurriculumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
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
		default:
			// Unknown items also return true, so this method reports every menu selection as
			// handled.
			return true;
		}
	}

	/**
	 * Takes a `View` visibility constant, not a boolean, and toggles the layout's own progress
	 * bar; the window title bar is turned off in `onCreate`.
	 */
	public void setProgressBarIndeterminateVisibility(int flag) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(flag);

	}

	class GetForumListTask extends
			AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			return HttpHelper.getListFromServer(ForumListActivity.this,
					handler, "GetForumList", "DiscussForumData", new String[] {
							"loginTicket", loginTicket,
							"courseId", courseId });
		}

		@Override
		protected void onPostExecute(
				ArrayList<HashMap<String, String>> resultTable) {
			// Runs on the UI thread after the fetch, so the list stays empty and the progress bar
			// shows until the rows arrive.
			adapter = new ForumAdapter(resultTable);
			forumList.setAdapter(adapter);
			forumList.setOnItemClickListener(adapter);
			setProgressBarIndeterminateVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

	}

	class ForumAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		ArrayList<HashMap<String, String>> forums;
		boolean noForums;

		public ForumAdapter(ArrayList<HashMap<String, String>> forums) {
			this.forums = forums;
			// An empty result gets one placeholder row added to the same list, so `getCount`
			// returns 1 and the no-forum message is shown as a row (0 rows becomes 1).
			noForums = (forums.size() == 0);
			if (noForums) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Title",
						ForumListActivity.this
								.getString(R.string.this_course_has_no_forum));
				forums.add(map);
			}
		}

		@Override
		public int getCount() {
			return forums.size();
		}

		@Override
		public Object getItem(int position) {
			return forums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView textView;
			ViewHolder viewHolder;

			// The placeholder view is built fresh on every call, ignoring `convertView`, and is
			// given a fixed height of 150.
			if (noForums) {
				textView = new TextView(ForumListActivity.this);
				textView.setTextAppearance(ForumListActivity.this,
						android.R.style.TextAppearance_Large);
				textView.setTextColor(Color.RED);
				textView.setText(forums.get(0).get("Title"));
				textView.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				textView.setTextSize(25.0F);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, 150));
				return textView;
			} else {
				// The item layout is inflated only when there is no recycled view; the
				// `ViewHolder` kept in the tag avoids repeated `findViewById` calls.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = ForumListActivity.this.getLayoutInflater()
							.inflate(R.layout.forum_list_item, null);
					viewHolder.name = (TextView) convertView
							.findViewById(R.id.name);
					viewHolder.count = (TextView) convertView
							.findViewById(R.id.count);
					convertView.setTag(viewHolder);
				}
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.name.setText(forums.get(position).get("Caption"));
				// The count line is the localized prefix plus the raw "TopicCount" value, e.g.
				// prefix + "5".
				viewHolder.count.setText(getString(R.string.topics_)
						+ forums.get(position).get("TopicCount"));

				return convertView;
			}
		}

		class ViewHolder {

			public TextView name;
			public TextView count;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps on the placeholder row are ignored, since it has no "ForumId".
			if (!noForums) {
				Intent intent = new Intent(ForumListActivity.this,
						TopicListActivity.class);
				intent.putExtra("LoginTicket", loginTicket);
				intent.putExtra("CourseId", courseId);
				intent.putExtra("ForumId", forums.get(position).get("ForumId"));
				intent.putExtra("AccountId", accountId);
				intent.putExtra("UserRole", userRole);
				ForumListActivity.this.startActivity(intent);
			}
		}

	}

}
