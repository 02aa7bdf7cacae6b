/*
 * End-to-end tests of the course screens, run against the seed data served by the course service
 * stub. Each test signs in, opens the course through the AppTestBase helpers and follows taps from
 * screen to screen. Before reading rows through shown, rows or page, it waits with waitFor for the
 * list that loads asynchronously. Student and teacher paths differ in menu rows, in which
 * documents are listed and in profile detail, so several tests compare the two roles. File rows
 * end in assertDownloads, which checks the saved file's path and length.
 */
package edu.branetro.e3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The course jobs, each started from the screen before it as a user would, against the stand-in. */
public class CourseJobsTest extends AppTestBase {

	@Test
	public void courseMenuShowsTheStudentSevenRowsThatOpenTheirScreens() throws Exception {
		CourseDetailActivity detail = asStudent();
		assertEquals("資料結構", text(detail, R.id.activityTitle));
		// Menu rows in this order; the row indexes used below rely on it.
		assertEquals(asList("Announcements", "Documents", "Assignments", "Discussion", "E-Mail", "Score", "Members"),
				shown(detail.courseDetailList, R.id.englistTitle));
		// Expected extras: the ticket stored at sign-in, the course and account ids from the seed
		// data, and the student role.
		Map<String, String> values = new HashMap<String, String>();
		values.put("LoginTicket", PreferenceManager.getDefaultSharedPreferences(detail).getString("LoginTicket", null));
		values.put("CourseId", "C101");
		values.put("AccountId", "30001");
		values.put("UserRole", "stu");
		Class<?>[] screens = { AnnouncementsActivity.class, MaterialsActivity.class, HomeworksActivity.class,
				ForumListActivity.class, SendMailActivity.class, ScoreActivity.class, MembersActivity.class };
		// Per row, the extras expected besides LoginTicket and CourseId; e.g. row 1, Documents,
		// adds only UserRole.
		String[] extras = { "AccountId UserRole", "UserRole", "AccountId", "AccountId UserRole", "AccountId UserRole",
				"AccountId", "UserRole" };
		for (int row = 0; row < 7; row++) {
			detail.courseDetailList.performItemClick(null, row, row);
			// Read without waiting, as the tests expect the menu to start its screen during the
			// click; the read also removes the intent so the next row sees its own.
			Intent intent = shadowOf(detail).getNextStartedActivity();
			assertEquals(screens[row].getName(), intent.getComponent().getClassName());
			// A missing extra reads as null and fails against the expected value.
			for (String key : ("LoginTicket CourseId " + extras[row]).split(" "))
				assertEquals(key, values.get(key), intent.getStringExtra(key));
		}
	}

	@Test
	public void announcementsListBothTabsAndOneOpensWithItsFile() throws Exception {
		CourseDetailActivity detail = asStudent();
		final AnnouncementsActivity list = openFromMenu(detail, 0, AnnouncementsActivity.class);
		// Waiting on the old-announcements list covers both tabs before either is read.
		waitFor(() -> list.oldAnnouncementsList.getAdapter() != null);
		assertEquals(asList("期中考時間與地點", "作業三已公布"), shown(list.newAnnouncementsList, R.id.title));
		assertEquals(asList("加退選說明", "第一週停課"), shown(list.oldAnnouncementsList, R.id.title));
		// A student's menu has no add item, unlike the teacher test below.
		assertNull(optionsMenu(list).findItem(R.id.add_announcement));
		assertEquals("Latest Announcements", tabTitle(shadowOf(list.getTabHost()), "new"));
		assertEquals("Overdue Announcements", tabTitle(shadowOf(list.getTabHost()), "old"));

		list.newAnnouncementsList.performItemClick(null, 0, 0);
		final AnnouncementActivity one = follow(list, AnnouncementActivity.class);
		// The body is shown in a WebView, so its HTML is checked piece by piece.
		String html = html(one.content);
		for (String part : new String[] { "<h3>期中考時間與地點</h3>", "Type: Important announcement",
				"From 2001-3-5 to 2099-12-31", "期中考於第九週星期一上課時間" })
			assertTrue(html, html.contains(part));
		// The attached-file list fills after the body, hence a second wait.
		waitFor(() -> one.fileList.getAdapter() != null);
		assertEquals(View.VISIBLE, one.attachFile.getVisibility());
		assertEquals(asList("midterm-rooms.pdf"), texts(one.fileList));
		// Row 0 must save under that name with a length of 20480 bytes.
		assertDownloads(one, one.fileList, 0, "midterm-rooms.pdf", 20480);
	}

	@Test
	public void teacherAddsAnAnnouncementThatIsListedOnReturn() throws Exception {
		CourseDetailActivity detail = asTeacher();
		detail.courseDetailList.performItemClick(null, 0, 0);
		// Kept as an ActivityController so the same list can later be paused and resumed.
		ActivityController<AnnouncementsActivity> screen = Robolectric
				.buildActivity(AnnouncementsActivity.class, waitForStarted(detail)).setup();
		final AnnouncementsActivity list = screen.get();
		waitFor(() -> list.newAnnouncementsList.getAdapter() != null);
		// The add item is taken from the menu the screen itself builds.
		list.onOptionsItemSelected(optionsMenu(list).findItem(R.id.add_announcement));
		final AddAnnouncementActivity add = follow(list, AddAnnouncementActivity.class);

		// Submitting with every field empty only toasts the missing-fields warning.
		add.finish.performClick();
		assertEquals(add.getString(R.string.there_are_some_fields_havent_been_editted), latestToast());
		// 日期選擇器開在欄位上的日期
		add.endDate.performClick();
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// DatePicker months are zero-based, so one is added to match the field's year-month-day
		// text.
		assertEquals(add.endDate.getText().toString(),
				picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
		add.name.setText("補課通知");
		add.content.setText("週六補課\n地點 EC115");
		add.beginDate.setText("2099-12-31");
		// An end date before the begin date is rejected with its own toast.
		add.endDate.setText("2099-1-1");
		add.finish.performClick();
		assertEquals(add.getString(R.string.begin_date_cannot_after_end_date), latestToast());

		// 跨年的日期仍是先後有序
		add.beginDate.setText("2098-12-31");
		add.endDate.setText("2099-1-1");
		add.finish.performClick();
		// The add screen finishing, followed by the success toast, marks the add as done.
		waitFor(() -> add.isFinishing());
		assertEquals(add.getString(R.string.successfully_added), latestToast());
		// The test relies on pause and resume to reload the list, after which the new title must
		// appear among the latest announcements.
		screen.pause().resume();
		waitFor(() -> shown(list.newAnnouncementsList, R.id.title).contains("補課通知"));
	}

	@Test
	public void studentMaterialsLeaveOutClosedAndOutOfDateAndAFileDownloads() throws Exception {
		CourseDetailActivity detail = asStudent();
		final MaterialsActivity materials = openFromMenu(detail, 1, MaterialsActivity.class);
		waitFor(() -> materials.referencesList.getAdapter() != null);
		// For a student, closed and out-of-date documents must be absent; the teacher test lists
		// this course's full set.
		assertEquals(asList("Ch1 簡介", "Ch2 堆疊與佇列"), shown(materials.lecturesList, R.id.materialsname));
		assertEquals(asList("課本勘誤表"), shown(materials.referencesList, R.id.materialsname));

		materials.lecturesList.performItemClick(null, 0, 0);
		final MaterialFilesActivity files = follow(materials, MaterialFilesActivity.class);
		// The file screen's title repeats the chosen document's name.
		assertEquals("Ch1 簡介", text(files, R.id.activityTitle));
		waitFor(() -> files.filelist.getAdapter() != null);
		assertEquals(asList("ch1-introduction.pdf", "ch1-notes.txt"), shown(files.filelist, R.id.name));
		// Sizes take a unit chosen by magnitude: a 73-byte file stays in bytes while the larger
		// one shows in MB.
		assertEquals(asList("File size: 2MB", "File size: 73Bytes"), shown(files.filelist, R.id.size));
		// Row 1, the small text file, must save at exactly 73 bytes.
		assertDownloads(files, files.filelist, 1, "ch1-notes.txt", 73);
	}

	@Test
	public void studentHomeworkTabsAndAHandedInHomeworkWithItsFiles() throws Exception {
		CourseDetailActivity detail = asStudent();
		final HomeworksActivity homeworks = openFromMenu(detail, 2, HomeworksActivity.class);
		waitFor(() -> homeworks.okhwList.getAdapter() != null);
		assertEquals(asList("作業三 堆疊"), shown(homeworks.waithwList, R.id.name));
		assertEquals(asList("作業三 同儕互評"), shown(homeworks.peerhwList, R.id.name));
		assertEquals(asList("作業二 鏈結串列"), shown(homeworks.overduehwList, R.id.name));
		// Four tabs: to submit, peer assessment, overdue and handed in.
		assertEquals(asList("作業一 陣列", "作業五 佇列"), shown(homeworks.okhwList, R.id.name));

		homeworks.okhwList.performItemClick(null, 0, 0);
		final HomeworkActivity one = follow(homeworks, HomeworkActivity.class);
		waitFor(() -> one.handedUpFileList.getAdapter() != null);
		// Name, unit, deadline range and submission way, read from their own views.
		assertEquals(asList("作業一 陣列", "第一章 簡介", "2001-1-10~2001-2-10", "上傳檔案"),
				asList(text(one, R.id.name), text(one, R.id.unit), text(one, R.id.deadline), text(one, R.id.way)));
		// trim drops surrounding whitespace before comparing the multi-line content.
		assertEquals("實作動態陣列，支援 insert 與 delete。\nImplement a dynamic array.", text(one, R.id.content).trim());
		assertEquals(asList("Homework attach file: hw1-spec.pdf"), texts(one.attachFileList));
		assertEquals(asList("Handed up attach file: hw1-30001.zip"), texts(one.handedUpFileList));
		// The handed-in archive must save at 20480 bytes.
		assertDownloads(one, one.handedUpFileList, 0, "hw1-30001.zip", 20480);
	}

	@Test
	public void teacherHomeworkTabsCountsAndASubmissionsFiles() throws Exception {
		CourseDetailActivity detail = asTeacher();
		final TeaHomeworksActivity homeworks = openFromMenu(detail, 2, TeaHomeworksActivity.class);
		waitFor(() -> homeworks.noticehwList.getAdapter() != null);
		assertEquals(asList("作業三 堆疊", "作業三 同儕互評", "作業五 佇列"), shown(homeworks.onhwList, R.id.name));
		// Each pair sums to 4, the number of students on the members screen, e.g. 1 + 3 and 2 + 2.
		assertEquals(asList("Submitted:1 Unsubmitted:3", "Submitted:0 Unsubmitted:4", "Submitted:2 Unsubmitted:2"),
				shown(homeworks.onhwList, R.id.handcount));
		assertEquals(asList("作業六 二元樹"), shown(homeworks.waithwList, R.id.name));
		assertEquals(asList("作業一 陣列", "作業二 鏈結串列"), shown(homeworks.finishhwList, R.id.name));
		assertEquals(asList("作業一 陣列"), shown(homeworks.noticehwList, R.id.name));

		homeworks.noticehwList.performItemClick(null, 0, 0);
		final TeaHomeworkActivity one = follow(homeworks, TeaHomeworkActivity.class);
		// Both tabs hold views with the same ids, so every lookup starts from its tab.
		final View notIn = one.findViewById(R.id.nosubmitlist), in = one.findViewById(R.id.submitlist);
		// The handed-in tab fills later, so the test waits until it has student rows.
		waitFor(() -> ((LinearLayout) in.findViewById(R.id.studentlist)).getChildCount() > 0);
		for (View tab : new View[] { notIn, in }) {
			assertEquals("作業一 陣列", ((TextView) tab.findViewById(R.id.name)).getText().toString());
			assertTrue(html((WebView) tab.findViewById(R.id.decription)).contains("Implement a dynamic array."));
		}
		assertEquals(asList("吳佳穎"), texts(notIn.findViewById(R.id.studentlist)));
		LinearLayout handedIn = (LinearLayout) in.findViewById(R.id.studentlist);
		// Two texts per row, a name then a submit time. Child 2 is therefore the third student,
		// whose single file is checked below at 28 bytes.
		assertEquals(asList("張小華", "Submit time: 2001-2-9", "李小美", "Submit time: 2001-2-8", "黃建明",
				"Submit time: 2001-2-10"), texts(handedIn));

		handedIn.getChildAt(2).performClick();
		final HomeworkSubmittedFilesActivity files = follow(one, HomeworkSubmittedFilesActivity.class);
		waitFor(() -> files.fileList.getAdapter() != null);
		assertEquals(asList("hw1-30003.c"), texts(files.fileList));
		assertDownloads(files, files.fileList, 0, "hw1-30003.c", 28);
	}

	@Test
	public void scoreListsGradedItemsWithTheTotalHighlightedLast() throws Exception {
		CourseDetailActivity detail = asStudent();
		final ScoreActivity score = openFromMenu(detail, 5, ScoreActivity.class);
		waitFor(() -> score.scoreList.getAdapter() != null);
		List<View> rows = rows(score.scoreList);
		List<String> shown = new ArrayList<String>();
		for (View row : rows)
			shown.addAll(texts(row));
		// The last row is the total: 95 + 0 + 88.5 + 76 = 259.5.
		assertEquals(asList("作業一", "95", "作業二", "0", "小考一", "88.5", "期中考", "76", "總分", "259.5"), shown);
		// Only row 4, the total, has the highlight colour; the others must be transparent. A
		// background that isn't a ColorDrawable fails the cast.
		for (int i = 0; i < rows.size(); i++)
			assertEquals(i == 4 ? Color.parseColor("#FFA858") : Color.TRANSPARENT,
					((ColorDrawable) rows.get(i).getBackground()).getColor());
	}

	@Test
	public void membersTabsShowTheirRolesAndAStudentSeesTheShortProfile() throws Exception {
		CourseDetailActivity detail = asStudent();
		final MembersActivity members = openFromMenu(detail, 6, MembersActivity.class);
		waitFor(() -> members.taList.getAdapter() != null);
		// Pages in pager order, read through page, which lays the pager out first.
		assertEquals(asList("Name: 王大明"), shown(page(members.viewPager, 0), R.id.name));
		assertEquals(asList("Name: 張小華", "Name: 李小美", "Name: 黃建明", "Name: 吳佳穎"),
				shown(page(members.viewPager, 1), R.id.name));
		assertEquals(asList("Name: 陳雅婷"), shown(page(members.viewPager, 2), R.id.name));

		// A student tapping a teacher must get the short profile.
		members.teacherList.performItemClick(null, 0, 0);
		MemberActivity member = follow(members, MemberActivity.class);
		String html = html(member.memberView);
		for (String part : new String[] { "王大明", "資訊工程學系", "http://www.example.edu/~tea01", "工程三館 EC501",
				"大明老師", "教授資料結構與演算法" })
			assertTrue(html, html.contains(part));
		// The short profile leaves out the e-mail address, and no raw Str< marker may reach the
		// HTML.
		assertTrue(html, !html.contains("tea01@example.edu") && !html.contains("Str<"));
	}

	@Test
	public void teacherMenuHasNoScoreSoItsSixthRowOpensMembersWithTheFullProfile() throws Exception {
		CourseDetailActivity detail = asTeacher();
		assertEquals(asList("Announcements", "Documents", "Assignments", "Discussion", "E-Mail", "Members"),
				shown(detail.courseDetailList, R.id.englistTitle));
		// For a teacher, row 2 starts the teacher homework screen instead of the student one.
		detail.courseDetailList.performItemClick(null, 2, 2);
		// waitForStarted consumes that intent, so openFromMenu below follows only the Members
		// start.
		assertEquals(TeaHomeworksActivity.class.getName(), waitForStarted(detail).getComponent().getClassName());
		// With no Score row, Members moves up from index 6 to 5.
		final MembersActivity members = openFromMenu(detail, 5, MembersActivity.class);
		waitFor(() -> members.studentList.getAdapter() != null);
		members.studentList.performItemClick(null, 0, 0);
		String html = html(follow(members, MemberActivity.class).memberView);
		// The teacher's view of a student includes the contact details that the short profile
		// leaves out.
		for (String part : new String[] { "張小華", "stu01@example.edu", "stu01@msn.example.com", "03-5700101",
				"0912-000-101", "EC114 專題室", "大二，喜歡寫程式和打籃球。" })
			assertTrue(html, html.contains(part));
	}

	@Test
	public void teacherMaterialsKeepClosedAndOutOfDateDocuments() throws Exception {
		final MaterialsActivity materials = openFromMenu(asTeacher(), 1, MaterialsActivity.class);
		waitFor(() -> materials.referencesList.getAdapter() != null);
		// A teacher keeps the closed and out-of-date documents: one more lecture and two more
		// references than a student sees.
		assertEquals(asList("Ch1 簡介", "Ch2 堆疊與佇列", "Ch3 樹 (草稿)"), shown(materials.lecturesList, R.id.materialsname));
		assertEquals(asList("課本勘誤表", "2000 年考古題", "期末考參考資料"), shown(materials.referencesList, R.id.materialsname));
		// Row 2 is the extra lecture, present only in the teacher's list.
		materials.lecturesList.performItemClick(null, 2, 2);
		final MaterialFilesActivity files = follow(materials, MaterialFilesActivity.class);
		waitFor(() -> files.filelist.getAdapter() != null);
		// Its single file is shown in KB.
		assertEquals(asList("File size: 20KB"), shown(files.filelist, R.id.size));
	}

	@Test
	public void emptyListsShowARedPlaceholderThatIgnoresTaps() throws Exception {
		CourseListActivity courses = signIn("stu01", "stupass");
		// The student's other course has few seeded items, so most lists here show placeholders.
		CourseDetailActivity detail = openCourse(courses, courses.stuCourseList, "計算機網路");
		final AnnouncementsActivity announcements = openFromMenu(detail, 0, AnnouncementsActivity.class);
		final MaterialsActivity materials = openFromMenu(detail, 1, MaterialsActivity.class);
		final HomeworksActivity homeworks = openFromMenu(detail, 2, HomeworksActivity.class);
		final MembersActivity members = openFromMenu(detail, 6, MembersActivity.class);
		// All four screens are opened first, so one wait covers all their loads.
		waitFor(() -> announcements.oldAnnouncementsList.getAdapter() != null
				&& materials.referencesList.getAdapter() != null && homeworks.okhwList.getAdapter() != null
				&& members.taList.getAdapter() != null);
		// The latest announcements are the only list here with an item.
		assertEquals(asList("旁聽生注意事項"), shown(announcements.newAnnouncementsList, R.id.title));
		assertPlaceholder(announcements, announcements.oldAnnouncementsList, R.string.no_overdue_announcement);
		assertPlaceholder(materials, materials.lecturesList, R.string.no_lectures);
		assertPlaceholder(materials, materials.referencesList, R.string.no_references);
		assertPlaceholder(homeworks, homeworks.waithwList, R.string.no_tosubmit_homework);
		assertPlaceholder(homeworks, homeworks.peerhwList, R.string.no_peer_assessment_homework);
		assertPlaceholder(homeworks, homeworks.overduehwList, R.string.no_unsubmitted_homework);
		assertPlaceholder(homeworks, homeworks.okhwList, R.string.no_submitted_homework);
		assertPlaceholder(members, members.taList, R.string.the_class_has_no_observer);
	}

	@Test
	public void itemsWithoutFilesShowNoFileList() throws Exception {
		CourseDetailActivity detail = asStudent();
		final AnnouncementsActivity announcements = openFromMenu(detail, 0, AnnouncementsActivity.class);
		waitFor(() -> announcements.newAnnouncementsList.getAdapter() != null);
		announcements.newAnnouncementsList.performItemClick(null, 1, 1);
		final AnnouncementActivity plain = follow(announcements, AnnouncementActivity.class);
		assertTrue(html(plain.content).contains("作業三(堆疊)已公布"));
		// No adapter is set when there are no files, so the test waits for the progress bar to
		// hide instead.
		waitFor(() -> plain.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(View.GONE, plain.attachFile.getVisibility());
		assertNull(plain.fileList.getAdapter());

		final HomeworksActivity homeworks = openFromMenu(detail, 2, HomeworksActivity.class);
		waitFor(() -> homeworks.waithwList.getAdapter() != null);
		homeworks.waithwList.performItemClick(null, 0, 0);
		final HomeworkActivity open = follow(homeworks, HomeworkActivity.class);
		waitFor(() -> open.attachFileList.getAdapter() != null);
		assertEquals(asList("Homework attach file: hw3-spec.txt", "Homework attach file: hw3-testdata.zip"),
				texts(open.attachFileList));
		// With nothing handed in, the handed-up list stays hidden and unfilled.
		assertEquals(View.GONE, open.handedUpFileList.getVisibility());
		assertNull(open.handedUpFileList.getAdapter());
	}

	/** The course menu of C101, signed in as its student stu01. */
	private static CourseDetailActivity asStudent() throws Exception {
		CourseListActivity list = signIn("stu01", "stupass");
		return openCourse(list, list.stuCourseList, "資料結構");
	}

	/** The course menu of C101, signed in as its teacher tea01. */
	private static CourseDetailActivity asTeacher() throws Exception {
		CourseListActivity list = signIn("tea01", "teapass");
		return openCourse(list, list.teaCourseList, "資料結構");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of the view with that id in each row of the list. */
	private static List<String> shown(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(list))
			out.add(((TextView) row.findViewById(id)).getText().toString());
		return out;
	}

	private static String html(WebView view) {
		// The screens put their HTML through loadDataWithBaseURL, and the shadow keeps the data of
		// the last such call.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The pager's page at that position as laid out on a screen one page wide. */
	private static ListView page(ViewPager pager, int position) {
		// Laid out 480 by 800, so each page's left edge is position times 480, e.g. page 2 at 960.
		pager.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		// Children are matched by left edge, not index, so a page is found wherever it sits among
		// the pager's children.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == position * 480)
				return (ListView) pager.getChildAt(i);
		throw new AssertionError("no page " + position);
	}

	/** The list holds one red row with the message, and tapping it starts nothing. */
	private static void assertPlaceholder(Activity screen, ListView list, int message) {
		List<View> rows = rows(list);
		assertEquals(1, rows.size());
		// The placeholder row is itself a TextView, not a row layout.
		assertEquals(screen.getString(message), ((TextView) rows.get(0)).getText().toString());
		assertEquals(Color.RED, ((TextView) rows.get(0)).getCurrentTextColor());
		list.performItemClick(null, 0, 0);
		// Idling lets any start posted by the click happen before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Taps the file row; the file is saved in the app's folder and a viewer is asked to show it. */
	private static void assertDownloads(Activity screen, ListView files, int row, String name, long size)
			throws Exception {
		// External storage is reported as mounted before the tap, so the file can be saved to the
		// app folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		files.performItemClick(null, row, row);
		Intent view = waitForStarted(screen);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent's data path is the saved file, which must be in MainActivity.appFolder
		// under the row's name and have the expected length.
		File saved = new File(view.getData().getPath());
		assertEquals(new File(MainActivity.appFolder, name), saved);
		assertEquals(size, saved.length());
	}
}
