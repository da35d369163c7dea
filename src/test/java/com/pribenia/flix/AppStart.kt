package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Not a test of assertions: starts the app as a launcher would (the manifest's LAUNCHER activity), prints the view
 * tree and writes a screenshot; then follows each activity that the shown one starts. Its name doesn't match
 * Surefire's *Test pattern, so plain `mvn test` skips it. Run: `mvn -q test -Dtest=AppStart` with, optionally,
 *   -Dstart.extras="auto_login=true,prefill_dns=http://127.0.0.1:8481"   (intent extras; true/false become Booleans)
 *   -Dstart.waitMs=3000   -Dstart.follow=3   -Dstart.qualifiers=w960dp-h540dp-land-xhdpi   -Dstart.out=target/start
 *   -Dstart.then="inputUsuario=ana,inputSenha=x,btnLogin"   (steps in the launcher and the followed activities, each
 *      done in the first one that holds its id: "id" clicks, "id#n" clicks item n of a list or grid, "id=text" types)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private fun prop(name: String, default: String = "") = System.getProperty("start.$name")?.takeIf { it.isNotBlank() } ?: default

    private val steps = ArrayDeque(prop("then").split(',').map { it.trim() }.filter { it.isNotEmpty() })

    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers(prop("qualifiers", "w960dp-h540dp-land-xhdpi"))
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        println("== launcher activity: ${info.name} (application ${app.javaClass.name})")
        val intent = Intent(launch).setClassName(app, info.name)
        prop("extras").split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            when (v) { "true", "false" -> intent.putExtra(k.trim(), v.toBoolean()) else -> intent.putExtra(k.trim(), v) }
        }
        val outDir = File(prop("out", "target/start"))
        val waitMs = prop("waitMs", "3000").toLong()
        @Suppress("UNCHECKED_CAST")
        var controller = Robolectric.buildActivity(Class.forName(info.name) as Class<out Activity>, intent).setup()
        show(controller.get(), File(outDir, "launcher.png"), waitMs)

        act(controller.get(), outDir, waitMs)
        repeat(prop("follow", "3").toInt()) { step ->
            // Robolectric hands out the newest start first: list them in the order they were started, follow the first.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
            started.forEach { println("== started: ${it.component?.className} extras=${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }}") }
            val next = started.firstOrNull() ?: return
            val name = next.component?.className ?: return
            @Suppress("UNCHECKED_CAST")
            controller = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, next).setup()
            show(controller.get(), File(outDir, "${step + 1}-${name.substringAfterLast('.')}.png"), waitMs)
            act(controller.get(), outDir, waitMs)
        }
    }

    /** Does the next -Dstart.then steps while this activity holds their ids. */
    private fun act(activity: Activity, outDir: File, waitMs: Long) {
        while (steps.isNotEmpty()) {
            val step = steps.first()
            val name = step.substringBefore('#').substringBefore('=')
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val view = (if (id == 0) null else activity.findViewById<View>(id)) ?: return
            steps.removeFirst()
            when {
                '=' in step -> (view as EditText).setText(step.substringAfter('='))
                '#' in step -> (view as AdapterView<*>).let { list ->
                    val n = step.substringAfter('#').toInt()
                    list.performItemClick(list.adapter.getView(n, null, list), n, n.toLong())
                }
                else -> view.performClick()
            }
            println("== did $step")
            show(activity, File(outDir, "after-$name.png"), waitMs)
        }
    }

    private fun show(activity: Activity, file: File, waitMs: Long) {
        Screens.settle(waitMs)
        val shot = Screens.capture(activity, file)
        print(Screens.dump(activity.window.decorView))
        ShadowToast.getLatestToast()?.let { println("== toast: \"${ShadowToast.getTextOfLatestToast()}\""); ShadowToast.reset() }
        println("== screenshot: ${file.absolutePath} (${shot.width}x${shot.height})")
    }
}
