/*
 * Shared base for the app's Robolectric tests. Before each test it starts a fresh course service
 * stub and points HttpHelper.serverUrl at it; after each test it drains pending AsyncTasks, then
 * stops the stub. The static helpers drive the app as a user would, tapping views and using follow
 * to reach each activity that gets started. waitFor idles the main looper until background work
 * has delivered its results. signIn, openCourse and openFromMenu chain to reach a course's
 * screens, and the text helpers read what screens and toasts show.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import coursestub.CourseServiceStub;
import edu.branetro.e3.helpers.HttpHelper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** Starts the course service stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected CourseServiceStub service;

	@Before
	public void startService() throws Exception {
		service = CourseServiceStub.start(0, Paths.get("stubs/seed-data.xml"));
		// Set before any activity is built, since HttpHelper reads serverUrl on every request.
		HttpHelper.serverUrl = service.baseUrl();
	}

	/** Stops the stand-in once the tasks the test left have run, so none of them fails in the next test. */
	@After
	public void stopService() throws Exception {
		drainTasks();
		service.stop();
	}

	/** Waits until the background tasks started so far have run, leaving what they post back queued. */
	protected static void drainTasks() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this no-op marker
		// has run, every task queued before it has finished.
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// Bounded: a task stuck for over 10 seconds makes get throw TimeoutException, which fails
		// the test.
		marker.get(10, TimeUnit.SECONDS);
	}

	/** Runs the main looper until the condition holds, as the app's tasks finish on other threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever background tasks have posted back, so the condition sees
			// their results; the 10 ms sleep lets those threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Checked after the condition, so a condition that turns true on the final pass still
			// succeeds.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** Waits until the activity has started another one, and returns that intent. */
	protected static Intent waitForStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so it is kept in the
		// array for the return, and a later call sees only newer starts.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Follows the next activity started by from, which must be of the given class. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent intent = waitForStarted(from);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Built with the very intent that was started, so the new screen gets the same extras.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Prefers the msg view of a MyToast, falling back to the text of a plain Toast made with
		// makeText.
		View msg = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.msg);
		return msg != null ? ((TextView) msg).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The texts of every MyToast shown so far, oldest first. */
	protected static List<String> shownToasts() {
		List<String> out = new ArrayList<String>();
		// Toasts with no custom view are skipped.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (toast.getView() != null)
				out.addAll(texts(toast.getView()));
		return out;
	}

	/** The text of every TextView under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Depth-first with the parent before its children, which gives layout order.
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The title shown on the indicator of the tab with that tag. */
	protected static String tabTitle(ShadowTabHost tabs, String tag) {
		return ((TextView) shadowOf(tabs.getSpecByTag(tag)).getIndicatorAsView()
				.findViewById(R.id.tabText)).getText().toString();
	}

	/** The row views of a list, built by its adapter. */
	protected static List<View> rows(ListView list) {
		assertNotNull("list has no adapter", list.getAdapter());
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getView(i, null, list));
		return out;
	}

	/** The screen's own options menu, as it builds it. */
	protected static Menu optionsMenu(Activity screen) {
		// The screen fills a RoboMenu directly, so items can be checked without an action bar.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Signs in on the sign-in screen as a user would, and follows it to the course list. */
	protected static CourseListActivity signIn(String account, String password) throws Exception {
		LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		// follow fails unless the sign-in tap leads to CourseListActivity being started.
		final CourseListActivity list = follow(login, CourseListActivity.class);
		// The course list is filled later, so it is returned only once its student list has an
		// adapter.
		waitFor(() -> list.stuCourseList.getAdapter() != null);
		return list;
	}

	/** Taps the course with that name in the role's list, and follows it to the course menu. */
	protected static CourseDetailActivity openCourse(CourseListActivity list, ListView roleList,
			String courseName) throws Exception {
		for (int i = 0; i < roleList.getAdapter().getCount(); i++)
			if (courseName.equals(((Map<?, ?>) roleList.getAdapter().getItem(i)).get("CourseName"))) {
				// The view argument is null, and position and id are both the index.
				roleList.performItemClick(null, i, i);
				return follow(list, CourseDetailActivity.class);
			}
		throw new AssertionError("no course " + courseName);
	}

	/** Taps a row of the course menu and follows it to the screen it starts. */
	protected static <T extends Activity> T openFromMenu(CourseDetailActivity detail, int row,
			Class<T> expected) throws Exception {
		detail.courseDetailList.performItemClick(null, row, row);
		return follow(detail, expected);
	}
}
