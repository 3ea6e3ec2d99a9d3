package com.elrono.nta_elrono

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.elrono.stubs.backend.Backend
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/** Shared by the job tests: a fresh backend stand-in for each test class, and ways to drive the screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var backend: Backend

        /** Answers that a PHP backend can give besides its usual ones: a warning page, no rows at all. */
        const val AVISO_PHP = "<br /><b>Warning</b>: mysqli_connect(): Connection refused"
        const val SIN_FILAS = """{"productos":[]}"""

        @JvmStatic @BeforeClass
        fun iniciarBackend() { backend = Backend().start(8765) }

        @JvmStatic @AfterClass
        fun detenerBackend() { backend.stop() }
    }

    val store get() = backend.store

    /** Runs these steps while the backend is down, so that its calls fail; then brings it back with its store. */
    fun sinBackend(pasos: () -> Unit) {
        backend.stop()
        alLiberarse { escuchar().close() }
        try { pasos() } finally { backend = alLiberarse { Backend(store).start(8765) } }
    }

    private fun escuchar() = ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"))

    /** Binds once the port is free: a closed listener lets it go (and stops answering) only when its accepting thread wakes. */
    private fun <T> alLiberarse(abrir: () -> T): T {
        val fin = System.currentTimeMillis() + 2000
        while (true) try { return abrir() } catch (e: BindException) { if (System.currentTimeMillis() > fin) throw e; Thread.sleep(10) }
    }

    /** Runs these steps while every call gets this body (a PHP warning page, say) instead of the backend's answer. */
    fun conRespuesta(cuerpo: String, pasos: () -> Unit) = sinBackend {
        val servidor = alLiberarse { escuchar() }
        val respuesta = "HTTP/1.1 200 OK\r\nContent-Length: ${cuerpo.toByteArray().size}\r\nConnection: close\r\n\r\n$cuerpo"
        thread(isDaemon = true) {
            while (true) (try { servidor.accept() } catch (e: IOException) { break }).use {
                val pedido = it.getInputStream().bufferedReader()
                while (!pedido.readLine().isNullOrEmpty()) { }
                it.getOutputStream().write(respuesta.toByteArray())
            }
        }
        try { pasos() } finally { servidor.close() }
    }

    /** Waits for the screen's progress dialog to close (its dismiss is posted 1 ms ahead), and fails if it stays. */
    fun esperarDialogoCerrado() {
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); ShadowDialog.getLatestDialog()?.isShowing == false }
        org.junit.Assert.assertEquals(false, ShadowDialog.getLatestDialog()?.isShowing)
    }

    @Before
    fun dispositivo() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100, 0) }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "equipo-01")
    }

    fun <T : Activity> abrir(clase: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), clase)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(clase, intent).setup().get()
    }

    /** Lets the main looper run (Volley answers there) until the condition holds, 5 s at most. */
    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) break
            Thread.sleep(10)
        } while (System.currentTimeMillis() < fin)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits for this toast, and fails if it doesn't come. */
    fun esperarToast(texto: String) {
        esperar { toast() == texto }
        org.junit.Assert.assertEquals(texto, toast())
    }

    fun siguiente(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Waits for the screen to start another, and gives that intent. */
    fun esperarSiguiente(a: Activity): Intent? {
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        return siguiente(a)
    }

    /** All that the screen's speech engine (and the last one made, such as a list's) has said. */
    fun dicho(a: Activity): List<String> {
        val motores = mutableListOf<TextToSpeech?>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val manager = a.javaClass.getMethod("getTtsManager").invoke(a)
        if (manager != null) {
            motores += manager.javaClass.getDeclaredField("mTts").apply { isAccessible = true }.get(manager) as TextToSpeech?
        }
        return motores.filterNotNull().distinct().flatMap { shadowOf(it).spokenTextList }
    }

    /** The row that a list shows at this position, as the user taps it. */
    fun fila(lista: ListView, posicion: Int): View = lista.adapter.getView(posicion, null, lista)

    /** The four texts of a product row (code, location, quantity, lot). */
    fun textosDeFila(fila: View) =
        listOf(R.id.txtAux1, R.id.txtAux2, R.id.txtAux3, R.id.txtAux4).map { fila.findViewById<TextView>(it)!!.text.toString() }

    fun texto(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun escribir(a: Activity, id: Int, texto: String) = a.findViewById<EditText>(id).setText(texto)

    fun tocar(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Volley's network threads alive in this JVM, once the app's own queue is up: a queue that is
     * never stopped leaves its own behind.
     */
    fun hilosDeVolley(): Int {
        Servidor.cola(RuntimeEnvironment.getApplication())
        return Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher && it.isAlive }
    }

    fun logs(usuario: String) = synchronized(store) { store.logs.filter { it.first == usuario }.map { it.second } }
}
