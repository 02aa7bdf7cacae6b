/*
 * Checks news on the iNCTU sign-in screen and on the news list. The newest headline loads into the
 * sign-in screen and opens a detail screen whose attachment buttons download a file and hand it to
 * a viewer. A list item with a direct attachment downloads it straight away, and a toast appears
 * when no app can open the file.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTestBase {

	/** The download was saved in the app's folder and handed to a viewer. */
	private static void assertViewed(Intent view, String name) {
		// The download must land in MainActivity.appFolder under its own name and be non-empty
		// before the viewer intent counts as correct.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File file = new File(view.getData().getPath());
		assertEquals(new File(MainActivity.appFolder, name), file);
		assertTrue(file.length() > 0);
	}

	@Test
	public void signInScreenShowsNewestNewsAndOpensItsFiles() throws Exception {
		final LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		final TextView news = (TextView) login.findViewById(R.id.newscontent);
		// The headline is loaded asynchronously, so the test waits for any text.
		waitFor(() -> news.getText().length() > 0);
		assertEquals("E3 系統維護公告", news.getText().toString());

		news.performClick();
		NewsDetailActivity detail = follow(login, NewsDetailActivity.class);
		assertEquals("E3 系統維護公告", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.content)).getText().toString().startsWith("系統將於週六"));
		final LinearLayout files = (LinearLayout) detail.findViewById(R.id.filelist);
		// Attachment buttons are added only after a separate load, so the test waits until both
		// are present.
		waitFor(() -> files.getChildCount() == 2);
		assertEquals(Arrays.asList("維護時程表", "維護說明"), texts(files));

		// The second button downloads the notes file and starts a viewer for it.
		files.getChildAt(1).performClick();
		assertViewed(waitForStarted(detail), "maintenance-notes.txt");
	}

	@Test
	public void newsListOpensDetailsAndDirectAttachments() throws Exception {
		final NewsActivity list = Robolectric.buildActivity(NewsActivity.class).setup().get();
		waitFor(() -> list.newsList.getAdapter() != null);
		assertEquals(3, list.newsList.getAdapter().getCount());
		assertEquals("E3 行動版使用手冊", texts(rows(list.newsList).get(1)).get(0));

		// 有直接附檔的消息: 開啟內容並下載附檔
		list.newsList.performItemClick(null, 1, 1);
		// This item starts its detail screen and also downloads and views its attachment.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
		assertViewed(waitForStarted(list), "e3-mobile-manual.pdf");
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
		// A detail screen opened for a direct-attachment item hides its file list.
		assertEquals(View.GONE, detail.findViewById(R.id.filelist).getVisibility());

		// 沒有可開啟附檔的程式時提示, 不會當掉
		shadowOf(list.getApplication()).checkActivities(true);
		list.newsList.performItemClick(null, 1, 1);
		waitFor(() -> "There is no application that can open this file".equals(latestToast()));
	}
}
