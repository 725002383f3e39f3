/*
 * Follows the cleanup alarm using Robolectric shadows. A cover file is first created on external
 * storage reported as mounted. The intro activity routes to the splash screen, which must schedule
 * one RTC_WAKEUP alarm. The alarm is then removed and BOOT_COMPLETED must schedule it again.
 * Firing it must start CleanupService and leave one alarm scheduled. Running the service must
 * delete the file and its folder and release the wake lock.
 */
package com.belvania.spatio.core.service;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.belvania.spatio.ui.IntroActivity;
import com.belvania.spatio.ui.SplashActivity;
import com.belvania.spatio.util.Utils;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Job 34: the cleanup alarm is set on the first run and on boot; when it goes off its broadcast
 * runs CleanupService, which empties the cached files, and the next alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {

	@Test
	public void alarmSetOnFirstRunAndBootRunsCleanupAndSetsTheNext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Set before anything touches external storage, so the folder and file below are made on
		// storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cover = new File(Environment.getExternalStorageDirectory(), Utils.COVERS_FOLDER + "100.jpg");
		cover.getParentFile().mkdirs();
		assertTrue(cover.createNewFile());

		// First run: the launcher routes to the splash screen, which sets the alarm.
		IntroActivity intro = launch(IntroActivity.class, null);
		launch(SplashActivity.class, waitFor(() -> shadowOf(intro).getNextStartedActivity()));
		// peek leaves the alarm in the scheduled list, so the size check that follows still counts
		// it.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 03:00, three days on (on the device's clock).
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(ShadowSystem.currentTimeMillis());
		at.add(Calendar.DAY_OF_MONTH, 3);
		Calendar set = Calendar.getInstance();
		set.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(at.get(Calendar.DAY_OF_YEAR), set.get(Calendar.DAY_OF_YEAR));
		assertEquals(3, set.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, set.get(Calendar.MINUTE));

		// A reboot clears the alarms; BOOT_COMPLETED sets it again.
		alarms.getNextScheduledAlarm();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		alarm = waitFor(alarms::peekNextScheduledAlarm);

		// The alarm goes off: its broadcast starts CleanupService and sets the next alarm.
		alarms.fireAlarm(alarm);
		Intent service = waitFor(() -> shadowOf(app).getNextStartedService());
		assertEquals(CleanupService.class.getName(), service.getComponent().getClassName());
		// Exactly one alarm must be scheduled after firing: the next one, and no duplicate.
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The service is built from the recorded intent and given its start command by hand,
		// because Robolectric only records started services and does not run them.
		Robolectric.buildService(CleanupService.class, service).create().startCommand(0, 1);
		waitFor(() -> !cover.exists());
		// Both conditions are polled, so work that finishes after startCommand returns is still
		// awaited; the wake lock must end up released.
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(cover.getParentFile().exists());
	}
}
