// Stand-in for the Android host: starts the app as Android does, under Robolectric (which stands for Android
// here), with the backend stand-in of stubs/backend running. It opens the manifest's MAIN/LAUNCHER activity,
// lets the splash run its course, follows the intent it sends to Login and prints what Login shows.
// Run: mvn -B -q test -Dtest=AppHost
package com.elrono.stubs.host

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.elrono.nta_elrono.R
import com.elrono.stubs.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val backend = Backend().start(8765)
        val app = RuntimeEnvironment.getApplication()
        // The device: an id, and a player that knows the app's sound.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "equipo-01")
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100, 0) }

        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(lanzar.component!!.className) as Class<Activity>, lanzar)
            .setup().get()
        println("Started ${splash.javaClass.simpleName}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val login = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        val conexion = login.findViewById<TextView>(R.id.txtConexion)
        val fin = System.currentTimeMillis() + 5000
        while (conexion.text.isEmpty() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("Screen ${login.javaClass.simpleName}")
        println("  device id:  ${login.findViewById<TextView>(R.id.txtIdEquipo).text}")
        println("  connection: ${conexion.text}")
        backend.stop()
    }
}
