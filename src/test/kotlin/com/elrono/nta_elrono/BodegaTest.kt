/*
 * Drives the warehouse screens through AppTest's helpers: stock search and product detail, the
 * assignment list, detail, processing and cancelling, and stock-taking. It then checks what they
 * show, say, start and log against the backend's store. The backend starts once per class, so its
 * store carries changes from one test to the next. For that reason each test that checks logs uses
 * its own usuario (op7d, op7p, op7i, op7c, op7t), and each test that changes an assignment uses
 * its own assignment. Every read of the store holds its lock, because the screens' requests change
 * it while a test runs.
 */
package com.elrono.nta_elrono

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrono.nta_elrono.asignaciones.CancelarAsignacion
import com.elrono.nta_elrono.asignaciones.DetalleAsignacion
import com.elrono.nta_elrono.asignaciones.ListadoAsignaciones
import com.elrono.nta_elrono.asignaciones.ProcesarAsignacion
import com.elrono.nta_elrono.buscar.BuscarProductos
import com.elrono.nta_elrono.buscar.DetalleProducto
import com.elrono.nta_elrono.inventario.ConteoInventario
import com.elrono.nta_elrono.inventario.TomarInventario
import com.elrono.stubs.backend.Asignacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Stock search, dispatch assignments and stock-taking. */
class BodegaTest : AppTest() {

    /**
     * Returns the store's entry with this id, and single throws if none or several match. Later
     * checks read estado and faltante off the returned object after the screens act.
     */
    private fun asignacion(id: Int) = synchronized(store) { store.asignaciones.single { it.id == id } }

    /**
     * Builds the extras ListadoAsignaciones puts on its DetalleAsignacion intent; they also open
     * the assignment screens directly and serve as expected values. Numbers go as strings, and
     * cliente joins name and branch: assignment 8 gives "Fruticola Norte - La Serena". usuario
     * defaults to op7, and tests that check logs pass their own.
     */
    private fun extras(a: Asignacion, usuario: String = "op7") = arrayOf("usuario" to usuario, "id" to "${a.id}",
        "cliente" to a.stock.cliente.nombre + " - " + a.stock.cliente.sucursal, "producto" to a.stock.producto.nombre,
        "cantidad" to "${a.cantidadSolicitada}", "ubicacion" to a.stock.ubicacion, "tipo" to "${a.tipo}",
        "codProducto" to a.stock.producto.codigo, "idProducto" to "${a.stock.id}", "pallet" to a.stock.codPallet)

    /**
     * Copies the counts under the lock, so a caller can take a size before an action and then drop
     * that many entries to keep only the new ones.
     */
    private fun conteos() = synchronized(store) { store.conteos.toList() }

    @Test
    fun buscarProductosListaLasCoincidenciasYAbreElDetalle() {
        val pantalla = abrir(BuscarProductos::class.java, "usuario" to "op7")
        escribir(pantalla, R.id.txtBuscarProducto, "aceite")
        tocar(pantalla, R.id.btnBuscarProducto)
        val vista = pantalla.findViewById<ListView>(R.id.listProductosBuscar)!!
        // The result reaches the list through a Volley answer on the main looper, which esperar
        // runs; the adapter stays null until then.
        esperar { vista.adapter != null }
        val fila = fila(vista, 0)
        assertEquals(listOf("P200", "Ubicacion: p2-B3-14", "Cantidad: 240", "Lote: L-07"),
            textosDeFila(fila))
        // Tapping the row speaks its location spelled out, with p2-B3-14 as planta 2, bodega B3,
        // parcela 14. It also starts DetalleProducto with the row's id, here 2.
        fila.performClick()
        assertEquals(listOf("El producto se encuentra en la planta 2, bodega B3, parcela 14"), dicho(pantalla))
        val intent = siguiente(pantalla)!!
        assertEquals(DetalleProducto::class.java.name, intent.component!!.className)
        assertEquals(listOf("op7", "2"), listOf(intent.getStringExtra("usuario"), intent.getStringExtra("id")))
    }

    @Test
    fun buscarProductosPideUnCriterioYAvisaSiNoHayNada() {
        val pantalla = abrir(BuscarProductos::class.java, "usuario" to "op7")
        // With the field empty the toast comes at once, before any request, so it is read without
        // waiting.
        tocar(pantalla, R.id.btnBuscarProducto)
        assertEquals("Debe ingresar un criterio de búsqueda", toast())
        escribir(pantalla, R.id.txtBuscarProducto, "inexistente")
        tocar(pantalla, R.id.btnBuscarProducto)
        // An unknown term gives both the toast and a spoken message.
        esperarToast("No se encuentran estos productos")
        assertEquals(listOf("No se encuentran productos almacenados para este cliente"), dicho(pantalla))
        // Both odd answers, a PHP warning page and an object with an empty productos array, must
        // still close the progress dialog. After both, the latest toast must be Algo falló rather
        // than the not-found one left by the earlier search.
        for (cuerpo in listOf(AVISO_PHP, SIN_FILAS)) conRespuesta(cuerpo) {
            tocar(pantalla, R.id.btnBuscarProducto)
            esperarDialogoCerrado()
        }
        assertEquals("Algo falló", toast())
    }

    @Test
    fun detalleProductoMuestraSusOnceCampos() {
        val pantalla = abrir(DetalleProducto::class.java, "usuario" to "op7", "id" to "1")
        // Waits until textoClasi has text, taken as the sign that the answer has been shown.
        esperar { texto(pantalla, R.id.textoClasi).isNotEmpty() }
        val campos = listOf(R.id.textoProducto, R.id.textoCodigo, R.id.textoComercial, R.id.textoUbicacion, R.id.textoCantidad,
            R.id.textoLote, R.id.textoFechaIngreso, R.id.textoCliente, R.id.textoEnvase, R.id.textoPesoProducto, R.id.textoClasi)
        assertEquals(listOf("Harina 25kg", "P100", "CC-100", "p1-B1-01", "80", "L-01", "2026-12-01", "Agricola Sur - Talca",
            "Saco", "25", "Seco"), campos.map { texto(pantalla, it) })
        // An id the backend doesn't have gives the not-found toast.
        abrir(DetalleProducto::class.java, "usuario" to "op7", "id" to "999")
        esperarToast("No se encuentran estos productos")
        // The screen loads its data on opening, so each odd answer is met by opening it again; its
        // dialog must close either way.
        for (cuerpo in listOf(AVISO_PHP, SIN_FILAS)) conRespuesta(cuerpo) {
            abrir(DetalleProducto::class.java, "usuario" to "op7", "id" to "1")
            esperarDialogoCerrado()
        }
    }

    @Test
    fun listadoAsignacionesMuestraLasPendientesDeCadaTipo() {
        val pantalla = abrir(ListadoAsignaciones::class.java, "usuario" to "op7")
        val vista = pantalla.findViewById<ListView>(R.id.listaAsignaciones)!!
        esperar { vista.adapter != null }
        // Visits the tabs in the order transformation, pre-sale, dispatch, so the list ends on
        // dispatch for the row tapped after the loop.
        for ((boton, tipo) in listOf(R.id.btnListaTransformar to 2, R.id.btnPreVenta to 3, R.id.btnListaDespacho to 1)) {
            // Clearing the adapter makes the wait see this tab's answer instead of the rows still
            // shown from the previous tab.
            vista.adapter = null
            tocar(pantalla, boton)
            // The wait ends on rows or on the empty-list toast. Pre-sale (tipo 3) is expected to
            // have no pending rows and to show that toast.
            esperar { vista.adapter != null && (vista.adapter.count > 0 || toast() == "No hay asignaciones pendientes") }
            // The header text is indexed by tipo, so index 0 is never used: 1 is DESPACHAR, 2
            // TRANSFORMAR, 3 PRE-VENTA.
            assertEquals(listOf("", "DESPACHAR", "TRANSFORMAR", "PRE-VENTA")[tipo], texto(pantalla, R.id.textoTipoAsig))
            // The expected rows are this type's pending assignments in store order, as the store's
            // pendiente decides; row i must show assignment i's quantity.
            val pendientes = synchronized(store) { store.asignaciones.filter { it.tipo == tipo && store.pendiente(it) } }
            assertEquals(pendientes.size, vista.adapter.count)
            if (tipo == 3) assertEquals("No hay asignaciones pendientes", toast())
            for ((i, a) in pendientes.withIndex()) {
                val fila = fila(vista, i)
                assertEquals("Cantidad: ${a.cantidadSolicitada}", fila.findViewById<TextView>(R.id.txtAux3)!!.text.toString())
                val fondo = (fila.background as? ColorDrawable)?.color
                // Assignments at estado 3, the state DetalleAsignacion sets on opening, are
                // painted yellow. Any other row must have no ColorDrawable background.
                assertEquals(if (a.estado == 3) pantalla.getColor(R.color.md_yellow_100) else null, fondo)
            }
        }
        // The first pending dispatch assignment must be row 0 of the dispatch tab now showing, and
        // all ten of its extras must reach DetalleAsignacion.
        val a = synchronized(store) { store.asignaciones.first { it.tipo == 1 && store.pendiente(it) } }
        fila(vista, 0).performClick()
        val intent = siguiente(pantalla)!!
        assertEquals(DetalleAsignacion::class.java.name, intent.component!!.className)
        assertEquals(extras(a).map { it.second }, extras(a).map { intent.getStringExtra(it.first) })
    }

    @Test
    fun listadoAsignacionesNoSumaHilosAlCambiarDePestana() {
        val pantalla = abrir(ListadoAsignaciones::class.java, "usuario" to "op7")
        // hilosDeVolley first creates the app's shared queue, so its threads are in the baseline.
        // Three tab switches, each a request, must leave the count unchanged.
        val hilos = hilosDeVolley()
        for (boton in listOf(R.id.btnListaTransformar, R.id.btnPreVenta, R.id.btnListaDespacho)) tocar(pantalla, boton)
        assertEquals(hilos, hilosDeVolley())
    }

    @Test
    fun detalleAsignacionLaPoneEnRevisionYLlevaAProcesarOCancelar() {
        val a = asignacion(8)
        // Opens assignment 8, a dispatch of 60 Aceite 1L, under op7d so that this test's logs stay
        // apart.
        val pantalla = abrir(DetalleAsignacion::class.java, *extras(a, "op7d"))
        assertEquals(listOf("DESPACHAR", "60", "Aceite 1L", "Fruticola Norte - La Serena", "p2-B3-14"),
            listOf(R.id.textoTipoMov, R.id.textoCantidad, R.id.textoProducto, R.id.textoCliente, R.id.textoUbicacion)
                .map { texto(pantalla, it) })
        // Opening the detail logs the review and sets estado 3. estado is read only after the log
        // appears, since both follow the screen's request.
        esperar { "REVISA DETALLE ASIGNACIÓN ID = 8" in logs("op7d") }
        assertEquals(3, a.estado)
        for ((boton, destino) in listOf(R.id.btnAceptarAsig to ProcesarAsignacion::class.java,
                R.id.btnRechazarAsig to CancelarAsignacion::class.java)) {
            tocar(pantalla, boton)
            val intent = siguiente(pantalla)!!
            assertEquals(destino.name, intent.component!!.className)
            // ProcesarAsignacion receives every extra but idProducto; CancelarAsignacion receives
            // all ten.
            val esperados = extras(a, "op7d").toMap().filterKeys { boton == R.id.btnRechazarAsig || it != "idProducto" }
            assertEquals(esperados.values.toList(), esperados.keys.map { intent.getStringExtra(it) })
        }
        // Reopens the screen with tipo 2 and then 3 to check the same tipo-to-name mapping as the
        // list header.
        for ((tipo, nombre) in listOf("2" to "TRANSFORMAR", "3" to "PRE-VENTA")) {
            val otra = abrir(DetalleAsignacion::class.java, *extras(a, "op7d").map { if (it.first == "tipo") "tipo" to tipo else it }.toTypedArray())
            assertEquals(nombre, texto(otra, R.id.textoTipoMov))
        }
    }

    @Test
    fun procesarAsignacionCompletaLaCantidadPedida() {
        // Takes assignment 1 in full: location p1-B1-01, pallet PAL001, 40 units.
        val a = asignacion(1)
        val pantalla = abrir(ProcesarAsignacion::class.java, *extras(a, "op7p"))
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-01")
        // Clicking a field runs the screen's check of the value just written in it.
        tocar(pantalla, R.id.txtUbicacion1)
        escribir(pantalla, R.id.txtCodProd, "PAL001")
        tocar(pantalla, R.id.txtCodProd)
        escribir(pantalla, R.id.txtCantSacar, "40")
        // With the backend down, finishing only toasts Ocurrió un error: no screen starts, estado
        // stays 1 and nothing is spoken.
        sinBackend {
            tocar(pantalla, R.id.btnTerminar)
            esperarToast("Ocurrió un error")
        }
        assertEquals(listOf(null, 1), listOf(siguiente(pantalla), a.estado))
        assertEquals(listOf<String>(), dicho(pantalla))
        // Once sinBackend has brought the backend back with the same store, the same press
        // completes. The list opens, ASIGNACIÓN COMPLETADA is spoken and estado becomes 2. Only
        // one completion log may exist for assignment 1, so the failed attempt must have logged
        // nothing.
        tocar(pantalla, R.id.btnTerminar)
        assertEquals(ListadoAsignaciones::class.java.name, esperarSiguiente(pantalla)!!.component!!.className)
        assertEquals(listOf("ASIGNACIÓN COMPLETADA"), dicho(pantalla))
        esperar { a.estado == 2 }
        assertEquals(2, a.estado)
        esperar { "ASIGNACIÓN ID = 1 COMPLETADA" in logs("op7p") }
        assertEquals(listOf("ASIGNACIÓN ID = 1 COMPLETADA"), logs("op7p").filter { it.startsWith("ASIGNACIÓN ID = 1") })
    }

    @Test
    fun procesarAsignacionConOtraCantidadEnviaLoQueFalta() {
        // Processes assignment 7 with a different quantity, 10, which makes the screen ask for
        // confirmation before sending.
        val a = asignacion(7)
        val pantalla = abrir(ProcesarAsignacion::class.java, *extras(a, "op7i"))
        // The fields are not clicked, so location and code are checked only when Terminar is
        // pressed.
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-02")
        escribir(pantalla, R.id.txtCodProd, "TRF001")
        escribir(pantalla, R.id.txtCantSacar, "10")
        tocar(pantalla, R.id.btnTerminar)
        esperar { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val intent = esperarSiguiente(pantalla)!!
        assertEquals(ListadoAsignaciones::class.java.name, intent.component!!.className)
        // Confirming sets estado 2, records faltante 5, and logs a completion with differences as
        // op7i's latest entry.
        assertEquals(listOf(2, 5), listOf(a.estado, a.faltante))
        esperar { logs("op7i").any { it.startsWith("ASIGNACIÓN ID = 7") } }
        assertEquals("ASIGNACIÓN ID = 7 COMPLETADA CON DIFERENCIAS EN LAS CANTIDADES", logs("op7i").last())
    }

    @Test
    fun procesarAsignacionRechazaUbicacionCodigoYCamposVacios() {
        // Assignment 2 sits at p2-B3-14 with pallet PAL002, so scans of assignment 1's values are
        // refused.
        val pantalla = abrir(ProcesarAsignacion::class.java, *extras(asignacion(2)))
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-01")
        tocar(pantalla, R.id.txtUbicacion1)
        assertEquals("La ubicación escaneada no coinside con la de la solicitud", toast())
        // A refused scan empties its field.
        assertEquals("", texto(pantalla, R.id.txtUbicacion1))
        escribir(pantalla, R.id.txtCodProd, "PAL001")
        tocar(pantalla, R.id.txtCodProd)
        assertEquals("El código del producto no coinside con el de la asignación", toast())
        assertEquals("", texto(pantalla, R.id.txtCodProd))
        // Terminar reports one problem per press, in this order: empty location, empty quantity,
        // wrong code, wrong location.
        tocar(pantalla, R.id.btnTerminar)
        assertEquals("Debe ingresar la ubicación donde está el producto", toast())
        escribir(pantalla, R.id.txtUbicacion1, "p2-B3-14")
        tocar(pantalla, R.id.btnTerminar)
        assertEquals("Debe ingresar la cantidad de productos a sacar", toast())
        escribir(pantalla, R.id.txtCantSacar, "120")
        tocar(pantalla, R.id.btnTerminar)
        assertEquals("El código del producto no coinside con el de la asignación", toast())
        escribir(pantalla, R.id.txtCodProd, "PAL002")
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-01")
        tocar(pantalla, R.id.btnTerminar)
        assertEquals("La ubicación escaneada no coinside con la de la solicitud", toast())
        // A condition that never holds makes esperar run the looper for its full 5 s, so any late
        // request or screen start would show before the check.
        esperar { false }
        // Nothing was started, and assignment 2 is left at estado 3.
        assertEquals(listOf(null, 3), listOf(siguiente(pantalla), asignacion(2).estado))
    }

    @Test
    fun cancelarAsignacionGuardaLaCausaYLaQuitaDeLaLista() {
        val a = asignacion(5)
        val pantalla = abrir(CancelarAsignacion::class.java, *extras(a, "op7c"))
        // Without a chosen cause, the screen only toasts.
        tocar(pantalla, R.id.btnCancelar)
        assertEquals("DEBE INGRESAR LA CAUSA DE LA CANCELACIÓN DE LA ASIGNACIÓN", toast())
        // Each radio button fills txtCancelar with its cause, and radioOtro empties it for a cause
        // of the user's own.
        tocar(pantalla, R.id.radioNoStock)
        assertEquals("No hay stock del producto seleccionado", texto(pantalla, R.id.txtCancelar))
        tocar(pantalla, R.id.radioOtro)
        assertEquals("", texto(pantalla, R.id.txtCancelar))
        tocar(pantalla, R.id.radioNoSeEncuentra)
        // Cancelling with radioNoSeEncuentra sets estado 5, stores that cause as observaciones,
        // speaks Asignación cancelada and opens the list.
        tocar(pantalla, R.id.btnCancelar)
        val lista = esperarSiguiente(pantalla)!!
        assertEquals(ListadoAsignaciones::class.java.name, lista.component!!.className)
        assertEquals(listOf(5, "Producto no se encuentra en la ubicación seleccionada"), listOf(a.estado, a.observaciones))
        assertEquals(listOf("Asignación cancelada"), dicho(pantalla))
        esperar { "Producto no se encuentra en la ubicación seleccionada" in logs("op7c") }

        // Opens a fresh list under op7c to check the transformation tab after the cancel.
        val listado = abrir(ListadoAsignaciones::class.java, "usuario" to "op7c")
        tocar(listado, R.id.btnListaTransformar)
        val vista = listado.findViewById<ListView>(R.id.listaAsignaciones)!!
        // The wait needs the transformation header, an adapter and a count other than 2; after it,
        // no row may show Cantidad: 30.
        esperar { texto(listado, R.id.textoTipoAsig) == "TRANSFORMAR" && vista.adapter != null && vista.adapter.count != 2 }
        val cantidades = (0 until vista.adapter.count).map { fila(vista, it).findViewById<TextView>(R.id.txtAux3)!!.text.toString() }
        assertEquals(false, "Cantidad: 30" in cantidades)
    }

    @Test
    fun tomarInventarioPideLaUbicacionYComienzaElConteo() {
        val pantalla = abrir(TomarInventario::class.java, "usuario" to "op7t")
        // Continuar with no location only toasts.
        tocar(pantalla, R.id.btnContinuar)
        assertEquals("Debe ingresar la ubicación a inventariar", toast())
        escribir(pantalla, R.id.txtUbiInventario, "p1-B1-01")
        // With a location, Continuar opens ConteoInventario with usuario and ubicacion and logs
        // the start exactly once for op7t.
        tocar(pantalla, R.id.btnContinuar)
        val intent = siguiente(pantalla)!!
        assertEquals(ConteoInventario::class.java.name, intent.component!!.className)
        assertEquals(listOf("op7t", "p1-B1-01"), listOf(intent.getStringExtra("usuario"), intent.getStringExtra("ubicacion")))
        esperar { "COMIENZA LA TOMA DE INVENTARIO" in logs("op7t") }
        assertEquals(listOf("COMIENZA LA TOMA DE INVENTARIO"), logs("op7t"))
    }

    @Test
    fun conteoInventarioRegistraElPalletConLaCantidadDelBackend() {
        val pantalla = abrir(ConteoInventario::class.java, "usuario" to "op7", "ubicacion" to "p1-B1-01")
        val antes = conteos().size
        // The thread baseline is taken after the screen opens, so only the scan's own requests are
        // measured.
        val hilos = hilosDeVolley()
        escribir(pantalla, R.id.txtpallet, "PAL001")
        // Scanning a pallet with both switches off stores one type 1 count, using the backend's
        // quantity for the pallet (40 for PAL001). It then speaks O k and clears the field.
        tocar(pantalla, R.id.txtpallet)
        esperar { dicho(pantalla).isNotEmpty() }
        // drop(antes) keeps only the counts added by this scan, and single fails if there are none
        // or several.
        val conteo = conteos().drop(antes).single()
        assertEquals(listOf("Harina 25kg", "P100", "40", "op7", "p1-B1-01", "PAL001", "1"), listOf(conteo.producto,
            conteo.codigo, "${conteo.cantidad}", conteo.usuario, conteo.ubicacion, conteo.pallet, "${conteo.tipo}"))
        assertEquals(listOf("O k"), dicho(pantalla))
        assertEquals("", texto(pantalla, R.id.txtpallet))
        assertEquals(hilos, hilosDeVolley())
    }

    @Test
    fun conteoInventarioConCantidadEscritaPorProductoYCodigosDesconocidos() {
        val pantalla = abrir(ConteoInventario::class.java, "usuario" to "op7", "ubicacion" to "p2-B3-14")
        val antes = conteos().size
        // With switchCantidad on, the quantity must be typed: a scan without it only toasts and
        // stores nothing.
        tocar(pantalla, R.id.switchCantidad)
        escribir(pantalla, R.id.txtpallet, "PAL002")
        tocar(pantalla, R.id.txtpallet)
        esperarToast("Debe ingresar la cantidad de productos dentro del pallet")
        assertEquals(antes, conteos().size)
        escribir(pantalla, R.id.txtCantidad, "33")
        // btnGuardar sends the typed 33 for PAL002 as a type 1 count.
        tocar(pantalla, R.id.btnGuardar)
        esperar { conteos().size > antes }
        assertEquals(listOf(33, "PAL002", 1), conteos().last().let { listOf(it.cantidad, it.pallet, it.tipo) })

        // Turns switchCantidad off again and switchProducto on, so counting goes by product code.
        // The result is a type 2 count with an empty pallet and the code's total stock as
        // quantity.
        tocar(pantalla, R.id.switchCantidad)
        tocar(pantalla, R.id.switchProducto)
        escribir(pantalla, R.id.txtCodProducto, "P300")
        tocar(pantalla, R.id.txtCodProducto)
        esperar { conteos().size > antes + 1 }
        // The expected quantity adds up every stock row of P300 in the store, whatever its
        // location.
        val total = synchronized(store) { store.stock.filter { it.producto.codigo == "P300" }.sumOf { it.cantidad } }
        assertEquals(listOf("P300", total, "", 2), conteos().last().let { listOf(it.codigo, it.cantidad, it.pallet, it.tipo) })

        // An unknown code only toasts and must add no Volley threads.
        val hilos = hilosDeVolley()
        escribir(pantalla, R.id.txtCodProducto, "P999")
        tocar(pantalla, R.id.txtCodProducto)
        esperarToast("Producto no encontrado")
        assertEquals(hilos, hilosDeVolley())
    }
}
