/*
 * Checks the course forums end to end: a helper signs in, opens the course called 資料結構 from the
 * student or teacher list, and takes menu entry 3 to the forum list. From there the tests open a
 * forum's topics, then a topic whose first row is the topic itself followed by its replies. Each
 * step helper waits for its screen's asynchronous load before returning, so the next step sees
 * filled lists. Posting, deleting and validation are checked against the test service the base
 * class provides as service, including what happens once that service is stopped.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

public class DiscussionTest extends AppTestBase {

	@Test
	public void forumListShowsTopicCountsAndAForumItsTopics() throws Exception {
		ForumListActivity forums = forums("stu01", "stupass", false);
		// Each forum row shows the forum name and its topic count; the forum in row 2 has none.
		assertEquals(Arrays.asList("課程討論區", "Topics: 2"), texts(rows(forums.forumList).get(0)));
		assertEquals(Arrays.asList("閒聊區", "Topics: 0"), texts(rows(forums.forumList).get(2)));

		TopicListActivity topics = openForum(forums, 0);
		List<View> rows = rows(topics.topicList);
		// A topic row lists its caption, its active date range, and the date and poster of its
		// latest post.
		assertEquals(Arrays.asList("作業一的繳交格式?", "2001-2-1~2099-12-31", "2001-2-4 by 黃建明"), texts(rows.get(0)));
		assertEquals("期中考範圍", texts(rows.get(1)).get(0));
		// The second topic has no latest post, so that line is hidden rather than left blank.
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.lastpost).getVisibility());
	}

	@Test
	public void topicShowsItselfThenItsRepliesAndDownloadsAnAttachment() throws Exception {
		TopicDetailActivity detail = openTopic(openForum(forums("stu01", "stupass", false), 0), "作業一的繳交格式?");
		List<View> rows = rows(detail.replyList);
		// Four rows means the topic itself followed by three replies.
		assertEquals(4, rows.size());
		assertEquals("作業一的繳交格式?", text(rows.get(0), R.id.title));
		assertEquals("2001-2-1 by 李小美", text(rows.get(0), R.id.timeposter));
		assertEquals("請問作業一要交原始碼還是執行檔？\nSource or binary?", text(rows.get(0), R.id.content));
		assertEquals("2001-2-2 by 王大明", text(rows.get(1), R.id.timeposter));
		// A deleted reply still keeps its row, but its content reads Deleted and its title is
		// hidden.
		assertEquals("Deleted", text(rows.get(2), R.id.content));
		assertEquals(View.GONE, rows.get(2).findViewById(R.id.title).getVisibility());

		assertEquals(Arrays.asList("Attachment1:Makefile.txt"), files(rows.get(3)));
		fileButtons(rows.get(3)).get(0).performClick();
		// Tapping the attachment downloads it first, and only then starts a viewer, so the test
		// waits for the started intent.
		Intent view = waitForStarted(detail);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("all: gcc -Wall -o hw1 hw1.c",
				new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void teacherAddsTopicWithImageToTheForumHeCameFrom() throws Exception {
		// Passing true makes the forums helper open the course from the teacher's list; row 1 is
		// the forum the new topic should land in.
		TopicListActivity topics = openForum(forums("tea01", "teapass", true), 1);
		AddTopicActivity add = addTopicFrom(topics);
		// The add form preselects the unit and the forum the user came from.
		assertEquals("第一章 簡介", add.unit.getSelectedItem());
		assertEquals("作業討論區", add.forum.getSelectedItem());

		add.topic.setText("期末專題分組");
		add.content.setText("三人一組\n下週前登記");
		pickImage(add, add.pickFile);
		add.finish.performClick();
		// The screen closes only once the topic is stored, so isFinishing marks a successful post.
		waitFor(add::isFinishing);

		// Resuming the topic list reloads it, which is how the new topic becomes visible.
		comeBackTo(topics, topics.topicList);
		TopicDetailActivity detail = openTopic(topics, "期末專題分組");
		View topic = rows(detail.replyList).get(0);
		assertEquals("三人一組\n下週前登記", text(topic, R.id.content));
		assertEquals(Arrays.asList("Attachment1:photo.jpg"), files(topic));
	}

	@Test
	public void replyWithImageShowsInTheTopic() throws Exception {
		TopicDetailActivity detail = openTopic(openForum(forums("stu02", "stupass2", false), 0), "期中考範圍");
		AddReplyActivity add = replyFrom(detail);
		assertEquals("李小美", add.respondent.getText().toString());
		assertEquals("Re:期中考範圍", add.topic.getText().toString());

		add.content.setText("考到第三章");
		pickImage(add, add.attachFile);
		add.finish.performClick();
		waitFor(add::isFinishing);

		// 重新載入時, 顯示中的清單仍照它原有的列數讀取
		ListAdapter before = detail.replyList.getAdapter();
		// Resuming reloads in two stages: the topic loads first, then the main looper runs its
		// follow-up, then the replies load. After the last stage the old adapter and its row count
		// are still shown.
		new Instrumentation().callActivityOnResume(detail);
		drainTasks(); // the topic is loaded
		shadowOf(Looper.getMainLooper()).idle();
		drainTasks(); // and the replies, not yet shown
		assertEquals(detail.replyList.getCount(), before.getCount());
		// Only when the adapter is replaced does the new reply appear, in row 1 right after the
		// topic.
		waitFor(() -> detail.replyList.getAdapter() != before);
		View reply = rows(detail.replyList).get(1);
		assertEquals("Re:期中考範圍", text(reply, R.id.title));
		assertTrue(text(reply, R.id.timeposter).endsWith(" by 李小美"));
		assertEquals("考到第三章", text(reply, R.id.content));
		assertEquals(Arrays.asList("Attachment1:photo.jpg"), files(reply));
	}

	@Test
	public void posterDeletesOwnReplyAndOwnTopic() throws Exception {
		TopicListActivity topics = openForum(forums("stu03", "stupass3", false), 0);
		TopicDetailActivity detail = openTopic(topics, "作業一的繳交格式?");
		// Row 3 is this user's own reply; after deletion the row stays but its content reads
		// Deleted.
		confirmDelete(detail, 3);
		assertEquals("Successfully deleted", latestToast());
		assertEquals("Deleted", text(rows(detail.replyList).get(3), R.id.content));

		TopicListActivity other = openForum(forums("stu03", "stupass3", false), 1);
		TopicDetailActivity own = openTopic(other, "作業三 堆疊溢位");
		// Row 0 is the topic itself, and deleting it closes the detail screen.
		confirmDelete(own, 0);
		waitFor(own::isFinishing);
		assertEquals("Successfully deleted", latestToast());
		comeBackTo(other, other.topicList);
		// With its only topic gone, the forum shows the empty placeholder.
		assertEquals(Arrays.asList("This forum has no topic"), texts(rows(other.topicList).get(0)));
	}

	@Test
	public void deletesTheUserMayNotMakeAreRefused() throws Exception {
		TopicListActivity topics = openForum(forums("stu03", "stupass3", false), 0);
		TopicDetailActivity detail = openTopic(topics, "作業一的繳交格式?");
		// Row 1 was posted by someone else, so the delete is refused and its text is left as it
		// was.
		confirmDelete(detail, 1);
		assertEquals("Unsuccessfully deleted", latestToast());
		assertEquals("請交原始碼，壓縮成 zip。", text(rows(detail.replyList).get(1), R.id.content));

		confirmDelete(detail, 0);
		// A refused topic delete still closes the detail screen, but the topic remains in the list
		// afterwards.
		waitFor(detail::isFinishing);
		assertEquals("Unsuccessfully deleted", latestToast());
		comeBackTo(topics, topics.topicList);
		assertEquals("作業一的繳交格式?", texts(rows(topics.topicList).get(0)).get(0));
	}

	@Test
	public void emptyListsShowPlaceholdersAndStudentsCannotAddTopics() throws Exception {
		TopicListActivity topics = openForum(forums("stu01", "stupass", false), 2);
		List<View> rows = rows(topics.topicList);
		assertEquals(1, rows.size());
		assertEquals("This forum has no topic", ((TextView) rows.get(0)).getText().toString());
		// 0xffff0000 is opaque red in Android's ARGB colour format.
		assertEquals(0xffff0000, ((TextView) rows.get(0)).getCurrentTextColor());
		topics.topicList.performItemClick(null, 0, 0);
		// Clicking the placeholder row starts nothing.
		assertNull(shadowOf(topics).getNextStartedActivity());
		// A student's topic list offers no add-topic menu item.
		assertNull(optionsMenu(topics).findItem(R.id.addtopic));

		// The topic list's extras carry the sign-in state; only CourseId is overridden, with a
		// course that has no forums.
		Intent intent = new Intent().putExtras(topics.getIntent()).putExtra("CourseId", "C999");
		ForumListActivity none = Robolectric.buildActivity(ForumListActivity.class, intent).setup().get();
		waitFor(() -> none.adapter != null);
		TextView placeholder = (TextView) rows(none.forumList).get(0);
		assertEquals("This course has no forum", placeholder.getText().toString());
		assertEquals(0xffff0000, placeholder.getCurrentTextColor());
		none.forumList.performItemClick(null, 0, 0);
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void addTopicChecksItsFormAndEndsOneMonthOn() throws Exception {
		TopicListActivity topics = openForum(forums("tea01", "teapass", true), 2);
		AddTopicActivity add = addTopicFrom(topics);
		// The progress bar stays hidden until a submission is under way.
		assertEquals(View.GONE, add.findViewById(R.id.progressBar).getVisibility());
		Calendar day = Calendar.getInstance();
		// The begin date defaults to today, and the end date to the same day one month later.
		assertEquals(ymd(day), add.beginDate.getText().toString());
		day.add(Calendar.MONTH, 1);
		assertEquals(ymd(day), add.endDate.getText().toString());

		add.content.setText("內容");
		// A missing topic is rejected first, then a missing content, then a begin date later than
		// the end date.
		add.finish.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());
		add.topic.setText("主題");
		add.content.setText("");
		add.finish.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());

		add.content.setText("內容");
		add.beginDate.setText("2030-2-1");
		add.endDate.setText("2030-1-31");
		add.finish.performClick();
		assertEquals("Begin date cannot after end date", latestToast());

		// The pause gives any submission that slipped through time to reach the service before the
		// list is checked for no new topic.
		Thread.sleep(300);
		comeBackTo(topics, topics.topicList);
		// A rejected form keeps the screen open for correction.
		assertFalse(add.isFinishing());
		assertEquals("This forum has no topic", texts(rows(topics.topicList).get(0)).get(0));

		// 連不上服務時提示網路問題, 表單留著可再送出
		service.stop();
		add.endDate.setText("2030-3-1");
		add.finish.performClick();
		waitFor(() -> "Unsuccessfully added".equals(latestToast()));
		// Both the network toast and the failure toast are shown, so the test checks every shown
		// toast, not only the latest.
		assertTrue(shownToasts().contains("Network problem, please check your connection"));
		assertFalse(add.isFinishing());
		// After a failed send the progress bar is hidden again and the form can be resent.
		assertEquals(View.GONE, add.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void attachmentsThatFailToUploadAreTold() throws Exception {
		AddTopicActivity add = addTopicFrom(openForum(forums("tea01", "teapass", true), 1));
		add.topic.setText("期末專題分組");
		add.content.setText("三人一組");
		pickImage(add, add.pickFile);
		// The post itself is stored, but its attachment upload fails, and the screen still closes
		// with a warning.
		assertEquals("Some attachments could not be uploaded", finishAsTheServiceGoesDown(add, add.finish));
	}

	@Test
	public void replyAttachmentsThatFailToUploadAreTold() throws Exception {
		TopicDetailActivity detail = openTopic(openForum(forums("stu02", "stupass2", false), 0), "期中考範圍");
		AddReplyActivity add = replyFrom(detail);
		add.content.setText("考到第三章");
		pickImage(add, add.attachFile);
		assertEquals("Some attachments could not be uploaded", finishAsTheServiceGoesDown(add, add.finish));
	}

	@Test
	public void replyNeedsSubjectAndContent() throws Exception {
		TopicDetailActivity detail = openTopic(openForum(forums("stu01", "stupass", false), 0), "期中考範圍");
		AddReplyActivity add = replyFrom(detail);
		add.finish.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());
		add.topic.setText("");
		add.content.setText("內容");
		add.finish.performClick();
		assertEquals("There are some fields that haven't been edited", latestToast());

		Thread.sleep(300);
		comeBackTo(detail, detail.replyList);
		assertFalse(add.isFinishing());
		// The count of 1 is the topic row alone, so no reply was stored.
		assertEquals(1, detail.replyList.getAdapter().getCount());

		// 連不上服務時留在畫面上, 回覆可再送出
		service.stop();
		add.topic.setText("Re:期中考範圍");
		add.finish.performClick();
		waitFor(() -> "Unsuccessfully added".equals(latestToast()));
		assertFalse(add.isFinishing());
	}

	// ---------------------------------------------------------------- steps

	/** Taps finish, stops the service once the post is stored, and returns the toast the closed screen left. */
	private String finishAsTheServiceGoesDown(Activity add, View finish) throws Exception {
		// Draining the tasks runs the posting task, so the post reaches the service before the
		// service is stopped and the upload that follows fails.
		finish.performClick();
		drainTasks();
		service.stop();
		waitFor(add::isFinishing);
		return latestToast();
	}

	private static ForumListActivity forums(String account, String password, boolean teacher) throws Exception {
		CourseListActivity list = signIn(account, password);
		// Teachers open the course from the teacher course list and students from the student
		// list.
		CourseDetailActivity course = openCourse(list, teacher ? list.teaCourseList : list.stuCourseList, "資料結構");
		ForumListActivity forums = openFromMenu(course, 3, ForumListActivity.class);
		waitFor(() -> forums.adapter != null);
		return forums;
	}

	private static TopicListActivity openForum(ForumListActivity forums, int row) throws Exception {
		forums.forumList.performItemClick(null, row, row);
		TopicListActivity topics = follow(forums, TopicListActivity.class);
		waitFor(() -> topics.adapter != null);
		return topics;
	}

	/** Resumes a screen, as on return from one it started, and waits until its list is reloaded. */
	private static void comeBackTo(Activity screen, ListView list) throws Exception {
		// A reload installs a new adapter, so comparing the adapter's identity is what marks that
		// the reload has finished.
		ListAdapter before = list.getAdapter();
		new Instrumentation().callActivityOnResume(screen);
		waitFor(() -> list.getAdapter() != before);
	}

	private static TopicDetailActivity openTopic(TopicListActivity topics, String caption) throws Exception {
		for (int i = 0; i < topics.adapter.getCount(); i++)
			if (caption.equals(((Map<?, ?>) topics.adapter.getItem(i)).get("Caption"))) {
				topics.topicList.performItemClick(null, i, i);
				TopicDetailActivity detail = follow(topics, TopicDetailActivity.class);
				waitFor(() -> detail.replyList.getAdapter() != null);
				return detail;
			}
		// A missing caption fails the test instead of returning null.
		throw new AssertionError("no topic " + caption);
	}

	private static AddTopicActivity addTopicFrom(TopicListActivity topics) throws Exception {
		topics.onOptionsItemSelected(optionsMenu(topics).findItem(R.id.addtopic));
		AddTopicActivity add = follow(topics, AddTopicActivity.class);
		// The forum and unit ids are filled in asynchronously, and the form cannot be posted
		// before both are set.
		waitFor(() -> add.forumId != null && add.unitId != null);
		return add;
	}

	/** Taps the topic's reply button and waits until the reply screen has filled in its subject. */
	private static AddReplyActivity replyFrom(TopicDetailActivity detail) throws Exception {
		rows(detail.replyList).get(0).findViewById(R.id.reply).performClick();
		AddReplyActivity add = follow(detail, AddReplyActivity.class);
		// The reply screen fills in its subject from the topic asynchronously, so a non-empty
		// subject marks that it is ready.
		waitFor(() -> add.topic.getText().length() > 0);
		return add;
	}

	/** Taps the row's delete button and confirms, then waits for the screen to reload or close. */
	private static void confirmDelete(TopicDetailActivity detail, int row) throws Exception {
		ListAdapter before = detail.replyList.getAdapter();
		rows(detail.replyList).get(row).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the topic closes the screen, while deleting a reply reloads the list, so either
		// outcome ends the wait.
		waitFor(() -> detail.isFinishing() || detail.replyList.getAdapter() != before);
	}

	/** Taps the pick button and answers the picker with an image file on the device. */
	private static void pickImage(Activity screen, View pickButton) throws Exception {
		File image = new File(Files.createTempDirectory("pick").toFile(), "photo.jpg");
		// A small non-empty file under a fresh temporary directory gives the upload real content
		// to send.
		Files.write(image.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		Uri uri = Uri.parse("content://picker.test/images/7");
		// The fake cursor answers every column with the file path, so resolving the picked content
		// URI leads the screen to the temporary file.
		shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return image.getPath();
			}

			public void close() {
			}
		});
		pickButton.performClick();
		// The picker must be requested with ACTION_GET_CONTENT; it is then answered as if the user
		// had chosen the URI.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<TextView> fileButtons(View row) {
		List<TextView> out = new ArrayList<TextView>();
		// Every child of the file list is one attachment button showing its label.
		android.view.ViewGroup files = (android.view.ViewGroup) row.findViewById(R.id.filelist);
		for (int i = 0; i < files.getChildCount(); i++)
			out.add((TextView) files.getChildAt(i));
		return out;
	}

	private static List<String> files(View row) {
		return texts(row.findViewById(R.id.filelist));
	}

	private static String ymd(Calendar c) {
		// Calendar months start at zero, hence the + 1; parts are not zero padded, giving for
		// example 2030-2-1.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}
}
