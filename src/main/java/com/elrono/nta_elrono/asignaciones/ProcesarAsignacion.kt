/*
 * The activity walks a picker through one assignment: it shows the location, pallet and requested
 * quantity from the launching intent, checks the scanned location and pallet code against them,
 * and reports the result to the server. Tapping a field checks it and moves focus to the next
 * field. The finish button runs all the checks again, then sends state 2 directly when the
 * quantity matches, or asks for confirmation and sends the shortfall. After a server success it
 * logs, vibrates, speaks and returns to ListadoAsignaciones. The beep player and TTS manager live
 * from onCreate to onDestroy.
 */
package com.elrono.nta_elrono.asignaciones

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

import org.json.JSONObject

class ProcesarAsignacion : AppCompatActivity() {
    /**
     * These fields hold the intent extras as text and are read by the click handlers and request
     * builders. The pallet field, not codigo, is what the scanned product code is checked against.
     */
    var usuario: String = ""
    var cliente: String = ""
    var producto: String = ""
    var cantidad: String = ""
    var ubicacion: String = ""
    var tipo = ""
    var id = ""
    var codigo = ""
    var pallet = ""
    var cont: Int = 0
    /**
     * The error beep is created in onCreate and released in onDestroy, so it can only be played
     * between those two calls.
     */
    lateinit var sonido: MediaPlayer
    private var vibrator: Vibrator? = null

    var ttsManager: TTSManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_procesar_asignacion)
        supportActionBar?.hide()

        ttsManager = TTSManager()
        ttsManager!!.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)
        // The cast is nullable, and every use goes through a safe call, so a device with no
        // vibrator service just skips the vibration.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // Every extra is read through extras!!, so launching without extras throws. A missing key
        // gives the text "null" through Kotlin's nullable toString rather than an empty string.
        ubicacion = intent.extras!!.getString("ubicacion").toString()
        cantidad = intent.extras!!.getString("cantidad").toString()
        producto = intent.extras!!.getString("producto").toString()
        cliente = intent.extras!!.getString("cliente").toString()
        tipo = intent.extras!!.getString("tipo").toString()
        id = intent.extras!!.getString("id").toString()
        codigo = intent.extras!!.getString("codProducto").toString()
        pallet = intent.extras!!.getString("pallet").toString()

        findViewById<TextView>(R.id.textView42).text = "UBICACIÓN: $ubicacion"
        findViewById<TextView>(R.id.textView44).text = "PALLET: $pallet"
        // The product label shows the pallet code, the same value the scanned code must equal.
        findViewById<TextView>(R.id.textoProducto).text = pallet
        findViewById<TextView>(R.id.txtSolicitado).text = cantidad

        // The check runs on a tap of the field, not on text change. It is an exact, case-sensitive
        // string comparison, and a mismatch clears the field, keeps focus there and beeps.
        findViewById<EditText>(R.id.txtUbicacion1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val ubi: String = findViewById<EditText>(R.id.txtUbicacion1).text.toString()

                if (ubi == ubicacion){
                    findViewById<EditText>(R.id.txtCodProd).requestFocus()
                }else{
                    findViewById<EditText>(R.id.txtUbicacion1).setText("")
                    findViewById<EditText>(R.id.txtUbicacion1).requestFocus()

                    sonido.start()
                    Toast.makeText(this@ProcesarAsignacion, "La ubicación escaneada no coinside con la de la solicitud", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // As with the location, a match moves focus on to the quantity field. A mismatch clears
        // the field and beeps.
        findViewById<EditText>(R.id.txtCodProd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val cod: String = findViewById<EditText>(R.id.txtCodProd).text.toString()

                if (cod == pallet){
                    findViewById<EditText>(R.id.txtCantSacar).requestFocus()
                }else{
                    findViewById<EditText>(R.id.txtCodProd).setText("")
                    findViewById<EditText>(R.id.txtCodProd).requestFocus()

                    sonido.start()
                    Toast.makeText(this@ProcesarAsignacion, "El código del producto no coinside con el de la asignación", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The checks run in a fixed order, empty location, empty quantity, location mismatch, then
        // pallet mismatch, and only the first failure is reported. An empty pallet field falls
        // through to the mismatch message unless the pallet extra is empty too.
        findViewById<Button>(R.id.btnTerminar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val ubi: String = findViewById<EditText>(R.id.txtUbicacion1).text.toString()
                val cant: String = findViewById<EditText>(R.id.txtCantSacar).text.toString()

                // The location and pallet are matched here too, since a scan may fill them
                // without the click handlers above ever running.
                if (ubi.isEmpty()){
                    sonido.start()
                    Toast.makeText(this@ProcesarAsignacion, "Debe ingresar la ubicación donde está el producto", Toast.LENGTH_SHORT).show()
                }else{
                    if (cant.isEmpty()){
                        sonido.start()
                        Toast.makeText(this@ProcesarAsignacion, "Debe ingresar la cantidad de productos a sacar", Toast.LENGTH_SHORT).show()
                    }else if (ubi != ubicacion){
                        sonido.start()
                        Toast.makeText(this@ProcesarAsignacion, "La ubicación escaneada no coinside con la de la solicitud", Toast.LENGTH_SHORT).show()
                    }else if (findViewById<EditText>(R.id.txtCodProd).text.toString() != pallet){
                        sonido.start()
                        Toast.makeText(this@ProcesarAsignacion, "El código del producto no coinside con el de la asignación", Toast.LENGTH_SHORT).show()
                    }else{
                        // The quantities are compared as strings, so a requested "10" and an
                        // entered "010" differ and lead to the confirmation dialog.
                        if (cant == cantidad){
                            // The list screen opens once the server has taken the new state.
                            cambiarEstadoAsignacion(2)
                        }else{
                            sonido.start()
                            val alertBuilder = AlertDialog.Builder(this@ProcesarAsignacion)
                            alertBuilder.setTitle("ALERTA")
                            alertBuilder.setMessage("La cantidad ingresada no coincide con la solicitada. ¿Desea continuar?")

                            alertBuilder.setPositiveButton(android.R.string.yes) { dialog, which ->
                                val cant: String = findViewById<EditText>(R.id.txtCantSacar).text.toString()
                                // Both texts must parse as Int. With 10 requested and 7 entered
                                // the shortfall is 3. With 12 entered it is -2, which is sent as
                                // is.
                                val cantIncompleta: Int = cantidad.toInt() - cant.toInt()

                                // The shortfall path also needs the tipo extra to parse as Int.
                                // The request goes out only after the user confirms.
                                cambiarEstadoAsignacionIncompleta(2, cantIncompleta, tipo.toInt())
                            }

                            alertBuilder.setNegativeButton(android.R.string.no) { dialog, which ->
                                Toast.makeText(this@ProcesarAsignacion, "Cancelando", Toast.LENGTH_SHORT).show()
                            }
                            alertBuilder.show()
                        }
                    }
                }
            }
        })
    }

    /**
     * This is called only after a server success, as part of the completion feedback.
     */
    internal fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This is a 500 ms pulse at the default strength, as older API levels get.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))

        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(500)
        }
    }

    /**
     * The success listener ignores the response body, so any reply the server returns counts as
     * completion. The id is added to the URL without encoding.
     */
    internal fun cambiarEstadoAsignacion(estado: Int) {
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect + "CambiarEstadoAsig.php?estado=" + estado + "&id=" + id
        val successListener = Response.Listener<String> { response ->
            generarLog(usuario, "ASIGNACIÓN ID = $id COMPLETADA")
            Toast.makeText(this, "ASIGNACIÓN COMPLETADA", Toast.LENGTH_SHORT).show()
            vibrar()
            ttsManager?.initQueue("ASIGNACIÓN COMPLETADA")

            val intent = Intent(this@ProcesarAsignacion, ListadoAsignaciones::class.java)
            intent.putExtra("usuario", usuario)
            // With CLEAR_TOP, an existing ListadoAsignaciones in the task has the activities above
            // it finished, this one included. Otherwise a new instance is started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        // On failure the assignment state is not changed, no log entry is written and the screen
        // stays.
        val errorListener = Response.ErrorListener {
            Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show()
        }

        // Initialize a new StringRequest
        val stringRequest = StringRequest(Request.Method.GET, url, successListener, errorListener)

        // Add the StringRequest to the RequestQueue
        requestQueue.add(stringRequest)
    }

    /**
     * The server's response decides the outcome. A "productos" array equal to [0] is a failure
     * that keeps the screen, and anything else counts as completion with differences.
     */
    internal fun cambiarEstadoAsignacionIncompleta(estado: Int, cantidadIncompleta: Int, tipo: Int) {
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect + "CambiarEstadoAsigIncompleta.php?estado=" + estado + "&id=" + id + "&cantidad=" + cantidadIncompleta + "&tipo=" + tipo
        val successListener = Response.Listener<String> { response ->
            val respuesta = (JSONObject(response)).optJSONArray("productos")

            if (respuesta.toString() == "[0]") {
                Toast.makeText(this, "Algo pasó", Toast.LENGTH_SHORT).show()
                sonido.start()
            } else {
                generarLog(usuario, "ASIGNACIÓN ID = $id COMPLETADA CON DIFERENCIAS EN LAS CANTIDADES")
                Toast.makeText(this, "ASIGNACIÓN COMPLETADA", Toast.LENGTH_SHORT).show()
                vibrar()
                ttsManager?.initQueue("ASIGNACIÓN COMPLETADA")

                val intent = Intent(this@ProcesarAsignacion, ListadoAsignaciones::class.java)
                intent.putExtra("usuario", usuario)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

        // As with the full completion, a network or HTTP error leaves the screen unchanged and
        // shows only a toast.
        val errorListener = Response.ErrorListener {
            Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show()
        }

        // Initialize a new StringRequest
        val stringRequest = StringRequest(Request.Method.GET, url, successListener, errorListener)

        // Add the StringRequest to the RequestQueue
        requestQueue.add(stringRequest)
    }

    /**
     * This sends a fire-and-forget audit entry. Both parameters are Uri-encoded because the
     * messages contain spaces, accents and "=", which would otherwise break the query string.
     */
    private fun generarLog(usuario: String, mensaje: String){
        // Instantiate the RequestQueue.
        val queue = Servidor.cola(this)
        val direccionUrl: String = getString(R.string.url)
        // An example message is "ASIGNACIÓN ID = 5 COMPLETADA", which becomes percent-encoded
        // UTF-8 in the mensaje parameter.
        val url: String = direccionUrl + "Log.php?usuario=" + Uri.encode(usuario) + "&mensaje=" + Uri.encode(mensaje)

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response == "[0]") {

                }
            }, Response.ErrorListener {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })

        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Up navigation and the home menu item both route to onBackPressed, so each leads back to the
     * list screen with the current usuario.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Back opens a new ListadoAsignaciones with the current usuario, clearing the screens above
     * the list, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this@ProcesarAsignacion, ListadoAsignaciones::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        // The TTS manager is shut down before the beep player is released. After this point no
        // handler may play the beep.
        sonido.release()
    }
}
