/*
 * Drives the goods-out screens one at a time through their intents and views. It checks the extras
 * each screen passes on, the texts and toasts each shows, the list dicho returns, and the stock
 * counts held in the shared store after each action. Several tests take units out of stock rows 2
 * and 3. Checks on those rows therefore compare against the count read during the test, not a
 * fixed number. salidaDe loads a SalidaClientes screen, and escanear then feeds it a location and
 * a code in the order the screen checks them.
 */
package com.elrono.nta_elrono

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.elrono.nta_elrono.salidas.ListaClientesSalida
import com.elrono.nta_elrono.salidas.ListaProductos
import com.elrono.nta_elrono.salidas.Salida
import com.elrono.nta_elrono.salidas.SalidaClientes
import com.elrono.nta_elrono.salidas.SalidaTransform
import org.junit.Assert.assertEquals
import org.junit.Test

/** Goods out: Salida, ListaClientesSalida, ListaProductos, SalidaClientes, SalidaTransform. */
class SalidaTest : AppTest() {

    /**
     * Locks store as the backend does while answering a request, so a count is not read in the
     * middle of an update. single throws unless exactly one stock row has the id.
     */
    private fun stock(id: Int) = synchronized(store) { store.stock.single { it.id == id } }

    /**
     * Waits for textoCodigo to fill, which marks that the product's details have arrived, so
     * callers can compare the screen's fields at once.
     */
    private fun salidaDe(id: Int, tipoSalida: String): SalidaClientes {
        val pantalla = abrir(SalidaClientes::class.java, "usuario" to "op6", "tipoSalida" to tipoSalida, "id" to "$id")
        esperar { texto(pantalla, R.id.textoCodigo).isNotEmpty() }
        return pantalla
    }

    /**
     * Each value is followed by a tap on its field, and the tap is what makes the screen check it.
     * A wrong location is cleared from txtUbicacion1 and answered with a message, as the
     * wrong-location test shows.
     */
    private fun escanear(pantalla: SalidaClientes, ubicacion: String, codigo: String) {
        escribir(pantalla, R.id.txtUbicacion1, ubicacion)
        tocar(pantalla, R.id.txtUbicacion1)
        escribir(pantalla, R.id.txtCodigo, codigo)
        tocar(pantalla, R.id.txtCodigo)
    }

    @Test
    fun salidaAbreLaListaDeClientesConSuTipoYVuelveAlMenu() {
        val salida = abrir(Salida::class.java, "usuario" to "op6")
        // Despacho maps to tipoSalida 1 and Transformacion to 2. Both buttons lead to the same
        // client list, which receives the type as an extra.
        for ((boton, tipo) in listOf(R.id.btnDespacho to "1", R.id.btnTransformacion to "2")) {
            tocar(salida, boton)
            val intent = siguiente(salida)!!
            assertEquals(ListaClientesSalida::class.java.name, intent.component!!.className)
            assertEquals(listOf("op6", tipo), listOf(intent.getStringExtra("usuario"), intent.getStringExtra("tipoSalida")))
        }
        // Back from the goods-out menu returns to MainActivity.
        salida.onBackPressed()
        assertEquals(MainActivity::class.java.name, siguiente(salida)!!.component!!.className)
    }

    @Test
    fun listaClientesSalidaListaBuscaYAbreLosProductosDelCliente() {
        val lista = abrir(ListaClientesSalida::class.java, "usuario" to "op6", "tipoSalida" to "1")
        val vista = lista.findViewById<ListView>(R.id.listaClientesSalida)!!
        // With an empty search box and tipoSalida 1, the search gives four rows.
        tocar(lista, R.id.btnBuscar2)
        esperar { vista.adapter != null }
        assertEquals(4, vista.adapter.count)
        // The filter ignores case, so "valle" leaves one row, Conservas del Valle.
        escribir(lista, R.id.txtBuscarCliente2, "valle")
        tocar(lista, R.id.btnBuscar2)
        esperar { vista.adapter.count == 1 }
        // Tapping the row passes the client's id, name and branch on to ListaProductos, together
        // with the user and tipoSalida.
        fila(vista, 0).performClick()
        val intent = siguiente(lista)!!
        assertEquals(ListaProductos::class.java.name, intent.component!!.className)
        assertEquals(listOf("op6", "3", "Conservas del Valle", "Rancagua", "1"),
            listOf("usuario", "id", "empresa", "sucursal", "tipoSalida").map { intent.getStringExtra(it) })

        // A filter that matches nothing gives both a toast and a dicho message, and empties the
        // search box for the next try.
        escribir(lista, R.id.txtBuscarCliente2, "nadie")
        tocar(lista, R.id.btnBuscar2)
        esperarToast("No hay registros en la base de datos")
        assertEquals(listOf("Cliente no encontrado"), dicho(lista))
        assertEquals("", texto(lista, R.id.txtBuscarCliente2))
        // With AVISO_PHP or SIN_FILAS served as the reply, the search must still end with its
        // dialog closed.
        for (cuerpo in listOf(AVISO_PHP, SIN_FILAS)) conRespuesta(cuerpo) {
            tocar(lista, R.id.btnBuscar2)
            esperarDialogoCerrado()
        }
    }

    @Test
    fun listaProductosMuestraElStockDelClienteYLlevaASuUbicacion() {
        val lista = abrir(ListaProductos::class.java, "usuario" to "op6", "id" to "2", "empresa" to "Fruticola Norte",
            "sucursal" to "La Serena", "tipoSalida" to "2")
        val vista = lista.findViewById<ListView>(R.id.listaProductos)!!
        esperar { vista.adapter != null }
        // Counts are read from the store because another test takes units out of stock row 2.
        val fila = fila(vista, 0)
        val s = stock(2)
        assertEquals(listOf("P200", "Ubicacion: p2-B3-14", "Cantidad: ${s.cantidad}", "Lote: L-07"),
            textosDeFila(fila))
        // The location code is spelled out: p2-B3-14 becomes planta 2, bodega B3, parcela 14.
        fila.performClick()
        assertEquals(listOf("Diríjase a la planta 2, bodega B3, parcela 14"), dicho(lista))
        val intent = siguiente(lista)!!
        assertEquals(SalidaClientes::class.java.name, intent.component!!.className)
        assertEquals(listOf("op6", "2", "2"), listOf("usuario", "tipoSalida", "id").map { intent.getStringExtra(it) })
        // Going back hands tipoSalida 2 to the previous screen, so the kind of goods-out chosen is
        // kept.
        lista.onBackPressed()
        assertEquals("2", siguiente(lista)!!.getStringExtra("tipoSalida"))

        // Client 4's product list comes back empty, so the screen shows a toast and leaves for
        // Salida by itself, with no tap.
        val vacia = abrir(ListaProductos::class.java, "usuario" to "op6", "id" to "4", "empresa" to "Jugos Andinos",
            "sucursal" to "Curico", "tipoSalida" to "1")
        val salida = esperarSiguiente(vacia)!!
        assertEquals("No se encuentran productos almacenados para este cliente", toast())
        assertEquals(Salida::class.java.name, salida.component!!.className)
        // Opening the screen with either of these replies must still close its loading dialog.
        for (cuerpo in listOf(AVISO_PHP, SIN_FILAS)) conRespuesta(cuerpo) {
            abrir(ListaProductos::class.java, "usuario" to "op6", "id" to "2", "empresa" to "Fruticola Norte",
                "sucursal" to "La Serena", "tipoSalida" to "1")
            esperarDialogoCerrado()
        }
    }

    @Test
    fun salidaClientesDespachaUnidadesYRebajaElStock() {
        val pantalla = salidaDe(2, "1")
        val antes = stock(2).cantidad
        // Type 1 is labelled DESPACHAR, and the amount box starts at the row's whole count.
        assertEquals(listOf("DESPACHAR", "P200", "Aceite 1L", "$antes", "p2-B3-14", "$antes"),
            listOf(R.id.textoTipoSalida, R.id.textoCodigo, R.id.textoProducto, R.id.textoCantidad, R.id.textoUbicacion,
                R.id.txtCantidad).map { texto(pantalla, it) })
        // After a matching scan, 40 units are dispatched; for example, a row holding 240 drops to
        // 200.
        escanear(pantalla, "p2-B3-14", "P200")
        escribir(pantalla, R.id.txtCantidad, "40")
        tocar(pantalla, R.id.btnDespachar)
        esperarToast("Producto listo para ser despachado")
        assertEquals(antes - 40, stock(2).cantidad)
        assertEquals(listOf("Busque el producto solicitado", "Seleccione la cantidad a retirar",
            "Producto listo para ser despachado"), dicho(pantalla))
        // After the confirmation, the code and location fields are emptied for the next item.
        assertEquals(listOf("", ""), listOf(R.id.txtCodigo, R.id.txtUbicacion1).map { texto(pantalla, it) })
        // Back carries tipoSalida 1 to the previous screen.
        pantalla.onBackPressed()
        assertEquals("1", siguiente(pantalla)!!.getStringExtra("tipoSalida"))
    }

    @Test
    fun salidaClientesCompruebaUbicacionCodigoCamposYStock() {
        val pantalla = salidaDe(3, "1")
        // A wrong location and a wrong code each get a message, and the bad location is removed
        // from its field.
        escanear(pantalla, "p9-Z-01", "OTRO")
        assertEquals("", texto(pantalla, R.id.txtUbicacion1))
        assertEquals(listOf("Ubicación incorrecta", "Código incorrecto"), dicho(pantalla))
        escribir(pantalla, R.id.txtCodigo, "")
        // The button checks empty fields in this order: code, location, quantity. Each pass fills
        // the field just reported, so the next tap reaches the next check.
        val pasos = listOf(R.id.txtCodigo to "Debe ingresar el código del producto a retirar",
            R.id.txtUbicacion1 to "Debe ingresar una ubicación", R.id.txtCantidad to "Debe ingresar la cantidad a despachar")
        escribir(pantalla, R.id.txtCantidad, "")
        for ((campo, mensaje) in pasos) {
            tocar(pantalla, R.id.btnDespachar)
            assertEquals(mensaje, toast())
            // Values written without a tap skip the field checks, so "x" stays in place for the
            // button's own comparisons. The quantity is set one above stock so that the stock
            // check comes next.
            escribir(pantalla, campo, if (campo == R.id.txtCantidad) "${stock(3).cantidad + 1}" else "x")
        }
        // For an amount over stock, the toast and the dicho text use different wording.
        tocar(pantalla, R.id.btnDespachar)
        assertEquals("La cantidad solicitada es mayor al stock actual en esta ubicación", toast())
        assertEquals("La cantidad solicitada es mayor al stock actual", dicho(pantalla).last())
        val antes = stock(3).cantidad
        // With a valid amount, the button next compares the location field with the row's p1-B1-02
        // and names both in the toast.
        escribir(pantalla, R.id.txtCantidad, "1")
        tocar(pantalla, R.id.btnDespachar)
        assertEquals("x no es igaul a p1-B1-02", toast())
        // Once the location matches, the code "x" is the remaining mismatch.
        escribir(pantalla, R.id.txtUbicacion1, "p1-B1-02")
        tocar(pantalla, R.id.btnDespachar)
        assertEquals("El código del producto no corresponde con el seleccionado", toast())
        // The condition never holds, so esperar runs out its whole wait. Any request sent by
        // mistake then has time to reach the store before the count is compared.
        esperar { false }
        assertEquals(antes, stock(3).cantidad)
    }

    @Test
    fun salidaClientesLlevaUnidadesATransformacion() {
        // Type 2 labels the screen TRANSFORMACIÓN. After a take of 10 units, the screen goes
        // straight back to the client list with tipoSalida 2.
        val pantalla = salidaDe(3, "2")
        assertEquals("TRANSFORMACIÓN", texto(pantalla, R.id.textoTipoSalida))
        val antes = stock(3).cantidad
        escanear(pantalla, "p1-B1-02", "TRF001")
        escribir(pantalla, R.id.txtCantidad, "10")
        tocar(pantalla, R.id.btnDespachar)
        val intent = esperarSiguiente(pantalla)!!
        assertEquals(ListaClientesSalida::class.java.name, intent.component!!.className)
        assertEquals("2", intent.getStringExtra("tipoSalida"))
        // For example, 30 units become 20.
        assertEquals(antes - 10, stock(3).cantidad)
    }

    @Test
    fun salidaPorPalletSoloSiAlcanzanLosPallets() {
        // Order matters. The transformation pass runs first and takes one of the row's pallets.
        // The dispatch pass then finds one left, is refused two, and takes the last one.
        for ((tipo, pedidos) in listOf("2" to listOf("1"), "1" to listOf("2", "1"))) {
            val pantalla = salidaDe(1, tipo)
            // The dispatch pass scans the product code, and the transformation pass scans the
            // pallet code.
            escanear(pantalla, "p1-B1-01", if (tipo == "1") "P100" else "PAL001")
            tocar(pantalla, R.id.switchPallet)
            // Turning the switch on must make txtCantPallet visible before a pallet count is
            // typed.
            assertEquals(View.VISIBLE, pantalla.findViewById<View>(R.id.txtCantPallet)!!.visibility)
            for (pedido in pedidos) {
                escribir(pantalla, R.id.txtCantPallet, pedido)
                tocar(pantalla, R.id.btnDespachar)
                // Asking for 2 pallets when 1 remains is refused: the box turns red and the store
                // keeps its pallet.
                if (pedido == "2") {
                    esperarToast("La cantidad solicitada es mayor al stock en esta ubicación")
                    assertEquals(pantalla.getColor(R.color.md_red_400),
                        (pantalla.findViewById<View>(R.id.txtCantPallet)!!.background as ColorDrawable).color)
                    assertEquals(1, stock(1).pallets)
                }
            }
            if (tipo == "2") {
                esperarToast("Producto listo para ser llevado a transformación")
                // Taking one pallet of 40 units leaves 1 pallet and 40 units: 2 − 1 = 1, and 80 −
                // 1 × 40 = 40.
                assertEquals(listOf(1, 40), listOf(stock(1).pallets, stock(1).cantidad))
                // The log line arrives apart from the toast, so it is awaited before the last line
                // containing PALLET is compared.
                esperar { logs("op6").any { it.endsWith("PALLET A TRANSFORMACIÓN") } }
                assertEquals("PORODUCTO ID: 1 LISTO PARA LLEVAR 1 PALLET A TRANSFORMACIÓN", logs("op6").last { "PALLET" in it })
            } else {
                // Taking the last pallet empties both the row's pallets and its units.
                esperar { stock(1).pallets == 0 }
                assertEquals(listOf(0, 0), listOf(stock(1).pallets, stock(1).cantidad))
            }
        }
    }

    @Test
    fun salidaTransformMuestraElProducto() {
        // SalidaTransform loads the product by stock id and shows its code, name and live count.
        val pantalla = abrir(SalidaTransform::class.java, "usuario" to "op6", "id" to "2")
        esperar { texto(pantalla, R.id.textoCodigo).isNotEmpty() }
        assertEquals(listOf("P200", "Aceite 1L", "${stock(2).cantidad}"),
            listOf(R.id.textoCodigo, R.id.textoProducto, R.id.textoCantidad).map { texto(pantalla, it) })
    }
}
