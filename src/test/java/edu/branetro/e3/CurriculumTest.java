/*
 * Checks the timetable screen end to end under Robolectric: it signs in on the timetable login
 * screen (or taps offline), follows the started screen, and waits until the grid has an adapter.
 * The grid is read through that adapter. Cells are addressed by weekday and section letter, and
 * assertions cover each cell's text and background colour, plus the separate list of courses that
 * have no time slot. The tests also cover switching identity from the options menu, toggling the
 * time bar, opening course details, failed sign-ins, and replaying the saved timetable offline.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import edu.branetro.e3.helpers.CourseInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CurriculumTest extends AppTestBase {

	/** Grid position of a weekday (1-7) and a section letter. */
	private static int cell(int weekDay, String section) {
		// The string orders the sections from top row to bottom, and each row holds seven
		// weekdays. So cell(1, "C") is 4 * 7 + 0 = 28, and cell(4, "L") is 15 * 7 + 3 = 108. A
		// letter not in the string gives indexOf -1, which yields a negative position.
		return "MNABCDXEFGHYIJKL".indexOf(section) * 7 + weekDay - 1;
	}

	private static String cellText(CurriculumActivity c, int pos) {
		// Passing a null convertView makes the adapter build a fresh cell view; the cell's
		// TextView is read from that view's tag.
		return ((TextView) c.curriculum.getAdapter().getView(pos, null, c.curriculum).getTag()).getText()
				.toString();
	}

	private static int cellColor(CurriculumActivity c, int pos) {
		View text = (View) c.curriculum.getAdapter().getView(pos, null, c.curriculum).getTag();
		// The cast assumes the adapter paints cells with a plain ColorDrawable; any other
		// background type makes this throw ClassCastException.
		return ((ColorDrawable) text.getBackground()).getColor();
	}

	/** Every cell's text and colour, as the grid's adapter holds them. */
	private static List<String> grid(CurriculumActivity c) {
		List<String> out = new ArrayList<String>();
		for (int pos = 0; pos < c.curriculum.getAdapter().getCount(); pos++) {
			CourseInformation block = (CourseInformation) c.curriculum.getAdapter().getItem(pos);
			// Text and colour are joined as "text/colour", so comparing two lists checks both at
			// once; an empty white cell reads "/" followed by Color.WHITE.
			out.add(block.displayStr + "/" + block.color);
		}
		return out;
	}

	/** The texts of the list of courses without time slots. */
	private static List<String> others(CurriculumActivity c) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(c.otherCoursesLayout))
			out.addAll(texts(row));
		return out;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.activityTitle)).getText().toString();
	}

	/** Picks an item of the screen's own options menu, which must offer it. */
	private static void pick(Activity a, int id) {
		Menu menu = optionsMenu(a);
		// Asserting first makes an absent item fail with a message instead of handing null to
		// onOptionsItemSelected.
		assertTrue("menu has no such item", menu.findItem(id) != null);
		a.onOptionsItemSelected(menu.findItem(id));
	}

	/** Types the account on the timetable sign-in screen, taps login, and returns that screen. */
	private static LoginCurriculumActivity typeAndLogin(String account, String password) {
		LoginCurriculumActivity login = Robolectric.buildActivity(LoginCurriculumActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private static CurriculumActivity loaded(Activity from) throws Exception {
		final CurriculumActivity c = follow(from, CurriculumActivity.class);
		// The adapter is only set once the timetable has loaded, so a non-null adapter marks the
		// end of the asynchronous load.
		waitFor(() -> c.curriculum.getAdapter() != null);
		return c;
	}

	private static CurriculumActivity online(String account, String password) throws Exception {
		return loaded(typeAndLogin(account, password));
	}

	private static CurriculumActivity offline() throws Exception {
		LoginCurriculumActivity login = Robolectric.buildActivity(LoginCurriculumActivity.class).setup().get();
		// The offline button needs no account, so the fields are left untouched.
		login.findViewById(R.id.offline).performClick();
		return loaded(login);
	}

	@Test
	public void teacherSignsInToTheTeacherTimetableAndOpensACourse() throws Exception {
		CurriculumActivity c = online("tea01", "teapass");
		assertEquals("My curriculum-Teacher", title(c));
		int monC = cell(1, "C");
		// One course spanning Monday C and D and Wednesday B shows the same text in every slot it
		// holds.
		for (int pos : new int[] { monC, cell(1, "D"), cell(3, "B") })
			assertEquals("資料結構\nEC115", cellText(c, pos));
		assertEquals("資料結構\nEC316", cellText(c, cell(5, "X")));
		assertEquals("", cellText(c, cell(2, "C")));
		// The same course keeps one colour even when it meets in another room, while a free slot
		// stays white.
		assertEquals(cellColor(c, monC), cellColor(c, cell(5, "X")));
		assertNotEquals(Color.WHITE, cellColor(c, monC));
		assertEquals(Color.WHITE, cellColor(c, cell(2, "C")));
		assertEquals(List.of("專題研究"), others(c));

		// Row 0 of the list of courses without time slots opens that course's detail screen, just
		// as a grid cell does.
		c.otherCoursesLayout.performItemClick(null, 0, 0);
		assertEquals("專題研究", title(follow(c, CourseDetailActivity.class)));
		c.curriculum.performItemClick(null, monC, monC);
		CourseDetailActivity detail = follow(c, CourseDetailActivity.class);
		assertEquals("資料結構", title(detail));
		assertEquals(6, detail.courseDetailList.getAdapter().getCount()); // a teacher's menu: no Score row
		assertEquals(R.drawable.curriculum_titlebar, shadowOf(detail.findViewById(R.id.titleBackground)
				.getBackground()).getCreatedFromResId());
		// Going back from the course detail starts the timetable screen again rather than only
		// closing the detail.
		pick(detail, R.id.back_to_course_list);
		assertEquals(CurriculumActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuSwitchesRolesAndTheTimeBarSwitchesLabels() throws Exception {
		CurriculumActivity c = online("tea01", "teapass");
		// Choosing TA swaps in a different timetable: the teacher's Monday C slot is cleared and
		// no unslotted courses remain.
		pick(c, R.id.ta);
		assertEquals("My curriculum-TA", title(c));
		assertEquals("演算法\nED201", cellText(c, cell(2, "E")));
		assertEquals("", cellText(c, cell(1, "C")));
		assertEquals(List.of(), others(c));
		pick(c, R.id.student);
		assertEquals("My curriculum-Student", title(c));
		// This account has no student courses, so the screen reports that with a toast rather than
		// an error.
		assertEquals(c.getString(R.string.you_have_no_course_in_this_identity_please_choose_another_identity),
				latestToast());
		pick(c, R.id.teacher);
		assertEquals("資料結構\nEC115", cellText(c, cell(1, "C")));

		TextView m = c.findViewById(R.id.M), l = c.findViewById(R.id.L);
		// The time bar starts out showing clock times; each click flips it between times and
		// section letters, and two clicks restore the original.
		assertEquals("06:00 21:30", m.getText() + " " + l.getText());
		c.timebarHolder.performClick();
		assertEquals("M L", m.getText() + " " + l.getText());
		c.timebarHolder.performClick();
		assertEquals("06:00 21:30", m.getText() + " " + l.getText());
	}

	@Test
	public void anIdentityPickedWhileLoadingIsIgnored() throws Exception {
		Intent intent = waitForStarted(typeAndLogin("tea01", "teapass"));
		CountDownLatch gate = new CountDownLatch(1);
		// This task holds the serial AsyncTask executor until the latch opens, so the timetable
		// load queued behind it cannot finish while the identity is picked.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		CurriculumActivity c = Robolectric.buildActivity(CurriculumActivity.class, intent).setup().get();
		try {
			// The pick happens while the load is still pending; the assertions below show it has
			// no lasting effect.
			pick(c, R.id.student); // the timetable task waits behind the gate
		} finally {
			// Opening the gate inside finally means a failing pick can never leave the shared
			// serial executor blocked for later tests.
			gate.countDown();
		}
		waitFor(() -> c.curriculum.getAdapter() != null);
		assertEquals("My curriculum-Teacher", title(c));
		assertEquals("資料結構\nEC115", cellText(c, cell(1, "C")));
	}

	@Test
	public void studentStartsOnTheStudentTimetableWithAuditingMarked() throws Exception {
		CurriculumActivity c = online("stu01", "stupass");
		assertEquals("My curriculum-Student", title(c));
		assertEquals("資料結構\nEC115", cellText(c, cell(1, "C")));
		assertEquals("演算法\nED117", cellText(c, cell(6, "Y")));
		// Courses taken as an auditor carry the 旁聽 suffix after the room.
		assertEquals("計算機網路\nEC022(旁聽)", cellText(c, cell(7, "M")));
		assertEquals("計算機網路\nEA101(旁聽)", cellText(c, cell(4, "L")));
		int[] colors = { cellColor(c, cell(1, "C")), cellColor(c, cell(6, "Y")), cellColor(c, cell(7, "M")) };
		// Three different courses get three distinct colours, and the audited course keeps its
		// colour in a second slot.
		assertEquals(3, Arrays.stream(colors).distinct().count());
		assertEquals(colors[2], cellColor(c, cell(4, "L")));
		assertEquals(List.of(), others(c));
	}

	@Test
	public void blankOrWrongSignInToastsAndStays() throws Exception {
		LoginCurriculumActivity login = typeAndLogin("tea01", "");
		// A blank field is rejected straight away with a toast, and no screen is started.
		assertEquals(login.getString(R.string.account_and_password_cannot_be_blank), latestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		final LoginCurriculumActivity wrong = typeAndLogin("tea01", "nope");
		// A wrong password is only known after the asynchronous check, so the test waits for the
		// toast before asserting that nothing started.
		waitFor(() -> login.getString(R.string.wrong_account_and_password).equals(latestToast()));
		assertNull(shadowOf(wrong).getNextStartedActivity());
	}

	@Test
	public void offlineShowsTheTimetableSavedOnline() throws Exception {
		// Signing in online first leaves a saved timetable behind, which the offline screen then
		// replays.
		CurriculumActivity saved = online("tea01", "teapass");
		CurriculumActivity c = offline();
		assertEquals("My curriculum-Teacher", title(c));
		// The offline grid must match the online one cell for cell, in both text and colour.
		assertEquals(grid(saved), grid(c));
		assertEquals("資料結構\nEC115", cellText(c, cell(1, "C")));
		assertEquals(List.of("專題研究"), others(c));
		int monC = cell(1, "C");
		c.curriculum.performItemClick(null, monC, monC);
		c.otherCoursesLayout.performItemClick(null, 0, 0);
		// Offline, tapping a slotted or an unslotted course starts no detail screen.
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void offlineWithNothingSavedShowsAnEmptyStudentTimetable() throws Exception {
		CurriculumActivity c = offline();
		assertEquals("My curriculum-Student", title(c));
		for (String block : grid(c))
			assertEquals("/" + Color.WHITE, block);
		assertEquals(List.of(), others(c));
		assertEquals(c.getString(R.string.you_have_no_course_in_this_identity_please_choose_another_identity),
				latestToast());
	}
}
