/*
 * Starts whichever activity the manifest names as launcher and checks that it is SplashActivity.
 * It then checks that the splash waits between 2400 and 2500 ms of main-looper time before opening
 * Login with its enter and exit animations, and finishes itself at that point.
 */
package com.elrono.nta_elrono

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {

    @Test
    fun elLanzadorMuestraElSplashSaludaYAbreLogin() {
        val app = RuntimeEnvironment.getApplication()
        // Resolving the launcher intent through the package manager checks the manifest entry,
        // rather than naming SplashActivity directly.
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzar.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(clase, lanzar).setup().get()
        assertTrue(splash is SplashActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)

        // 100 ms more, 2500 in all, is enough for Login to start, so the delay lies within this
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Login::class.java.name, siguiente(splash)!!.component!!.className)
        assertEquals(listOf("Bienvenido"), dicho(splash))
        assertEquals(R.anim.scale, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.izquierda, shadowOf(splash).pendingTransitionExitAnimationResourceId)
        assertTrue(splash.isFinishing)
    }
}
