/*
 * Shows activity_guia_despacho and keeps usuario together with the client's id, empresa and
 * sucursal extras in fields. onCreate also sets up speech and a beep sound, which onDestroy
 * releases.
 */
package com.elrono.nta_elrono.ingresos

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import com.elrono.bodegaintermec.speech.TTSManager
import com.elrono.nta_elrono.R

class GuiaDespacho : AppCompatActivity() {

    var usuario = ""
    var id_empresa = ""
    var nombreEmpresa = ""
    var sucursal_empresa = ""
    var codComercial: String = ""
    var codProducto: String = ""
    var clasificacion: String = ""
    var tipoEnvase: String = ""
    var peso: String = ""
    var cantidad: String = ""
    var nombreProducto: String = ""

    var ttsManager: TTSManager? = null
    private var vibrator: Vibrator? = null
    lateinit var sonido : MediaPlayer




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guia_despacho)

        ttsManager = TTSManager()
        ttsManager?.init(this)
        sonido = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        usuario = intent.extras!!.getString("usuario").toString()
        // The "id" extra fills id_empresa here. The extras must exist because of !!, and a missing
        // key becomes the text "null".
        id_empresa = intent.extras!!.getString("id").toString()
        nombreEmpresa = intent.extras!!.getString("empresa").toString()
        sucursal_empresa = intent.extras!!.getString("sucursal").toString()
    }

    /**
     * Releases what onCreate built; sonido is lateinit and is always assigned there before this
     * runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsManager?.shutDown()
        sonido.release()
    }


}
