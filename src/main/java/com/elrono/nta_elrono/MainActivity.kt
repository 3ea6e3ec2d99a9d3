/*
 * The home screen reads the "usuario" extra from its launching intent, fetches the number of
 * pending assignments from the server right away and then once a minute, and shows that number on
 * btnCantAsig when it is above zero. Each of the five menu buttons first queues a log request
 * through generarLog and then opens its screen, passing usuario along. The refresh loop and
 * onDestroy share one handler, and onDestroy clears everything posted to it. The Firebase instance
 * token is fetched once and written to the log.
 */
package com.elrono.nta_elrono

import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.content.Intent
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.asignaciones.ListadoAsignaciones
import com.elrono.nta_elrono.buscar.BuscarProductos
import com.elrono.nta_elrono.ingresos.Ingreso
import com.elrono.nta_elrono.inventario.TomarInventario
import com.elrono.nta_elrono.salidas.Salida

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    var ttsManager: TTSManager? = null

    private var vibrator: Vibrator?=null

    /**
     * Set once in onCreate, then forwarded to every opened screen and sent with every log request.
     */
    var usuario=""

    lateinit var sonido: MediaPlayer

    /**
     * The refresh interval in milliseconds: 60000 ms is one minute.
     */
    private val TIEMPO=60000

    /**
     * Created while the activity is constructed on the main thread, so the posted refreshes also
     * run there and can touch views.
     */
    private val handler=Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.subtitle="INICIO"

        ttsManager = TTSManager()
        ttsManager?.init(this)

        sonido = MediaPlayer.create(this,R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?

        val intent = getIntent()
        val extras = intent.getExtras()
        // If the extra is missing, getString gives null and toString turns it into the text
        // "null".
        usuario = extras!!.getString("usuario").toString()

        obtenerToken()

        obtenerAsignaciones()

        // The fetch just above covers startup, so the loop waits one full interval before its
        // first run.
        ejecutarTarea()

        //INGRESO
        findViewById<Button>(R.id.btnIngreso).setOnClickListener{
            val intent= Intent(this,Ingreso::class.java)
            // The log request is only queued, and the screen opens without waiting for its reply.
            generarLog(usuario, "ACCEDE AL INGRESO DE PRODUCTOS")
            intent.putExtra("usuario",usuario)
            startActivity(intent)
        }

        //SALIDA DE PRODUCTOS
        findViewById<Button>(R.id.btnSalidaProductos).setOnClickListener{
            val intent= Intent(this,Salida::class.java)
            generarLog(usuario, "ACCEDE A LA SALIDA DE PRODUCTOS")
            intent.putExtra("usuario",usuario)
            startActivity(intent)
        }

        //BUSCADOR
        findViewById<Button>(R.id.btnBuscar).setOnClickListener{
            val intent= Intent(this,BuscarProductos::class.java)
            generarLog(usuario, "ACCEDE AL BUSCADOR DE PRODUCTOS")
            intent.putExtra("usuario",usuario)
            startActivity(intent)
        }

        //LISTA ASIGNACIONES
        findViewById<Button>(R.id.btnAsignaciones).setOnClickListener{
            val intent= Intent(this, ListadoAsignaciones::class.java)
            generarLog(usuario, "ACCEDE A LAS ASIGNACIONES")
            intent.putExtra("usuario",usuario)
            startActivity(intent)
        }

        //INVENTARIO
        findViewById<Button>(R.id.btnInventario).setOnClickListener{
            val intent= Intent(this, TomarInventario::class.java)
            generarLog(usuario, "ACCEDE AL INVENTARIO")
            intent.putExtra("usuario",usuario)
            startActivity(intent)
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // onBackPressed is overridden to do nothing, so Up navigation has no effect on this
        // screen.
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This also calls the empty onBackPressed, so the home item does nothing here.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    // Back navigation is disabled on the main screen
    override fun onBackPressed() {
    }

    /**
     * The first scheduled refresh runs one interval after onCreate, which has already fetched
     * once. Each run then re-posts itself, so refreshes repeat every minute until onDestroy.
     */
    fun ejecutarTarea (){
        handler.postDelayed(object :Runnable{
            override fun run() {
                obtenerAsignaciones()
                // Reposting this same Runnable object keeps the loop going, and
                // removeCallbacksAndMessages(null) in onDestroy removes it.
                handler.postDelayed(this,TIEMPO.toLong())
            }
        },TIEMPO.toLong())
    }

    //VALIDAR SI EXISTEN ASIGNACIONES
    private fun obtenerAsignaciones (){
                val requestQueue=Servidor.cola(this)

                val urlConect=getString(R.string.url)
                // The script name is appended directly, so R.string.url must already end with a
                // path separator.
                val url=urlConect+"CantidadAsignaciones.php"

                //SOLICITAR RESPUESTA DEL SERVIDOR
                val stringRequest= StringRequest(
                    Request.Method.GET,
                    url,
                    Response.Listener<String> { response ->
                        if(response!="null"){
                            val respuesta=JSONObject(response)
                            val productos=respuesta.optJSONArray("productos")
                            for(i in 0..productos.length()-1){
                                val producto=productos.getJSONObject(i)
                                if(producto!=null){
                                    // The count comes back under the key "COUNT(id)" as a string
                                    // and is parsed as an int.
                                    val cantidad=producto.getString("COUNT(id)")
                                    // For example, "3" makes the button visible with text 3, while
                                    // "0" leaves the button as it was, so a number shown earlier
                                    // stays on screen.
                                    if(Integer.parseInt(cantidad)>0){
                                        findViewById<Button>(R.id.btnCantAsig).visibility=View.VISIBLE
                                        findViewById<Button>(R.id.btnCantAsig).text=cantidad
                                    }
                                }
                            }
                        }
                    },
                    Response.ErrorListener { _ ->
                        Toast.makeText(this,"Ocurrió un error",Toast.LENGTH_SHORT).show()
                    }
                )

                requestQueue.add(stringRequest)



    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the refreshes and releases the speech engine and the beep created in onCreate.
        handler.removeCallbacksAndMessages(null)
        ttsManager!!.shutDown()
        sonido.release()
    }

    fun obtenerToken(){
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // When the result or its token is null, toString logs the text "null".
                val token = task.result?.token
                val msg = token.toString()
                Log.d("Token", msg)
            })
    }

    @Suppress("DEPRECATION")
    private fun vibrar() {
        // 500 ms on every device: a one-shot at the default strength on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    private fun generarLog(usuario:String,mensaje:String){
        val queue = Servidor.cola(this)

        val direccionUrl=getString(R.string.url)

        // Uri.encode percent-encodes both values, so the spaces in messages such as "ACCEDE AL
        // INVENTARIO" become %20 in the query.
        val url=direccionUrl+"Log.php?"+"usuario="+Uri.encode(usuario)+"&mensaje="+Uri.encode(mensaje)

        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                //Conexión lograda
                if(response=="[0]"){
                }

            },
            Response.ErrorListener { _ ->
                Toast.makeText(this,"Algo falló",Toast.LENGTH_SHORT).show()
            }
        )


        queue.add(stringRequest)


    }


}
