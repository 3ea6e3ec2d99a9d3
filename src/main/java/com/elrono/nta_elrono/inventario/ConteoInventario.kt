/*
 * Runs an inventory-count screen where the user looks up a pallet or a product code on the server
 * and records the count. Two switches set the input mode (pallet or unit) and whether the quantity
 * is typed by hand. Each lookup sends a Volley GET to a PHP endpoint under the base URL in
 * R.string.url. On a match, the result is shown and, unless a manual quantity is required, passed
 * to insertarInventario. A successful insert vibrates, speaks a confirmation and clears the
 * inputs. The user and location values read at startup travel with every insert.
 */
package com.elrono.nta_elrono.inventario

import android.content.Intent
import android.media.MediaPlayer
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
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class ConteoInventario : AppCompatActivity() {

    /**
     * Short beep played on every failure path (not found, insert refused, missing quantity);
     * released in onDestroy.
     */
    lateinit var sonido: MediaPlayer
    var ttsManager: TTSManager? = null
    private var vibrator: Vibrator? = null
    /**
     * Set once in onCreate from the launching intent and sent unchanged with each insert.
     */
    var usuario:String="";
    var ubicacion:String="";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conteo_inventario)
        supportActionBar?.setSubtitle("CONTEO")
        ttsManager = TTSManager()
        ttsManager!!.init(this)

        sonido = MediaPlayer.create(this,R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        usuario= intent.extras!!.getString("usuario").toString()
        ubicacion= intent.extras!!.getString("ubicacion").toString()



        // Checked means unit mode: the product field shows and the pallet field hides. The switch
        // label names the mode a tap would switch to.
        findViewById<Switch>(R.id.switchProducto).setOnClickListener {
            if (findViewById<Switch>(R.id.switchProducto).isChecked){//producto
                findViewById<EditText>(R.id.txtCodProducto).visibility= View.VISIBLE
                findViewById<Switch>(R.id.switchProducto).text="Por pallet"
                findViewById<EditText>(R.id.txtpallet).visibility= View.GONE
            }else{//pallet
                findViewById<EditText>(R.id.txtCodProducto).visibility= View.GONE
                findViewById<Switch>(R.id.switchProducto).text="Por unidad"
                findViewById<EditText>(R.id.txtpallet).visibility= View.VISIBLE
            }
        }
        // When checked, shows the manual-quantity block; buscarPallet then sends the typed
        // quantity instead of the server's.
        findViewById<Switch>(R.id.switchCantidad).setOnClickListener{
            if (findViewById<Switch>(R.id.switchCantidad).isChecked){//cantidad
                findViewById<ConstraintLayout>(R.id.layoutCantidad).visibility=View.VISIBLE
            }else{
                findViewById<ConstraintLayout>(R.id.layoutCantidad).visibility=View.GONE
            }
        }
        // The lookup fires when the field is tapped or clicked (for example by a scanner's enter),
        // not on each text change.
        findViewById<EditText>(R.id.txtpallet).setOnClickListener {
            var pallet = findViewById<EditText>(R.id.txtpallet).text.toString()
            buscarPallet(pallet)
        }
        findViewById<EditText>(R.id.txtCodProducto).setOnClickListener {
            var producto = findViewById<EditText>(R.id.txtCodProducto).text.toString()
            buscarProducto(producto)
        }
        // Runs the same pallet lookup as tapping the pallet field, using whatever is in txtpallet.
        findViewById<Button>(R.id.btnGuardar).setOnClickListener {
            var pallet = findViewById<EditText>(R.id.txtpallet).text.toString()
            buscarPallet(pallet)
        }

    }

    /**
     * In unit mode the pallet is sent empty and tipo is 2; buscarPallet sends tipo 1.
     */
    private fun buscarProducto(producto:String){
        //conexion
        var pallet=""
        var tipo=2
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect + "BuscarProducto.php?codigo=" + URLEncoder.encode(producto, "UTF-8")
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                if (response!="null") {
                    //procesar la informacion
                    val json = JSONObject(response)
                    val respuesta: JSONArray = json.optJSONArray("productos")
                    // The server marks "no match" with an array holding a single 0, so
                    // {"productos":[0]} serialises to "[0]" and takes this branch.
                    if (respuesta.toString()=="[0]"){//no devuelve elementos
                        Toast.makeText(this,"Producto no encontrado", Toast.LENGTH_SHORT).show()
                        sonido.start()
                    }else{
                        // Each returned item overwrites the same three text views, so the screen
                        // ends up showing the last item. Each item also sends its own insert.
                        for (i in 0..respuesta.length()-1) {
                            val item: JSONObject = respuesta.getJSONObject(i)
                            if (item != null) {
                                var  producto= item.getString("nombre")
                                var codigo = item.getString("codigo")
                                var cantidad = item.getString("cantidad")

                                findViewById<TextView>(R.id.textoDescripcion).text = producto
                                findViewById<TextView>(R.id.textoCantidad).text = cantidad
                                findViewById<TextView>(R.id.textoCodigo).text = codigo
                                // With the quantity switch on, a product lookup only displays the
                                // result and inserts nothing.
                                if (!findViewById<Switch>(R.id.switchCantidad).isChecked){
                                    insertarInventario(producto,codigo,cantidad,usuario,ubicacion,pallet,tipo)
                                }
                            }
                        }
                    }
                }
            },
            {
                Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }

    /**
     * Same response contract as buscarProducto, but it also handles a hand-typed quantity.
     */
    private fun buscarPallet(pallet:String){
        var tipo=1;
        val requestQueue = Servidor.cola(this)
        val urlConect = getString(R.string.url)
        val url = urlConect + "BuscarPalletInventario.php?codPallet=" + URLEncoder.encode(pallet, "UTF-8")
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                if (response!="null") {
                    //procesar la informacion
                    val json = JSONObject(response)
                    val respuesta: JSONArray = json.optJSONArray("productos")
                    if (respuesta.toString()=="[0]"){//no devuelve elementos
                        Toast.makeText(this,"Producto no encontrado", Toast.LENGTH_SHORT).show()
                        sonido.start()
                    }else{
                        for (i in 0..respuesta.length()-1) {
                            val item: JSONObject = respuesta.getJSONObject(i)
                            if (item != null) {
                                val producto= item.getString("nombre")
                                val codigo = item.getString("codigo")
                                val cantidad = item.getString("cantidad")
                                findViewById<TextView>(R.id.textoDescripcion).text = producto
                                findViewById<TextView>(R.id.textoCantidad).text = cantidad
                                findViewById<TextView>(R.id.textoCodigo).text = codigo
                                if (!findViewById<Switch>(R.id.switchCantidad).isChecked){
                                    insertarInventario(producto,codigo,cantidad,usuario,ubicacion,pallet,tipo)
                                }else{
                                    // A blank or whitespace-only entry such as "  " trims to
                                    // length 0. It stops the insert, prompts, focuses the field
                                    // and beeps.
                                    var cant:String=findViewById<EditText>(R.id.txtCantidad).text.toString()
                                    if (cant.trim().length==0){
                                        Toast.makeText(this,"Debe ingresar la cantidad de productos dentro del pallet", Toast.LENGTH_SHORT).show()
                                        findViewById<EditText>(R.id.txtCantidad).requestFocus()
                                        sonido.start()
                                    }else{
                                        // The typed quantity replaces the server's cantidad; the
                                        // rest of the item is sent as looked up.
                                        insertarInventario(producto,codigo,cant,usuario,ubicacion,pallet,tipo)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            {
                Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }

    /**
     * Every string value is URL-encoded as UTF-8. tipo is an Int, so it is appended as is.
     */
    private fun insertarInventario(producto: String, codigo: String, cantidad: String, usuario: String, ubicacion: String, pallet: String,tipo:Int) {
        val requestQueue = Servidor.cola(this)
        val urlConect= getString(R.string.url)
        val url = urlConect+"IngresarInventario.php?producto=" + URLEncoder.encode(producto, "UTF-8") + "&codigo="+URLEncoder.encode(codigo, "UTF-8")+"&cantidad="+URLEncoder.encode(cantidad, "UTF-8")+"&usuario="+URLEncoder.encode(usuario, "UTF-8")+"&ubicacion="+URLEncoder.encode(ubicacion, "UTF-8")+"&pallet="+URLEncoder.encode(pallet, "UTF-8")+"&tipo="+tipo
        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                if (response!="null") {
                    //procesar la informacion
                    val json = JSONObject(response)
                    val respuesta: JSONArray = json.optJSONArray("productos")
                    // The insert endpoint reuses the "[0]" sentinel to report that nothing was
                    // stored. Any other array counts as success.
                    if (respuesta.toString()=="[0]"){//no devuelve elementos
                        Toast.makeText(this,"No se pudo ingresar", Toast.LENGTH_SHORT).show()
                        sonido.start()
                    }else{
                        vibrar()
                        // Hands the text "O k" to the speech manager created in onCreate as spoken
                        // confirmation.
                        ttsManager?.initQueue("O k")
                        // Clearing the inputs after success makes the next scan start from empty
                        // fields.
                        limpiar()
                    }
                }
            },
            {
                Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show()
            })
        requestQueue.add(stringRequest)
    }

    private fun vibrar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ this is a 500 ms pulse at default strength, as older devices get.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // This is the duration-only call used on devices below API 26.
            vibrator?.vibrate(500)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down the speech manager and frees the beep player. Neither can be used after this.
        ttsManager!!.shutDown()
        sonido.release()
    }

    fun limpiar() {
        findViewById<EditText>(R.id.txtpallet).setText("")
        findViewById<EditText>(R.id.txtCodProducto).setText("")
        // Also clears the manual quantity, so each pallet needs its own typed count.
        findViewById<EditText>(R.id.txtCantidad).setText("")
    }

    /**
     * The action-bar up arrow goes through the custom onBackPressed below, not the default up
     * navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed() // Implemented by activity
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home icon goes through onBackPressed as well, so all three exits lead to the
            // same screen.
            android.R.id.home -> {
                // app icon in action bar clicked
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called. Back starts a new TomarInventario and passes usuario to it, clearing
     * the screens above it, this one included.
     */
    override fun onBackPressed() {
        val i= Intent(this, TomarInventario::class.java)
        i.putExtra("usuario",usuario)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
    }
}
