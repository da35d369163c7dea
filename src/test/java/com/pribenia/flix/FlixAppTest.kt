/*
 * Checks that FlixApp.onCreate starts the device pulse when UserDB holds an account, by waiting
 * for a "device_pulse" call to reach the ScriptedPanel.
 */
package com.pribenia.flix

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlixAppTest {

    private val app = RuntimeEnvironment.getApplication() as FlixApp
    private val panel = ScriptedPanel(app)

    @After
    fun tearDown() {
        ScriptedPanel.stopPulse()
        panel.close()
    }

    @Test
    fun applicationStartsTheDevicePulse() {
        // The pulse is a process-wide object: forget an attachment left by an earlier test's application.
        ScriptedPanel.stopPulse()
        // Clears the private static "attached" flag by reflection so onCreate attaches the pulse
        // again in this process.
        DevicePulseService::class.java.getDeclaredField("attached").apply { isAccessible = true }.setBoolean(null, false)
        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:02", "http://tv.example:8080", "ana", "segredo", "", "Ana", "")

        app.onCreate()
        Screens.settle(8_000) { panel.count("device_pulse") > 0 }
        // On failure the message lists every action the panel received.
        assertTrue(panel.calls.map { it.action }.toString(), panel.count("device_pulse") > 0)
    }
}
