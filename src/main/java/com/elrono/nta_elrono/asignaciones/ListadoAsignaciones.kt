/*
 * Shows a list of pending assignments of one of three kinds: tipo 1 (DESPACHAR), 2 (TRANSFORMAR)
 * or 3 (PRE-VENTA). Each tab button calls buscarAsignaciones, which sends a Volley GET for that
 * tipo, filters the JSON rows by estado and hands nine parallel string lists to MyCustomAdapter.
 * Tapping a row opens DetalleAsignacion with that row's fields and the usuario received from the
 * starting intent. Requests are tagged with the activity, so a new tab cancels the previous one.
 * Back and up both return to MainActivity.
 */
package com.elrono.nta_elrono.asignaciones

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.MainActivity
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

import org.json.JSONObject

class ListadoAsignaciones : AppCompatActivity(){

    /**
     * Set once in onCreate from the "usuario" extra and then passed to the adapter, to
     * DetalleAsignacion and back to MainActivity.
     */
    var usuario = ""
    /**
     * Created in onCreate and released in onDestroy, so it can only be touched between those two
     * calls.
     */
    lateinit var sonido : MediaPlayer
    var ttsManager: TTSManager? = null
    /**
     * Nullable because the system-service lookup is cast with as Vibrator?; vibrar calls it with
     * ?. and does nothing when it is null.
     */
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_asignaciones)
        getSupportActionBar()?.hide()

        // The TTS manager is shut down in onDestroy, pairing with this init.
        ttsManager = TTSManager()
        ttsManager?.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val bundle = intent.extras!!
        // The string template turns a missing extra into the text "null" instead of a Kotlin null,
        // so usuario is never null.
        usuario = "${bundle.getString("usuario")}"

        // The screen opens on the DESPACHAR tab (tipo 1) before any button is pressed.
        findViewById<TextView>(R.id.textoTipoAsig).setText("DESPACHAR")
        buscarAsignaciones(1)

        // Each button pairs a tipo with its label: 1 with DESPACHAR, 2 with TRANSFORMAR and 3 with
        // PRE-VENTA. The reload is requested first, and the label changes at once while the answer
        // arrives later.
        findViewById<Button>(R.id.btnListaDespacho).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                buscarAsignaciones(1)
                findViewById<TextView>(R.id.textoTipoAsig).setText("DESPACHAR")
            }
        })
        findViewById<Button>(R.id.btnListaTransformar).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                buscarAsignaciones(2)
                findViewById<TextView>(R.id.textoTipoAsig).setText("TRANSFORMAR")
            }
        })
        findViewById<Button>(R.id.btnPreVenta).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                buscarAsignaciones(3)
                findViewById<TextView>(R.id.textoTipoAsig).setText("PRE-VENTA")
            }
        })
    }

    private fun buscarAsignaciones(tipo:Int){
        var cant = 0;
        val lista = findViewById<ListView>(R.id.listaAsignaciones)
        // These nine lists are parallel: index i in each one belongs to the same row. A fresh set
        // is created on every call, so each response builds its own adapter.
        var listaId : ArrayList<String> = ArrayList()
        var listaIdProducto : ArrayList<String> = ArrayList()
        var listaCliente : ArrayList<String> = ArrayList()
        var listaProducto : ArrayList<String> = ArrayList()
        var listaCantidad : ArrayList<String> = ArrayList()
        var listaUbicacion : ArrayList<String> = ArrayList()
        var listaEstado : ArrayList<String> = ArrayList()
        var listaCodProducto : ArrayList<String> = ArrayList()
        var listaPallet : ArrayList<String> = ArrayList()


        // The previous tab's rows go at once, and its request, if still pending, is cancelled so
        // that its late answer can't fill this tab.
        lista.adapter = null
        val requestQueue = Servidor.cola(this)
        requestQueue.cancelAll(this)
        val urlConect: String = getString(R.string.url)
        // The tipo goes to the server as a query parameter; for example, tipo 2 gives
        // "<url>AsignacionesDespacho.php?tipo=2".
        val url = "${urlConect}AsignacionesDespacho.php?tipo=$tipo"

        val stringRequest= StringRequest(Request.Method.GET,url,
            Response.Listener<String> { response ->
                // A body of the literal text null leaves the list empty.
                if (response != "null"){
                    // A body that is not a JSON object makes this constructor throw a
                    // JSONException.
                    val obj = JSONObject(response)
                    val respuesta = obj.optJSONArray("productos")
                    // The server marks "no assignments" with an array holding the single value 0.
                    // The check compares the array's text form, so only exactly "[0]" matches.
                    if(respuesta.toString() == "[0]"){
                        listaId.clear()
                        listaCliente.clear()
                        listaCantidad.clear()
                        listaUbicacion.clear()
                        listaProducto.clear()
                        listaEstado.clear()
                        listaCodProducto.clear()
                        listaIdProducto.clear()
                        listaPallet.clear()
                        Toast.makeText(this, "No hay asignaciones pendientes",Toast.LENGTH_SHORT).show()
                        // An adapter with zero rows is still set, so the list is shown empty,
                        // together with the toast.
                        lista.adapter = MyCustomAdapter(this,listaId,listaCliente,listaCantidad,listaProducto,listaUbicacion,listaEstado,tipo,usuario,listaCodProducto,listaIdProducto,listaPallet)
                    }else{
                        // An empty array gives the range 0..-1, so no rows are added and an empty
                        // adapter is set without a toast.
                        for (i in 0..(respuesta.length() - 1)) {
                            val oc = respuesta.getJSONObject(i)
                            if (oc != null) {
                                val estadoTxt = oc.getString("estado").toString()
                                // estado must be numeric text; any other value makes toInt throw
                                // NumberFormatException.
                                val estado = estadoTxt.toInt()
                                // estados 2, 5 y 6 no se listan
                                if (estado != 2 && estado != 5 && estado != 6){
                                    listaId.add(oc.getString("id").toString())
                                    // The client column joins two fields, so nombre_empresa "X"
                                    // and sucursal "Norte" show as "X - Norte".
                                    listaCliente.add(oc.getString("nombre_empresa").toString() + " - " + oc.getString("sucursal").toString())
                                    listaCantidad.add(oc.getString("cantidadSolicitada").toString())
                                    listaProducto.add(oc.getString("producto").toString())
                                    listaUbicacion.add(oc.getString("ubicacion").toString())
                                    // estado is stored as text again; the adapter parses it a
                                    // second time to colour the row.
                                    listaEstado.add(oc.getString("estado").toString())
                                    listaCodProducto.add(oc.getString("codProducto").toString())
                                    listaIdProducto.add(oc.getString("idProducto").toString())
                                    listaPallet.add(oc.getString("pallet").toString())
                                    cant++
                                }
                            }
                        }
                        lista.adapter = MyCustomAdapter(this,listaId,listaCliente,listaCantidad,listaProducto,listaUbicacion,listaEstado,tipo,usuario,listaCodProducto,listaIdProducto,listaPallet)
                    }
                }
            },
            Response.ErrorListener {
                // On a failed request, only a toast is shown, and the list stays empty.
                Toast.makeText(this, "Ocurrió un erro",Toast.LENGTH_SHORT).show()
            }
        )

        // This tag is the same object later passed to cancelAll, which is what lets the next call
        // cancel this request.
        stringRequest.setTag(this)
        requestQueue.add(stringRequest)
    }




    /**
     * Keeps references to the lists it receives, not copies, and reads them by position in getView
     * and in the click handler.
     */
    private class MyCustomAdapter(context: Context,listaId : ArrayList<String>,listaCliente : ArrayList<String>,listaCantidad: ArrayList<String>,listaProducto: ArrayList<String>,listaUbicacion: ArrayList<String>,listaEstado: ArrayList<String>,tipo: Int,usuario : String,listaCodProducto: ArrayList<String>,listaIdProducto: ArrayList<String>,listaPallet: ArrayList<String>): BaseAdapter() {
        private val mContext: Context
        private var id: ArrayList<String>
        private var cliente: ArrayList<String>
        private var cantidad: ArrayList<String>
        private var producto: ArrayList<String>
        private var ubicacion: ArrayList<String>
        private var estado: ArrayList<String>
        private var tipo: Int
        private var usuario: String
        private var codProducto: ArrayList<String>
        private var idProducto: ArrayList<String>
        private var pallet: ArrayList<String>

        init {
            mContext = context
            id = listaId
            cliente = listaCliente
            cantidad = listaCantidad
            producto = listaProducto
            ubicacion = listaUbicacion
            estado = listaEstado
            this.tipo = tipo
            this.usuario = usuario
            codProducto=listaCodProducto
            idProducto = listaIdProducto
            pallet = listaPallet
        }

        //responsible for how many rows in my list

        override fun getCount(): Int {
            // The row count comes from cliente. Every list gets one add per kept row, so all lists
            // have the same size.
            return cliente.size
        }

        override fun getItem(position: Int): Any {
            // The row data is read straight from the lists in getView and onClick, not through
            // getItem.
            return "Test"
        }

        override fun getItemId(position: Int): Long {
            // The row id is just its position.
            return position.toLong()
        }


        //responsible for rendering out each row
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val layoutInflater = LayoutInflater.from(mContext)
            // A new row is inflated on every call and convertView is not reused. Passing parent
            // with false takes the parent's layout params without attaching the row to it.
            val rowMain = layoutInflater.inflate(R.layout.row_asignacion,parent,false)
            // estado 2 gives a red background and 3 a yellow one; any other value keeps the
            // layout's default.
            if (estado[position].toInt() == 2){
                rowMain.setBackgroundResource(R.color.md_red_100)
            }else if(estado[position].toInt() == 3){
                rowMain.setBackgroundResource(R.color.md_yellow_100)
            }

            val txtCliente = rowMain.findViewById<TextView>(R.id.txtAux1)
            val txtProducto = rowMain.findViewById<TextView>(R.id.txtAux2)
            val txtCantidad = rowMain.findViewById<TextView>(R.id.txtAux3)
            val txtUbicacion = rowMain.findViewById<TextView>(R.id.txtAux4)

            txtCliente.text = cliente[position]
            // Only the client, product, quantity and location are shown. The ids, product code and
            // pallet travel to the detail screen through the click handler.
            txtProducto.text = "Producto: " + producto[position]
            txtCantidad.text = "Cantidad: " + cantidad[position]
            txtUbicacion.text = "Ubicación: "+ubicacion[position]


            // The listener captures this row's position, so a tap sends the values at that index
            // of every list.
            rowMain.setOnClickListener(object : View.OnClickListener {

                override fun onClick(p0: View?) {
                    val intent = Intent(mContext, DetalleAsignacion::class.java)
                    intent.putExtra("usuario", usuario)
                    intent.putExtra("id", id[position])
                    intent.putExtra("cliente", cliente[position])
                    intent.putExtra("producto", producto[position])
                    intent.putExtra("cantidad", cantidad[position])
                    intent.putExtra("ubicacion", ubicacion[position])
                    // tipo is sent as text, for example "2", and not as an Int extra.
                    intent.putExtra("tipo", tipo.toString())
                    intent.putExtra("codProducto",codProducto[position])
                    intent.putExtra("idProducto",idProducto[position])
                    intent.putExtra("pallet",pallet[position])

                    // mContext is the activity passed in from buscarAsignaciones, so the detail
                    // screen opens on the current task.
                    mContext.startActivity(intent)

                }
            })

            return rowMain

        }

    }

    private fun vibrar(){
        // VibrationEffect exists only from API 26 (O), so older devices take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One-shot vibration of 500 ms at the default strength, as the older branch below.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        }else{
            //deprecated in API 26
            vibrator?.vibrate(500)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow takes the same path as back and reopens MainActivity.
        onBackPressed()
        return true
    }

    /**
     * Selecting android.R.id.home behaves like back, and any other item falls through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back always opens MainActivity with the current usuario, clearing the screens above the
     * menu, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("usuario",usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // super.onBackPressed is not called, so leaving this screen depends on the CLEAR_TOP flag
        // and not on the default finish.
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both resources created in onCreate are freed here. The TTS call is null-safe, while
        // sonido is lateinit and must already have been created.
        ttsManager?.shutDown()
        sonido.release()
    }
}
