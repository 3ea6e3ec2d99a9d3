/*
 * Shows the goods-out menu. Each of its two buttons opens ListaClientesSalida with the usuario
 * this screen received and a tipoSalida of "1" or "2". Back and the action-bar arrow reopen
 * MainActivity instead of finishing. onCreate has to fill usuario first, because abrirClientes and
 * onBackPressed only forward that field.
 */
package com.elrono.nta_elrono.salidas

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.elrono.nta_elrono.MainActivity
import com.elrono.nta_elrono.R

/**
 * Goods-out menu: dispatch (tipoSalida "1") or transformation ("2"), each through the client list.
 */
class Salida : AppCompatActivity() {

    var usuario = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salida)
        supportActionBar?.subtitle = "SALIDA DE PRODUCTOS"

        // The !! throws when the screen starts with no extras at all. With extras but no usuario
        // key, toString() turns the null into the text "null".
        usuario = intent.extras!!.getString("usuario").toString()

        findViewById<Button>(R.id.btnDespacho).setOnClickListener { abrirClientes("1") }
        findViewById<Button>(R.id.btnTransformacion).setOnClickListener { abrirClientes("2") }
    }

    private fun abrirClientes(tipoSalida: String) {
        val intent = Intent(this, ListaClientesSalida::class.java)
        intent.putExtra("usuario", usuario)
        intent.putExtra("tipoSalida", tipoSalida)
        startActivity(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back opens MainActivity with usuario, clearing the screens above the menu, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("usuario", usuario)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
