/*
 * Drives the goods-in screens as user op5. Ingreso picks a tipoIngreso, and ListaClientes searches
 * the backend's clients and opens the matching entry screen. NuevoPallet, NuevoProducto and
 * ProductoTransformacion check scanned values against the backend before storing stock. The tests
 * check toasts, speech, started intents, logs and the rows that land in the store. The store is
 * shared by the whole class, so each test that stores stock uses its own lot (L-50, L-51, L-60,
 * L-70) and finds its row by pallet and lot, or by lot alone.
 */
package com.elrono.nta_elrono

import android.content.DialogInterface
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.elrono.nta_elrono.ingresos.GuiaDespacho
import com.elrono.nta_elrono.ingresos.Ingreso
import com.elrono.nta_elrono.ingresos.ListaClientes
import com.elrono.nta_elrono.ingresos.NuevoPallet
import com.elrono.nta_elrono.ingresos.NuevoProducto
import com.elrono.nta_elrono.ingresos.ProductoTransformacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Goods in: Ingreso, ListaClientes, NuevoPallet, NuevoProducto, ProductoTransformacion, GuiaDespacho. */
class IngresoTest : AppTest() {
    /**
     * Holds the extras ListaClientes passes for client 1, used to open the entry screens directly.
     */
    private val empresa = arrayOf("usuario" to "op5", "id" to "1", "empresa" to "Agricola Sur", "sucursal" to "Talca")

    /**
     * Keeps only the rows with this pallet and lot. Each test's lot is its own, so rows stored
     * earlier with the same pallet are left out.
     */
    private fun stockDe(codPallet: String, lote: String) = synchronized(store) {
        store.stock.filter { it.codPallet == codPallet && it.lote == lote }
    }

    /**
     * Waits for the confirmation dialog, then presses its positive button.
     */
    private fun alertaSi() {
        esperar { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** A scanned value that the backend doesn't know gives its toast and is cleared. */
    private fun escanearRechazado(pantalla: android.app.Activity, campo: Int, valor: String, aviso: String) {
        escribir(pantalla, campo, valor)
        tocar(pantalla, campo)
        esperarToast(aviso)
        assertEquals("", texto(pantalla, campo))
    }

    @Test
    fun ingresoAbreLaListaDeClientesConSuTipoYVuelveAlMenu() {
        val ingreso = abrir(Ingreso::class.java, "usuario" to "op5")
        // Each button opens ListaClientes with its own tipoIngreso: new pallet 1, new product 2,
        // transformation 3.
        for ((boton, tipo) in listOf(R.id.btnNewPallet to "1", R.id.btnIngresarNew to "2", R.id.btnIngresarTrans to "3")) {
            tocar(ingreso, boton)
            val intent = siguiente(ingreso)!!
            assertEquals(ListaClientes::class.java.name, intent.component!!.className)
            assertEquals(tipo, intent.getStringExtra("tipoIngreso"))
            assertEquals("op5", intent.getStringExtra("usuario"))
        }
        // Back reopens MainActivity with usuario rather than only finishing.
        ingreso.onBackPressed()
        val menu = siguiente(ingreso)!!
        assertEquals(MainActivity::class.java.name, menu.component!!.className)
        assertEquals("op5", menu.getStringExtra("usuario"))
    }

    @Test
    fun listaClientesListaBuscaYAbreElIngresoDeSuTipo() {
        // Each case gives a tipoIngreso, a search term and the screen a tapped client must open;
        // an empty term lists every client the type allows.
        val casos = listOf(Triple("1", "", NuevoPallet::class.java), Triple("2", "norte", NuevoProducto::class.java),
            Triple("3", "", ProductoTransformacion::class.java), Triple("3", "andinos", ProductoTransformacion::class.java))
        // Expected row counts: 4 clients for tipo 1, one matching norte, 2 transformation clients
        // for tipo 3, and one of those matching andinos.
        val esperadas = listOf(4, 1, 2, 1)
        for ((i, caso) in casos.withIndex()) {
            val (tipo, buscar, destino) = caso
            val lista = abrir(ListaClientes::class.java, "usuario" to "op5", "tipoIngreso" to tipo)
            escribir(lista, R.id.txtBuscarCliente, buscar)
            tocar(lista, R.id.btnBuscar)
            val vista = lista.findViewById<ListView>(R.id.listaEmpresas)!!
            esperar { vista.adapter != null }
            assertEquals(esperadas[i], vista.adapter.count)
            // Taps the last row, which must be the last matching client in store order.
            fila(vista, esperadas[i] - 1).performClick()
            val intent = siguiente(lista)!!
            assertEquals(destino.name, intent.component!!.className)
            // Tipo 3 lists only clients with transformacion set. The term matches the name
            // ignoring case, and the empty term matches every name.
            val ultima = synchronized(store) { store.empresas.filter { tipo != "3" || it.transformacion } }
                .filter { it.nombre.contains(buscar, true) }.last()
            assertEquals("${ultima.id}", intent.getStringExtra("id"))
            assertEquals(ultima.nombre, intent.getStringExtra("empresa"))
            assertEquals(ultima.sucursal, intent.getStringExtra("sucursal"))
            assertEquals("op5", intent.getStringExtra("usuario"))
        }
        // For tipos 1 and 3, after a first listing, an unknown name toasts that there are no
        // records. A warning page or an empty array must still close the dialog.
        for (tipo in listOf("1", "3")) {
            val lista = abrir(ListaClientes::class.java, "usuario" to "op5", "tipoIngreso" to tipo)
            val vista = lista.findViewById<ListView>(R.id.listaEmpresas)!!
            tocar(lista, R.id.btnBuscar)
            esperar { vista.adapter != null }
            // The baseline follows the first search, so the shared queue already exists.
            val hilos = hilosDeVolley()
            escribir(lista, R.id.txtBuscarCliente, "sin cliente")
            tocar(lista, R.id.btnBuscar)
            esperarToast("No hay registros en la base de datos")
            for (cuerpo in listOf(AVISO_PHP, SIN_FILAS)) conRespuesta(cuerpo) {
                tocar(lista, R.id.btnBuscar)
                esperarDialogoCerrado()
            }
            assertEquals(hilos, hilosDeVolley())
        }
    }

    @Test
    fun nuevoPalletGuardaElPalletEnElBackend() {
        val pantalla = abrir(NuevoPallet::class.java, *empresa)
        val hilos = hilosDeVolley()
        // Fills guía and pallet; the pallet scan then fills product Harina 25kg, quantity 40 and
        // code P100 from the backend.
        escribir(pantalla, R.id.txtNumGuia, "G-100")
        escribir(pantalla, R.id.txtCodPallet, "PAL001")
        tocar(pantalla, R.id.txtCodPallet)
        esperar { texto(pantalla, R.id.textoProducto).isNotEmpty() }
        assertEquals(listOf("Harina 25kg", "40", "P100"),
            listOf(R.id.textoProducto, R.id.textoCantidad, R.id.textoCodProd).map { texto(pantalla, it) })
        escribir(pantalla, R.id.txtLote1, "L-50")
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-02")
        // Clicking the location validates it before Almacenar is pressed.
        tocar(pantalla, R.id.txtUbicacion1)
        tocar(pantalla, R.id.btnAlmacenar1)
        esperar { stockDe("PAL001", "L-50").isNotEmpty() }
        val fila = stockDe("PAL001", "L-50").single()
        // The stored row belongs to client 1, at p1-B1-02, with the pallet's 40 units and guide
        // G-100.
        assertEquals(listOf("1", "p1-B1-02", "40", "G-100"), listOf("${fila.cliente.id}", fila.ubicacion, "${fila.cantidad}", fila.numGuia))
        esperar { dicho(pantalla).isNotEmpty() }
        assertEquals(listOf("Pálet registrado"), dicho(pantalla))
        // After storing, the guide stays while pallet, lot and location are cleared.
        assertEquals(listOf("G-100", "", "", ""),
            listOf(R.id.txtNumGuia, R.id.txtCodPallet, R.id.txtLote1, R.id.txtUbicacion1).map { texto(pantalla, it) })
        // The whole save must add no Volley threads.
        assertEquals(hilos, hilosDeVolley())
    }

    @Test
    fun nuevoPalletCompruebaPalletUbicacionCamposYSwitches() {
        val pantalla = abrir(NuevoPallet::class.java, *empresa)
        // Unknown pallets and locations are refused and cleared.
        escanearRechazado(pantalla, R.id.txtCodPallet, "NOEXISTE", "Pallet no encontrado")
        escanearRechazado(pantalla, R.id.txtUbicacion1, "p9-X-99", "La ubicación seleccionada no se encuentra registrada")

        // Each Almacenar press reports the first empty field, in the order guía, pallet, lote,
        // ubicación. The loop then fills that field, and the location gets a registered one.
        val pasos = listOf(R.id.txtNumGuia to "Debe ingresar el N° de la guía para continuar",
            R.id.txtCodPallet to "Debe ingresar el código del pallet para continuar",
            R.id.txtLote1 to "Debe ingresar el lote del pallet para continuar",
            R.id.txtUbicacion1 to "Debe ingresar la ubicación del pallet para continuar")
        for ((campo, mensaje) in pasos) {
            tocar(pantalla, R.id.btnAlmacenar1)
            assertEquals(mensaje, toast())
            escribir(pantalla, campo, if (campo == R.id.txtUbicacion1) "p1-B1-01" else "X-1")
        }
        // With all fields filled, a pallet that was typed but never scanned must still be
        // validated.
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe validar el código del pallet para continuar", toast())
        // With switchCantidad on, the demand for the quantity takes the place of the validation
        // message. With switchCantPallet on as well, the screen asks for the number of pallets.
        tocar(pantalla, R.id.switchCantidad)
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe ingresar la cantidad de productos dentro del pallet", toast())
        escribir(pantalla, R.id.txtCantidad, "12")
        tocar(pantalla, R.id.switchCantPallet)
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe ingresar la cantidad de pallet que desea insertar", toast())

        // TRF001 is a transformation pallet, so scanning it here asks for confirmation; yes
        // returns to Ingreso and logs the attempt.
        escribir(pantalla, R.id.txtCodPallet, "TRF001")
        tocar(pantalla, R.id.txtCodPallet)
        alertaSi()
        val intent = esperarSiguiente(pantalla)!!
        assertEquals(Ingreso::class.java.name, intent.component!!.className)
        esperar { "Intenta ingresar un producto transformado como producto normal" in logs("op5") }
    }

    @Test
    fun nuevoPalletConCantidadYPalletsEscritosGuardaEsasCantidades() {
        val pantalla = abrir(NuevoPallet::class.java, *empresa)
        // The pallet is typed and not scanned, and with switchCantidad on no validation is asked
        // for.
        listOf(R.id.txtNumGuia to "G-7", R.id.txtCodPallet to "PAL002", R.id.txtLote1 to "L-51",
            R.id.txtUbicacion1 to "p2-B3-14").forEach { escribir(pantalla, it.first, it.second) }
        tocar(pantalla, R.id.switchCantidad)
        escribir(pantalla, R.id.txtCantidad, "100")
        tocar(pantalla, R.id.switchCantPallet)
        escribir(pantalla, R.id.txtCantPallet, "3")
        tocar(pantalla, R.id.btnAlmacenar1)
        esperar { stockDe("PAL002", "L-51").isNotEmpty() }
        // The stored quantity is the per-pallet quantity times the pallets, 100 × 3 = 300, and
        // pallets is 3.
        assertEquals(listOf(300, 3), stockDe("PAL002", "L-51").single().let { listOf(it.cantidad, it.pallets) })
    }

    @Test
    fun nuevoProductoBuscaElProductoYLoGuarda() {
        val pantalla = abrir(NuevoProducto::class.java, *empresa)
        val hilos = hilosDeVolley()
        // The client header joins empresa and sucursal.
        assertEquals("Cliente: Agricola Sur - Talca", texto(pantalla, R.id.txtCliente))
        escribir(pantalla, R.id.txtCodigo, "P300")
        // Clicking the code looks up P300 and fills five product fields.
        tocar(pantalla, R.id.txtCodigo)
        esperar { texto(pantalla, R.id.textoProducto).isNotEmpty() }
        assertEquals(listOf("Pulpa de fruta", "CC-300", "Congelado", "Bidon", "12Kg"),
            listOf(R.id.textoProducto, R.id.textoCodComercial, R.id.textoClasificacion1, R.id.textoTipoEnvase,
                R.id.textoPesoProducto).map { texto(pantalla, it) })
        escribir(pantalla, R.id.txtLote1, "L-60")
        escribir(pantalla, R.id.txtCantidad, "25")
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-01")
        tocar(pantalla, R.id.txtUbicacion1)
        tocar(pantalla, R.id.btnAlmacenar1)
        // Storing toasts, saves a row for client 1 with lot L-60, logs the entry and clears the
        // code.
        esperarToast("Producto almacenado")
        val fila = synchronized(store) { store.stock.single { it.lote == "L-60" } }
        assertEquals(listOf("P300", "1", "p1-B1-01", "25"),
            listOf(fila.producto.codigo, "${fila.cliente.id}", fila.ubicacion, "${fila.cantidad}"))
        esperar { "PRODUCTOS INGRESADOS A LA BODEGA" in logs("op5") }
        assertEquals("", texto(pantalla, R.id.txtCodigo))
        assertEquals(hilos, hilosDeVolley())
    }

    @Test
    fun nuevoProductoPideSusCamposEnOrdenYAvisaCodigosUbicacionesYRechazos() {
        val pantalla = abrir(NuevoProducto::class.java, *empresa)
        // Each press reports the first empty field in the order código, lote, cantidad, ubicación.
        // The loop fills the code with P100 and the rest with 5.
        val pasos = listOf(R.id.txtCodigo to "Debe ingresar el código del producto",
            R.id.txtLote1 to "Debe ingresar el lote del producto", R.id.txtCantidad to "Debe ingresar cantidad del producto",
            R.id.txtUbicacion1 to "Debe ingresar la ubicación del producto")
        for ((campo, mensaje) in pasos) {
            tocar(pantalla, R.id.btnAlmacenar1)
            assertEquals(mensaje, toast())
            escribir(pantalla, campo, if (campo == R.id.txtCodigo) "P100" else "5")
        }
        tocar(pantalla, R.id.btnAlmacenar1)
        // A typed code must still be validated by clicking it.
        assertEquals("Debe validar el código del producto para continuar", toast())
        tocar(pantalla, R.id.txtCodigo)
        esperar { texto(pantalla, R.id.textoProducto).isNotEmpty() }
        // The location "5" is not registered: the backend refuses to store.
        tocar(pantalla, R.id.btnAlmacenar1)
        esperarToast("No se pudo guardar el producto")
        // Rewriting the fields, the code included, requires validating the code again, even though
        // P100 had been validated.
        listOf(R.id.txtCodigo to "P200", R.id.txtLote1 to "L-61", R.id.txtCantidad to "4", R.id.txtUbicacion1 to "p1-B1-01")
            .forEach { escribir(pantalla, it.first, it.second) }
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe validar el código del producto para continuar", toast())

        // Unknown locations and codes are refused with their own toasts and cleared.
        escanearRechazado(pantalla, R.id.txtUbicacion1, "p7-Z-00", "No se encuentra registrada esta ubicacion")
        escanearRechazado(pantalla, R.id.txtCodigo, "P999", "No se encuentra registrado este producto")
    }

    @Test
    fun productoTransformacionGuardaSoloPalletsDeTransformacion() {
        // Opens the screen for client 3, Conservas del Valle - Rancagua.
        val pantalla = abrir(ProductoTransformacion::class.java, "usuario" to "op5", "id" to "3",
            "empresa" to "Conservas del Valle", "sucursal" to "Rancagua")
        val hilos = hilosDeVolley()
        // Scanning TRF001 fills product Pulpa de fruta, 30 units and code P300.
        escribir(pantalla, R.id.txtPallet, "TRF001")
        tocar(pantalla, R.id.txtPallet)
        esperar { texto(pantalla, R.id.textoProducto).isNotEmpty() }
        assertEquals(listOf("Pulpa de fruta", "30", "P300"),
            listOf(R.id.textoProducto, R.id.textoCantidad, R.id.textoCodProd).map { texto(pantalla, it) })
        tocar(pantalla, R.id.btnAlmacenar1)
        // Without a lote, and then without an ubicación, the press only toasts. The location is
        // never scanned here and the pallet is still stored.
        assertEquals("Debe ingresar el lote del pallet para continuar", toast())
        escribir(pantalla, R.id.txtLote1, "L-70")
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe ingresar la ubicacion del pallet para continuar", toast())
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-02")
        tocar(pantalla, R.id.btnAlmacenar1)
        esperar { stockDe("TRF001", "L-70").isNotEmpty() }
        // The stored quantity is the pallet's 30.
        assertEquals(30, stockDe("TRF001", "L-70").single().cantidad)
        esperar { dicho(pantalla).isNotEmpty() }
        assertEquals(listOf("Pálet registrado"), dicho(pantalla))
        assertEquals(hilos, hilosDeVolley())
        // Typing PAL001 over the validated TRF001 requires validation again.
        listOf(R.id.txtPallet to "PAL001", R.id.txtLote1 to "L-71", R.id.txtUbicacion1 to "p1-B1-02")
            .forEach { escribir(pantalla, it.first, it.second) }
        tocar(pantalla, R.id.btnAlmacenar1)
        assertEquals("Debe validar el código del pallet para continuar", toast())

        escanearRechazado(pantalla, R.id.txtPallet, "NOEXISTE", "Pallet no encontrado")
        // PAL001 is a normal pallet, so scanning it here asks for confirmation, and yes returns to
        // Ingreso.
        escribir(pantalla, R.id.txtPallet, "PAL001")
        tocar(pantalla, R.id.txtPallet)
        alertaSi()
        assertEquals(Ingreso::class.java.name, esperarSiguiente(pantalla)!!.component!!.className)
    }

    @Test
    fun guiaDespachoAbreConSusDatos() {
        val guia = abrir(GuiaDespacho::class.java, *empresa)
        // The four extras land in the screen's public fields.
        assertEquals(listOf("op5", "1", "Agricola Sur", "Talca"),
            listOf(guia.usuario, guia.id_empresa, guia.nombreEmpresa, guia.sucursal_empresa))
        // Opening the guide starts no other screen.
        assertNull(siguiente(guia))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // getActivityInfo throws NameNotFoundException when GuiaDespacho is not declared in the
        // manifest, so this call checks that declaration.
        app.packageManager.getActivityInfo(android.content.ComponentName(app, GuiaDespacho::class.java), 0)
    }
}
