/*
 * Shows the screen where inventory taking begins: the user types a location, and an empty field
 * gets a vibration, a toast and a beep. A filled-in field sends a log entry to the server through
 * a Volley GET, then opens ConteoInventario with the user name and location as extras. The user
 * name arrives in the starting intent under "usuario" and is passed on to the next screen and back
 * to MainActivity. The beep player and the TTSManager are created in onCreate and freed in
 * onDestroy.
 */
package com.elrono.nta_elrono.inventario

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.MainActivity
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

class TomarInventario : AppCompatActivity() {

    private var vibrator: Vibrator? = null
    var ttsManager: TTSManager? = null
    lateinit var sonido: MediaPlayer

    var usuario=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tomar_inventario)
        supportActionBar?.subtitle="INICIO DE INVENTARIO"
        /**
         * para las alertas de voz y sonido
         */
        ttsManager = TTSManager()
        ttsManager?.init(this)
        // sonido is lateinit and only set here, so the release in onDestroy depends on onCreate
        // having reached this line.
        sonido=MediaPlayer.create(this, R.raw.beep)
        vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val extras=intent.extras
        // The activity must be started with extras or the !! throws; if the "usuario" key is
        // missing, toString on the null result gives the text "null".
        usuario=extras!!.getString("usuario").toString()

        val btnContinuar=findViewById<Button>(R.id.btnContinuar)

        btnContinuar.setOnClickListener {
            val ubicacionInv=findViewById<EditText>(R.id.txtUbiInventario)
            var ubi=ubicacionInv.getText().toString()

            // Only an empty field is rejected, so a location made only of blanks still goes on to
            // the count screen.
            if(ubi.length==0){
                vibrar()
                Toast.makeText(this,"Debe ingresar la ubicación a inventariar",Toast.LENGTH_SHORT).show()
                sonido.start()
            }else{
                 val intent = Intent(this,ConteoInventario::class.java)
                // The log request runs on Volley's queue and the next screen opens without waiting
                // for it, so a failed request only shows a toast.
                generarLog(usuario,"COMIENZA LA TOMA DE INVENTARIO")
                 intent.putExtra("usuario",usuario)
                 intent.putExtra("ubicacion",ubi)
                 startActivity(intent)
            }
        }
    }

    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One-shot of 500 ms at default strength on API 26+, as on older versions.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else { //deprecated in API 26
            vibrator?.vibrate(500)
        }
    }

    private fun generarLog(usuario:String,mensaje:String) {
        val queue = Servidor.cola(this)
        val direccionUrl=getString(R.string.url)

        // usuario and mensaje are percent-encoded, so "COMIENZA LA TOMA DE INVENTARIO" is sent as
        // "COMIENZA%20LA%20TOMA%20DE%20INVENTARIO".
        var url = direccionUrl+"Log.php?usuario="+Uri.encode(usuario)+"&mensaje="+Uri.encode(mensaje)
        var url2 =url.replace(" ","%20")
        val stringRequest = StringRequest( com.android.volley.Request.Method.GET,url2,
            { response ->
                if (response == "[0]"){

                }
            },
            { error ->
                Toast.makeText(this,"Algo falló",Toast.LENGTH_SHORT).show()
            })
        // Adding the request to the queue returned by Servidor.cola is what sends it in the
        // background; nothing runs until this call.
        queue.add(stringRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!!.itemId == android.R.id.home){
            onBackPressed()
            true
        }
        else
            super.onOptionsItemSelected(item)
    }

    /**
     * Does not call super; it always opens MainActivity and passes usuario back, clearing the
     * screens above the menu, this one included. The up arrow and the home item both end here.
     */
    override fun onBackPressed() {
        val intent = Intent(this,MainActivity::class.java)
        intent.putExtra("usuario",usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
