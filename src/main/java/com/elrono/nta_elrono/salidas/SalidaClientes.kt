/*
 * Runs one stock exit for a single product, as a dispatch when tipoSalida is "1" or as a
 * transformation for any other value. onCreate reads the extras and calls buscarProducto, which
 * loads the expected location, product code, pallet, stock and client from the server. The
 * operator then confirms the location and code through the field listeners, and the button checks
 * every input again. The button then calls despachar or transformacion by units, or
 * validarCantidadPallet by pallets, which goes on to despacharCantPallet or transformarCantPallet.
 * Each request is a GET with Uri.encode parameters shown behind a progress dialog that cannot be
 * cancelled, and the server signals failure with "0" or with a productos array equal to "[0]".
 */
package com.elrono.nta_elrono.salidas

import android.annotation.SuppressLint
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
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor
import kotlinx.android.synthetic.main.activity_salida_clientes.*

import org.json.JSONObject

class SalidaClientes : AppCompatActivity() {
    /**
     * Beep from R.raw.beep, played on each failed check or failed request; created in onCreate and
     * released in onDestroy.
     */
    lateinit var sonido: MediaPlayer
    /**
     * Stock at the location, taken from the "cantidad" field of buscarProducto's response. It
     * stays 0 until that response arrives, so a request of 5 made earlier fails the 5 > 0 check in
     * the button.
     */
    var cantidad: Int = 0
    /**
     * Created and initialised in onCreate and shut down in onDestroy; spoken prompts go to it
     * through initQueue, and every call uses ?. so a null manager only skips the prompt.
     */
    var ttsManager: TTSManager? = null
    /**
     * Read from the system service in onCreate; it may be null, which vibrar tolerates through its
     * safe calls.
     */
    private var vibrator: Vibrator? = null
    /**
     * Operator name from the extras; it is passed on to every screen opened from here and sent as
     * the user to generarLog.
     */
    var usuario = ""
    /**
     * "1" selects the dispatch labels, code and endpoints; any other value selects the
     * transformation ones.
     */
    var tipoSalida = ""
    /**
     * Product id from the "id" extra; it is the key for BuscarProductoId, Despachar and
     * SalidaTransformacion and appears in the log messages.
     */
    var id_producto = ""
    /**
     * Client id set by buscarProducto and sent only to the two pallet endpoints and to
     * CantidadPalletCliente.
     */
    var id_cliente = ""
    /**
     * Pallet code from buscarProducto: the code to scan in a transformation, and the pallet sent to
     * the pallet endpoints.
     */
    var pallet = ""
    /**
     * Expected location from buscarProducto; both the location listener and the button compare it
     * with the scanned value after trimming both sides, and it is also sent to the pallet
     * endpoints.
     */
    var ubicacion = ""
    /**
     * Expected product code in a dispatch, filled by buscarProducto and read through
     * codigoEsperado.
     */
    var codProducto= ""
    /**
     * The code the operator must scan, exactly: the product's in a dispatch, the pallet's in a
     * transformation, as the field's hint says.
     */
    private val codigoEsperado get() = if (tipoSalida == "1") codProducto else pallet

    /**
     * Sets up speech, sound and vibration first, because the listeners registered below use them.
     * It then adapts the labels to tipoSalida and starts the asynchronous product lookup.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salida_clientes)
        supportActionBar?.hide()
        ttsManager = TTSManager()
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        usuario = intent.extras!!.getString("usuario").toString()
        tipoSalida = intent.extras!!.getString("tipoSalida").toString()
        id_producto = intent.extras!!.getString("id").toString()
        // Only the labels and the hint change with tipoSalida; the actual branch is chosen again
        // in the button and in validarCantidadPallet.
        if (tipoSalida == "1"){
            textoTipoSalida.text = "DESPACHAR"
        }else{
            textoTipoSalida.text = "TRANSFORMACIÓN"
            btnDespachar.text = "TRANSFORMACIÓN"
            txtCodigo.hint = "Código de pállet"
        }
        // The lookup runs in the background, so the listeners below can fire before the expected
        // values exist.
        buscarProducto()


        // Shows or hides the pallet count field. Its checked state also decides, in the button,
        // whether the exit goes through the pallet endpoints or the unit endpoints.
        switchPallet.setOnClickListener {
            if (switchPallet.isChecked){
                txtCantPallet.visibility = View.VISIBLE
                textViewPallet.visibility = View.VISIBLE
            }else{
                txtCantPallet.visibility = View.GONE
                textViewPallet.visibility = View.GONE
            }
        }

        // Confirms the scanned location against ubicacion, trimming both sides, so " A-01 "
        // matches "A-01". On a mismatch it beeps, vibrates, clears the field and keeps focus there
        // so the operator can scan again.
        txtUbicacion1.setOnClickListener{
            val ubiActual = txtUbicacion1.text.toString()
            if (ubicacion.trim()==ubiActual.trim()){
                ttsManager?.initQueue("Busque el producto solicitado")
                txtCodigo.requestFocus()
            }else{
                sonido.start()
                vibrar()
                Toast.makeText(this,"$ubiActual no es igaul a $ubicacion", Toast.LENGTH_LONG).show()
                ttsManager?.initQueue("Ubicación incorrecta")
                txtUbicacion1.setText("")
                txtUbicacion1.requestFocus()
            }
        }

        // Exact match against codigoEsperado, with no trimming, unlike the location check.
        txtCodigo.setOnClickListener{
            val codigoProducto = txtCodigo.text.toString()
            // On a mismatch, unlike the location listener, the typed code is kept and focus stays
            // on the field.
            if (codigoProducto == codigoEsperado){
                ttsManager?.initQueue("Seleccione la cantidad a retirar")
                txtCantidad.requestFocus()
            }else{
                sonido.start()
                vibrar()
                Toast.makeText(this,"El código del producto no corresponde con el seleccionado", Toast.LENGTH_SHORT).show()
                ttsManager?.initQueue("Código incorrecto")
                txtCodigo.requestFocus()
            }
        }

        // Checks run in order: code, location and quantity present, stock, then location and code
        // matching the expected ones, since a scan may fill them without their listeners running.
        btnDespachar.setOnClickListener{
            val codigoProducto = txtCodigo.text.toString()
            val ubiActual = txtUbicacion1.text.toString()
            val cantidadSolicitada = txtCantidad.text.toString()
            when {
                codigoProducto.isEmpty()-> {
                    Toast.makeText(this, "Debe ingresar el código del producto a retirar", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }
                ubiActual.isEmpty()-> {
                    Toast.makeText(this, "Debe ingresar una ubicación", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }
                // An empty quantity stops here, before the toInt below, so an empty field never
                // reaches the parse.
                cantidadSolicitada.isEmpty()-> {
                    Toast.makeText(this, "Debe ingresar la cantidad a despachar", Toast.LENGTH_SHORT).show()
                    sonido.start()
                    txtCantidad.requestFocus()
                }
                // A non-numeric quantity throws NumberFormatException here. With cantidad 10, a
                // request of 12 is rejected and the field is cleared, while a request of 10
                // passes.
                cantidadSolicitada.toInt() > cantidad -> {
                    Toast.makeText(this, "La cantidad solicitada es mayor al stock actual en esta ubicación", Toast.LENGTH_SHORT).show()
                    sonido.start()
                    ttsManager?.initQueue("La cantidad solicitada es mayor al stock actual")
                    txtCantidad.setText("")
                    txtCantidad.requestFocus()
                }
                // This repeats the listener's location check for a value that reached the field
                // without a click, but it only warns and beeps and does not clear the field.
                ubicacion.trim() != ubiActual.trim() -> {
                    Toast.makeText(this, "$ubiActual no es igaul a $ubicacion", Toast.LENGTH_LONG).show()
                    sonido.start()
                }
                codigoProducto != codigoEsperado -> {
                    Toast.makeText(this, "El código del producto no corresponde con el seleccionado", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }
                else -> {
                    // The routing runs as follows. Dispatch with the switch on goes to
                    // validarCantidadPallet, dispatch with it off goes to despachar, and other
                    // types go to validarCantidadPallet or transformacion in the same way.
                    if (tipoSalida == "1"){
                        if(switchPallet.isChecked){
                            val cantPallet = txtCantPallet.text.toString()
                            when {
                                // A pallet count made only of spaces, such as "  ", counts as
                                // empty after trim.
                                cantPallet.trim().isEmpty()-> {
                                    Toast.makeText(this, "Debe ingresar la cantidad de pallet a retirar", Toast.LENGTH_SHORT).show()
                                    sonido.start()
                                    txtCantPallet.requestFocus()
                                }
                                else -> {
                                    // validarCantidadPallet checks tipoSalida again to pick the
                                    // dispatch or transformation pallet endpoint, so both branches
                                    // call it the same way.
                                    validarCantidadPallet(cantPallet)

                                }
                            }
                        }else{
                            despachar(cantidadSolicitada)
                        }
                    }else{
                        if (switchPallet.isChecked){
                            val cantPallet = txtCantPallet.text.toString()
                            when {
                                cantPallet.trim().isEmpty()-> {
                                    Toast.makeText(this, "Debe ingresar la cantidad de pallet a retirar", Toast.LENGTH_SHORT).show()
                                    sonido.start()
                                    txtCantPallet.requestFocus()
                                }
                                else -> {
                                    validarCantidadPallet(cantPallet)
                                }
                            }
                        }else{
                            transformacion(cantidadSolicitada)
                        }
                    }

                }
            }
        }
    }

    /**
     * Asks CantidadPalletCliente for the pallet stock of pallet, id_cliente and ubicacion before
     * any pallet exit. For each object in productos it compares "cant" with the requested count
     * and starts a pallet request when the stock suffices. With cant "3", a request of "2" passes
     * because 3 >= 2, while "4" turns the field red.
     */
    private fun validarCantidadPallet(cantPallet: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)

        // Uri.encode already writes spaces in the parameters as %20, so the replace on the next
        // line only changes spaces that come from the base URL in R.string.url.
        val url: String = direccionUrl+"CantidadPalletCliente.php?codPallet="+Uri.encode(pallet)+"&idCliente="+Uri.encode(id_cliente)+"&ubicacion="+Uri.encode(ubicacion)
        val url1: String = url.replace(" ", "%20")

        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response.trim()=="0"){
                    // The dismiss is posted through a Handler on the current looper with a 1 ms
                    // delay instead of being called directly.
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }else{
                    val json = JSONObject(response.trim())
                    val respuesta = json.optJSONArray("productos")
                    // A productos array holding only the value 0 serialises as "[0]", which the
                    // server uses to mean no record.
                    if (respuesta.toString()=="[0]"){
                        Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar consultar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                    ttsManager?.initQueue("Ha ocurrido un error al intentar consultar el stock")
                    }else{
                        // Every entry in the array is checked, and each entry with enough stock
                        // starts its own pallet request.
                        for (i in 0..respuesta.length() - 1) {
                            Handler().postDelayed({
                                progressDialog.dismiss()
                            }, 1)
                            val producto = respuesta.getJSONObject(i)
                            if (producto != null) {
                                val stockPallet = producto.getString("cant")
                                // Shows the raw stock value from the server before the comparison.
                                Toast.makeText(this, stockPallet, Toast.LENGTH_SHORT).show()
                                // Stock must be at least the requested pallet count. Both values go
                                // through toInt, so a non-numeric "cant" or input throws
                                // NumberFormatException.
                                if (stockPallet.toInt() >= cantPallet.toInt()) {
                                    if (tipoSalida == "1") {
                                        despacharCantPallet(cantPallet)
                                    } else {
                                        transformarCantPallet(cantPallet)
                                    }
                                } else {
                                    sonido.start()
                                    Toast.makeText(this, "La cantidad solicitada es mayor al stock en esta ubicación", Toast.LENGTH_SHORT).show()
                                    ttsManager?.initQueue("La cantidad de palet solicitada es mayor al stock en esta ubicación")
                                    // On too little stock nothing is sent. The field is only
                                    // coloured red, and limpiar clears its text but not this
                                    // colour.
                                    txtCantPallet.setBackgroundColor(getColor(R.color.md_red_400))
                                }
                            }
                        }
                    }
                }
            },
            {
                // Network or server errors only show a generic toast and close the dialog, with no
                // beep or spoken prompt.
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({
                    progressDialog.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Sends the pallet dispatch to DespacharCantidad with pallet, client, location and count. A
     * raw "0" reports an error, while "[0]" reports an error and opens Salida. Any other JSON logs
     * the exit and calls limpiar, so the screen stays open for the next scan.
     */
    fun despacharCantPallet(cantPallet: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)

        val url: String = direccionUrl+"DespacharCantidad.php?codPallet="+Uri.encode(pallet)+"&idCliente="+Uri.encode(id_cliente)+"&ubicacion="+Uri.encode(ubicacion)+"&cantidad="+Uri.encode(cantPallet)
        val url1: String = url.replace(" ", "%20")
        // Prints the final request URL to standard output.
        println(url1)
        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response == "0") {
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                } else {
                    // A response that is neither "0" nor valid JSON makes JSONObject throw inside
                    // this listener.
                    val json = JSONObject(response.trim())
                    val respuesta = json.optJSONArray("productos")
                              if (respuesta.toString() == "[0]") {
                                  Handler().postDelayed({
                                      progressDialog.dismiss()
                                  }, 1)
                                  Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                                  sonido.start()
                                  ttsManager?.initQueue("Ha ocurrido un error al intentar rebajar el stock")
                                  // Salida is opened with usuario and tipoSalida, and the shown
                                  // code does not finish this activity.
                                  val i = Intent(this, Salida::class.java)
                                  i.putExtra("usuario", usuario)
                                  i.putExtra("tipoSalida", tipoSalida)
                                        startActivity(i)
                                        } else {
                                            Toast.makeText(this, "Producto listo para ser despachado", Toast.LENGTH_SHORT).show()
                                            ttsManager?.initQueue("Producto listo para ser despachado")
                                            // generarLog sends the message without waiting for it;
                                            // its result does not affect this flow.
                                            generarLog(usuario, "PORODUCTO ID: $id_producto LISTO PARA DESPACHAR $cantPallet PALLET")
                                            Handler().postDelayed({
                                                progressDialog.dismiss()
                                            }, 1)
                                            limpiar()
                                        }
                                    }
                                },
                                {
                                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                                    Handler().postDelayed({
                                        progressDialog.dismiss()
                                    }, 1)
                                })
                            queue.add(stringRequest)
                    }

    /**
     * Same flow as despacharCantPallet but against TransformarCantidad, with transformation
     * messages. On success it also calls limpiar and stays on this screen.
     */
    fun transformarCantPallet(cantPallet: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)

        val url: String = direccionUrl+"TransformarCantidad.php?codPallet="+Uri.encode(pallet)+"&idCliente="+Uri.encode(id_cliente)+"&ubicacion="+Uri.encode(ubicacion)+"&cantidad="+Uri.encode(cantPallet)
        val url1: String = url.replace(" ", "%20")
        println(url1)
        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response == "0") {
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                } else {
                    val json = JSONObject(response.trim())
                    val respuesta = json.optJSONArray("productos")
                              if (respuesta.toString() == "[0]") {
                                  Handler().postDelayed({
                                      progressDialog.dismiss()
                                  }, 1)
                                  Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                                  sonido.start()
                                  ttsManager?.initQueue("Ha ocurrido un error al intentar rebajar el stock")
                                  val i = Intent(this, Salida::class.java)
                                  i.putExtra("usuario", usuario)
                                  i.putExtra("tipoSalida", tipoSalida)
                                  // A "[0]" reply sends the operator to Salida, as in the dispatch
                                  // variant.
                                  startActivity(i)
                                        } else {
                                            Toast.makeText(this, "Producto listo para ser llevado a transformación", Toast.LENGTH_SHORT).show()
                                            ttsManager?.initQueue("Producto listo para ser llevado a transformación")
                                            generarLog(usuario, "PORODUCTO ID: $id_producto LISTO PARA LLEVAR $cantPallet PALLET A TRANSFORMACIÓN")
                                            Handler().postDelayed({
                                                progressDialog.dismiss()
                                            }, 1)
                                            limpiar()
                                        }
                                    }
                                },
                                {
                                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                                    Handler().postDelayed({
                                        progressDialog.dismiss()
                                    }, 1)
                                })
                            queue.add(stringRequest)
                    }



    /**
     * Unit transformation through SalidaTransformacion with id_producto and the requested
     * quantity. The response is parsed without trimming, and success opens ListaClientesSalida
     * instead of clearing the form.
     */
    private fun transformacion(cantidadSolicitada: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        val url: String = direccionUrl+"SalidaTransformacion.php?idProducto="+Uri.encode(id_producto)+"&cantidad="+Uri.encode(cantidadSolicitada)
        val url1: String = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response=="0"){
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }else{
                    val json = JSONObject(response)
                    val respuesta = json.optJSONArray("productos")
                    if (respuesta.toString()=="[0]"){
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                        sonido.start()
                        ttsManager?.initQueue("Ha ocurrido un error al intentar rebajar el stock")
                        val i = Intent(this, Salida::class.java)
                        i.putExtra("usuario",usuario)
                        i.putExtra("tipoSalida", tipoSalida)
                        startActivity(i)
                    }else{
                        Toast.makeText(this, "Producto listo para ser llevado a transformación", Toast.LENGTH_SHORT).show()
                        ttsManager?.initQueue("Producto listo para ser llevado a transformación")
                        generarLog(usuario, "PORODUCTO ID: $id_producto LISTO PARA LLEVAR $cantidadSolicitada UNIDADES A TRANSFORMACIÓN")
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        // Unlike onBackPressed, this start sets no FLAG_ACTIVITY_CLEAR_TOP.
                        val i = Intent(this, ListaClientesSalida::class.java)
                        i.putExtra("usuario",usuario)
                        i.putExtra("tipoSalida", tipoSalida)
                        startActivity(i)
                    }
                }
            },
            {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({
                    progressDialog.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Unit dispatch through Despachar with id_producto and the requested quantity. Failure
     * handling matches transformacion, but success logs and calls limpiar so the operator stays
     * here.
     */
    private fun despachar(cantidadSolicitada: String) {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        val url: String = direccionUrl+"Despachar.php?id_producto="+Uri.encode(id_producto)+"&cantidad="+Uri.encode(cantidadSolicitada)
        val url1: String = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response=="0"){
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                    sonido.start()
                }else{
                    // The raw response goes to JSONObject, so leading or trailing whitespace
                    // around "0" skips the first check and reaches the parse.
                    val json = JSONObject(response)
                    val respuesta = json.optJSONArray("productos")
                    if (respuesta.toString()=="[0]"){
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        Toast.makeText(this, "Ha ocurrido un error al intentar rebajar el stock", Toast.LENGTH_SHORT).show()
                        sonido.start()
                        ttsManager?.initQueue("Ha ocurrido un error al intentar rebajar el stock")
                        val i = Intent(this, Salida::class.java)
                        i.putExtra("usuario",usuario)
                        i.putExtra("tipoSalida", tipoSalida)
                        startActivity(i)
                    }else{
                        Toast.makeText(this, "Producto listo para ser despachado", Toast.LENGTH_SHORT).show()
                        ttsManager?.initQueue("Producto listo para ser despachado")
                        generarLog(usuario, "PORODUCTO ID: $id_producto LISTO PARA DESPACHAR $cantidadSolicitada UNIDADES")
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        limpiar()
                    }
                }
            },
            {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({
                    progressDialog.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Clears the code, location and pallet count and puts focus back on the location, ready for
     * the next scan. txtCantidad, the switch and the expected values from buscarProducto are left
     * as they are.
     */
    fun limpiar(){
        txtCodigo.setText("")
        txtUbicacion1.setText("")
        txtUbicacion1.requestFocus()
        txtCantPallet.setText("")
        if (switchPallet.isChecked){
        }
    }


    /**
     * Sends usuario and mensaje to Log.php, both percent-encoded, without a progress dialog. Its
     * response is ignored, and only a request error shows a toast.
     */
    fun generarLog(usuario: String, mensaje: String){
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url: String = direccionUrl+"Log.php?usuario="+Uri.encode(usuario)+"&mensaje="+Uri.encode(mensaje)
        val url1: String = url.replace(" ", "%20")

        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response=="[0]"){

                } else {
                }
            },
            {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })
        queue.add(stringRequest)
    }

    /**
     * On API 26 and later it vibrates for 500 ms at the default strength, as older devices do.
     */
    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(500)
        }
    }

    /**
     * Loads the product by id_producto and fills the labels and the expected values. A reply of
     * "0" or "[0]" only shows a toast, so the expected values keep their defaults. When productos
     * has several entries, each one overwrites the fields, so the last entry wins.
     */
    private fun buscarProducto() {
        val queue = Servidor.cola(this)
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        val direccionUrl = getString(R.string.url)
        val url: String = direccionUrl+"BuscarProductoId.php?id="+Uri.encode(id_producto)
        val url1: String = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, url1,
            { response ->
                if (response=="0"){
                    Handler().postDelayed({
                        progressDialog.dismiss()
                    }, 1)
                    Toast.makeText(this, "No se encuentran productos almacenados para este cliente", Toast.LENGTH_SHORT).show()
                }else{
                    val json = JSONObject(response)
                    val respuesta = json.optJSONArray("productos")
                    if (respuesta.toString()=="[0]"){
                        Handler().postDelayed({
                            progressDialog.dismiss()
                        }, 1)
                        Toast.makeText(this, "No se encuentran productos almacenados para este cliente", Toast.LENGTH_SHORT).show()
                        sonido.start()

                    }else{
                        for (i in 0..respuesta.length() - 1) {
                            Handler().postDelayed({
                                progressDialog.dismiss()
                            }, 1)
                            val producto = respuesta.getJSONObject(i)
                            if (producto != null) {
                                textoCodigo.text = producto.getString("codProducto").toString()
                                textoProducto.text = producto.getString("producto").toString()
                                textoCantidad.text = producto.getString("cantidad").toString()
                                ubicacion = producto.getString("ubicacion").toString()
                                // "cantidad" is parsed with toInt, so "12" gives a stock limit of
                                // 12, and a non-numeric value throws here.
                                cantidad = producto.getString("cantidad").toInt()
                                codProducto = producto.getString("codProducto").toString()
                                pallet = producto.getString("cod_pallet").toString()
                                textoUbicacion.text = ubicacion
                                // Pre-fills the requested quantity with the whole stock, so
                                // pressing the button without editing it asks for everything at
                                // the location.
                                txtCantidad.setText(producto.getString("cantidad").toString())
                                id_cliente = producto.getString("id_cliente").toString()
                            }
                        }
                    }
                }
            },
            {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({
                    progressDialog.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Up navigation goes through the onBackPressed override below, so it also returns to
     * ListaClientesSalida.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The toolbar home button takes the same route as back.
            android.R.id.home -> {
                onBackPressed()
                 true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Always opens ListaClientesSalida with usuario and tipoSalida, clearing the screens above it,
     * this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this,ListaClientesSalida::class.java)
        intent.putExtra("usuario",usuario)
        intent.putExtra("tipoSalida",tipoSalida)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Releases the speech engine and the player created in onCreate; sonido is lateinit and is
     * always assigned in onCreate before it is used here.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }

}
