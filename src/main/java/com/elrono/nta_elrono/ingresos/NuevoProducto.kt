/*
 * Registers incoming stock for one client: a product code and a location are each checked against
 * the server, and then a lot, quantity and location are stored for that product. onCreate reads
 * the user and client from the launching intent and wires the two lookup fields and the store
 * button. buscarProducto fills the shared product fields and codigoBuscado. almacenarProducto
 * later sends those fields together with the typed values, so a successful lookup of the same code
 * must come before storing. A successful store also writes a log entry through generarLog.
 */
package com.elrono.nta_elrono.ingresos

import android.app.ProgressDialog
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.content.Intent
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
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

/**
 * Each server call builds a GET URL from the base in R.string.url and queues it on Servidor.cola,
 * and its reply comes back in a Volley listener.
 */
class NuevoProducto : AppCompatActivity() {
    var ttsManager: TTSManager? = null
    lateinit var sonido : MediaPlayer
    private var vibrator: Vibrator? = null
    /**
     * usuario and the three client fields below are copied from the intent extras in onCreate, and
     * they stay fixed for the life of the screen.
     */
    var usuario: String = ""
    var id_empresa: String = ""
    var nombreEmpresa: String = ""
    var sucursal_empresa: String = ""
    /**
     * These five product fields are written only by a successful buscarProducto and read by
     * almacenarProducto, which sends them as query parameters.
     */
    var codComercial = ""
    var clasificacion = ""
    var tipoEnvase = ""
    var peso = ""
    var nombreProducto = ""
    /**
     * The code whose lookup filled the product fields above.
     */
    var codigoBuscado = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_producto)
        supportActionBar?.hide()

        ttsManager = TTSManager()
        ttsManager?.init(this)
        // The beep is the cue for every validation error and every failed lookup or store, and it
        // is released in onDestroy.
        sonido = MediaPlayer.create(this, R.raw.beep)
        // The service is cast as nullable, so vibrar uses safe calls and does nothing if no
        // vibrator is returned.
        vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // extras!! throws if the activity is started without extras, and toString() on an absent
        // key gives the text "null" rather than an empty string; id_empresa is later sent as
        // idCliente.
        id_empresa = intent.extras!!.getString("id").toString()
        nombreEmpresa = intent.extras!!.getString("empresa").toString()
        sucursal_empresa = intent.extras!!.getString("sucursal").toString()

        findViewById<TextView>(R.id.txtCliente).text = "Cliente: "+ nombreEmpresa + " - " + sucursal_empresa

        // A lookup runs on each tap of the field, using whatever text it holds at that moment,
        // including an empty code.
        findViewById<EditText>(R.id.txtCodigo).setOnClickListener {
            var txtCodigo = findViewById<EditText>(R.id.txtCodigo)
            var codigo: String = txtCodigo.text.toString()

            buscarProducto(codigo)
        }

        //VALIDAMOS LA UBICACION SI ES CORRECTO
        findViewById<EditText>(R.id.txtUbicacion1).setOnClickListener {
            // This check is separate from storing: the store button only requires a non-empty
            // location and does not need this lookup to have succeeded.
            var txtUbicacionIn = findViewById<EditText>(R.id.txtUbicacion1)
            var ubicacion: String = txtUbicacionIn.text.toString()
            buscarUbicacion(ubicacion)
        }

        findViewById<Button>(R.id.btnAlmacenar1).setOnClickListener { //PRESIONO EL BOTON ALMACENAR
            var txtCodigo = findViewById<EditText>(R.id.txtCodigo)
            var codigo: String = txtCodigo.text.toString()

            var txtLote = findViewById<EditText>(R.id.txtLote1)
            var lote: String = txtLote.text.toString()

            var txtCantidad = findViewById<EditText>(R.id.txtCantidad)
            var cantidad: String = txtCantidad.text.toString()

            // The chain below reports only the first empty field, in the order code, lot,
            // quantity, location. For example, with lot and quantity both empty, only the lot
            // message appears and the lot field gets focus.
            var txtUbicacionIn = findViewById<EditText>(R.id.txtUbicacion1)
            var ubicacion: String = txtUbicacionIn.text.toString()

            //VERIFICAS LOS CAMPOS
            if (codigo.length == 0) {
                sonido.start()
                Toast.makeText(this, "Debe ingresar el código del producto", Toast.LENGTH_SHORT)
                    .show()
                findViewById<EditText>(R.id.txtCodigo).requestFocus()

            } else if (lote.length == 0) {
                sonido.start()
                Toast.makeText(this, "Debe ingresar el lote del producto", Toast.LENGTH_SHORT)
                    .show()
                findViewById<EditText>(R.id.txtLote1).requestFocus()

            } else if (cantidad.length == 0) {
                sonido.start()
                Toast.makeText(this, "Debe ingresar cantidad del producto", Toast.LENGTH_SHORT)
                    .show()
                findViewById<EditText>(R.id.txtCantidad).requestFocus()

            } else if (ubicacion.length == 0) {
                sonido.start()
                Toast.makeText(this, "Debe ingresar la ubicación del producto", Toast.LENGTH_SHORT)
                    .show()
                findViewById<EditText>(R.id.txtUbicacion1).requestFocus()

            } else if (codigo != codigoBuscado) {
                // The product fields sent along come from the last successful lookup, so they
                // must be that of codigo.
                sonido.start()
                Toast.makeText(this, "Debe validar el código del producto para continuar", Toast.LENGTH_SHORT)
                    .show()
                findViewById<EditText>(R.id.txtCodigo).requestFocus()

            } else {
                // The values are passed as typed, and cantidad is not checked to be a number here.
                almacenarProducto(codigo, lote, cantidad, ubicacion)
            }
        }
    }

    /**
     * The reply can be the bare text "0", which shows "VACIO", or JSON whose "productos" array is
     * [0], which means the location is not registered. In that case only the location field is
     * cleared and the beep sounds.
     */
    private fun buscarUbicacion(ubi: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        val direccionUrl = getString(R.string.url)
        // Uri.encode already turns a space in the value into %20, so the replace below only
        // affects spaces left in the base URL.
        val url = direccionUrl + "BuscarUbicacion.php?ubicacion=" + Uri.encode(ubi)

        val urlFinal = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, urlFinal,
            Response.Listener { response ->
                if (response == "0") {
                    // Volley delivers the reply on the main thread, so this Handler posts the
                    // dismiss to the main looper 1 ms later.
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "VACIO", Toast.LENGTH_SHORT)
                        .show()

                } else {
                    val jsonResponse = JSONObject(response)
                    val arreglo = jsonResponse.optJSONArray("productos")

                    // The server marks "not found" with an array holding a single 0, so
                    // {"productos":[0]} prints as "[0]" and takes this branch.
                    if (arreglo.toString() == "[0]") {
                        Toast.makeText(this, "No se encuentra registrada esta ubicacion", Toast.LENGTH_SHORT)
                            .show()
                        findViewById<EditText>(R.id.txtUbicacion1).setText("")
                        sonido.start()
                    } else {
                        val tamanoJSON = arreglo.length()
                        var cont = 0
                        while (cont < tamanoJSON) {
                            val obj = arreglo.getJSONObject(cont)
                            if (obj != null) {
                                obj.getString("codigo")
                            }
                            cont++

                            if (cont == tamanoJSON) {
                                break
                            }
                        }
                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                    .show()
            })
        queue.add(stringRequest)
    }

    /**
     * On success, the product's commercial code, classification, container type, weight and name
     * are stored in the fields and shown. If the array has several entries, each one overwrites
     * the last, so the final entry wins.
     */
    private fun buscarProducto(cod: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "BuscarProducto.php?codigo=" + Uri.encode(cod)

        val urlFinal = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, urlFinal,
            Response.Listener { response ->
                if (response == "0") {
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "VACIO", Toast.LENGTH_SHORT)
                        .show()

                } else {
                    val jsonResponse = JSONObject(response)
                    val arreglo = jsonResponse.optJSONArray("productos")

                    // limpiar clears every input, including a typed lot, quantity and location.
                    // codigoBuscado keeps the previously found code, so it still matches the
                    // product fields left over from that lookup.
                    if (arreglo.toString() == "[0]") {
                        Toast.makeText(this, "No se encuentra registrado este producto", Toast.LENGTH_SHORT)
                            .show()
                        limpiar()
                        sonido.start()
                    } else {
                        val tamanoJSON = arreglo.length()
                        var cont = 0
                        while (cont < tamanoJSON) {
                            val obj = arreglo.getJSONObject(cont)
                            if (obj != null) {
                                codComercial = obj.getString("cod_comercial")
                                clasificacion = obj.getString("clasificacion")
                                tipoEnvase = obj.getString("tipo_envase")
                                peso = obj.getString("peso")
                                nombreProducto = obj.getString("nombre")

                                findViewById<TextView>(R.id.textoCodComercial).text = codComercial
                                findViewById<TextView>(R.id.textoClasificacion1).text = clasificacion
                                findViewById<TextView>(R.id.textoTipoEnvase).text = tipoEnvase
                                // The weight is joined to the unit with no space, so a peso of
                                // "25" is shown as "25Kg".
                                findViewById<TextView>(R.id.textoPesoProducto).text = peso + "Kg"
                                findViewById<TextView>(R.id.textoProducto).text = nombreProducto
                                // cod is the text captured when the field was tapped, so editing
                                // the code afterwards makes the store button's check against
                                // codigoBuscado fail until the code is looked up again.
                                codigoBuscado = cod

                            }
                            cont++
                            if (cont == tamanoJSON) {
                                break
                            }
                        }
                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                    .show()
            })
        queue.add(stringRequest)
    }


    /**
     * The dialog cannot be cancelled, so each reply path and the error listener dismiss it. That
     * keeps the screen from staying blocked after any outcome.
     */
    private fun almacenarProducto(codigo : String,  lote : String, cantidad : String, ubicacion: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Almacenando...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        // Every value goes into the query string, each one encoded on its own, so a code such as
        // "A 1" is sent as A%201 and an & inside a name cannot split a parameter.
        val url = direccionUrl + "IngresarProducto.php?codigo=" + Uri.encode(codigo) +
                "&codComercial=" + Uri.encode(codComercial) + "&producto=" + Uri.encode(nombreProducto) +
                "&ubicacion=" + Uri.encode(ubicacion) + "&cantidad=" + Uri.encode(cantidad) +
                "&lote=" + Uri.encode(lote) + "&clasificacion=" + Uri.encode(clasificacion) +
                "&peso=" + Uri.encode(peso) + "&tipoEnvase=" + Uri.encode(tipoEnvase) +
                "&idCliente=" + Uri.encode(id_empresa)

        val urlFinal = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, urlFinal,
            Response.Listener { response ->
                if (response == "0") {
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "VACIO", Toast.LENGTH_SHORT)
                        .show()

                } else {
                    val jsonResponse = JSONObject(response)
                    val arreglo = jsonResponse.optJSONArray("productos")

                    // A failed store clears the form, vibrates and beeps. Success, below, clears
                    // and vibrates without the beep, so the two outcomes can be told apart without
                    // looking at the screen.
                    if (arreglo.toString() == "[0]") {
                        Toast.makeText(this, "No se pudo guardar el producto", Toast.LENGTH_SHORT)
                            .show()
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        limpiar()
                        vibrar()
                        sonido.start()
                    } else {
                        Toast.makeText(this, "Producto almacenado", Toast.LENGTH_SHORT).show()
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        limpiar()
                        vibrar()
                        // The log request runs separately, and the form is already cleared by the
                        // time it completes.
                        generarLog(usuario, "PRODUCTOS INGRESADOS A LA BODEGA")
                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                    .show()
                Handler().postDelayed({
                    progressDialog.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }


    /**
     * Called after both a failed and a successful store, so the vibration alone does not tell
     * which outcome occurred.
     */
    fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above this is a 500 ms pulse at the default strength, as older
            // versions vibrate for 500 ms.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    /**
     * The usuario and mensaje values are each encoded, so the spaces in a message like "PRODUCTOS
     * INGRESADOS A LA BODEGA" travel as %20. Only a network error gives the user visible feedback
     * here.
     */
    fun generarLog(usuario: String,mensaje: String){
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "Log.php?usuario=" + Uri.encode(usuario) + "&mensaje=" + Uri.encode(mensaje)

        val urlFinal = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, urlFinal,
            Response.Listener { response ->
                if (response.equals("[0]")) {

                } else {

                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                    .show()
            })
        queue.add(stringRequest)
    }

    /**
     * Only the views are reset. codComercial and the other product fields are left unchanged, and
     * still belong to codigoBuscado.
     */
    fun limpiar() {
        // Clearing the code field means the next store needs a code typed again, and that code
        // must equal codigoBuscado.
        findViewById<EditText>(R.id.txtCodigo).setText("")
        findViewById<EditText>(R.id.txtCantidad).setText("")
        findViewById<EditText>(R.id.txtUbicacion1).setText("")

        findViewById<EditText>(R.id.txtLote1).setText("")
        findViewById<TextView>(R.id.textoPesoProducto).setText("")
        findViewById<TextView>(R.id.textoTipoEnvase).setText("")
        findViewById<TextView>(R.id.textoClasificacion1).setText("")

        findViewById<TextView>(R.id.textoProducto).setText("")
        findViewById<TextView>(R.id.textoCodComercial).setText("")
    }

    /**
     * The up arrow goes through onBackPressed, so it leads to the same Ingreso screen as the back
     * key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The parameter is declared nullable, and !! throws if the framework ever passes null.
        return when (item!!.itemId) {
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
     * Back starts a new Ingreso with only usuario as an extra, instead of the default back
     * behavior, clearing the screens above it, this one included.
     */
    override fun onBackPressed() {
        // Neither super.onBackPressed nor finish is called, so leaving this screen depends on the
        // flag below.
        val intent = Intent(this, Ingreso::class.java)
        intent.putExtra("usuario",usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The TTS engine is shut down and the beep player released here. sonido is lateinit, so
        // this assumes onCreate has already assigned it.
        ttsManager?.shutDown()
        sonido.release()
    }
}
