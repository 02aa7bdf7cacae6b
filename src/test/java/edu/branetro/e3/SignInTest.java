/*
 * Checks signing in through the app's login screens. A teacher account must get one tab per role
 * it holds, its course rows and three stored preferences. A student must get a single tab with the
 * tab bar hidden and the audited course marked. A blank or wrong password must toast and stay on
 * the login screen. Ticking remember must bring the account back on a fresh login screen. signIn
 * and the row helpers come from AppTestBase, while two tests fill the login form directly.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class SignInTest extends AppTestBase {

	@Test
	public void rightAccountOpensOneTabPerRoleWithItsCourses() throws Exception {
		CourseListActivity list = signIn("tea01", "teapass");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
		assertEquals("10001", prefs.getString("AccountId", null));
		assertTrue(prefs.getString("LoginTicket", "").length() > 0);
		// Roles are stored as one string, each role followed by a slash, teacher before TA.
		assertEquals("教師/助教/", prefs.getString("CoursePositionStatus", null));

		ShadowTabHost tabs = shadowOf(list.getTabHost());
		assertEquals(list.getString(R.string.teacher), tabTitle(tabs, "0"));
		assertEquals(list.getString(R.string.ta), tabTitle(tabs, "1"));
		// Tabs are tagged by position, so an account with two roles has no tab "2".
		assertNull(tabs.getSpecByTag("2"));
		// The tab bar is shown when there are two tabs and hidden (GONE) when there is one, as the
		// student test checks.
		assertEquals(View.VISIBLE, list.getTabWidget().getVisibility());

		assertEquals(Arrays.asList("Name: 資料結構", "Number: 101(1)/5101", "Teacher: 王大明 Teacher"),
				texts(rows(list.teaCourseList).get(0)));
		assertEquals("Name: 專題研究", texts(rows(list.teaCourseList).get(1)).get(0));
		assertEquals(1, list.taCourseList.getAdapter().getCount());
		assertEquals("Name: 演算法", texts(rows(list.taCourseList).get(0)).get(0));
	}

	@Test
	public void aStudentGetsOneHiddenTabWithAuditedCoursesMarked() throws Exception {
		CourseListActivity list = signIn("stu01", "stupass");
		assertEquals(list.getString(R.string.student), tabTitle(shadowOf(list.getTabHost()), "0"));
		assertEquals(View.GONE, list.getTabWidget().getVisibility());
		List<View> rows = rows(list.stuCourseList);
		assertEquals(3, rows.size());
		// The audited course, third of the three rows, carries a prefix before "Name:".
		assertEquals("(旁聽)Name: 計算機網路", texts(rows.get(2)).get(0));
		// 沒有課的身分只顯示一列紅字
		assertEquals(list.getString(R.string.you_have_no_class_in_this_identity),
				texts(rows(list.teaCourseList).get(0)).get(0));
	}

	@Test
	public void blankOrWrongSignInToastsAndStays() throws Exception {
		LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("stu01");
		// The password is still blank, so this click must give the blank-field toast.
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.account_and_password_cannot_be_blank), latestToast());

		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		final String wrong = login.getString(R.string.wrong_account_and_password);
		// The wrong-password toast arrives later than the click returns, so it is polled. The next
		// line then requires that no screen was started.
		waitFor(() -> wrong.equals(latestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberBringsTheAccountBack() throws Exception {
		LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
		((EditText) login.findViewById(R.id.account)).setText("stu01");
		((EditText) login.findViewById(R.id.password)).setText("stupass");
		login.findViewById(R.id.login).performClick();
		follow(login, CourseListActivity.class);

		// A new login screen must read back the ticked checkbox and the account. The password is
		// not checked.
		LoginiNCTUActivity again = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.remember)).isChecked());
		assertEquals("stu01", ((EditText) again.findViewById(R.id.account)).getText().toString());
	}
}
