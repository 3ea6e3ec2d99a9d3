/*
 * Registers pallets of transformed products into a warehouse location for the company passed in by
 * the previous screen. First, the pallet code is looked up on the server, which fills the product
 * labels, cantidad and palletValidado. The store button then checks the typed pallet, lot and
 * location and sends them to the insert endpoint, with either a typed quantity or the looked-up
 * one. The two switches decide which quantity fields are shown and used. After a successful
 * insert, the screen writes a server log entry, speaks, vibrates and clears the inputs for the
 * next scan.
 */
package com.elrono.nta_elrono.ingresos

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

import org.json.JSONObject

class ProductoTransformacion : AppCompatActivity() {
    /**
     * These session values are copied from the launching intent in onCreate. usuario goes into
     * each log entry, and id_empresa is sent as id_cliente when a pallet is stored.
     */
    var usuario="";
    var id_empresa="";
    var nombreEmpresa = ""
    var sucursal_empresa=""

    var codComercial=""
    var codProducto=""
    var clasificacion=""
    var tipoEnvase=""
    var peso=""
    /**
     * cantidad, codProducto and nombreProducto are overwritten by each successful lookup in
     * validarPallet. cantidad is what a store sends when the quantity switch is off.
     */
    var cantidad=""
    var nombreProducto=""
    // The pallet code whose lookup filled cantidad and the product labels.
    var palletValidado=""
    var ttsManager: TTSManager? = null

    private var vibrator : Vibrator?=null


    /**
     * The beep player is created in onCreate and released in onDestroy. It plays on failed checks
     * and failed lookups.
     */
    lateinit var sonido: MediaPlayer
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_producto_transformacion)
        supportActionBar?.subtitle = "INGRESAR PRODUCTOS TRANSFORMACIÓN"
        supportActionBar?.hide()
        ttsManager = TTSManager()
        ttsManager!!.init(this)
        sonido= MediaPlayer.create(this,R.raw.beep)
        // getSystemService may return null, in which case vibrar does nothing.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // These reads assert that the extras bundle is present, so launching without extras
        // throws. A missing key becomes the literal text "null" through toString.
        id_empresa = intent.extras!!.getString("id").toString()
        nombreEmpresa = intent.extras!!.getString("empresa").toString()
        sucursal_empresa = intent.extras!!.getString("sucursal").toString()
        findViewById<TextView>(R.id.textoEmpresa).text=nombreEmpresa+" - "+sucursal_empresa

        // Each switch shows and focuses its input when turned on and hides it when turned off. The
        // store button reads the switch state, not the field's visibility, to choose which
        // quantity to send.
        findViewById<Switch>(R.id.switchCantidad).setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                if (findViewById<Switch>(R.id.switchCantidad).isChecked){
                    findViewById<EditText>(R.id.txtCantidad).visibility=View.VISIBLE
                    findViewById<EditText>(R.id.txtCantidad).requestFocus()
                }else{
                    findViewById<EditText>(R.id.txtCantidad).visibility=View.GONE
                }

            }

        })

        findViewById<Switch>(R.id.switchCantidadPallet).setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                if (findViewById<Switch>(R.id.switchCantidadPallet).isChecked){
                    findViewById<EditText>(R.id.txtCantPallet).visibility=View.VISIBLE
                    findViewById<EditText>(R.id.txtCantPallet).requestFocus()
                }else{
                    findViewById<EditText>(R.id.txtCantPallet).visibility=View.GONE
                }

            }

        })


        //FOCUS AL TXTPALLET e INVOCA A LA FUNCIÓN VALIDARPALLET()
        findViewById<EditText>(R.id.txtPallet).requestFocus()
        // Tapping the pallet field starts the server lookup. An empty field only beeps and warns,
        // and no request is sent.
        findViewById<EditText>(R.id.txtPallet).setOnClickListener {
            var pallet = findViewById<EditText>(R.id.txtPallet).text.toString()
            if (pallet.length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el código del pallet para poder continuar",Toast.LENGTH_SHORT).show()

            }else {
                validarPallet()
            }

        }

        // The checks run in the order pallet, lot, location, and only the first missing value is
        // reported. A value made only of spaces passes these checks, unlike the quantity fields
        // below, which are trimmed first.
        findViewById<Button>(R.id.btnAlmacenar1).setOnClickListener {
            var codPallet =findViewById<EditText>(R.id.txtPallet).text.toString()
            var lote =findViewById<EditText>(R.id.txtLote1).text.toString()
            var ubicacion =findViewById<EditText>(R.id.txtUbicacion1).text.toString()
            var cantPallet =findViewById<EditText>(R.id.txtCantPallet).text.toString()
            if(findViewById<EditText>(R.id.txtPallet).text.toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el código del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if (findViewById<EditText>(R.id.txtLote1).text.toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar el lote del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else if (findViewById<EditText>(R.id.txtUbicacion1).text.toString().length==0){
                sonido.start()
                Toast.makeText(this,"Debe ingresar la ubicacion del pallet para continuar",Toast.LENGTH_SHORT).show()
                vibrar()
            }else{
                // With the quantity switch on, the typed amount is sent and the pallet need not
                // match palletValidado, so storing works without a prior lookup. For example,
                // quantity 12 with the pallet-count switch off calls ingresarPallet(code, lot,
                // location, "12", "0").
                if (findViewById<Switch>(R.id.switchCantidad).isChecked){
                        var cant =findViewById<EditText>(R.id.txtCantidad).text.toString()
                    if (cant.trim().length==0){
                        Toast.makeText(this,"Debe ingresar la cantidad de productos dentro del pallet",Toast.LENGTH_SHORT).show()
                        findViewById<EditText>(R.id.txtCantidad).requestFocus()
                    }else {
                        var cantidadIngresada=cant
                        if(findViewById<Switch>(R.id.switchCantidadPallet).isChecked){
                            if (cantPallet.trim().length==0){
                                Toast.makeText(this,"Debe ingresar la cantidad de pallet que desea insertar",Toast.LENGTH_SHORT).show()
                                findViewById<EditText>(R.id.txtCantPallet).requestFocus()
                            }else {
                                ingresarPallet(codPallet,lote,ubicacion,cantidadIngresada,cantPallet)
                            }
                        }else {
                            ingresarPallet(codPallet,lote,ubicacion,cantidadIngresada,"0")
                        }
                    }

                }else if (codPallet!=palletValidado){
                    sonido.start()
                    Toast.makeText(this,"Debe validar el código del pallet para continuar",Toast.LENGTH_SHORT).show()
                    vibrar()
                }else{
                    if(findViewById<Switch>(R.id.switchCantidadPallet).isChecked){
                        if (cantPallet.trim().length==0){
                            Toast.makeText(this,"Debe ingresar la cantidad de pallet que desea insertar",Toast.LENGTH_SHORT).show()
                            findViewById<EditText>(R.id.txtCantPallet).requestFocus()
                        }else {
                            // With the quantity switch off, this sends the cantidad loaded by
                            // validarPallet for this very pallet code.
                            ingresarPallet(codPallet,lote,ubicacion,cantidad,cantPallet)
                        }
                    }else {
                        ingresarPallet(codPallet,lote,ubicacion,cantidad,"0")
                    }

                }

            }
        }

    }

    /**
     * Builds a GET URL with each value escaped by Uri.encode and queues it on the shared Volley
     * queue, whose listener runs on the main thread. A reply of exactly "null" is ignored.
     * Otherwise, a productos array of [0] means the pallet was not registered, and anything else
     * counts as success.
     */
    private fun ingresarPallet(codPallet: String,lote:String,ubicacion:String,cantidadIngresada:String,cantPallet:String){
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect+"IngresarPalletTransform.php?codPallet="+ Uri.encode(codPallet)+"&lote="+Uri.encode(lote)+"&id_cliente="+Uri.encode(id_empresa)+"&ubicacion="+Uri.encode(ubicacion)+"&cantidad="+Uri.encode(cantidadIngresada)+"&cantPallet="+Uri.encode(cantPallet)
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response != "null") {
                    var respuesta = JSONObject(response).optJSONArray("productos")
                    if (respuesta.toString() == "[0]") {
                        Toast.makeText(this, "Pallet no registrado", Toast.LENGTH_SHORT).show()
                        sonido.start()

                    } else {
                        // The log text records the quantity that was sent but not cantPallet.
                        generarLog(usuario,"Ingresa Pallet: "+codPallet+", Lote: "+lote+",Cliente: "+id_empresa+",Ubicación:"+ubicacion+" Cantidad: "+cantidadIngresada)
                        ttsManager?.initQueue("Pálet registrado")
                        Toast.makeText(
                            this,
                            "Pallet registrado",
                            Toast.LENGTH_SHORT
                        ).show()
                        vibrar()
                        // Clears only the inputs. The product labels and the cantidad field keep
                        // the last validated pallet, which a store reuses only for that pallet.
                        limpiar()
                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Ocurrió un erro", Toast.LENGTH_SHORT)
                    .show()
                }
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Reads the pallet field when called and copies that code into palletValidado on success, so
     * edits made while the request is pending are not what gets validated. The productos array
     * decides the outcome: [0] clears the field as not found, [2] marks a product not coming from
     * a transformation, and anything else is a list of product records.
     */
    private fun validarPallet(){
        var pallet=findViewById<EditText>(R.id.txtPallet).text.toString()
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect+"BuscarPalletTransform.php?codPallet="+Uri.encode(pallet)
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                if (response != "null") {
                    var respuesta = JSONObject(response).optJSONArray("productos")
                    if (respuesta.toString() == "[0]") {
                        Toast.makeText(this, "Pallet no encontrado", Toast.LENGTH_SHORT).show()
                        findViewById<EditText>(R.id.txtPallet).setText("")
                        sonido.start()

                    } else if(respuesta.toString() == "[2]"){
                        generarLog(usuario,"Intenta ingresar un producto normal como transformado")
                        sonido.start()
                        // The dialog offers to leave for Ingreso with only the user passed along.
                        // Declining clears the pallet field so a new code can be scanned.
                        val dialogBuilder = AlertDialog.Builder(this)
                        dialogBuilder.setTitle("Alerta")
                        dialogBuilder.setMessage("Está intentando ingresar que no proviene de una transformación a la bodega, debe dirigirse a ingresar productos")
                        dialogBuilder
                            // positive button text and action
                            .setPositiveButton(android.R.string.yes) { dialog, id ->

                                val intent= Intent(this, Ingreso::class.java)
                                intent.putExtra("usuario", usuario)
                                dialog.dismiss()
                                startActivity(intent)

                            }
                            // negative button text and action
                            .setNegativeButton(android.R.string.no) { dialog, id ->
                                findViewById<EditText>(R.id.txtPallet).setText("")
                                Toast.makeText(this, "Cancelando", Toast.LENGTH_SHORT).show()
                            }
                        dialogBuilder.show()
                    }
                    else {

                        // Each record overwrites the same fields and labels, so when there are
                        // several records the last one's values remain. palletValidado is set
                        // inside the loop, so an empty array leaves the previous validation in
                        // place.
                        var i = 0
                        while (i <= respuesta.length() - 1) {
                            val producto = respuesta.getJSONObject(i)
                            if (producto != null) {
                                    var id = producto.getString("id")
                                    var codigoPallet = producto.getString("codigoPallet")
                                    nombreProducto = producto.getString("nombre")
                                    findViewById<TextView>(R.id.textoProducto).text=nombreProducto

                                    cantidad = producto.getString("cantidad")
                                    findViewById<TextView>(R.id.textoCantidad).text=cantidad

                                    codProducto = producto.getString("codigo")
                                    findViewById<TextView>(R.id.textoCodProd).text=codProducto
                                    palletValidado=pallet

                                    // Focus moves to the lot field, the next input the store
                                    // button checks after the pallet.
                                    findViewById<EditText>(R.id.txtLote1).requestFocus()
                                }
                            i++
                        }

                    }
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT)
                    .show()


            }
        )
// Add the request to the RequestQueue.
        requestQueue.add(stringRequest)
    }
    /**
     * Called after a failed pallet, lot, location or validation check and after a successful
     * insert.
     */
    private fun vibrar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later this is a 500 ms pulse at the default strength, as older
            // devices vibrate for 500 ms.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }
    /**
     * Empties all five inputs and puts focus back on the pallet field. The switches stay as set,
     * so the next pallet uses the same quantity mode.
     */
    private fun limpiar(){
        findViewById<EditText>(R.id.txtUbicacion1).setText("")
        findViewById<EditText>(R.id.txtCantidad).setText("")
        findViewById<EditText>(R.id.txtLote1).setText("")
        findViewById<EditText>(R.id.txtPallet).setText("")
        findViewById<EditText>(R.id.txtCantPallet).setText("")
        findViewById<EditText>(R.id.txtPallet).requestFocus()
    }


    /**
     * Sends the log entry through the app's Volley queue. The reply is not used, and only a
     * network error is shown.
     */
    internal fun generarLog(usuario: String,mensaje:String) {
        val queue = Servidor.cola(this)
        val direccionUrl = getString(R.string.url)
        val url = direccionUrl+"Log.php?usuario=" + Uri.encode(usuario)+"&mensaje="+Uri.encode(mensaje)
        // Uri.encode already turns spaces in the parameters into %20, so this replace only affects
        // spaces in the base URL string.
        val url2 = url.replace(" ", "%20")
        val stringRequest = StringRequest(
            Request.Method.GET, url2,
            Response.Listener { response ->
                if (response.equals("[0]")) {


                } else {


                }
            },
            Response.ErrorListener { response ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            }
        )
        queue.add(stringRequest)
    }


    /**
     * Up navigation and the toolbar home item both go through onBackPressed, so each of these
     * paths reopens Ingreso.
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
     * Opens Ingreso with only the user, without calling super, clearing the screens above it, this
     * one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, Ingreso::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Stops the speech engine and frees the beep player created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
