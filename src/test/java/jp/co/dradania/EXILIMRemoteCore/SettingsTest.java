package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The main screen's "Setting" menu item, the Settings screen, and its Scene box. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private CameraHost mHost;

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.stop();
		}
	}

	/** The options menu as the window asks the activity for it: created, then prepared. */
	private static MenuItem settingItem(Activity inActivity) {
		Menu theMenu = new RoboMenu(inActivity);
		inActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, theMenu);
		inActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, theMenu);
		assertEquals(1, theMenu.size());
		return theMenu.getItem(0);
	}

	@Test
	public void settingBoxHidesTheSceneButton() {
		ActivityController<MainActivity> theMain = CameraHost.startMainAnswered();
		View theSceneButton = theMain.get().findViewById(R.id.sceneLaunchButton);
		assertEquals(View.VISIBLE, theSceneButton.getVisibility());

		MenuItem theItem = settingItem(theMain.get());
		assertEquals("Setting", theItem.getTitle().toString());
		assertTrue(theItem.isEnabled());
		theMain.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, theItem);
		Intent theIntent = shadowOf(theMain.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), theIntent.getComponent().getClassName());
		theMain.pause().stop();

		ActivityController<SettingsActivity> theSettings = Robolectric.buildActivity(SettingsActivity.class, theIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		CheckBoxPreference theBox = (CheckBoxPreference) theSettings.get().findPreference(AppPreferences.KEY_IS_LAUNCH_SCENE_APP);
		assertTrue(theBox.isChecked());
		shadowOf(theSettings.get().getListView()).clickFirstItemContainingText("Launch Scene Application");
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
				.getBoolean(AppPreferences.KEY_IS_LAUNCH_SCENE_APP, true));

		theSettings.pause().stop().destroy();
		theMain.restart().resume();
		assertEquals(View.INVISIBLE, theSceneButton.getVisibility());
	}

	@Test
	public void settingIsDisabledWhileConnecting() throws Exception {
		mHost = new CameraHost(CameraHost.options());
		MainActivity theMain = mHost.startMain();
		CameraHost.waitFor(() -> ((TextView) theMain.findViewById(R.id.titleTextView)).getText().toString()
				.equals(LocalizedString.getString("Login to camera...")), 20000);
		assertFalse(settingItem(theMain).isEnabled());
	}
}
