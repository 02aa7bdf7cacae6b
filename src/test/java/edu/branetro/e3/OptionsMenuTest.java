/*
 * Checks that options-menu items open the right screen. The main screen's bus item must open a
 * page whose WebView shows bus information. A course screen's items must return to the course
 * menu, the course list or the main screen, with FLAG_ACTIVITY_CLEAR_TOP set. item looks an entry
 * up in the screen's own menu, and assertReturnsTo picks it and reads the intent that started. The
 * second test shows that "back to course list" leads to the timetable when the course was opened
 * from there.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptionsMenuTest extends AppTestBase {

	/** The item of the screen's own options menu, which must offer it. */
	private static MenuItem item(Activity a, int id) {
		Menu menu = optionsMenu(a);
		// Asserting first makes a missing id fail with this message instead of passing null on to
		// onOptionsItemSelected.
		assertNotNull("menu has no such item", menu.findItem(id));
		return menu.findItem(id);
	}

	/** Picks the item and checks it returns to an instance of the expected screen. */
	private static void assertReturnsTo(Class<?> expected, Activity a, int id) {
		a.onOptionsItemSelected(item(a, id));
		// getNextStartedActivity takes started intents off a queue in order. Each pick must start
		// exactly one activity, so that later checks on the same screen see their own intent. If
		// nothing started, started is null and the next line throws.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		assertTrue("stacks a new copy", (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void mainMenuOpensTheBusPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuItem bus = item(main, R.id.bus);
		assertEquals(main.getString(R.string.bus_information), bus.getTitle().toString());
		main.onOptionsItemSelected(bus);
		BusActivity page = follow(main, BusActivity.class);
		// Only data passed to loadDataWithBaseURL shows up here, so a page loaded any other way
		// leaves this null.
		String html = shadowOf((WebView) page.findViewById(R.id.busweb)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Bus information</h3>"));
	}

	@Test
	public void courseScreenMenuGoesBackToCourseMenuListOrTimetable() throws Exception {
		CourseListActivity list = signIn("tea01", "teapass");
		CourseDetailActivity detail = openCourse(list, list.teaCourseList, "資料結構");
		AnnouncementsActivity screen = openFromMenu(detail, 0, AnnouncementsActivity.class);
		assertReturnsTo(CourseDetailActivity.class, screen, R.id.back_to_course_menu);
		assertReturnsTo(CourseListActivity.class, screen, R.id.back_to_course_list);
		assertReturnsTo(MainActivity.class, screen, R.id.logout);

		// the same course opened from the timetable
		LoginCurriculumActivity login = Robolectric.buildActivity(LoginCurriculumActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("tea01");
		((EditText) login.findViewById(R.id.password)).setText("teapass");
		login.findViewById(R.id.login).performClick();
		final CurriculumActivity timetable = follow(login, CurriculumActivity.class);
		waitFor(() -> timetable.curriculum.getAdapter() != null);
		// performItemClick hands the listener a null view, so the listener must go by position or
		// id alone.
		timetable.curriculum.performItemClick(null, 28, 28); // Monday, section C
		detail = follow(timetable, CourseDetailActivity.class);
		screen = openFromMenu(detail, 0, AnnouncementsActivity.class);
		// The same menu item goes to CurriculumActivity here, so the course screens must keep
		// track of where the course was opened from.
		assertReturnsTo(CurriculumActivity.class, screen, R.id.back_to_course_list);
	}
}
