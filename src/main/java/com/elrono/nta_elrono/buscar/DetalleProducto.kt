/*
 * Shows the stored details of one product. onCreate reads usuario and id from the launching
 * intent, prepares speech and a beep sound, and calls buscarProducto with the id. buscarProducto
 * sends a GET to DetalleProducto.php under the url string resource while a blocking progress
 * dialog is shown. Its response listener either reports that nothing was found or writes the
 * returned fields into the layout's TextViews, and each of its branches, like the error listener,
 * closes the dialog. Back, the up arrow and the home item all go through onBackPressed, which
 * returns to BuscarProductos, and onDestroy releases the speech and sound objects built in
 * onCreate.
 */
package com.elrono.nta_elrono.buscar

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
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
import org.json.JSONArray
import org.json.JSONObject

class DetalleProducto : AppCompatActivity() {
    /**
     * Product id taken from the "id" extra and sent as the id query parameter.
     */
    var id_Producto = ""

    /**
     * Kept from the launching screen so that onBackPressed can hand it back to BuscarProductos.
     */
    var usuario = ""
    var ttsManager: TTSManager? = null
    private var vibrator: Vibrator? = null
    /**
     * Assigned in onCreate before anything can play or release it, and onDestroy relies on that.
     */
    lateinit var sonido : MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_producto)

        ttsManager = TTSManager()
        ttsManager?.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // Both reads use !!, so the activity throws if it is started without extras, and a missing
        // key becomes the text "null" through toString, which would then be sent as the id.
        id_Producto = intent.extras!!.getString("id").toString()

        buscarProducto(id_Producto)
    }


    /**
     * The request is queued and the method returns at once, so the results and the dialog's
     * closing arrive later in the listeners.
     */
    private fun buscarProducto(idProducto: String) {
        val queue = Servidor.cola(this)

        //inserta barra de progreso
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        // Not cancelable, so the dialog stays up until one of the listeners dismisses it.
        progressDialog.setCancelable(false)
        progressDialog.show()

        val direccionUrl = getString(R.string.url)
        // Uri.encode leaves no spaces in the id, so any space replaced with %20 below can only
        // come from the url string resource.
        val url = "${direccionUrl}DetalleProducto.php?id=${Uri.encode(idProducto)}"
        // The id is encoded, so "AB 12" gives "DetalleProducto.php?id=AB%2012".
        val url1 = url.replace(" ", "%20")
        // Request a string response from the provided URL.

        val stringRequest = StringRequest(Request.Method.GET, url1, Response.Listener { response ->

            when {
                // A bare "0" body means nothing was found, and it is checked before any JSON
                // parsing.
                response == "0" -> {
                    //alerta con barra de progreso
                    Handler().postDelayed(Runnable { progressDialog.dismiss() }, 1)
                    Toast.makeText(this, "Productos no encontrados", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // The branches below test this result in order: null, then the single-zero
                    // array, then real rows.
                    val jsonArray: JSONArray? = Servidor.productos(response)

                    when {
                        // An answer that is no "productos" object fails like a network error.
                        jsonArray == null -> {
                            Handler().postDelayed(Runnable { progressDialog.dismiss() }, 1)
                            Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                        }
                        // This compares the array's serialized text, so only an array holding
                        // exactly the number 0 matches; for example [0] takes this branch while []
                        // or [{}] reach the else branch.
                        jsonArray.toString() == "[0]" -> {
                            //alerta con barra de progreso
                            Handler().postDelayed(Runnable { progressDialog.dismiss() }, 1)
                            Toast.makeText(
                                this,
                                "No se encuentran estos productos",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Sound and speech feedback are given only in this not-found branch.
                            sonido.start()
                            ttsManager?.initQueue("No se encuentran productos almacenados para este cliente")
                        }
                        else -> {
                            var i = 0
                            // Dismissed before the loop, so an empty array closes it too.
                            Handler().postDelayed(Runnable { progressDialog.dismiss() }, 1)
                            // Each element overwrites the same TextViews. With three elements,
                            // indexes 0, 1 and 2 are written in turn and the screen ends up
                            // showing index 2. The loop stops at the last index, either through
                            // the break or through the condition.
                            while (i <= (jsonArray.length() - 1)) {
                                val jsonObject: JSONObject? = jsonArray.getJSONObject(i)
                                if (jsonObject != null) {
                                    // Every key read below must be present in each object, since
                                    // org.json's getString throws JSONException for a missing key.
                                    findViewById<TextView>(R.id.textoProducto).text =
                                        jsonObject.getString("producto").toString()
                                    findViewById<TextView>(R.id.textoCodigo).text =
                                        jsonObject.getString("codProducto").toString()
                                    findViewById<TextView>(R.id.textoComercial).text =
                                        jsonObject.getString("codComercial").toString()
                                    findViewById<TextView>(R.id.textoUbicacion).text =
                                        jsonObject.getString("ubicacion").toString()
                                    findViewById<TextView>(R.id.textoCantidad).text =
                                        jsonObject.getString("cantidad").toString()
                                    findViewById<TextView>(R.id.textoLote).text =
                                        jsonObject.getString("lote").toString()
                                    findViewById<TextView>(R.id.textoFechaIngreso).text =
                                        jsonObject.getString("fechaIngreso").toString()
                                    // The client line joins two fields, so nombre_empresa "X" and
                                    // sucursal "Norte" show as "X - Norte".
                                    findViewById<TextView>(R.id.textoCliente).text =
                                        jsonObject.getString("nombre_empresa")
                                            .toString() + " - " + jsonObject.getString("sucursal")
                                            .toString()
                                    findViewById<TextView>(R.id.textoEnvase).text =
                                        jsonObject.getString("tipoEnvase").toString()
                                    findViewById<TextView>(R.id.textoPesoProducto).text =
                                        jsonObject.getString("peso").toString()
                                    findViewById<TextView>(R.id.textoClasi).text =
                                        jsonObject.getString("clasificacion").toString()
                                }
                                if (i == jsonArray.length() - 1) {
                                    break
                                }
                                i += 1

                            }
                        }
                    }


                }
            }
        },
            Response.ErrorListener {
                // A network or HTTP error shows the same message as a null parse result and still
                // closes the dialog.
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed(Runnable { progressDialog.dismiss() }, 1)
            })
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * The up arrow goes through onBackPressed, so it also opens BuscarProductos rather than just
     * finishing.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item takes the same path, and every other item falls through to the default
            // handling.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This opens a new BuscarProductos carrying usuario instead of returning, clearing the screens
     * above the search, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this@DetalleProducto, BuscarProductos::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

    }

    /**
     * Shuts down the speech manager and frees the MediaPlayer made in onCreate, so sonido must not
     * be used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
