/*
 * Shows one assignment's details taken from string extras, tells the server the assignment is now
 * in state 3 as soon as the screen is created, and lets the user accept or reject it by forwarding
 * the same values to ProcesarAsignacion or CancelarAsignacion. onCreate copies the extras into
 * fields that the request methods and both button handlers read later, so id must be set before
 * cambiarEstadoAsignacion runs. When the state change succeeds, it sends a second request that
 * writes a log entry. Up navigation, the home menu item and the back key all end in onBackPressed,
 * which returns to ListadoAsignaciones.
 */
package com.elrono.nta_elrono.asignaciones

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

class DetalleAsignacion : AppCompatActivity() {
    /**
     * Created in onCreate and released in onDestroy, so it lives exactly as long as the activity.
     */
    lateinit var sonido: MediaPlayer
    var ttsManager : TTSManager? = null
    private var vibrator: Vibrator? = null
    /**
     * These fields hold the incoming extras as text and are sent on unchanged to the next screen.
     */
    var usuario : String = ""
    var cliente : String = ""
    var producto : String = ""
    var cantidad : String = ""
    var ubicacion : String = ""
    var tipo : String = ""
    var id : String = ""
    var idProducto : String = ""
    var codigo : String = ""
    var pallet : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_asignacion)
        this.supportActionBar?.hide()

        ttsManager = TTSManager();
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // Every read uses extras!!, so starting this screen with no extras at all throws; a single
        // missing key instead becomes the text "null", because toString() on a null String?
        // returns that.
        ubicacion = intent.extras!!.getString("ubicacion").toString()
        cantidad = intent.extras!!.getString("cantidad").toString()
        producto = intent.extras!!.getString("producto").toString()
        cliente = intent.extras!!.getString("cliente").toString()
        tipo = intent.extras!!.getString("tipo").toString()
        id = intent.extras!!.getString("id").toString()
        codigo = intent.extras!!.getString("codProducto").toString()
        idProducto = intent.extras!!.getString("idProducto").toString()
        pallet = intent.extras!!.getString("pallet").toString()

        // tipo must parse as an integer, or toInt() throws NumberFormatException and the screen
        // fails to open; 1 shows DESPACHAR, 2 shows TRANSFORMAR, and any other number, such as 3,
        // shows PRE-VENTA.
        if(tipo.toInt()==1){
            findViewById<TextView>(R.id.textoTipoMov).text = "DESPACHAR"
        } else if(tipo.toInt()==2) {
            findViewById<TextView>(R.id.textoTipoMov).text = "TRANSFORMAR"
        } else {
            findViewById<TextView>(R.id.textoTipoMov).text = "PRE-VENTA"
        }

        findViewById<TextView>(R.id.textoCantidad).text = cantidad
        findViewById<TextView>(R.id.textoProducto).text = producto
        findViewById<TextView>(R.id.textoCliente).text = cliente
        findViewById<TextView>(R.id.textoUbicacion).text = ubicacion

        // Runs after the extras are read, because the request URL is built from id.
        cambiarEstadoAsignacion(3)

        // Accepting forwards every extra except idProducto; rejecting on 89 also sends idProducto.
        findViewById<Button>(R.id.btnAceptarAsig).setOnClickListener {
            val pasarActividad = Intent(this@DetalleAsignacion, ProcesarAsignacion::class.java)
            pasarActividad.putExtra("usuario", usuario);
            pasarActividad.putExtra("id", id);
            pasarActividad.putExtra("cliente", cliente);
            pasarActividad.putExtra("producto", producto);
            pasarActividad.putExtra("cantidad", cantidad);
            pasarActividad.putExtra("ubicacion", ubicacion);
            pasarActividad.putExtra("tipo", tipo);
            pasarActividad.putExtra("codProducto", codigo);
            pasarActividad.putExtra("pallet", pallet);
            startActivity(pasarActividad)
        }

        findViewById<Button>(R.id.btnRechazarAsig).setOnClickListener {
            val pasarActividad = Intent(this@DetalleAsignacion, CancelarAsignacion::class.java)
            pasarActividad.putExtra("usuario", usuario);
            pasarActividad.putExtra("id", id);
            pasarActividad.putExtra("cliente", cliente);
            pasarActividad.putExtra("producto", producto);
            pasarActividad.putExtra("cantidad", cantidad);
            pasarActividad.putExtra("ubicacion", ubicacion);
            pasarActividad.putExtra("tipo", tipo);
            pasarActividad.putExtra("codProducto", codigo);
            pasarActividad.putExtra("idProducto", idProducto);
            pasarActividad.putExtra("pallet", pallet);
            startActivity(pasarActividad)
        }
    }

    /**
     * Sends a GET whose URL joins the base URL string with the state and id, for example base +
     * "CambiarEstadoAsig.php?estado=3&id=42"; the response body is not read, success triggers
     * generarLog, and failure only shows a short toast.
     */
    private fun cambiarEstadoAsignacion(estado : Int) {
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = "${urlConect}CambiarEstadoAsig.php?estado=$estado&id=$id"

        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                generarLog(usuario,"REVISA DETALLE ASIGNACIÓN ID = " + id)
            }, Response.ErrorListener { error ->
                Toast.makeText(
                    this@DetalleAsignacion,
                    "Ocurrió un erro",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Writes a log line on the server through a GET to Log.php; usuario and mensaje pass through
     * Uri.encode, so a message like "REVISA DETALLE ASIGNACIÓN ID = 7" arrives with its spaces as
     * %20 and the accented letter as UTF-8 percent escapes.
     */
    private fun generarLog(usuario: String, mensaje: String) {
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url =
            direccionUrl + "Log.php?" + "usuario=" + Uri.encode(usuario) + "&mensaje=" + Uri.encode(mensaje)
        // The parameters are already encoded, so this replacement can only change spaces in the
        // base URL string.
        val newUrl = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET,
            newUrl,
            Response.Listener { response ->
                if (response.equals("[0]")) {

                } else {

                }
            }, Response.ErrorListener {
                // A failed log request shows a toast but does not retry.
                Toast.makeText(
                    this@DetalleAsignacion,
                    "Algo falló",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // ttsManager is assigned in onCreate, so the !! holds whenever onCreate has run.
        ttsManager!!.shutDown()
        sonido.release()
    }

    /**
     * Sends up navigation through the same onBackPressed path as the back key.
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
     * Opens a new ListadoAsignaciones, which receives only usuario, clearing the screens above the
     * list, this one included.
     */
    override fun onBackPressed() {
        val pasarActividad = Intent(this@DetalleAsignacion, ListadoAsignaciones::class.java)
        pasarActividad.putExtra("usuario", usuario)
        // super.onBackPressed() is never called, so this activity is removed by the CLEAR_TOP flag
        // rather than by the default finish.
        pasarActividad.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(pasarActividad)
    }
}
