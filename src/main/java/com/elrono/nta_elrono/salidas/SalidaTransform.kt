/*
 * Shows one product looked up by the id passed in the starting intent, and sends that product's
 * dispatch request to the server. onCreate reads "usuario" and "id" from the extras and then calls
 * buscarProducto, which requests BuscarProductoId.php and fills three TextViews plus the
 * ubicacion, cantidad and codProducto fields. enviarTransform calls Despachar.php with a requested
 * quantity. On success it records a line through generarLog (Log.php) and opens
 * ListaClientesSalida; on an error reply it opens Salida. Every request carries usuario or
 * id_producto, so onCreate must set them first, and back navigation always leads to
 * ListaClientesSalida.
 */
package com.elrono.nta_elrono.salidas

import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor
import org.json.JSONObject

class SalidaTransform : AppCompatActivity() {
    /**
     * Error beep, created in onCreate and released in onDestroy; it must not be started after
     * release.
     */
    lateinit var sonido:MediaPlayer
    private var vibrator: Vibrator? = null
    var usuario = ""
    var id_producto = ""
    var ubicacion = ""
    /**
     * Stock quantity taken from the lookup reply; it stays 0 until buscarProducto's reply arrives.
     */
    var cantidad = 0
    var ttsManager: TTSManager? = null
    var codProducto = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salida_transform)
        supportActionBar?.hide()
        ttsManager = TTSManager().also { it.init(this) }
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?



        usuario = intent.extras!!.getString("usuario").toString()
        id_producto = intent.extras!!.getString("id").toString()



        buscarProducto()
    }

    /**
     * Sends the requested quantity to Despachar.php. The reply is read in three ways: the plain
     * body "0" is an error; a JSON object whose "productos" array prints as "[0]" is also an error
     * and returns to Salida; anything else counts as success. Success speaks a confirmation,
     * writes a log line and opens ListaClientesSalida.
     */
    private fun enviarTransform(cantidadSolicitada:String){
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        val url =
            direccionUrl + "Despachar.php?" + "id_producto=" + Uri.encode(id_producto) + "&cantidad=" + Uri.encode(cantidadSolicitada)
        // Uri.encode has already escaped the parameter values, so this replace only affects spaces
        // in the base URL from the string resource.
        val nueva = url.replace(" ", "%20")

        val stringRequest = StringRequest(Request.Method.GET, nueva,
            Response.Listener { response ->

                if (response == "0") {
                    // Dismissal is posted with a 1 ms delay, so it runs on a later pass of the
                    // main thread's message loop rather than immediately.
                    Handler().postDelayed({ progressDialog.dismiss() }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                } else {

                    // Any body other than "0" must be a JSON object; the JSONObject constructor
                    // throws JSONException otherwise.
                    val jsonobject = JSONObject(response)
                    val respuesta = jsonobject.optJSONArray("productos")
                    if (respuesta.toString() == "[0]"){
                        Handler().postDelayed({ progressDialog.dismiss() }, 1)
                        Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                        sonido.start()
                        ttsManager?.initQueue("Ha ocurrido un error al intentar rebajar el stock")
                        // No clear flags are set here, so this screen stays in the back stack
                        // under Salida.
                        val intent = Intent(this, Salida::class.java)
                        intent.putExtra("usuario", usuario)
                        startActivity(intent)
                    }else{
                        Toast.makeText(this, "Producto listo para ser despachado", Toast.LENGTH_SHORT).show()
                        ttsManager?.initQueue("Producto listo para ser despachado")
                        // The log request is separate from the dispatch. If it fails, it only
                        // shows a toast, and navigation still happens.
                        generarLog(usuario, "PORODUCTO ID: $id_producto LISTO PARA DESPACHAR $cantidadSolicitada UNIDADES")
                        Handler().postDelayed({ progressDialog.dismiss() }, 1)
                        val intent = Intent(this, ListaClientesSalida::class.java)
                        intent.putExtra("usuario", usuario)
                        startActivity(intent)
                    }


                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ progressDialog.dismiss() }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Sends one audit line to Log.php with no progress dialog. The reply is ignored, because both
     * branches of the check are empty, and a network error only raises a toast.
     */
    fun generarLog(usuario:String, mensaje:String) {
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "Log.php?" + "usuario=" + Uri.encode(usuario) + "&mensaje=" + Uri.encode(mensaje)
        val nueva = url.replace(" ", "%20")
        val stringRequest = StringRequest(Request.Method.GET, nueva,
            Response.Listener { response ->
                if (response == "[0]") { } else { }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })
        queue.add(stringRequest)
    }

    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One-shot of 500 ms at the default strength on API 26+, as the 500 ms pulse on older
            // versions.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // Below API 26, the deprecated vibrate(long) takes the duration in milliseconds
            // directly.
            vibrator?.vibrate(500)
        }
    }

    /**
     * Fetches the product by id_producto and shows it. The error replies match enviarTransform's:
     * "0", or a "productos" array printing as "[0]", gives a toast, and the second case also
     * beeps.
     */
    private fun buscarProducto() {

        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "BuscarProductoId.php?" + "id=" + Uri.encode(id_producto)
        val nueva = url.replace(" ", "%20")


        val stringRequest = StringRequest(Request.Method.GET, nueva,
            Response.Listener { response ->
                if (response == "0") {
                    Handler().postDelayed({ progressDialog.dismiss() }, 1)
                    Toast.makeText(this, "No se encuentran productos almacenados para este cliente", Toast.LENGTH_SHORT).show()
                } else {
                    val jsonobject = JSONObject(response)
                    val respuesta = jsonobject.optJSONArray("productos")
                    if (respuesta.toString() == "[0]"){
                        Handler().postDelayed({ progressDialog.dismiss() }, 1)
                        Toast.makeText(this, "No se encuentran productos almacenados para este cliente", Toast.LENGTH_SHORT).show()
                        sonido.start()
                    }else{


                        // Every element overwrites the same views and fields, so with several
                        // products the last one is what stays shown and stored. Dismissal is
                        // posted once per element; calls after the first find nothing to close.
                        for (i in 0..respuesta.length() - 1) {

                            Handler().postDelayed({ progressDialog.dismiss() }, 1)

                            val item = respuesta.getJSONObject(i)
                            item?.let {
                                // getString throws JSONException if "codProducto", "producto",
                                // "cantidad" or "ubicacion" is missing from an element.
                                findViewById<TextView>(R.id.textoCodigo).setText(it.getString("codProducto").toString())
                                findViewById<TextView>(R.id.textoProducto).setText(it.getString("producto").toString())
                                findViewById<TextView>(R.id.textoCantidad).setText(it.getString("cantidad").toString())
                                ubicacion = it.getString("ubicacion").toString()
                                // toInt throws NumberFormatException unless "cantidad" is a plain
                                // integer string, for example "12"; "12.0" would fail.
                                cantidad = it.getString("cantidad").toInt()
                                codProducto = it.getString("codProducto").toString()



                            }
                        }
                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ progressDialog.dismiss() }, 1)
            })
        queue.add(stringRequest)
    }


    /**
     * The action-bar up arrow goes through onBackPressed, so it reaches the same
     * ListaClientesSalida screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The !! throws if the item passed in is null.
        return when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called; ListaClientesSalida starts with the same usuario, clearing the screens
     * above it, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ListaClientesSalida::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Shuts down text-to-speech and frees the MediaPlayer. Because sonido is lateinit and only set
     * in onCreate, it is always initialised by this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
