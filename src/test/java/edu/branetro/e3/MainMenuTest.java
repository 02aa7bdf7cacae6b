/*
 * Checks the main menu and the campus map without the shared base class, using the plain
 * Robolectric runner. Each menu button must start its own screen, and the map must offer one tab
 * per campus, each tab with its title and an image view as content.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void eachButtonStartsItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// buttons, screens and the tab arrays below are parallel arrays matched by index.
		int[] buttons = { R.id.inctu, R.id.curriculum, R.id.map };
		Class<?>[] screens = { LoginiNCTUActivity.class, LoginCurriculumActivity.class,
				CampusMapActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void campusMapHasOneTabPerCampus() {
		CampusMapActivity map = Robolectric.buildActivity(CampusMapActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(map.getTabHost());
		String[] tags = { "kuangfu", "boai" };
		int[] titles = { R.string.kuang_fu_campus, R.string.boai_campus };
		int[] maps = { R.id.nctu, R.id.buoay };
		for (int i = 0; i < tags.length; i++) {
			// Each tab is found by its tag, and its content id and indicator label are both
			// checked.
			TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
			assertEquals(maps[i], shadowOf(spec).getContentViewId());
			assertEquals(map.getString(titles[i]), ((TextView) shadowOf(spec).getIndicatorAsView()
					.findViewById(R.id.tabText)).getText().toString());
			// 地圖本身在版面上
			assertEquals(android.widget.ImageView.class, map.findViewById(maps[i]).getClass());
		}
	}
}
