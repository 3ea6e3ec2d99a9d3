/*
 * Searches stock by a typed filter and lists the matching products. A tap on the button sends a
 * GET request with the filter to the server endpoint. The reply is parsed into five parallel lists
 * that the nested adapter shows in the ListView. Tapping a row speaks the product's plant,
 * warehouse and plot, then opens DetalleProducto with the user and that row's id. The user comes
 * in as an extra and goes on to the detail screen and back to MainActivity. The speech manager and
 * beep player are created in onCreate, shared by the rows and released in onDestroy.
 */
package com.elrono.nta_elrono.buscar

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.MainActivity
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

class BuscarProductos : AppCompatActivity() {


    /**
     * Nullable because the system service cast may yield null; vibrar only uses safe calls on it.
     */
    private var vibrator: Vibrator? = null

    lateinit var sonido : MediaPlayer
    lateinit var lista : ListView

    /**
     * Filled from the "usuario" extra in onCreate, then passed to each row and back to
     * MainActivity.
     */
    var usuario = ""
    var ttsManager: TTSManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buscar_productos)

        supportActionBar?.setSubtitle("BUSCAR PRODUCTOS")
        ttsManager = TTSManager()
        ttsManager!!.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val intent =  getIntent()
        val extras = intent.extras
        // The !! throws if the activity started with no extras; a missing "usuario" key gives
        // null, which toString turns into the text "null".
        usuario = extras!!.getString("usuario").toString()
        lista = findViewById(R.id.listProductosBuscar)


        // Empty input beeps, vibrates and shows a toast instead of querying; any other text, even
        // only spaces, is sent to the server.
        findViewById<android.widget.Button>(R.id.btnBuscarProducto).setOnClickListener {

            val campoBuscar = findViewById<EditText>(R.id.txtBuscarProducto)
            val buscar = campoBuscar.text.toString()

          if(buscar.length == 0){
              Toast.makeText(this,"Debe ingresar un criterio de búsqueda",Toast.LENGTH_SHORT).show()
              sonido.start()
              vibrar()
          }
            else{
              buscarProductos(buscar)
          }
        }
    }


    /**
     * Fresh lists are built on each call, so a new search replaces the shown results instead of
     * adding to them.
     */
    private fun buscarProductos(buscar: String){

        val lista = findViewById<ListView>(R.id.listProductosBuscar)


        val listaId = ArrayList<String>()
        val listaTitulo = ArrayList<String>()
        val listaCodigo = ArrayList<String>()
        val listaCantidad = ArrayList<String>()
        val listaUbicacion = ArrayList<String>()
        val listaLote = ArrayList<String>()

        val queue = Servidor.cola(this)
        // The dialog cannot be cancelled, so every response and error branch below dismisses it
        // itself.
        val pDialog = ProgressDialog(this)
        pDialog.setMessage("Sicronizando datos...")
        pDialog.setCancelable(false)
        pDialog.show()

        // EndPoint URL
        val direccionUrl = getString(R.string.url)
        // Uri.encode turns the filter's spaces into %20, e.g. "caja roja" becomes "caja%20roja".
        var url = "${direccionUrl}BuscarProductoBodega.php?filtro=${Uri.encode(buscar)}"
        // Because the filter is already encoded, this replace only changes spaces that come from
        // the base URL resource.
        url = url.replace(" ", "%20");


        // Volley runs these listeners on the main thread, so they may show toasts and set the
        // adapter directly.
        var stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String>
            { response ->

                if (response == "0") {

                    // The dismissal is posted to the main looper with a 1 ms delay rather than
                    // done at once.
                    Handler().postDelayed(
                        {
                            pDialog.dismiss()
                        },1
                    )
                    // In this branch the adapter is not replaced, so the list keeps the previous
                    // search's rows.
                    Toast.makeText(this,"Productos no encontrados",Toast.LENGTH_SHORT).show()
                } else {

                    // The result is used below as a JSON array, through length and getJSONObject.
                    val respuesta = Servidor.productos(response)


                    // An answer that is no "productos" object fails like a network error.
                    if (respuesta == null) {
                        Handler().postDelayed(
                            {
                                pDialog.dismiss()
                            },1
                        )
                        Toast.makeText(this,"Algo falló",Toast.LENGTH_SHORT).show()
                    }
                    else if (respuesta.toString() == "[0]" )
                    {
                        Handler().postDelayed(
                            {
                                pDialog.dismiss()
                            },1
                        )

                        // An array holding only 0 means nothing matched; this case beeps and also
                        // speaks a message.
                        Toast.makeText(this,"No se encuentran estos productos",Toast.LENGTH_SHORT).show()
                        sonido.start()
                        ttsManager?.initQueue("No se encuentran productos almacenados para este cliente")
                    } else {
                        // The dismiss comes before the loop, so an empty array closes it too.
                        Handler().postDelayed(
                            {
                                pDialog.dismiss()
                            },1
                        )
                        // An empty array gives the range 0..-1, so the loop body never runs.
                        for (i in 0..respuesta.length() - 1) {

                            val item = respuesta.getJSONObject(i)

                            if(item != null){
                                // All five lists grow together for each item, so one index reads
                                // the same product in each; org.json getString throws if a key is
                                // absent.
                                listaId.add(item.getString("id").toString())
                                listaCodigo.add(item.getString("codProducto").toString())
                                listaCantidad.add(item.getString("cantidad").toString())
                                listaUbicacion.add(item.getString("ubicacion").toString())
                                listaLote.add(item.getString("lote").toString())

                            }
                        }
                    }

                    // This runs for every outcome, so a "[0]" or unreadable reply sets an empty
                    // adapter and clears the previous results.
                    lista.adapter = MyCustomAdapter(this, listaId, listaCodigo, listaCantidad, listaUbicacion,listaLote, usuario)
                   }

            },
            Response.ErrorListener
            {
                // Network or HTTP failures only show a toast and close the dialog; the list is
                // left as it was.
                _:VolleyError ->
                Toast.makeText(this,"Algo falló",Toast.LENGTH_SHORT).show()
                Handler().postDelayed(
                    {
                        pDialog.dismiss()
                    },1
                )
            })
        // The request runs asynchronously, so this method returns before any listener is called.
        queue.add(stringRequest)
    }
    /**
     * Shows one row per product from five parallel lists indexed by position; it keeps the lists
     * passed in rather than copies.
     */
    class MyCustomAdapter(context: Context, listaId : ArrayList<String>, listaCodigo : ArrayList<String>, listaCantidad : ArrayList<String>, listaUbicacion : ArrayList<String>, listaLote : ArrayList<String> , usuario: String): BaseAdapter()
    {

        private var usuario = ""
        private var id = ArrayList<String>()
        private var codigo = ArrayList<String>()
        private var cantidad = ArrayList<String>()
        private var ubicacion = ArrayList<String>()
        private var lote = ArrayList<String>()
        private val mContext : Context
        var ttsManager: TTSManager? = null

        init {
            // Rows speak through the activity's speech manager, which the activity shuts down.
            ttsManager = (context as BuscarProductos).ttsManager
            codigo = listaCodigo
            cantidad = listaCantidad
            ubicacion = listaUbicacion
            lote = listaLote
            mContext = context
            this.usuario = usuario
            id = listaId

        }

        /**
         * The count comes from the codes list; the other lists have the same length because they
         * are filled together.
         */
        override fun getCount(): Int {
            return codigo.size
        }
        override fun getItem(position: Int): Any {
            return "Test"
        }
        /**
         * The row position doubles as its id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        /**
         * Inflates a new row on every call and does not reuse convertView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val layoutInflater = LayoutInflater.from(mContext)
            val rowMain = layoutInflater.inflate(R.layout.row_productos, parent, false)
            var codigoTextView = rowMain.findViewById<TextView>(R.id.txtAux1)
            var ubicacionTextView = rowMain.findViewById<TextView>(R.id.txtAux2)
            var cantidadTextView = rowMain.findViewById<TextView>(R.id.txtAux3)
            var loteTextView = rowMain.findViewById<TextView>(R.id.txtAux4)

            // A row reads, for example, the code, then "Ubicacion: p1-B2-7", "Cantidad: 12" and
            // "Lote: L5".
            codigoTextView.text = "${codigo.get(position)}"
            ubicacionTextView.text = "Ubicacion: ${ubicacion.get(position)}"
            cantidadTextView.text = "Cantidad: ${cantidad.get(position)}"
            loteTextView.text = "Lote: ${lote.get(position)}"






            // La ubicación tiene el formato planta-bodega-parcela
            var ubi = ubicacion.get(position)
            // The location is split into parts; e.g. "p1-B2-7" gives planta "1", bodega "B2",
            // parcela "7". The replace deletes every "p" in the first part.
            var planta = ubi.split("-")[0].replace("p","")
            var bodega = ubi.split("-")[1]
            var parcela = ubi.split("-")[2]


            // The tap first queues the spoken location, then starts the detail screen with the
            // user and this row's id.
            rowMain.setOnClickListener{

                ttsManager?.initQueue("El producto se encuentra en la planta $planta, bodega $bodega, parcela $parcela" )
                val intent = Intent(mContext, DetalleProducto::class.java)
                intent.putExtra("usuario",usuario)
                intent.putExtra("id",id.get(position))
                mContext.startActivity(intent)
            }

            return rowMain
        }


    }


    /**
     * Called only when the search field is empty, together with the beep and toast.
     */
    private fun vibrar() {
        // Esta validación es porque los métodos para vibrar varían según la versión de Android
        // Oreo es API nivel 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This vibrates for 500 ms at the default strength. Older versions take only a
            // duration, here 500 ms too.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    //Volver atrás
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through onBackPressed, so it takes the same route to MainActivity.
        onBackPressed()
        return true
    }

    //Botón back en toolbar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when(item.itemId)
        {
            // The toolbar home arrow takes that same route back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Back opens MainActivity with the user instead of calling super, clearing the screens above
     * the menu, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("usuario",usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Releases the speech manager and the beep player created in onCreate, which this code
     * requires to have run.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
