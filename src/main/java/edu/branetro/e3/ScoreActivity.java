/*
 * Fetches and lists the scores of one course for one account. onCreate reads the login ticket,
 * course id and account id from the launching Intent and starts GetScoreTask, which loads the rows
 * off the UI thread through HttpHelper. When the task completes, it stores the rows in scores and
 * attaches a ScoreAdapter that draws each row. The stored "From" preference picks the title bar
 * background and the screen that "back to course list" returns to. The adapter reads scores only
 * after onPostExecute has assigned it.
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
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoreActivity extends Activity {

	String accountId;
	String courseId;
	Handler handler;
	String loginTicket;
	ListView scoreList;
	ArrayList<HashMap<String, String>> scores;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_score);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "From" entry counts as fromCourseList, so only an explicitly stored
		// fromCurriculum value swaps the title bar drawable.
		int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
		if (from == LoginiNCTUActivity.fromCurriculum) {
			RelativeLayout titleBackground = (RelativeLayout) findViewById(R.id.titleBackground);
			titleBackground.setBackgroundResource(R.drawable.curriculum_titlebar);
		}

		scoreList = (ListView) findViewById(R.id.scorelist);

		loginTicket = getIntent().getStringExtra("LoginTicket");
		courseId = getIntent().getStringExtra("CourseId");
		accountId = getIntent().getStringExtra("AccountId");

		handler = new Handler();

		// The extras are passed as ticket, course, account, and doInBackground reads them as
		// params[0], params[1] and params[2] in that same order.
		new GetScoreTask().execute(loginTicket, courseId, accountId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_score, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			intent = new Intent(ScoreActivity.this, CourseDetailActivity.class);
			// CLEAR_TOP finishes the activities above an existing CourseDetailActivity in the
			// task, so going back does not stack another copy on top of this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.back_to_course_list:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// This reads the same preference as onCreate to choose whether the list to return to
			// is the curriculum or the course list.
			int from = sp.getInt("From", LoginiNCTUActivity.fromCourseList);
			if (from == LoginiNCTUActivity.fromCurriculum) {
				intent = new Intent(ScoreActivity.this, CurriculumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				intent = new Intent(ScoreActivity.this, CourseListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.logout:
			intent = new Intent(ScoreActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
		// Every item reports as handled, including ids not matched by the switch.
		return true;
	}

	/**
	 * This overloads Activity's boolean version with an int visibility and toggles the layout's
	 * own progressBar, because FEATURE_NO_TITLE removes the framework's title bar.
	 */
	public void setProgressBarIndeterminateVisibility(int visibility) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(visibility);
	}

	class GetScoreTask extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			setProgressBarIndeterminateVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			// This calls the "GetScoreData" operation with the three values as name/value pairs
			// and gets back one string map per score row.
			return HttpHelper.getListFromServer(ScoreActivity.this, handler, "GetScoreData", "ScoreItemData", "loginTicket",
					params[0], "courseId", params[1], "accountId", params[2]);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);

			// The field is assigned on the UI thread before the adapter is created, because
			// getCount and getView read scores directly.
			scores = result;
			scoreList.setAdapter(new ScoreAdapter());

			setProgressBarIndeterminateVisibility(View.GONE);
		}
	}

	class ScoreAdapter extends BaseAdapter {
		class ViewHolder {
			public TextView displayName;
			public TextView score;
		}

		@Override
		public int getCount() {
			return scores.size();
		}

		@Override
		public Object getItem(int position) {
			return scores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only a fresh view is inflated and has its TextViews looked up. A recycled
			// convertView reuses the ViewHolder stored in its tag.
			if (view == null) {
				ViewHolder viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.score_list_item, null);
				viewHolder.displayName = (TextView) view.findViewById(R.id.title);
				viewHolder.score = (TextView) view.findViewById(R.id.score);
				view.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.displayName.setText(scores.get(position).get("DisplayName"));
			// "Score3" is parsed as HTML, so any markup in the score text is shown styled rather
			// than as raw tags.
			holder.score.setText(Html.fromHtml(scores.get(position).get("Score3")));

			// The last row holds the total and is highlighted
			if (position == scores.size() - 1) {
				view.setBackgroundColor(Color.parseColor("#FFA858"));
			} else {
				// The reset is needed because recycled views carry their old background. With 5
				// rows, the view used for position 4 turns orange, and without this it would stay
				// orange if reused for position 0.
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}
	}
}
