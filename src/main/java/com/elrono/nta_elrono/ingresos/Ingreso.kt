/*
 * Offers three ways of entering pallets, each opening ListaClientes with the user and an entry
 * type: btnNewPallet sends "1", btnIngresarNew "2" and btnIngresarTrans "3". usuario comes from
 * the launching intent and is passed both forward to ListaClientes and back to MainActivity. Back,
 * the up arrow and the home item share onBackPressed, and onDestroy releases the speech manager
 * and beep player set up in onCreate.
 */
package com.elrono.nta_elrono.ingresos

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.MainActivity
import com.elrono.nta_elrono.R

class Ingreso : AppCompatActivity() {


    var usuario = ""
    var ttsManager: TTSManager? = null
    private var vibrator: Vibrator? = null
    lateinit var sonido : MediaPlayer



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingreso)
        supportActionBar?.subtitle = "INGRESO DE PALLETS"
        // This variable is local to onCreate but captured by all three click lambdas. Each lambda
        // sets it right before building its intent, so the value sent always matches the pressed
        // button.
        var tipoIngreso = ""

        ttsManager = TTSManager()
        ttsManager?.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()

        // The three listeners differ only in the tipoIngreso value they send.
        findViewById<Button>(R.id.btnNewPallet).setOnClickListener {
            tipoIngreso = "1"
            val intent = Intent(this, ListaClientes::class.java)
            intent.putExtra("usuario", usuario)
            intent.putExtra("tipoIngreso", tipoIngreso)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnIngresarNew).setOnClickListener {
            tipoIngreso = "2"
            val intent = Intent(this, ListaClientes::class.java)
            intent.putExtra("usuario", usuario)
            intent.putExtra("tipoIngreso", tipoIngreso)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnIngresarTrans).setOnClickListener {
            tipoIngreso = "3"
            val intent = Intent(this, ListaClientes::class.java)
            intent.putExtra("usuario", usuario)
            intent.putExtra("tipoIngreso", tipoIngreso)
            startActivity(intent)

        }
    }

    /**
     * Vibrates for half a second when the vibrator service was found; with a null vibrator the ?.
     * calls do nothing.
     */
    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 this is a one-shot of 500 ms at default strength, as older devices get.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    /**
     * The up arrow reuses onBackPressed, so it lands on MainActivity too.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The home item takes the same path as back, and every other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This starts MainActivity with usuario instead of calling super, clearing the screens above
     * the menu, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this@Ingreso, MainActivity::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Frees the speech manager and the MediaPlayer; sonido is always set in onCreate, so release
     * has an object to act on.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
