/*
 * Shows one course member's profile in a WebView by loading an HTML template from the app's assets
 * and swapping its placeholder tokens for strings from the launching intent. The "UserRole" extra
 * picks the template: "stu" selects member-stu.html, which fills only department, name, URL,
 * office, nickname and introduction. Any other value uses Member.html, which also fills e-mail,
 * MSN, phone and mobile. A "From" value in the default shared preferences changes the title bar
 * background here and, in the menu, decides which list screen "back to course list" returns to.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class MemberActivity extends Activity {
	WebView memberView;
	String userRole;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_member);
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing "From" key falls back to fromCourseList and keeps the normal title bar; only
    	// fromCurriculum switches it.
    	if(preference.getInt("From", LoginiNCTUActivity.fromCourseList) == LoginiNCTUActivity.fromCurriculum){
        	RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.titleBackground);
        	titleLayout.setBackgroundResource(R.drawable.curriculum_titlebar);
    	}
		userRole = getIntent().getStringExtra("UserRole");
		memberView = (WebView)findViewById(R.id.memberview);
		// MembersActivity puts its own UserRole extra here, not the role of the tapped member, so
		// the template follows that value.
		if(userRole.equals("stu")){
			try {
				InputStream inputStream = getAssets().open("member-stu.html");
				// The buffer is sized from available() and filled by a single read call, then
				// decoded with the platform default charset.
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);
				inputStream.close();
				String html = new String(buffer);
				// replace swaps every occurrence of the literal token; a token the template does
				// not contain leaves the page unchanged for that field.
				html = html.replace("系所Str", getIntent().getStringExtra("DepartId"));
				html = html.replace("姓名Str", getIntent().getStringExtra("Name"));
				html = html.replace("個人網址Str", getIntent().getStringExtra("Url"));
				html = html.replace("辦公室Str", getIntent().getStringExtra("OfficeLab"));
				html = html.replace("我的暱稱Str", getIntent().getStringExtra("NickName"));	
				html = html.replace("自我介紹Str", getIntent().getStringExtra("Introduce"));
				// With a null base URL and null history URL the page has no origin of its own; the
				// string is rendered as HTML.
				memberView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
			catch (IOException e) {
				// If the asset cannot be opened or read, the stack trace is printed and the
				// WebView stays blank.
				e.printStackTrace();
			}
		}
		else{
			try {
				// Same steps as the student branch, with the fuller template and four more contact
				// fields.
				InputStream inputStream = getAssets().open("Member.html");
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);
				inputStream.close();
				String html = new String(buffer);
				html = html.replace("系所Str", getIntent().getStringExtra("DepartId"));
				html = html.replace("姓名Str", getIntent().getStringExtra("Name"));
				html = html.replace("EmailStr", getIntent().getStringExtra("EMail"));
				html = html.replace("MSNStr", getIntent().getStringExtra("MSNAccount"));
				html = html.replace("電話Str", getIntent().getStringExtra("Tel"));
				html = html.replace("手機Str", getIntent().getStringExtra("Mobile"));
				html = html.replace("個人網址Str", getIntent().getStringExtra("Url"));
				html = html.replace("辦公室Str", getIntent().getStringExtra("OfficeLab"));
				html = html.replace("我的暱稱Str", getIntent().getStringExtra("NickName"));	
				html = html.replace("自我介紹Str", getIntent().getStringExtra("Introduce"));
				memberView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_member, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.back_to_course_menu:
			Intent intent = new Intent(this, CourseDetailActivity.class);
			// CLEAR_TOP returns to an existing CourseDetailActivity in the task and closes the
			// screens above it, this one included, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.back_to_course_list:
        	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        	// The same preference test as in onCreate chooses between the curriculum screen and
        	// the course list.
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
			// Unhandled items still return true, so they count as consumed.
			return true;
		}
	}	
}
