/*
 * Drives the mail screen that a signed-in student opens from a course's menu. choose taps a
 * recipient field, ticks people in its picker dialog and confirms. The tests then check the field
 * text, the toast and the lines the service logged. One test sends to two To and two Cc people.
 * The other checks that a missing To, subject or content each gives the same toast and sends
 * nothing.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SendMailTest extends AppTestBase {

	@Test
	public void mailGoesToTheChosenTeacherTaAndStudent() throws Exception {
		SendMailActivity mail = sendMail();
		assertEquals("張小華", mail.from.getText().toString());
		assertEquals(Arrays.asList("王大明", "張小華", "李小美", "黃建明", "吳佳穎", "陳雅婷"), choose(mail.to, 0, 5));
		// The To field lists the chosen names in picker order, each followed by a semicolon.
		assertEquals("王大明;陳雅婷;", mail.to.getText().toString());
		choose(mail.copies, 2, 5);
		mail.subject.setText("期中考範圍");
		mail.problems.setText("請問考到第幾章？");
		mail.send.performClick();

		waitFor(mail::isFinishing);
		// To holds two addresses and Cc holds two, but the person at index 5 is in both, so 2 + 2
		// - 1 = 3 distinct addresses.
		assertEquals("Mail sent to 3 addresses.", latestToast());
		assertEquals(Arrays.asList("MAIL from=stu01@example.edu to=tea01@example.edu;ta01@example.edu"
				+ " cc=stu02@example.edu;ta01@example.edu subject=期中考範圍 content=請問考到第幾章？"), service.log());
	}

	@Test
	public void mailNeedsRecipientSubjectAndContent() throws Exception {
		SendMailActivity mail = sendMail();
		mail.subject.setText("主旨");
		mail.problems.setText("內容");
		// Only a Cc recipient is chosen, so the screen must refuse a mail that has no To even when
		// a copy is set.
		choose(mail.copies, 0);
		mail.send.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());

		choose(mail.to, 1);
		mail.subject.setText("");
		mail.send.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());

		mail.subject.setText("主旨");
		mail.problems.setText("");
		mail.send.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());

		// The pause and the looper run give any send started by the clicks above time to finish
		// the screen or reach the log before the checks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mail.isFinishing());
		assertTrue(service.log().isEmpty());
	}

	private static SendMailActivity sendMail() throws Exception {
		CourseListActivity list = signIn("stu01", "stupass");
		SendMailActivity mail = openFromMenu(openCourse(list, list.stuCourseList, "資料結構"), 4, SendMailActivity.class);
		// Waiting until the From field is filled makes every test begin only once the screen has
		// shown its sender.
		waitFor(() -> mail.from.getText().length() > 0);
		return mail;
	}

	/** Taps a recipient field, checks the given people in its picker and confirms; returns the picker's names. */
	private static List<String> choose(View field, int... people) {
		field.performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (int person : people)
			shadowOf(picker).clickOnItem(person);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirm button posted before the caller reads the field text.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		ListAdapter items = picker.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			names.add(items.getItem(i).toString());
		return names;
	}
}
