/*
 * Login screen that checks a user against the server before opening MainActivity. On creation it
 * shows the device's ANDROID_ID, pings Conexion.php to display the server status, and prepares
 * text-to-speech, a beep and the vibrator. A click validates that both fields are non-blank and
 * then calls buscarUsuario. A successful match logs the entry through generarLog and starts
 * MainActivity. Every request goes through the queue from Servidor.cola with the base URL taken
 * from R.string.url.
 */
package com.elrono.nta_elrono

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
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.elrono.bodegaintermec.speech.TTSManager
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class Login : AppCompatActivity() {

    var ttsManager: TTSManager? = null
    /**
     * Set in onCreate and released in onDestroy, so it must not be touched before onCreate or
     * after onDestroy.
     */
    lateinit var sonido: MediaPlayer
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        // The device identifier is only displayed in txtIdEquipo and is never sent with the login
        // request.
        val id_dispositivo: String = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
        conexion()
        txtIdEquipo.text = id_dispositivo


        val button: Button= findViewById(R.id.btnLogin)

        ttsManager = TTSManager()

        ttsManager!!.init(this)

        sonido = MediaPlayer.create(this, R.raw.beep)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        button.setOnClickListener {

            var user: EditText =findViewById(R.id.txtUsuario)
            val usuario: String= user.text.toString()

            var pass: EditText = findViewById(R.id.txtPass)
            val clave: String= pass.text.toString()

            // A blank or whitespace-only entry, such as "   ", counts as empty. The user gets a
            // beep, a vibration and a toast, and no request is sent.
            if (usuario.trim().length == 0)
            { sonido.start()
                vibrar()
                Toast.makeText(this, "Debe ingresar el usuario para continuar", Toast.LENGTH_SHORT).show()
                txtUsuario.requestFocus()
            }
            else if (clave.trim().length == 0)
            {
                sonido.start()
                vibrar()
                Toast.makeText(this, "Debe ingresar la contraseña para continuar", Toast.LENGTH_SHORT).show()
                txtUsuario.requestFocus()
            }
            else
            {
                buscarUsuario(usuario, clave)
            }

        }

    }

    /**
     * Shows the server's reply from Conexion.php in txtConexion, or the Volley error text if the
     * request fails.
     */
    private fun conexion() {
        val requestQueue = Servidor.cola(this)
        val urlConect: String= getString(R.string.url)
        var url = "${urlConect}Conexion.php"

        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->

                if (!response.equals("null")) {
                    // The reply is expected to be a JSON object whose "productos" array holds the
                    // status text.
                    val respuesta = JSONObject(response).optJSONArray("productos")

                    var arreglo: String = respuesta.toString()
                    // The brackets and quotes are stripped from the array's JSON form, so
                    // ["OK","db"] is shown as OK,db.
                    var respuesta_txt: String = arreglo.replace("[","",)
                    respuesta_txt = respuesta_txt.replace("]","")
                    respuesta_txt = respuesta_txt.replace("\"","")

                    // Each pass writes the same joined string, so the label ends up the same for
                    // any non-empty array.
                    for (x in 0..(respuesta.length() - 1)) {

                        txtConexion.text = respuesta_txt

                    }

                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    txtConexion.text = "ERROR: %s".format(error.toString())
                }
            })
        requestQueue.add(stringRequest)
    }

    /**
     * Sends the entered credentials to BuscarUsuario.php while a non-cancelable progress dialog is
     * shown. Every path through the response or error handler dismisses that dialog.
     */
    private fun buscarUsuario (usuario: String, pass: String) {

        var user: String = ""
        var clave: String = ""
        var tipo: String = ""

        val queue = Servidor.cola(this)
        val dialog = ProgressDialog(this)
        dialog.setMessage("Buscando Usuario...")
        dialog.setCancelable(false)
        dialog.show()

        val direccionUrl: String = getString(R.string.url)

        var url = "${direccionUrl}BuscarUsuario.php?usuario=${Uri.encode(usuario)}&pass=${Uri.encode(pass)}"
        // Uri.encode already turns spaces in the two values into %20, so this only changes spaces
        // that come from the base URL.
        url = url.replace(" ", "%20")

        val stringRequest = StringRequest(Request.Method.GET, url,

            { response ->

                if (response.equals("0")) {
                    // The dismissal is posted to the handler with a 1 ms delay instead of being
                    // called directly.
                    Handler().postDelayed(Runnable { dialog.dismiss() }, 1L)
                    Toast.makeText(this, "VACIO", Toast.LENGTH_SHORT).show()

                } else {
                    val respuesta = JSONObject(response).optJSONArray("productos")
                    // An array of just [0] marks a failed lookup. The fields are cleared and the
                    // beep plays.
                    if (respuesta.toString().equals("[0]")) {
                        Toast.makeText(this, "Usuario o contraseña incorrectos ", Toast.LENGTH_SHORT).show()
                        Handler().postDelayed(Runnable { dialog.dismiss() }, 1L)
                        limpiar()
                        sonido.start()
                    } else {
                        for (x in 0..(respuesta.length() - 1)) {
                            Handler().postDelayed(Runnable { dialog.dismiss() }, 1L)
                            val usuarioJson: JSONObject = respuesta.getJSONObject(x)
                            if (usuarioJson != null) {
                                user = usuarioJson.getString("user")
                                clave = usuarioJson.getString("pass")
                                tipo = usuarioJson.getString("tipoUsuario")

                                // Only the "user" field and a "tipoUsuario" of "2" decide access.
                                // A row with any other type is reported as wrong credentials. With
                                // several rows, each one is judged separately, so one row can open
                                // MainActivity while another shows the error.
                                if (user.equals(usuario) && tipo.equals("2")) {
                                    generarLog(usuario,"INGRESO AL SISTEMA")
                                    val intent = Intent(this, MainActivity::class.java)
                                    // MainActivity receives the typed user name and the type
                                    // string as extras.
                                    intent.putExtra("usuario", usuario)
                                    intent.putExtra("tipo", tipo)

                                    startActivity(intent)
                                } else {
                                    Toast.makeText(this, "Usuario o contraseña incorrectos ", Toast.LENGTH_SHORT).show()
                                    limpiar()
                                }
                            }
                        }
                    }
                }
            },
            { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
                Handler().postDelayed(Runnable { dialog.dismiss() }, 1L)
            })

        // Add the request to the RequestQueue.
        queue.add(stringRequest)

    }

    /**
     * Empties both fields and puts the cursor back in the user field for a new attempt.
     */
    fun limpiar() {
        txtUsuario.setText("")
        txtPass.setText("")
        txtUsuario.requestFocus()

    }


    /**
     * Vibrates for 500 ms. API 26 and later use a one-shot VibrationEffect at the default
     * amplitude, and older versions use the deprecated call. When no vibrator service exists,
     * nothing happens.
     */
    private fun vibrar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(500)
        }
    }

    /**
     * Records an audit event through Log.php, as LogAuditoria does, but it uses the shared queue
     * and shows a toast on failure. A successful reply is not acted on.
     */
    fun generarLog(usuario: String, mensaje: String) {
        val queue = Servidor.cola(this)

        val direccionUrl: String = getString(R.string.url)

        val url = "${direccionUrl}Log.php?usuario=${Uri.encode(usuario)}&mensaje=${Uri.encode(mensaje)}"

        val stringRequest = StringRequest(Request.Method.GET, url,

            { response ->
                if (response.equals("[0]")) {
                } else {

                }
            },
            { error ->
                Toast.makeText(this, "Algo falló", Toast.LENGTH_SHORT).show()
            })

        // Add the request to the RequestQueue.
        queue.add(stringRequest)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the speech engine and the beep player created in onCreate. The !! assumes
        // onCreate has already set ttsManager.
        ttsManager!!.shutDown()
        sonido.release()
    }


}
