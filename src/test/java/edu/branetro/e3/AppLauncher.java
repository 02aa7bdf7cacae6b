/*
 * Launches the app once against a local course service stub loaded from the seed data file and
 * prints what its first screen shows. It points HttpHelper.serverUrl at the stub before any
 * activity exists, so every request the screen makes goes there. The launcher activity is found
 * through the package manager, not named in code, and is built through Robolectric's lifecycle.
 * Its view tree is then walked with AppTestBase.texts.
 */
package edu.branetro.e3;

import android.app.Activity;
import android.content.Intent;

import coursestub.CourseServiceStub;
import edu.branetro.e3.helpers.HttpHelper;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (not part of the test run): the course service stand-in, then the
 * manifest's launcher activity under Robolectric, and prints the texts its screen shows.
 * Run: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		CourseServiceStub service = CourseServiceStub.start(0, Paths.get("stubs/seed-data.xml"));
		HttpHelper.serverUrl = service.baseUrl();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Service: " + service.baseUrl());
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		// Only non-empty texts are printed.
		for (String text : AppTestBase.texts(screen.getWindow().getDecorView()))
			if (!text.isEmpty())
				System.out.println("  " + text);
		service.stop();
	}
}
