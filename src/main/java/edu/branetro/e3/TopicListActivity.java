/*
 * Shows the topics of one course forum and links to the screens around it. onCreate copies the
 * ticket, course, forum, account and role from the launching intent into fields. onResume then
 * starts GetTopicListTask with the first three; it fetches rows off the main thread and finally
 * builds a TopicListAdapter that both fills the ListView and handles taps. A tap opens
 * TopicDetailActivity with that row's ids, while the options menu opens AddTopicActivity or jumps
 * back to earlier screens. The fields must be set in onCreate before onResume or the menu can read
 * them.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.branetro.e3.helpers.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListActivity extends Activity {
    /**
     * Copied from the launching intent in onCreate. They are forwarded to the fetch request and to
     * the add and detail screens; userRole is only used to filter the menu.
     */
    String loginTicket;
    String courseId;
    String forumId;
    String accountId;
    String userRole;
    ListView topicList;
    TopicListAdapter adapter;
    /**
     * Created in onCreate on the main thread, so it is bound to the UI looper; it is handed to
     * HttpHelper with each fetch.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic_list);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // "From" defaults to the course-list value, so only an explicit curriculum value swaps the
        // title bar background. The same check picks the target of back_to_course_list below.
        if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum)
            ((RelativeLayout) findViewById(R.id.titleBackground)).setBackgroundResource(R.drawable.curriculum_titlebar);
        topicList = (ListView) this.findViewById(R.id.topiclist);
        loginTicket = this.getIntent().getStringExtra("LoginTicket");
        courseId = this.getIntent().getStringExtra("CourseId");
        forumId = this.getIntent().getStringExtra("ForumId");
        accountId = this.getIntent().getStringExtra("AccountId");
        userRole = this.getIntent().getStringExtra("UserRole");
        handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_topic_list, menu);
        // Only the exact role string "stu" removes the add-topic item; any other role keeps it.
        if (userRole.equals("stu"))
            menu.removeItem(R.id.addtopic);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()){
            case R.id.addtopic:
                Intent mainIntent = new Intent(TopicListActivity.this,
                        AddTopicActivity.class);
                mainIntent.putExtra("LoginTicket", this.loginTicket);
                mainIntent.putExtra("CourseId", this.courseId);
                mainIntent.putExtra("AccountId", this.accountId);
                mainIntent.putExtra("ForumId", this.forumId);
                startActivity(mainIntent);
                break;
            case R.id.back_to_course_menu:
                intent = new Intent(this, CourseDetailActivity.class);
                // CLEAR_TOP removes the activities above an existing CourseDetailActivity in the
                // task instead of stacking a new copy on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.back_to_course_list:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                if (sp.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum){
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
                break;
            // Same flags as the other jumps, clearing the stack back to MainActivity.
            case R.id.logout:
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
        return true;
    }

    protected void onResume() {
        super.onResume();
        // A new task is made on every resume because an AsyncTask instance can run only once.
        // Refetching here also refreshes the list after returning from AddTopicActivity or a
        // detail screen.
        GetTopicListTask getTopicListTask = new GetTopicListTask();
        getTopicListTask.execute(new String[] { loginTicket, this.courseId, this.forumId });
    }

    // Shows or hides the progress bar in the custom title layout
    public void setProgressBarIndeterminateVisibility(int visibility) {
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(visibility);
    }

    class GetTopicListTask extends
            AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... arg0) {
            // arg0 holds loginTicket, courseId and forumId in the order onResume passes them. They
            // are paired with their names into one alternating name/value array for the
            // GetTopicList request.
            return HttpHelper.getListFromServer(
                    TopicListActivity.this, handler, "GetTopicList",
                    "DiscussTopicData", new String[] {"loginTicket", arg0[0], "courseId", arg0[1], "forumId", arg0[2]});
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the main thread. The adapter is rebuilt from each new result rather than
         * updated, and it also becomes the click listener, so taps index the same list that is
         * shown.
         */
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            adapter = new TopicListAdapter(result);
            topicList.setAdapter(adapter);
            topicList.setOnItemClickListener(adapter);
            setProgressBarIndeterminateVisibility(View.GONE);
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible for the whole
         * fetch.
         */
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(View.VISIBLE);
        }
    }

    /**
     * Each row is one fetched map of strings. When the list is empty, a single placeholder row
     * holding only a Title is appended, so the list shows a message instead of nothing.
     */
    class TopicListAdapter extends BaseAdapter implements OnItemClickListener {

        ArrayList<HashMap<String, String>> topics;
        boolean noTopics;

        public TopicListAdapter(ArrayList<HashMap<String, String>> topics) {
            this.topics = topics;
            // noTopics is fixed at construction. The placeholder is added to the caller's own list
            // object, so an empty result ends up with size 1.
            noTopics = topics.size() == 0;
            if (noTopics) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Title",
                        TopicListActivity.this.getString(R.string.this_forum_has_no_topic));
                topics.add(map);
            }
        }

        public int getCount() {
            return topics.size();
        }

        public Object getItem(int position) {
            return topics.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public TextView name;
            public TextView date;
            public TextView lastPost;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The placeholder map has no Caption or LastPostDate keys, so it must not reach the
            // normal path below, where map.get("LastPostDate") would return null. A new TextView
            // is built on each call and convertView is ignored.
            if (noTopics) {
                TextView text = new TextView(TopicListActivity.this);
                text.setTextAppearance(TopicListActivity.this,
                        android.R.style.TextAppearance_Large);
                text.setTextColor(Color.RED);
                text.setText(topics.get(0).get("Title"));
                text.setGravity(Gravity.CENTER);
                // Set after setTextAppearance, so this size overrides the one from the Large
                // style.
                text.setTextSize(25);
                text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        150));
                return text;
            }
            ViewHolder holder;
            // View-holder pattern: lookups happen once per inflated row, and recycled rows reuse
            // the stored TextViews through the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = TopicListActivity.this
                        .getLayoutInflater();
                convertView = inflater.inflate(R.layout.topic_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.lastPost = (TextView) convertView
                        .findViewById(R.id.lastpost);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> map = topics.get(position);
            holder.name.setText(map.get("Caption"));
            // Joins the two values with a tilde, e.g. BeginDate "start" and EndDate "end" give
            // "start~end".
            holder.date.setText(map.get("BeginDate") + "~" + map.get("EndDate"));

            // A non-empty LastPostDate shows a line such as "X by Y" for date "X" and name "Y".
            // Otherwise the line is hidden, and its text is also cleared because a recycled view
            // may still hold the previous row's text.
            if (!map.get("LastPostDate").equals("")) {
                holder.lastPost.setVisibility(View.VISIBLE);
                holder.lastPost.setText(map.get("LastPostDate") + " by "
                        + map.get("LastPostName"));
            } else {
                holder.lastPost.setText("");
                holder.lastPost.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The placeholder row is not a real topic, so tapping it does nothing.
            if (noTopics)
                return;
            Intent mainIntent = new Intent(TopicListActivity.this,
                    TopicDetailActivity.class);
            mainIntent.putExtra("LoginTicket", loginTicket);
            mainIntent.putExtra("AccountId", accountId);
            // position indexes topics directly, matching getItemId, which returns the position
            // itself.
            mainIntent.putExtra("TopicId", topics.get(position).get("TopicId"));
            mainIntent.putExtra("ReplyId", topics.get(position).get("ReplyId"));
            mainIntent.putExtra("CourseId", courseId);
            mainIntent.putExtra("TreeNodeId",
                    topics.get(position).get("TreeNodeId"));

            startActivity(mainIntent);
        }
    }
}
