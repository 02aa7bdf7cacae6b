package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	@Test
	public void rightAccountOpensCourseListWithOneTabPerRole() throws Exception {
		CourseListActivity list = signIn("stu01", "stupass");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
		assertEquals("30001", prefs.getString("AccountId", null));
		assertTrue(prefs.getString("LoginTicket", "").length() > 0);
		assertTrue(prefs.getString("CoursePositionStatus", "").contains("旁聽生"));
		System.out.println(texts(list.stuCourseList.getAdapter().getView(0, null, list.stuCourseList)));
	}
}
