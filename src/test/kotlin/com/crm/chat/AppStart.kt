package com.crm.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import com.crm.chat.ui.settings.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server comes up, the settings screen is pointed at it as a
 * user would, the manifest's launcher activity starts under Robolectric, and its screen is saved
 * as a PNG (target/start.png). Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { controller ->
            controller.get().findViewById<EditText>(R.id.serverUrlEditText)!!.setText(stub.url())
            controller.get().findViewById<EditText>(R.id.apiKeyEditText)!!.setText("start-key")
            controller.get().findViewById<View>(R.id.saveButton)!!.performClick()
        }
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java)
        Robolectric.buildActivity(activityClass, Intent(launcher)).setup().use { controller ->
            idle()
            val root = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File(System.getProperty("shot.file", "target/start.png"))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Stand-in server at ${stub.url()}; ${launcher.component!!.shortClassName} on screen: ${out.absolutePath}")
        }
    }
}
