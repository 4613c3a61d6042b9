/*
 * Robolectric checks of the app's start and its resources. One test checks that the launcher
 * intent names Connect, and that Connect, set up from that intent, has its device list, serial
 * field and refresh button. The other checks that every id in the generated R class resolves back
 * to its own package, type and name.
 */
package com.example.ins_padlock

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.example.ins_padlock.page.Connect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentOpensConnectWithMainPage() {
        val context = RuntimeEnvironment.getApplication()
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(Connect::class.java.name, launch.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val page = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(page, launch).setup().get()
        assertNotNull(activity.findViewById<ListView>(R.id.selectDeviceList))
        assertNotNull(activity.findViewById<EditText>(R.id.snDevice))
        assertNotNull(activity.findViewById<Button>(R.id.selectDeviceRefresh))
    }

    @Test
    fun everyIdOfRJavaNamesItsOwnResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // R field names carry underscores where style names have dots, so Theme_ is turned
                // back into Theme. before comparing; a field Theme_App is expected as
                // style/Theme.App.
                val name = if (type.simpleName == "style") field.name.replace("Theme_", "Theme.") else field.name
                assertEquals("com.example.ins_padlock:${type.simpleName}/$name", resources.getResourceName(field.getInt(null)))
            }
        }
    }
}
