/*
 * Lists companies from the server, each with id, name and branch, and opens a follow-up screen for
 * the row the user taps. The search button picks one of four GET endpoints. For tipoIngreso "3" it
 * uses the Transform list or search, and for any other value the plain ones. An empty box lists
 * everything, while text searches by it. Each request shows a progress dialog, splits the response
 * into parallel lists of id, nombre_empresa and sucursal, and sets a new MyCustomAdapter on the
 * ListView. The adapter carries usuario and tipoIngreso so that a row tap can start the screen
 * matching tipoIngreso and pass that row's data along.
 */
package com.elrono.nta_elrono.ingresos

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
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

import java.net.URLEncoder
import java.util.ArrayList

class ListaClientes : AppCompatActivity() {

    /**
     * Created in onCreate and released in onDestroy. Being lateinit, onDestroy depends on onCreate
     * having reached the MediaPlayer.create call.
     */
    lateinit var sonido: MediaPlayer
    /**
     * Initialized with this activity in onCreate and shut down in onDestroy through safe calls, so
     * a null manager is skipped.
     */
    var ttsManager: TTSManager? = null
    private var vibrator : Vibrator? = null
    /**
     * Read from the launching intent in onCreate and handed to every adapter, which forwards it as
     * the "usuario" extra to whichever screen a row opens.
     */
    var usuario : String = ""
    /**
     * Chooses both the endpoint family in the search click handler and the next screen in the
     * adapter's row click. The comparisons are exact string matches against "1", "2" and "3".
     */
    var tipoIngreso : String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_clientes)

        supportActionBar?.hide()

        ttsManager = TTSManager()
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        // The cast is nullable, so a device without the service leaves vibrator null and vibrar's
        // safe calls do nothing.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val bundle = intent.extras
        // The launching intent must carry extras, because bundle!! throws when there are none. A
        // missing "usuario" key is turned into the text "null" by toString rather than into an
        // empty string.
        usuario =  bundle!!.getString("usuario").toString()

        // A missing "tipoIngreso" likewise becomes "null",
        // which sends row clicks to ProductoTransformacion.
        tipoIngreso =  bundle!!.getString("tipoIngreso").toString()

        // The box is read again on every click. Example: tipoIngreso "3" with "abc" requests
        // BuscarEmpresaTransform.php?cliente=abc, while tipoIngreso "1" with an empty box requests
        // ListarEmpresas.php.
        findViewById<Button>(R.id.btnBuscar).setOnClickListener{
            var buscar = findViewById<EditText>(R.id.txtBuscarCliente).text.toString()
            // An exact match is needed, so a value such as " 3" falls through to the plain
            // endpoints, even though the adapter would still send its rows to
            // ProductoTransformacion.
            if(tipoIngreso.equals("3"))
            {
                if (buscar.isEmpty())
                {

                    llenarListaTransfor()
                } else{
                    Toast.makeText(this, "Buscando", Toast.LENGTH_SHORT).show()
                    buscarClienteTransform(buscar)
                }
            }
            else{
                if (buscar.isEmpty()){
                    llenarLista()
                } else{
                    buscarCliente(buscar)
                }
            }
        }

    }

    /**
     * Searches the Transform endpoint by the typed text. URLEncoder keeps spaces and symbols valid
     * in the query, so "Los Pinos" is sent as "Los+Pinos".
     */
    private fun buscarClienteTransform(buscar : String) {
        val listaEmpresas = findViewById<ListView>(R.id.listaEmpresas)
        var listaId = ArrayList<String>()
        var listaNombre = ArrayList<String>()
        var listaSucursal = ArrayList<String>()

        // The request only runs once it is added to this queue at the end of the method. The
        // listeners fire later, after this method has returned, and fill the lists captured here.
        val queue = Servidor.cola(this)
        // The dialog cannot be cancelled by the user, so it stays up until a listener branch
        // dismisses it. Each of the three response branches and the error listener posts that
        // dismissal.
        var pd = ProgressDialog(this)
        pd.setMessage("Buscando datos...")
        pd.setCancelable(false)
        pd.show()

        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "BuscarEmpresaTransform.php?cliente=" + URLEncoder.encode(buscar, "UTF-8")
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val respuesta = Servidor.productos(response)
                // An answer that is no "productos" object fails like a network error. A first
                // element equal to "0" is the server's no-records marker: the list is emptied, so
                // rows from an earlier search don't stay on screen as if they matched.
                if (respuesta == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    // The dismissal is posted to this thread's looper with a 1 ms delay instead of
                    // being called directly, so it runs as a separate message after the rest of
                    // this branch.
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else if (respuesta.optString(0).equals("0")) {
                    Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                    listaEmpresas.adapter = null
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else {
                    // Elements are read in order, so index i in the id, nombre and sucursal lists
                    // always describes the same record. The adapter relies on this when it indexes
                    // all three by position.
                    for (i in 0..respuesta.length() - 1) {
                        val jsonObject = respuesta.getJSONObject(i)

                        if (jsonObject != null) {
                            listaId.add(jsonObject.getString("id").toString())
                            listaNombre.add(jsonObject.getString("nombre_empresa").toString())
                            listaSucursal.add(jsonObject.getString("sucursal").toString())
                        } else {
                            Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // A new adapter replaces whatever the list showed before, so only this
                    // response's rows remain.
                    listaEmpresas.adapter = MyCustomAdapter(this, listaId, listaNombre, listaSucursal, usuario, tipoIngreso)
                    Handler().postDelayed({ pd.dismiss() }, 1)
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ pd.dismiss() }, 1)
            })
        queue.add(stringRequest)

    }
    /**
     * Lists every company from the Transform endpoint with no search term. The URL ends in "?"
     * with no parameters. The response is handled exactly as in buscarClienteTransform.
     */
    private fun llenarListaTransfor() {
        val listaEmpresas = findViewById<ListView>(R.id.listaEmpresas)
        var listaId = ArrayList<String>()
        var listaNombre = ArrayList<String>()
        var listaSucursal = ArrayList<String>()

        val queue = Servidor.cola(this)
        var pd = ProgressDialog(this)
        pd.setMessage("Buscando datos...")
        pd.setCancelable(false)
        pd.show()

        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "ListarEmpresasTransform.php?"
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val respuesta = Servidor.productos(response)
                if (respuesta == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else if (respuesta.optString(0).equals("0")) {
                    Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                    // The "0" marker clears the list here too, so an earlier search result does
                    // not stay visible.
                    listaEmpresas.adapter = null
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else {
                    for (i in 0..respuesta.length() - 1) {
                        val jsonObject = respuesta.getJSONObject(i)

                        if (jsonObject != null) {
                            listaId.add(jsonObject.getString("id").toString())
                            listaNombre.add(jsonObject.getString("nombre_empresa").toString())
                            listaSucursal.add(jsonObject.getString("sucursal").toString())
                        } else {
                            Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                        }
                    }
                    listaEmpresas.adapter = MyCustomAdapter(this, listaId, listaNombre, listaSucursal, usuario, tipoIngreso)
                    Handler().postDelayed({ pd.dismiss() }, 1)
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ pd.dismiss() }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Same flow as buscarClienteTransform, but against BuscarEmpresa.php. The search click handler
     * uses it when tipoIngreso is anything other than "3".
     */
    private fun buscarCliente(buscar : String) {
        val listaEmpresas = findViewById<ListView>(R.id.listaEmpresas)
        var listaId = ArrayList<String>()
        var listaNombre = ArrayList<String>()
        var listaSucursal = ArrayList<String>()

        val queue = Servidor.cola(this)
        var pd = ProgressDialog(this)
        pd.setMessage("Buscando datos...")
        pd.setCancelable(false)
        pd.show()

        val direccionUrl = getString(R.string.url)
        // The typed text is encoded as UTF-8 before it is appended, in the same way as the
        // Transform search.
        val url = direccionUrl + "BuscarEmpresa.php?cliente=" + URLEncoder.encode(buscar, "UTF-8")
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val respuesta = Servidor.productos(response)
                if (respuesta == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else if (respuesta.optString(0).equals("0")) {
                    Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                    listaEmpresas.adapter = null
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else {
                    for (i in 0..respuesta.length() - 1) {
                        val jsonObject = respuesta.getJSONObject(i)

                        if (jsonObject != null) {
                            listaId.add(jsonObject.getString("id").toString())
                            listaNombre.add(jsonObject.getString("nombre_empresa").toString())
                            listaSucursal.add(jsonObject.getString("sucursal").toString())
                        } else {
                            Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                        }
                    }
                    listaEmpresas.adapter = MyCustomAdapter(this, listaId, listaNombre, listaSucursal, usuario, tipoIngreso)
                    Handler().postDelayed({ pd.dismiss() }, 1)
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ pd.dismiss() }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Lists every company from ListarEmpresas.php. It is the empty-box case for any tipoIngreso
     * other than "3".
     */
    private fun llenarLista() {
        val listaEmpresas = findViewById<ListView>(R.id.listaEmpresas)
        var listaId = ArrayList<String>()
        var listaNombre = ArrayList<String>()
        var listaSucursal = ArrayList<String>()

        val queue = Servidor.cola(this)
        var pd = ProgressDialog(this)
        pd.setMessage("Buscando datos...")
        pd.setCancelable(false)
        pd.show()

        val direccionUrl = getString(R.string.url)
        val url = direccionUrl + "ListarEmpresas.php?"
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                val respuesta = Servidor.productos(response)
                if (respuesta == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else if (respuesta.optString(0).equals("0")) {
                    Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                    listaEmpresas.adapter = null
                    Handler().postDelayed({ pd.dismiss() }, 1)
                } else {
                    for (i in 0..respuesta.length() - 1) {
                        val jsonObject = respuesta.getJSONObject(i)

                        if (jsonObject != null) {
                            listaId.add(jsonObject.getString("id").toString())
                            listaNombre.add(jsonObject.getString("nombre_empresa").toString())
                            listaSucursal.add(jsonObject.getString("sucursal").toString())
                        } else {
                            Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT).show()
                        }
                    }
                    listaEmpresas.adapter = MyCustomAdapter(this, listaId, listaNombre, listaSucursal, usuario, tipoIngreso)
                    Handler().postDelayed({ pd.dismiss() }, 1)
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ pd.dismiss() }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * Keeps the three lists it is given by reference, along with usuario and tipoIngreso. The
     * lists must have equal lengths, because getCount counts only nombre while getView indexes all
     * three by the same position.
     */
    private class MyCustomAdapter(context: Context, listaId : ArrayList<String>, listaNombre : ArrayList<String>, listaSucursal: ArrayList<String>, usuario : String, tipoIngreso: String): BaseAdapter(){
        private var id : ArrayList<String>
        private var nombre : ArrayList<String>
        private var sucursal : ArrayList<String>
        private var usuario : String
        private var tipoIngreso : String

        /**
         * The activity context, used both to inflate rows and to start the next activity from a
         * row tap.
         */
        private val mContext: Context

        init {
            this.mContext = context
            this.id = listaId
            this.nombre = listaNombre
            this.sucursal = listaSucursal
            this.usuario = usuario
            this.tipoIngreso = tipoIngreso
        }

        override fun getCount(): Int {
            // Row count comes from nombre alone, so a shorter id or sucursal list would fail in
            // getView at the missing position.
            return nombre.size
        }

        override fun getItem(position: Int): Any {
            return "Test"
        }

        override fun getItemId(position: Int): Long {
            // Returns the row position, not the record's id from the server. The server id travels
            // only in the click's "id" extra.
            return position.toLong()
        }

        /**
         * Inflates a new row on each call and does not reuse convertView. Passing parent with
         * attachToRoot false lets the row take its layout params from the ListView without being
         * added to it here.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val layoutInflater = LayoutInflater.from(mContext)
            val rowMain = layoutInflater.inflate(R.layout.row_empresa, parent, false)

            val nombreTextView = rowMain.findViewById<TextView>(R.id.txtAux1)
            val sucursalTextView = rowMain.findViewById<TextView>(R.id.txtAux2)
            nombreTextView.setText(nombre.get(position))
            // The branch is shown with a "Sucursal: " prefix, while the name is shown unchanged.
            sucursalTextView.setText("Sucursal: " + sucursal.get(position))


            // The listener captures this row's position. "1" opens NuevoPallet, "2" opens
            // NuevoProducto, and every other value, "3" included, opens ProductoTransformacion.
            // All three targets receive the same four extras: usuario, id, empresa and sucursal.
            rowMain.setOnClickListener {
                if (tipoIngreso.equals("1")) {
                    val intent = Intent(mContext, NuevoPallet::class.java)
                    intent.putExtra("usuario", usuario)
                    intent.putExtra("id", id.get(position))
                    intent.putExtra("empresa", nombre.get(position))
                    intent.putExtra("sucursal", sucursal.get(position))
                    mContext.startActivity(intent)
                }
                else if(tipoIngreso.equals("2"))
                {
                    val intent = Intent(mContext, NuevoProducto::class.java)
                    intent.putExtra("usuario", usuario)
                    intent.putExtra("id", id.get(position))
                    intent.putExtra("empresa", nombre.get(position))
                    intent.putExtra("sucursal", sucursal.get(position))
                    mContext.startActivity(intent)
                }
                else{
                    val intent = Intent(mContext, ProductoTransformacion::class.java)
                    intent.putExtra("usuario", usuario)
                    intent.putExtra("id", id.get(position))
                    intent.putExtra("empresa", nombre.get(position))
                    intent.putExtra("sucursal", sucursal.get(position))
                    mContext.startActivity(intent)
                }
            }
            return rowMain
        }
    }

    private fun vibrar()
    {
        // VibrationEffect exists from API 26 on. Newer devices get a 500 ms pulse at default
        // strength, as older ones vibrate for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }


    /**
     * Routes the up action through onBackPressed, so both ways out go back to Ingreso carrying
     * usuario.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back starts Ingreso and passes usuario along, so that screen still knows who is logged in,
     * clearing the screens above it, this one included.
     */
    override fun onBackPressed() {
        // super is not called, so this activity is not finished here. FLAG_ACTIVITY_CLEAR_TOP
        // removes it only when an Ingreso instance already sits below it in the task. Otherwise a
        // new Ingreso starts on top, and this screen stays in the back stack.
        val intent = Intent(this, Ingreso::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Frees the text-to-speech engine and the MediaPlayer created in onCreate. sonido.release
     * assumes onCreate reached the MediaPlayer.create call.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
