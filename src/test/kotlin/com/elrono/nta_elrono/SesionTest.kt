/*
 * Exercises the sign-in screen, the main menu, HelloService and LogAuditoria against the backend.
 * It checks intents, toasts, view states and the lines logs returns for each user. The badge tests
 * set pending assignments in the shared store to a non-pending estado under its lock, and later
 * put the saved estados back. They move time on by advancing the main looper in 60-second steps,
 * since the menu asks for the count again each minute.
 */
package com.elrono.nta_elrono

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elrono.bodegaintermec.log.LogAuditoria
import com.elrono.inventorybdinternal.speech.HelloService
import com.elrono.nta_elrono.asignaciones.ListadoAsignaciones
import com.elrono.nta_elrono.buscar.BuscarProductos
import com.elrono.nta_elrono.ingresos.Ingreso
import com.elrono.nta_elrono.inventario.TomarInventario
import com.elrono.nta_elrono.salidas.Salida
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Login, main menu, HelloService and the audit log. */
class SesionTest : AppTest() {

    /**
     * Sets the fields on the views and clicks directly, then returns the screen so callers can
     * read what it shows afterwards.
     */
    private fun ingresar(usuario: String, clave: String): Login {
        val login = abrir(Login::class.java)
        login.findViewById<EditText>(R.id.txtUsuario).setText(usuario)
        login.findViewById<EditText>(R.id.txtPass).setText(clave)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun unOperadorEntraAlMenuYQuedaEnElLog() {
        val login = ingresar("operador", "1234")
        // A valid operator of type 2 reaches the menu, and the type goes along as the tipo extra.
        val menu = esperarSiguiente(login)!!
        assertEquals(MainActivity::class.java.name, menu.component!!.className)
        assertEquals("operador", menu.getStringExtra("usuario"))
        assertEquals("2", menu.getStringExtra("tipo"))
        // The log line is written in the background, so it is awaited before the exact list is
        // compared, which must hold exactly one line.
        esperar { "INGRESO AL SISTEMA" in logs("operador") }
        assertEquals(listOf("INGRESO AL SISTEMA"), logs("operador"))
        // The screen also shows the device id and the connection line, built from the store's name
        // and its count of three locations.
        assertEquals("equipo-01", login.findViewById<TextView>(R.id.txtIdEquipo).text.toString())
        assertEquals("Conectado a Bodega Central: 3 ubicaciones", login.findViewById<TextView>(R.id.txtConexion).text.toString())
    }

    @Test
    fun loginRechazaCamposVaciosClaveErradaYOtroTipoDeUsuario() {
        ingresar("", "1234")
        assertEquals("Debe ingresar el usuario para continuar", toast())
        // A password of one space counts as empty.
        ingresar("operador", " ")
        assertEquals("Debe ingresar la contraseña para continuar", toast())
        // supervisor with abcd is a real pair in the store, with tipoUsuario 1. This case shows
        // that a valid pair of another user type is refused just like a wrong password.
        for ((usuario, clave) in listOf("operador" to "mala", "supervisor" to "abcd")) {
            val login = ingresar(usuario, clave)
            // An emptied user box marks that the reply has been handled. The toast is trimmed
            // before comparing, and no screen opens.
            esperar { login.findViewById<EditText>(R.id.txtUsuario).text.isEmpty() }
            assertEquals("Usuario o contraseña incorrectos", toast()!!.trim())
            assertEquals("", login.findViewById<EditText>(R.id.txtPass).text.toString())
            assertEquals(null, siguiente(login))
        }
    }

    @Test
    fun elMenuAbreCadaModuloYRegistraElAcceso() {
        val menu = abrir(MainActivity::class.java, "usuario" to "menu1")
        val modulos = listOf(
            R.id.btnIngreso to Ingreso::class.java, R.id.btnSalidaProductos to Salida::class.java,
            R.id.btnBuscar to BuscarProductos::class.java, R.id.btnAsignaciones to ListadoAsignaciones::class.java,
            R.id.btnInventario to TomarInventario::class.java)
        for ((i, par) in modulos.withIndex()) {
            menu.findViewById<Button>(par.first).performClick()
            val intent = siguiente(menu)!!
            assertEquals(par.second.name, intent.component!!.className)
            assertEquals("menu1", intent.getStringExtra("usuario"))
            // Waiting for each log line before the next click keeps the lines in button order,
            // which the list comparison below depends on.
            esperar { logs("menu1").size == i + 1 }
        }
        assertEquals(listOf("ACCEDE AL INGRESO DE PRODUCTOS", "ACCEDE A LA SALIDA DE PRODUCTOS",
            "ACCEDE AL BUSCADOR DE PRODUCTOS", "ACCEDE A LAS ASIGNACIONES", "ACCEDE AL INVENTARIO"), logs("menu1"))
        // Exactly one line is expected under the Token tag, and it must be longer than 20
        // characters.
        val token = ShadowLog.getLogsForTag("Token").single().msg
        assertTrue(token.length > 20)
    }

    @Test
    fun laInsigniaDeAsignacionesSeOcultaEnCeroYSeVuelveAPreguntarCadaMinuto() {
        // Saves the assignments store.pendiente counts and their estados, then sets them to 2,
        // which it does not count, so the menu sees zero. With seed estados 1, 3, 2, 6, 1, 5, 1,
        // 1, that is five assignments.
        val pendientes = synchronized(store) { store.asignaciones.filter { store.pendiente(it) } }
        val estados = pendientes.map { it.estado }
        synchronized(store) { pendientes.forEach { it.estado = 2 } }
        val menu = abrir(MainActivity::class.java, "usuario" to "menu2")
        val insignia = menu.findViewById<Button>(R.id.btnCantAsig)
        // The condition never holds, so the full wait passes and the first count reply can arrive
        // before the badge is read.
        esperar { false }
        assertEquals(View.GONE, insignia.visibility)

        // Putting the estados back restores the pending count for the next query and for later
        // tests.
        synchronized(store) { pendientes.zip(estados).forEach { (a, e) -> a.estado = e } }
        // A minute of main-looper time brings the next count request, after which the badge shows
        // the number of pending assignments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000))
        esperar { insignia.visibility == View.VISIBLE }
        assertEquals("${pendientes.size}", insignia.text.toString())
    }

    @Test
    fun elMenuCerradoDejaDePreguntarYLasVueltasNoSumanHilos() {
        val pendientes = synchronized(store) { store.asignaciones.filter { store.pendiente(it) } }
        val estados = pendientes.map { it.estado }
        synchronized(store) { pendientes.forEach { it.estado = 2 } }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("usuario", "menu3")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val insignia = controller.get().findViewById<Button>(R.id.btnCantAsig)
        // Counts Volley threads before three more minutes of polling; an equal count afterwards
        // shows the polls add no threads.
        val hilos = hilosDeVolley()
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000)) }
        assertEquals(hilos, hilosDeVolley())

        // Lets the first count reply land before the activity is destroyed.
        esperar { false }
        controller.destroy()
        synchronized(store) { pendientes.zip(estados).forEach { (a, e) -> a.estado = e } }
        // After destroy, a further minute with pending assignments back in place must leave the
        // badge hidden. The esperar below only gives a late reply time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000))
        esperar { insignia.visibility == View.VISIBLE }
        assertEquals(View.GONE, insignia.visibility)
    }

    @Test
    fun helloServiceTrabajaEnSuHiloSeDetieneYAvisa() {
        // startCommand passes flags 0 and start id 7.
        val controller = Robolectric.buildService(HelloService::class.java).create().startCommand(0, 7)
        assertEquals("service starting", toast())
        val fin = System.currentTimeMillis() + 8000
        // Polls every 50 ms, for up to 8 s, until the service stops itself after its work.
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < fin) Thread.sleep(50)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertEquals("service done", toast())
        val app = RuntimeEnvironment.getApplication()
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so this line checks the declaration.
        app.packageManager.getServiceInfo(android.content.ComponentName(app, HelloService::class.java), 0)
    }

    @Test
    fun logAuditoriaGuardaLaLineaEnElBackend() {
        val app = RuntimeEnvironment.getApplication()
        // insertarLog takes the user, the message and the base URL from R.string.url. The line
        // arrives later, so it is awaited.
        LogAuditoria(app).insertarLog("auditor", "CIERRA SESION", app.getString(R.string.url))
        esperar { logs("auditor").isNotEmpty() }
        assertEquals(listOf("CIERRA SESION"), logs("auditor"))
    }
}
