/*
 * Shows the stock rows a server holds for one client and lets the user pick a row to continue an
 * outgoing flow. onCreate reads the user, client id, name, branch and exit type from the launching
 * Intent, labels the screen and calls buscarProductos. That method runs a Volley GET and fills
 * parallel string lists, which MyCustomAdapter turns into rows. Tapping a row speaks the location
 * through the activity's TTSManager and opens SalidaClientes. Back returns to ListaClientesSalida,
 * and onDestroy shuts down the TTSManager and releases the beep player that onCreate created.
 */
package com.elrono.nta_elrono.salidas

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R
import com.elrono.nta_elrono.Servidor

class ListaProductos : AppCompatActivity() {

    /**
     * These are only carried forward: every Intent started here passes usuario, and the back and
     * row-click Intents also pass tipoSalida.
     */
    var usuario = ""
    var tipoSalida = ""

    //VARIABLES DE LISTA DE PRODUCTOS
    var id_empresa = ""
    var nombreEmpresa = ""
    var sucursal_empresa = ""

    var codComercial = ""
    var clasificacion = ""
    var tipoEnvase = ""
    var peso = ""
    var nombreProducto = ""

    //VARIABLES DE TTS
    var ttsManager: TTSManager? = null
    /**
     * Assigned in onCreate before any request is sent, so the success branch can play it; released
     * in onDestroy.
     */
    lateinit var sonido: MediaPlayer
    private var vibrator: Vibrator? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_productos)
        supportActionBar?.hide()

        ttsManager = TTSManager()
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        //DATOS OBTENIDOS DE PANTALLA ANTERIOR
        usuario = "" + intent!!.extras!!.getString("usuario")
        // The !! calls throw if the Intent has no extras, and "" + null gives the text "null", so
        // a missing "id" is sent to the server as the string "null".
        id_empresa = "" + intent!!.extras!!.getString("id")
        nombreEmpresa = "" + intent!!.extras!!.getString("empresa")
        sucursal_empresa = "" + intent!!.extras!!.getString("sucursal")
        tipoSalida = "" + intent!!.extras!!.getString("tipoSalida")

        val nombreCliente = findViewById<TextView>(R.id.txtClienteProductos)
        nombreCliente.text = "Cliente: " + nombreEmpresa + " - " + sucursal_empresa

        // The fetch runs on every onCreate, so a recreated activity loads the list again.
        buscarProductos(id_empresa)
    }

    /**
     * Up navigation goes through the same custom back handling as the system back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /*ACCION DEL BOTON BACK*/
    override fun onBackPressed() {
        // super is not called, so this activity does not finish here; if ListaClientesSalida is
        // already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities above it, this one
        // included.
        val intent = Intent(
            this@ListaProductos,
            ListaClientesSalida::class.java
        )
        intent.putExtra("usuario", usuario)
        intent.putExtra("tipoSalida", tipoSalida)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }

    /**
     * Each field of a server row goes into its own list at the same index, so index i across
     * listaId, listaCodigo, listaCantidad, listaUbicacion and listaLote describes one row.
     */
    fun buscarProductos(id_empresa: String) {

        val lista = findViewById<ListView>(R.id.listaProductos)

        val listaId = arrayListOf<String>()
        val listaNombre = arrayListOf<String>()
        val listaCodigo = arrayListOf<String>()
        val listaCantidad = arrayListOf<String>()
        val listaUbicacion = arrayListOf<String>()
        val listaLote = arrayListOf<String>()

        val queue = Servidor.cola(this)

        // The dialog cannot be cancelled by the user, so each response path, including the error
        // listener, posts its own dismiss.
        val progressDialog = ProgressDialog(
            this@ListaProductos
        )
        progressDialog.setMessage("Sicronizando datos...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        val direccionUrl = getString(R.string.url)
        // For id_empresa "12" the string resource is followed by
        // "BuscarProductoCliente.php?idCliente=12".
        var url = direccionUrl + "BuscarProductoCliente.php?idCliente="+Uri.encode(id_empresa)
        // id_empresa is encoded, so this only escapes spaces of the base URL.
        url = url.replace(" ", "%20")

        val stringRequest =
            StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    if (response == "0") {
                        // A body of exactly "0" means no products; this branch sets no adapter, so
                        // the list keeps whatever adapter it had.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                progressDialog.dismiss()
                            }
                        }, 1)
                        Toast.makeText(
                            this@ListaProductos,
                            "No se encuentran productos almacenados para este cliente",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val jarrayResultado = Servidor.productos(response)

                        // An answer that is no "productos" object fails like a network error. A
                        // productos array holding only 0 means the client has no stock. The beep
                        // plays and Salida opens, and the adapter below is still set with the
                        // empty lists.
                        if (jarrayResultado == null) {
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    progressDialog.dismiss()
                                }
                            }, 1)
                            Toast.makeText(this@ListaProductos, "Algo falló", Toast.LENGTH_SHORT).show()
                        } else if (jarrayResultado.toString() == "[0]") {
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    progressDialog.dismiss()
                                }
                            }, 1)
                            Toast.makeText(
                                this@ListaProductos,
                                "No se encuentran productos almacenados para este cliente",
                                Toast.LENGTH_SHORT
                            ).show()
                            // After the beep, Salida is opened with only usuario, not tipoSalida,
                            // and this activity stays below it.
                            sonido.start()
                            val intent = Intent(
                                this@ListaProductos,
                                Salida::class.java
                            )
                            intent.putExtra("usuario", usuario)
                            startActivity(intent)
                        } else {
                            // Dismissed before the loop, so an empty array closes it too.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    progressDialog.dismiss()
                                }
                            }, 1)
                            // org.json throws JSONException if an element is not an object or
                            // lacks one of the five keys read below. That exception escapes the
                            // listener.
                            for (i in 0 until (jarrayResultado.length())) {
                                val jsonObject = jarrayResultado.getJSONObject(i)
                                //AGREGO LOS VALORES AL LISTVIEW
                                if (jsonObject != null) {
                                    // All five lists grow together, so they always have equal
                                    // length.
                                    listaId.add(jsonObject.getString("id").toString())
                                    listaCodigo.add(jsonObject.getString("codProducto").toString())
                                    listaCantidad.add(jsonObject.getString("cantidad").toString())
                                    listaUbicacion.add(jsonObject.getString("ubicacion").toString())
                                    listaLote.add(jsonObject.getString("lote").toString())
                                }
                            }
                        }

                        // The adapter is built after the branch, so it gets whatever rows were
                        // collected: none for "[0]" or an unreadable answer, one per array element
                        // otherwise.
                        lista.adapter =
                            MyCustomAdapter(
                                this@ListaProductos,
                                listaId,
                                listaCodigo,
                                listaCantidad,
                                listaUbicacion,
                                listaLote,
                                usuario,
                                tipoSalida
                            )
                    }
                },
                Response.ErrorListener {
                    // On a network or HTTP error no adapter is set and the list stays as it was.
                    Toast.makeText(this@ListaProductos, "Algo falló", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            progressDialog.dismiss()
                        }
                    }, 1)
                })
        queue.add(stringRequest)


    }

    //ADAPTADOR DE LISTVIEW
    private class MyCustomAdapter(
        context: Context,
        listaId: ArrayList<String>,
        listaCodigo: ArrayList<String>,
        listaCantidad: ArrayList<String>,
        listaUbicacion: ArrayList<String>,
        listaLote: ArrayList<String>,
        usuario: String,
        tipoSalida: String
    ) :
        BaseAdapter() {

        /**
         * These hold the same list objects the activity built, not copies.
         */
        private var id = listaId
        private var codigo = listaCodigo
        private var cantidad = listaCantidad
        private var ubicacion = listaUbicacion
        private var lote = listaLote
        private val mContext: Context = context
        private var usuario = usuario
        private var tipoSalida = tipoSalida

        //VARIABLES DE TTS
        var ttsManager: TTSManager? = null

        /**
         * Rows speak through the activity's TTSManager, which the activity shuts down.
         */
        init {
            // The cast requires that the adapter is always created with a ListaProductos context.
            ttsManager = (context as ListaProductos).ttsManager
        }

        //RESPONDE A LA CANTIDAD DE FILAS
        override fun getCount(): Int {
            // The row count comes from codigo alone, which works because all five lists are filled
            // in step.
            return codigo.size
        }

        //EL ID DE LA FILA EN LA POSICIÓN
        override fun getItemId(i: Int): Long {
            // The row id is just its position.
            return i.toLong()
        }

        override fun getItem(i: Int): Any {
            return "Test"
        }

        //INFLA UNA LAYOUT A PARTIR DE UN XML
        //TOMA LOS TEXTVIEW DE NUESTRA CLASE
        //NOS ASEGURAMOS QUE SE MUESTRE LO Q QUEREMOS
        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A new row view is inflated on each call, and convertView is not reused.
            val layoutInflater = LayoutInflater.from(mContext)
            val rowMain = layoutInflater.inflate(R.layout.row_productos, parent, false)
            val codigoTextView = rowMain.findViewById<TextView>(R.id.txtAux1)
            val ubicacionTextView = rowMain.findViewById<TextView>(R.id.txtAux2)
            val cantidadTextView = rowMain.findViewById<TextView>(R.id.txtAux3)
            val loteTextView = rowMain.findViewById<TextView>(R.id.txtAux4)

            codigoTextView.text = codigo[position]
            ubicacionTextView.text = "Ubicacion: " + ubicacion[position]
            cantidadTextView.text = "Cantidad: " + cantidad[position]
            loteTextView.text = "Lote: " + lote[position]

            //SEPARACION DE UBICACION EN PLANTA, BODEGA Y PARCELA

            var ubi = ubicacion[position].toString()
            // ubicacion must hold at least two dashes, or [1] or [2] throws while the row is
            // built. For example, "p1-B2-05" gives planta "1", bodega "B2" and parcela "05", and
            // replace drops every lowercase p in the first part.
            var planta = ubi.split("-")[0].replace("p", "")
            var bodega = ubi.split("-")[1]
            var parcela = ubi.split("-")[2]

            // The listener captures position and the three location parts of this row.
            rowMain.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The spoken sentence is queued on the activity's TTSManager before the next
                    // screen starts.
                    ttsManager?.initQueue("Diríjase a la planta " + planta + ", bodega " + bodega + ", parcela " + parcela)

                    val intent = Intent(
                        mContext,
                        SalidaClientes::class.java
                    )
                    intent.putExtra("usuario", usuario)
                    intent.putExtra("tipoSalida", tipoSalida)
                    // Only the row's server id is passed on; code, quantity, location and lot stay
                    // behind.
                    intent.putExtra("id", id[position])
                    mContext.startActivity(intent)

                }
            })

            return rowMain

        }

    }

}
