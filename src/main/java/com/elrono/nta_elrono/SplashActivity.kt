/*
 * Shows a full-screen splash for 2.5 seconds, then queues the spoken word "Bienvenido", opens
 * Login with a custom transition and finishes itself. A speech manager is created when the
 * activity starts and is shut down in onDestroy.
 */
package com.elrono.nta_elrono

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import com.elrono.bodegaintermec.speech.TTSManager

@SuppressLint("CustomSplashScreen")
class SplashActivity : Activity() {

    /**
     * Splash time in milliseconds.
     */
    private val DURACION_SPLASH = 2500
    var ttsManager: TTSManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ttsManager = TTSManager()
        ttsManager?.init(this)

        setContentView(R.layout.activity_splash)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash)

        Handler().postDelayed({
            //Todo despues del tiempo del splash
            val intent = Intent(this, Login::class.java)
            ttsManager?.initQueue("Bienvenido")
            startActivity(intent) //continua con la otra activity
            overridePendingTransition(R.anim.scale, R.anim.izquierda)
            // Finishing removes the splash from the back stack, so going back from Login does not
            // return here.
            finish()
        }, DURACION_SPLASH.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        ttsManager!!.shutDown()
    }
}
