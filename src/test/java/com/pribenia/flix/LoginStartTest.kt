/*
 * Checks that the manifest declares exactly one launcher activity, LoginActivity, and that when
 * started from that launcher intent it shows the user, password, login and free-trial controls,
 * the version text and a MAC as six upper-case hex pairs.
 */
package com.pribenia.flix

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginStartTest {

    @Test
    fun launcherStartsTheLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric builds the manifest's application class, which must be FlixApp.
        assertTrue(app is FlixApp)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails if there is no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        assertEquals(LoginActivity::class.java.name, info.name)

        // use closes the controller when the block ends.
        Robolectric.buildActivity(LoginActivity::class.java, Intent(launch).setClassName(app, info.name)).setup().use { c ->
            val a = c.get()
            Screens.settle(300)
            assertTrue(a.findViewById<EditText>(R.id.inputUsuario).isShown)
            assertTrue(a.findViewById<EditText>(R.id.inputSenha).isShown)
            assertTrue(a.findViewById<Button>(R.id.btnLogin).isShown)
            assertTrue(a.findViewById<Button>(R.id.btnTestarGratis).isShown)
            assertTrue(a.findViewById<TextView>(R.id.txtVersao).text.contains("1.0.25"))
            // Six colon-separated pairs of upper-case hex.
            assertTrue(a.findViewById<TextView>(R.id.txtMac).text.contains(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        }
    }
}
