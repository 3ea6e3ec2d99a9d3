/*
 * Lets a user cancel one assignment by choosing or typing a reason, sends the cancellation to the
 * server, and then returns to the assignment list. onCreate reads the identifying extras, wires
 * the reason radio buttons, and lets the cancel button call cancelarAsignacion only when a reason
 * is present. A reply other than the text null triggers a toast, a text passed to ttsManager, a
 * log request through generarLog and navigation to ListadoAsignaciones. The TTSManager and beep
 * player created in onCreate are released in onDestroy.
 */
package com.elrono.nta_elrono.asignaciones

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
import android.widget.MultiAutoCompleteTextView
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

import org.json.JSONObject

import java.net.URLEncoder

class CancelarAsignacion : AppCompatActivity() {
    /**
     * These four strings are filled from the intent extras in onCreate. A missing extra becomes
     * the text "null" through toString, and that text then goes into the request URL.
     */
    var cantidad = ""
    var id = ""
    var idProducto = ""
    var usuario = ""
    /**
     * Created in onCreate and released in onDestroy, so it must not be touched before onCreate
     * runs.
     */
    lateinit var sonido: MediaPlayer
    var ttsManager: TTSManager? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancelar_asignacion)

        supportActionBar?.subtitle = "CANCELAR ASIGNACIÓN"

        ttsManager = TTSManager()
        ttsManager!!.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        val extras = intent.extras
        // The extras!! assertion throws if the activity is started without any extras.
        usuario = extras!!.getString("usuario").toString()

        cantidad = extras!!.getString("cantidad").toString()

        id = extras!!.getString("id").toString()

        idProducto = extras!!.getString("idProducto").toString()

        // Choosing "Otro" shows the field and empties it, so the user has to type a reason. The
        // other two choices hide the field and fill in a fixed text, so the empty check on the
        // button passes for them.
        findViewById<RadioButton>(R.id.radioOtro).setOnClickListener {
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).visibility = View.VISIBLE
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).setText("")
        }

        findViewById<RadioButton>(R.id.radioNoSeEncuentra).setOnClickListener {
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).visibility = View.GONE
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).setText("Producto no se encuentra en la ubicación seleccionada")
        }

        findViewById<RadioButton>(R.id.radioNoStock).setOnClickListener {
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).visibility = View.GONE
            findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).setText("No hay stock del producto seleccionado")
        }

        findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            val cancelar = findViewById<MultiAutoCompleteTextView>(R.id.txtCancelar).text.toString()
            // An empty reason blocks the request and gives a beep and a toast.
            if(cancelar.isEmpty()){
                sonido.start()
                Toast.makeText(this, "DEBE INGRESAR LA CAUSA DE LA CANCELACIÓN DE LA ASIGNACIÓN", Toast.LENGTH_SHORT).show()
            } else {
                cancelarAsignacion(cancelar)
            }
        }

    }

    private fun cancelarAsignacion(cancelar: String) {
        val requestQueue = Servidor.cola(this)

        val urlConect = getString(R.string.url)

        // The free-text reason is encoded so it cannot alter the query string
        val url = "${urlConect}CancelarAsignacion.php?id=${id}&canidad=${cantidad}&estado=5&idProducto=${idProducto}&observaciones=${URLEncoder.encode(cancelar, "UTF-8")}"
        // The cancellation is a GET with estado fixed at 5. Only the reason is encoded; id,
        // cantidad and idProducto are inserted as they are.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (!response.equals("null")) {

                    // Any reply other than the literal text null is parsed as a JSON object. A
                    // reply that is not one throws here, before the toast and navigation, and a
                    // reply of null does nothing at all.
                    val jsonObject = JSONObject(response)
                    val datos = jsonObject.optJSONArray("productos")
                    Toast.makeText(this, "Asignación cancelada", Toast.LENGTH_SHORT).show()
                    ttsManager?.initQueue("Asignación cancelada")
                    val intent = Intent(this, ListadoAsignaciones::class.java)
                    // The log request is queued on its own, and the navigation below does not wait
                    // for it.
                    generarLog(usuario, cancelar)
                    intent.putExtra("usuario", usuario)
                    // CLEAR_TOP finishes every screen above an existing list screen, this one
                    // included, so going back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Ocurrió un erro", Toast.LENGTH_SHORT).show()
            })


        requestQueue.add(stringRequest)

    }
    /**
     * Sends the user and the message to Log.php. The user is encoded with Uri.encode and the
     * message with URLEncoder, which turns spaces into plus signs. The reply is compared with [0],
     * but the result is not used, so only a failed request shows anything, as a toast.
     */
    private fun generarLog(usuario: String, mensaje: String) {
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url = "${direccionUrl}Log.php?usuario=${Uri.encode(usuario)}&mensaje=${URLEncoder.encode(mensaje, "UTF-8")}"

        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                response.equals("[0]")
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })
        queue.add(stringRequest)
    }

    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, this is a 500 ms pulse at the default strength, as older devices
            // get.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // Before API 26 the duration is given directly in milliseconds.
            vibrator?.vibrate(500)
        }
    }

    /**
     * Both the up arrow and the home item go through onBackPressed, so they reopen the list with
     * the same usuario instead of simply finishing.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Back opens the list screen with the same usuario, clearing the screens above the list, this
     * one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ListadoAsignaciones::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the speech engine and the beep player that onCreate set up.
        ttsManager?.shutDown()
        sonido.release()
    }
}
