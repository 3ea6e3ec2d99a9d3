/*
 * Shows the companies (clients) the server returns, either all of them or those matching a search,
 * and lets the user pick one to move on to its products. The search button chooses the call: empty
 * text runs llenarLista and any other text runs buscarCliente. Both send a Volley GET, parse the
 * reply with Servidor.productos and rebuild the ListView through MyCustomAdapter. The usuario and
 * tipoSalida values come from the launching Intent and are passed forward to ListaProductos on a
 * row tap and back to Salida when leaving.
 */
package com.elrono.nta_elrono.salidas

import android.annotation.SuppressLint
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
import android.view.MenuItem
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

class ListaClientesSalida : AppCompatActivity() {
    /**
     * Created in onCreate and released in onDestroy, so onDestroy expects onCreate to have run.
     */
    lateinit var sonido: MediaPlayer
    private var vibrator: Vibrator? = null
    var ttsManager: TTSManager? = null

    /**
     * Both are filled from the launching Intent's extras and then passed unchanged to every
     * adapter and to the next screen.
     */
    var usuario = ""
    var tipoSalida = ""

    lateinit var lista: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_clientes_salida)
        supportActionBar?.hide()

        ttsManager = TTSManager()
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // The !! makes the activity fail at start if it is launched with no extras at all. A
        // missing key gives a null String, which toString() turns into the text "null".
        tipoSalida = intent.extras!!.getString("tipoSalida").toString()

        lista = findViewById(R.id.listaClientesSalida)

        val btnBuscar = findViewById<Button>(R.id.btnBuscar2)
        // Only a zero-length field counts as empty. A field holding just spaces, such as "  ", is
        // sent to buscarCliente as a search.
        btnBuscar.setOnClickListener {
            // The field is looked up on each click, so the text read is whatever is typed at the
            // moment of the tap.
            val txtBuscar = findViewById<EditText>(R.id.txtBuscarCliente2)
            val buscar = txtBuscar.text.toString()
            if (buscar.isEmpty()) {
                llenarLista()
            } else {
                buscarCliente(buscar)
            }

        }

    }

    /**
     * Each call builds new lists and a new request, so results from an earlier call are never
     * merged in. The lists are filled only in the success branch and are then handed to a fresh
     * adapter.
     */
    private fun llenarLista() {
        // The three lists are parallel: index i in each belongs to the same row, because they are
        // appended together in one loop.
        val id = ArrayList<String>()
        val nombre = ArrayList<String>()
        val sucursal = ArrayList<String>()

        val stringRequest: StringRequest

        val queue = Servidor.cola(this)

        // The dialog cannot be cancelled, so the user cannot send a second request while one is
        // pending. For that reason every branch of both listeners dismisses it.
        val progreso = ProgressDialog(this)
        progreso.setMessage("Buscando datos...")
        progreso.setCancelable(false)
        progreso.show()

        val direccionUrl = getString(R.string.url)
        // The base address comes from a string resource; the full listing sends no query
        // parameters.
        val url = "$direccionUrl" + "ListarEmpresas.php?"

        stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->

                val jsonArray = Servidor.productos(response)

                val validar = jsonArray?.optString(0)
                // An answer that is no "productos" object fails like a network error. The server
                // marks "no rows" by putting the text "0" as the first element of "productos"; any
                // other first element is treated as a row object.
                if (jsonArray == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    // Dismissal is posted through a Handler with a 1 ms delay instead of being
                    // called directly, so it runs after the current listener code finishes.
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                } else if (validar == "0") {
                    val toast = Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT)
                    toast.show()
                    // Clearing the adapter empties the ListView, so rows from an earlier result
                    // are not left on screen under the "no records" message.
                    lista.adapter = null
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                } else {
                    for (i in 0 until jsonArray.length()) {
                        // Every element is read as an object that must have id, nombre_empresa and
                        // sucursal keys. org.json's getJSONObject and getString throw when an
                        // element or a key does not fit.
                        val objeto = jsonArray.getJSONObject(i)
                        if (objeto != null) {
                            id.add(objeto.getString("id").toString())
                            nombre.add(objeto.getString("nombre_empresa").toString())
                            sucursal.add(objeto.getString("sucursal").toString())
                        } else {
                            val toast = Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    // The adapter gets usuario and tipoSalida along with the rows, so each row can
                    // start the next screen with them.
                    lista.adapter = MyCustomAdapter( this, id, nombre, sucursal, usuario, tipoSalida)
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                }

            },
            Response.ErrorListener {
                val toast = Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                toast.show()
                Handler().postDelayed({
                    progreso.dismiss()
                }, 1)
            })

        // Nothing is sent until the request is added to the queue. The listeners above run later,
        // once the reply arrives.
        queue.add(stringRequest)

    }

    /**
     * Same flow as llenarLista, but against BuscarEmpresa.php with the typed text as the cliente
     * parameter.
     */
    private fun buscarCliente(buscar: String) {
        val id = ArrayList<String>()
        val nombre = ArrayList<String>()
        val sucursal = ArrayList<String>()

        val stringRequest: StringRequest

        val queue = Servidor.cola(this)

        val progreso = ProgressDialog(this)
        progreso.setMessage("Buscando datos...")
        progreso.setCancelable(false)
        progreso.show()

        val direccionUrl = getString(R.string.url)
        // The text is URL-encoded as UTF-8, so "Rono & Cia" is sent as "Rono+%26+Cia" and cannot
        // break the query string.
        val url = "$direccionUrl" + "BuscarEmpresa.php?cliente=${URLEncoder.encode(buscar, "UTF-8")}"

        stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->

                val jsonArray = Servidor.productos(response)

                val validar = jsonArray?.optString(0)
                // Same conventions as the full listing; this path also speaks the result and
                // clears the search field for the next entry.
                if (jsonArray == null) {
                    Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                } else if (validar == "0") {
                    val toast = Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT)
                    toast.show()
                    lista.adapter = null
                    // The result is also spoken aloud, and only this branch clears the search
                    // field. After a successful search the text stays in the field.
                    ttsManager?.initQueue("Cliente no encontrado")
                    val txtBuscar = findViewById<EditText>(R.id.txtBuscarCliente2)
                    txtBuscar.setText("")
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                } else {
                    for (i in 0 until jsonArray.length()) {
                        val objeto = jsonArray.getJSONObject(i)
                        if (objeto != null) {
                            id.add(objeto.getString("id").toString())
                            nombre.add(objeto.getString("nombre_empresa").toString())
                            sucursal.add(objeto.getString("sucursal").toString())
                        } else {
                            val toast = Toast.makeText(this, "No hay registros en la base de datos", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    lista.adapter = MyCustomAdapter( this, id, nombre, sucursal, usuario, tipoSalida)
                    Handler().postDelayed({
                        progreso.dismiss()
                    }, 1)
                }

            },
            Response.ErrorListener {
                val toast = Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT)
                toast.show()
                Handler().postDelayed({
                    progreso.dismiss()
                }, 1)
            })
        queue.add(stringRequest)
    }

    /**
     * The adapter keeps the same list objects it is given. getCount uses nombre's size, so id and
     * sucursal must be at least as long, which the parallel filling ensures.
     */
    private class MyCustomAdapter(context: Context, listaId: ArrayList<String>, listaNombre: ArrayList<String>, listaSucursal: ArrayList<String>, usuario: String, tipoSalida: String): BaseAdapter() {
        private val mContext: Context = context
        private var id: ArrayList<String> = listaId
        private var nombre: ArrayList<String> = listaNombre
        private var sucursal: ArrayList<String> = listaSucursal
        private var usuario = usuario
        private var tipoSalida = tipoSalida

        /**
         * A new row is inflated on every call and convertView is ignored, so no state from a
         * reused row has to be reset.
         */
        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val layoutInflater = LayoutInflater.from(mContext)
            val rowMain = layoutInflater.inflate(R.layout.row_empresa, parent, false)

            val lblNombre = rowMain.findViewById<TextView>(R.id.txtAux1)
            lblNombre.text = nombre[position]

            val lblSucursal = rowMain.findViewById<TextView>(R.id.txtAux2)
            // For example, a sucursal of "Centro" is shown as "Sucursal: Centro".
            lblSucursal.text = "Sucursal: ${sucursal[position]}"

            // The click captures this row's position. It opens ListaProductos with usuario, id,
            // empresa, sucursal and tipoSalida, taking the last three from the same index in the
            // parallel lists.
            rowMain.setOnClickListener {
                val intent = Intent(mContext, ListaProductos::class.java)
                intent.putExtra("usuario", usuario)
                intent.putExtra("id", id[position])
                intent.putExtra("empresa", nombre[position])
                intent.putExtra("sucursal", sucursal[position])
                intent.putExtra("tipoSalida", tipoSalida)
                mContext.startActivity(intent)
            }

            return rowMain
        }
        override fun getItem(position: Int): Any {
            return "Test"
        }

        /**
         * The row id is simply its position in the lists.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return nombre.size
        }
    }

    /**
     * Método para vibrar el equipo
     */
    private fun vibrar() {
        // API 26+ takes a VibrationEffect (here 500 ms at the default strength); older versions
        // take only a duration, 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // deprecated in API 26
            vibrator?.vibrate(500)
        }
    }

    /**
     * Both the toolbar's up action and the home menu item call onBackPressed, so every way back
     * leads to Salida.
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
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Back always starts Salida with usuario instead of calling super, clearing the screens above
     * it, this one included.
     */
    override fun onBackPressed() {
        // Only usuario is sent back to Salida; tipoSalida is not.
        val intent = Intent(this, Salida::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onDestroy() {
        // Frees the TTS engine and the MediaPlayer that were created in onCreate.
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }
}
