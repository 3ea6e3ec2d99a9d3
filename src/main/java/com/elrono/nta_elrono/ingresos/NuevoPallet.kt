/*
 * Registers a pallet into storage for the client whose id, name and branch come in the launching
 * intent. The user types a guide number and a pallet code, and clicking the code field looks the
 * pallet up on the server, filling the product labels, cantidad and palletValidado. Clicking the
 * location field checks the location and clears it if the server does not know it. The store
 * button checks the fields in a fixed order, picks the quantity (typed or looked up) and the
 * pallet count, then sends IngresarPallet; on success it logs, speaks, vibrates and clears the
 * form. Every server call is a GET through Servidor.cola whose reply is a JSON object with a
 * "productos" array, where an array holding just 0 means not found or not saved.
 */
package com.elrono.nta_elrono.ingresos

import android.content.Context
import android.content.DialogInterface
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
import android.widget.Switch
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

import org.json.JSONArray
import org.json.JSONObject

class NuevoPallet : AppCompatActivity() {
    /**
     * Beep played on each rejected input; created in onCreate and released in onDestroy, so it
     * must not be started after the activity is destroyed.
     */
    lateinit var sonido: MediaPlayer
    private var vibrator: Vibrator? = null
    var usuario: String=""
    var id_empresa: String=""
    var nombreEmpresa: String=""
    var sucursal_empresa: String = ""
    var codComercial: String = ""
    var codProducto: String = ""
    /**
     * Quantity returned by the last successful pallet lookup; the store button sends it whenever
     * switchCantidad is off.
     */
    var cantidad: String = ""
    var clasificacion: String=""
    var tipoEnvase: String = ""
    var peso: String = ""
    var ttsManager: TTSManager? = null
    var nombreProducto: String=""
    /**
     * The pallet code whose lookup filled cantidad and the product labels.
     */
    var palletValidado: String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_pallet)
        supportActionBar?.hide()
        ttsManager = TTSManager()
        // The TTS manager is initialised with this activity before ingresarPallet can queue the
        // spoken confirmation.
        ttsManager!!.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val txtNumGuia=findViewById<EditText>(R.id.txtNumGuia)
        // Focus starts on the guide number because the store button checks that field first.
        txtNumGuia.requestFocus()

        val switchCantidad=findViewById<Switch>(R.id.switchCantidad)
        // When checked, shows the manual quantity field, and at store time the typed value
        // replaces the looked-up cantidad; unchecking only hides the field and keeps its text.
        switchCantidad.setOnClickListener{
            if(switchCantidad.isChecked){
                val txtCantidad=findViewById<EditText>(R.id.txtCantidad)
                txtCantidad.visibility=View.VISIBLE
                findViewById<EditText>(R.id.txtCantidad).requestFocus()
            }else{
                val txtCantidad=findViewById<EditText>(R.id.txtCantidad)
                txtCantidad.visibility=View.GONE
            }
        }

        // When this switch is off, the store button sends "0" as cantPallet instead of the typed
        // pallet count.
        val switchCantPallet=findViewById<Switch>(R.id.switchCantPallet)
        switchCantPallet.setOnClickListener{
            if(switchCantPallet.isChecked){
                val txtCantPallet=findViewById<EditText>(R.id.txtCantPallet)
                txtCantPallet.visibility=View.VISIBLE
                findViewById<EditText>(R.id.txtCantPallet).requestFocus()
            }else{
                val txtCantPallet=findViewById<EditText>(R.id.txtCantPallet)
                txtCantPallet.visibility=View.GONE
            }
        }
        //extraigo datos del bundle
        usuario = "${intent.extras!!.getString("usuario")}"
        id_empresa="${intent.extras!!.getString("id")}"//recibo el id del cliente
        nombreEmpresa="${intent.extras!!.getString("empresa")}"//recibo el nombre del cliente
        sucursal_empresa="${intent.extras!!.getString("sucursal")}"//recibo la sucursal del cliente

        findViewById<TextView>(R.id.txtCliente).setText(nombreEmpresa + " - " + sucursal_empresa)//coloco nombre del cliente

        // The lookup runs on a click of the code field, not on each keystroke; an empty code beeps
        // and shows a toast without any request being sent.
        findViewById<EditText>(R.id.txtCodPallet).setOnClickListener{
            val codPallet=findViewById<EditText>(R.id.txtCodPallet)
            if(codPallet.text.toString().length == 0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el código del pallet para poder continuar", Toast.LENGTH_SHORT).show()
            }else{
                validarPallet()
            }
        }
        // Only a whitespace-only entry counts as empty here, while the untrimmed text is what
        // validarUbicacion sends.
        findViewById<EditText>(R.id.txtUbicacion1).setOnClickListener{
            val ubiEdit=findViewById<EditText>(R.id.txtUbicacion1)
            val ubi=ubiEdit.text.toString()
            if(ubi.trim().length == 0){
                Toast.makeText(this,"Debe ingresar la ubicación", Toast.LENGTH_SHORT).show()
                sonido.start()
            }else{
                validarUbicacion(ubi)
            }
        }

        // Checks run in order: guide number, pallet code, lot, location, then quantity and pallet
        // count; each of the first four failures beeps, shows a toast and vibrates, while quantity
        // failures only show a toast and move focus.
        findViewById<Button>(R.id.btnAlmacenar1).setOnClickListener{
            // Takes the quantity that validarPallet last loaded from the server; it is only sent
            // for the pallet code that lookup was for.
            val cantidadPorPallet=cantidad
            val codPallet=findViewById<EditText>(R.id.txtCodPallet).text.toString()
            val lote=findViewById<EditText>(R.id.txtLote1).text.toString()
            val ubi=findViewById<EditText>(R.id.txtUbicacion1).text.toString()
            val cantPallet=findViewById<EditText>(R.id.txtCantPallet).text.toString()
            val numGuia=findViewById<EditText>(R.id.txtNumGuia).text.toString()
            if(numGuia.trim().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el N° de la guía para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if(findViewById<EditText>(R.id.txtCodPallet).text.trim().toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el código del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if(findViewById<EditText>(R.id.txtLote1).text.trim().toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el lote del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if(findViewById<EditText>(R.id.txtUbicacion1).text.trim().toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar la ubicación del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }
            else if(switchCantidad.isChecked){
                val cantidadIngresada=findViewById<EditText>(R.id.txtCantidad).text.toString()
                if(cantidadIngresada.trim().length==0){
                    Toast.makeText(this,"Debe ingresar la cantidad de productos dentro del pallet",Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.txtCantidad).requestFocus()
                }else{
                    if(switchCantPallet.isChecked){
                        if(cantPallet.trim().length==0){
                            Toast.makeText(this,"Debe ingresar la cantidad de pallet que desea insertar",Toast.LENGTH_SHORT).show()
                            findViewById<EditText>(R.id.txtCantPallet).requestFocus()
                        }else{
                            ingresarPallet(codPallet,lote,ubi,cantidadIngresada,cantPallet,numGuia)
                        }
                    }else{
                        ingresarPallet(codPallet,lote,ubi,cantidadIngresada,"0",numGuia)
                    }
                }
            }else if(codPallet!=palletValidado){
                sonido.start()
                Toast.makeText(this,"Debe validar el código del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if(switchCantPallet.isChecked){
                if(cantPallet.trim().length==0){
                    Toast.makeText(this,"Debe ingresar la cantidad de pallet que desea insertar",Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.txtCantPallet).requestFocus()
                }else{
                    // Uses the quantity captured at the top of the listener, i.e. the value loaded
                    // by the lookup for this same code.
                    ingresarPallet(codPallet,lote,ubi,cantidadPorPallet,cantPallet,numGuia)
                }
            }else{
                ingresarPallet(codPallet,lote,ubi,cantidadPorPallet,"0",numGuia)
            }

        }
    }
    /**
     * Only the not-found reply has an effect, clearing the location so the store button will
     * reject it; any other reply leaves the field unchanged, and the literal reply "null" is
     * ignored.
     */
    private fun validarUbicacion(ubi: String) {
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url: String =
            "${urlConect}ValidarUbicacion.php?ubicacion=${Uri.encode(ubi)}"

        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response != "null") {
                    val jsonResponse = JSONObject(response)
                    val respuesta: JSONArray = jsonResponse.optJSONArray("productos")
                    // The array is compared by its serialized text, so only a one-element array
                    // holding 0 counts as not found.
                    if(respuesta.toString()=="[0]"){//si no encontró la ubicación
                        Toast.makeText(this,"La ubicación seleccionada no se encuentra registrada",Toast.LENGTH_SHORT).show()
                        sonido.start()
                        findViewById<EditText>(R.id.txtUbicacion1).setText("")
                    }
                }
            },
            Response.ErrorListener { Toast.makeText(this,"Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }

    private fun ingresarPallet(
        codPallet: String,
        lote: String,
        ubicacion: String,
        cantidadIngresada: String,
        cantPallet: String,
        numGuia:String
    ) {
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        // Each parameter is encoded with Uri.encode, so spaces, ampersands or equals signs in a
        // lot or location cannot split the query string.
        val url: String =
            "${urlConect}IngresarPallet.php?codPallet=${Uri.encode(codPallet)}&lote=${Uri.encode(lote)}&id_cliente=${Uri.encode(id_empresa)}&ubicacion=${Uri.encode(ubicacion)}&cantidad=${Uri.encode(cantidadIngresada)}&cantPallet=${Uri.encode(cantPallet)}&numGuia=${Uri.encode(numGuia)}"

        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response != "null") {
                    val jsonResponse = JSONObject(response)
                    val respuesta: JSONArray = jsonResponse.optJSONArray("productos")
                    // Any reply other than "null" or the [0] array is taken as success.
                    if(respuesta.toString()=="[0]"){//si no se registró el pallet
                        Toast.makeText(this,"Palet no registrado",Toast.LENGTH_SHORT).show()
                        sonido.start()
                    }else{
                        // The log line includes the quantity but not the pallet count or guide
                        // number.
                        generarLog(usuario,"Ingresa Pállet: " + codPallet + ", Lote: " + lote + ", Cliente: " + id_empresa + ", Ubicación: " + ubicacion + ", Cantidad: " + cantidadIngresada)
                        if (ttsManager != null) {
                            ttsManager!!.initQueue("Pálet registrado")
                        }
                        Toast.makeText(this,"Pállet registrado",Toast.LENGTH_SHORT).show()
                        vibrar()
                        // limpiar leaves the guide number, palletValidado and cantidad as they
                        // are, so several pallets can be entered under one guide without retyping
                        // it.
                        limpiar()
                    }
                }
            },
            Response.ErrorListener { Toast.makeText(this,"Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }

    /**
     * The reply picks one of three outcomes: [0] clears the code as not found, [2] marks a
     * transformed product that must go through another screen, and anything else is a list of
     * pallet rows whose values fill the labels.
     */
    private fun validarPallet(){
        val codPallet=findViewById<EditText>(R.id.txtCodPallet)
        // The code is read once here, before the request, and it is this value, not the field's
        // later text, that ends up in palletValidado.
        val pallet=codPallet.text.toString()
        //query para buscar el pallet
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url: String =
            "${urlConect}BuscarPallet.php?codPallet=${Uri.encode(pallet)}"

        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response != "null") {
                    val jsonResponse = JSONObject(response)
                    val respuesta: JSONArray = jsonResponse.optJSONArray("productos")
                    if(respuesta.toString() == "[0]"){//si no encontró el pallet
                        Toast.makeText(this,"Pallet no encontrado",Toast.LENGTH_SHORT).show()
                        findViewById<EditText>(R.id.txtCodPallet).setText("")
                        sonido.start()
                    }else if(respuesta.toString() == "[2]"){
                        generarLog(usuario,"Intenta ingresar un producto transformado como producto normal")
                        sonido.start()
                        val builder=AlertDialog.Builder(this)
                        builder.setTitle("Alerta")
                        builder.setMessage("Está intentando ingresar un producto transformado a la bodega, debe dirigirse a ingresar productos por transformación")
                        builder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            val intent= Intent(this,Ingreso::class.java)
                            intent.putExtra("usuario", usuario)
                            startActivity(intent)
                        })
                        builder.setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, which ->
                            findViewById<EditText>(R.id.txtCodPallet).setText("")
                            Toast.makeText(this,"Cancelando",Toast.LENGTH_SHORT).show()
                        })
                        builder.show()
                    }else{
                        // Each row overwrites the same fields, so with several rows the last one's
                        // name, quantity and product code are what stay shown and later sent.
                        val index=respuesta.length()
                        for(i in 0..index-1){
                            val obj: JSONObject = respuesta.getJSONObject(i)
                            if(obj!=null){
                                val idPallet=obj.getString("id")
                                val codPallet=obj.getString("codigoPallet")
                                nombreProducto=obj.getString("nombre")
                                findViewById<TextView>(R.id.textoProducto).setText(nombreProducto)
                                cantidad=obj.getString("cantidad")
                                findViewById<TextView>(R.id.textoCantidad).setText(cantidad)
                                codProducto=obj.getString("codigo")
                                findViewById<TextView>(R.id.textoCodProd).setText(codProducto)
                                // If the user edits the code while the request is in flight,
                                // palletValidado holds the old code and the store button will
                                // refuse the edited one.
                                palletValidado=pallet
                                // Focus moves to the lot, the next field the store button checks.
                                findViewById<EditText>(R.id.txtLote1).requestFocus()
                            }
                            if(i==index-1){
                                break
                            }
                        }
                    }
                }

            },
            Response.ErrorListener { Toast.makeText(this,"Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }
    /**
     * On API 26 and above a VibrationEffect is required; older devices use the deprecated
     * millisecond overload. Both vibrate for 500 ms. vibrator may be null, so both calls are
     * null-safe.
     */
    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }
    /**
     * Clears the per-pallet inputs and returns focus to the pallet code for the next scan.
     */
    private fun limpiar(){
        findViewById<EditText>(R.id.txtUbicacion1).setText("")
        findViewById<EditText>(R.id.txtCantidad).setText("")
        findViewById<EditText>(R.id.txtLote1).setText("")
        findViewById<EditText>(R.id.txtCodPallet).setText("")
        findViewById<EditText>(R.id.txtCantPallet).setText("")
        findViewById<EditText>(R.id.txtCodPallet).requestFocus()
    }
    //LOG
    internal fun generarLog(usuario: String, mensaje: String) {
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        // Both the user and message are encoded, so the free text built in ingresarPallet and
        // validarPallet travels as a single query value.
        val urlFinal = direccionUrl + "Log.php?usuario=" + Uri.encode(usuario) + "&mensaje=" + Uri.encode(mensaje)
        val url = urlFinal.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                response.equals("[0]")
            },
            Response.ErrorListener {
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })

        queue.add(stringRequest)
    }
    /**
     * The action bar up arrow and the home menu item both go through the onBackPressed override,
     * so every way back lands on Ingreso.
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
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * super is not called; a new Ingreso is started carrying only usuario, clearing the screens
     * above it, this one included.
     */
    override fun onBackPressed() {
        val intent= Intent(this,Ingreso::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Shuts down speech and frees the media player, which is the only release point for both.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
