package com.pribenia.flix

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The boot and alarm receivers schedule the daily update and start it when it is due. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val xtream = XtreamFixture()
    private val day = 24L * 60 * 60 * 1000

    @After
    fun tearDown() = xtream.close()

    private fun awaitDone() =
        Screens.settle(10_000) { !prefs.getBoolean("download_running", true) && prefs.getString("download_phase", "") == "done" }

    @Test
    fun bootArmsTheDailyAlarmOnceAndStartsAStaleUpdate() {
        xtream.saveSession(app, cacheReady = true, lastUpdate = System.currentTimeMillis() - day - 1)

        DbAutoUpdateBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        assertEquals(DbAutoUpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertTrue(prefs.getBoolean("download_running", false))
        awaitDone()
        assertEquals(3, IPTVRepo(app).countMovies())

        // Fresh now: another boot starts nothing and arms no second alarm.
        val requests = xtream.actions.size
        DbAutoUpdateBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertFalse(prefs.getBoolean("download_running", true))
        assertEquals(requests, xtream.actions.size)
    }

    @Test
    fun alarmMarksTheUpdateDueAndRunsItInFrontOrAtTheNextStart() {
        xtream.saveSession(app, cacheReady = true, lastUpdate = System.currentTimeMillis())

        // App in front (Robolectric's default process): the alarm starts the update at once.
        DbAutoUpdateReceiver().onReceive(app, Intent(app, DbAutoUpdateReceiver::class.java))
        assertTrue(prefs.getBoolean("download_running", false))
        awaitDone()

        // In the background it only marks it due and keeps the alarm armed; the app's next start runs it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        DbAutoUpdateReceiver().onReceive(app, Intent(app, DbAutoUpdateReceiver::class.java))
        assertFalse(prefs.getBoolean("download_running", true))
        assertEquals(1, alarms.scheduledAlarms.size)
        DbAutoUpdateScheduler.triggerIfDue(app)
        assertTrue(prefs.getBoolean("download_running", false))
        awaitDone()

        // Without a session nothing starts, even when due.
        prefs.edit().remove("user").commit()
        DbAutoUpdateScheduler.markDue(app)
        DbAutoUpdateScheduler.triggerIfDue(app, true)
        assertFalse(prefs.getBoolean("download_running", true))
    }
}
