/*
 * Starts MainActivity through its full lifecycle, then checks that its content view is a
 * LinearLayout and that it accepts an options menu.
 */
package com.belbevo.jardyfifo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithItsLayoutAndMenu() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(act).getContentView() instanceof LinearLayout);
		// A true result means the activity wants the menu shown.
		assertTrue(act.onCreateOptionsMenu(new RoboMenu(act)));
	}
}
