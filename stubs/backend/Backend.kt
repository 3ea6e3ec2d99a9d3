// Stand-in for the app's PHP backend, which can't be had here: a small working HTTP server on the JDK's own
// sockets that answers every call of the app (Name.php?params, HTTP GET) from its own in-memory store
// with seed data, so that what one call writes the next one reads.
// Alone: mvn -q test-compile exec:java   (listens on 127.0.0.1:8765, the port of R.string.url)
package com.elrono.stubs.backend

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

class Usuario(val user: String, val pass: String, val tipoUsuario: String)
class Empresa(val id: Int, val nombre: String, val sucursal: String, val transformacion: Boolean)
class Producto(val codigo: String, val codComercial: String, val nombre: String, val clasificacion: String,
               val tipoEnvase: String, val peso: String)
class Pallet(val id: Int, val codigo: String, val producto: String, val cantidad: Int, val transformacion: Boolean)
class Stock(val id: Int, val producto: Producto, val cliente: Empresa, val ubicacion: String, val lote: String,
            var cantidad: Int, var pallets: Int, val porPallet: Int, val codPallet: String, val fechaIngreso: String,
            val numGuia: String = "")
class Asignacion(val id: Int, val tipo: Int, var estado: Int, val stock: Stock, val cantidadSolicitada: Int,
                 var faltante: Int = 0, var observaciones: String = "")
class Conteo(val producto: String, val codigo: String, val cantidad: Int, val usuario: String, val ubicacion: String,
             val pallet: String, val tipo: Int)

/** The store behind the calls, with its seed data. */
class Store {
    val nombre = "Bodega Central"
    val usuarios = mutableListOf(Usuario("operador", "1234", "2"), Usuario("supervisor", "abcd", "1"))
    val empresas = mutableListOf(
        Empresa(1, "Agricola Sur", "Talca", false), Empresa(2, "Fruticola Norte", "La Serena", false),
        Empresa(3, "Conservas del Valle", "Rancagua", true), Empresa(4, "Jugos Andinos", "Curico", true))
    val productos = mutableListOf(
        Producto("P100", "CC-100", "Harina 25kg", "Seco", "Saco", "25"),
        Producto("P200", "CC-200", "Aceite 1L", "Liquido", "Botella", "1"),
        Producto("P300", "CC-300", "Pulpa de fruta", "Congelado", "Bidon", "12"))
    val ubicaciones = mutableListOf("p1-B1-01", "p1-B1-02", "p2-B3-14")
    val pallets = mutableListOf(Pallet(1, "PAL001", "P100", 40, false), Pallet(2, "PAL002", "P200", 120, false),
        Pallet(3, "TRF001", "P300", 30, true))
    val stock = mutableListOf(
        Stock(1, producto("P100")!!, empresa("1")!!, "p1-B1-01", "L-01", 80, 2, 40, "PAL001", "2026-12-01"),
        Stock(2, producto("P200")!!, empresa("2")!!, "p2-B3-14", "L-07", 240, 2, 120, "PAL002", "2026-12-02"),
        Stock(3, producto("P300")!!, empresa("3")!!, "p1-B1-02", "L-09", 30, 1, 30, "TRF001", "2026-12-03"))
    val asignaciones = mutableListOf(
        Asignacion(1, 1, 1, stock[0], 40), Asignacion(2, 1, 3, stock[1], 120), Asignacion(3, 1, 2, stock[0], 10),
        Asignacion(4, 1, 6, stock[1], 5), Asignacion(5, 2, 1, stock[2], 30), Asignacion(6, 3, 5, stock[1], 60),
        Asignacion(7, 2, 1, stock[2], 15), Asignacion(8, 1, 1, stock[1], 60))
    val logs = mutableListOf<Pair<String, String>>()
    val conteos = mutableListOf<Conteo>()

    fun producto(codigo: String) = productos.find { it.codigo == codigo }
    fun empresa(id: String) = empresas.find { it.id.toString() == id }
    fun pallet(codigo: String) = pallets.find { it.codigo == codigo }
    fun stock(id: String) = stock.find { it.id.toString() == id }
    fun asignacion(id: String) = asignaciones.find { it.id.toString() == id }
    fun pendiente(a: Asignacion) = a.estado != 2 && a.estado != 5 && a.estado != 6
}

/** The calls of the app, each answered from the store and the request's parameters. */
class Backend(val store: Store = Store()) {
    private var server: ServerSocket? = null

    fun start(port: Int): Backend {
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val cliente = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { cliente.use { responder(it) } }
            }
        }
        return this
    }

    fun stop() {
        server?.close()
    }

    /** One request: its line read as UTF-8, so raw accented letters come through as a PHP server takes them. */
    private fun responder(cliente: Socket) {
        val entrada = cliente.getInputStream().bufferedReader(Charsets.UTF_8)
        val linea = entrada.readLine() ?: return
        while (!entrada.readLine().isNullOrEmpty()) continue
        val destino = linea.substringAfter(" ").substringBeforeLast(" ")
        val llamada = destino.substringBefore("?").trimStart('/').removeSuffix(".php")
        val params = destino.substringAfter("?", "").split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val cuerpo = synchronized(store) { answer(llamada, params) }
        val bytes = (cuerpo ?: "").toByteArray(Charsets.UTF_8)
        val cabecera = "HTTP/1.1 ${if (cuerpo == null) "404 Not Found" else "200 OK"}\r\n" +
            "Content-Type: text/html; charset=UTF-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        cliente.getOutputStream().apply { write(cabecera.toByteArray() + bytes); flush() }
    }

    /** The body of one call's answer, or null for a call the backend doesn't have. */
    fun answer(llamada: String, p: Map<String, String>): String? = with(store) {
        fun q(k: String) = p[k] ?: ""
        when (llamada) {
            "Conexion" -> productos(listOf("Conectado a $nombre: ${ubicaciones.size} ubicaciones"))
            "BuscarUsuario" -> when {
                q("usuario").isBlank() -> "0"
                else -> filas(usuarios.filter { it.user == q("usuario") && it.pass == q("pass") }) {
                    mapOf("user" to it.user, "pass" to it.pass, "tipoUsuario" to it.tipoUsuario)
                }
            }
            "Log" -> { logs.add(q("usuario") to q("mensaje")); productos(listOf(logs.size)) }
            "CantidadAsignaciones" ->
                productos(listOf(mapOf("COUNT(id)" to asignaciones.count { pendiente(it) }.toString())))
            "ListarEmpresas" -> empresas(empresas)
            "BuscarEmpresa" -> empresas(empresas.filter { coincide(it, q("cliente")) })
            "ListarEmpresasTransform" -> empresas(empresas.filter { it.transformacion })
            "BuscarEmpresaTransform" -> empresas(empresas.filter { it.transformacion && coincide(it, q("cliente")) })
            "ValidarUbicacion" -> filas(ubicaciones.filter { it == q("ubicacion") }) { mapOf("ubicacion" to it) }
            "BuscarUbicacion" -> if (q("ubicacion").isBlank()) "0"
                else filas(ubicaciones.filter { it == q("ubicacion") }) { mapOf("codigo" to it) }
            "BuscarPallet" -> buscarPallet(q("codPallet"), false)
            "BuscarPalletTransform" -> buscarPallet(q("codPallet"), true)
            "BuscarPalletInventario" -> filas(listOfNotNull(pallet(q("codPallet")))) {
                mapOf("nombre" to producto(it.producto)!!.nombre, "codigo" to it.producto, "cantidad" to "${it.cantidad}")
            }
            "IngresarPallet" -> ingresarPallet(p, false)
            "IngresarPalletTransform" -> ingresarPallet(p, true)
            "BuscarProducto" -> if (q("codigo").isBlank()) "0" else filas(listOfNotNull(producto(q("codigo")))) { prod ->
                mapOf("cod_comercial" to prod.codComercial, "clasificacion" to prod.clasificacion,
                    "tipo_envase" to prod.tipoEnvase, "peso" to prod.peso, "nombre" to prod.nombre, "codigo" to prod.codigo,
                    "cantidad" to stock.filter { it.producto == prod }.sumOf { it.cantidad }.toString())
            }
            "IngresarProducto" -> {
                val prod = producto(q("codigo"))
                val cliente = empresa(q("idCliente"))
                val cantidad = q("cantidad").toIntOrNull() ?: 0
                if (prod == null || cliente == null || q("ubicacion") !in ubicaciones || cantidad <= 0) rechazo()
                else productos(listOf(agregarStock(prod, cliente, q("ubicacion"), q("lote"), cantidad, 0, cantidad, prod.codigo, "")))
            }
            "IngresarInventario" -> {
                val cantidad = q("cantidad").trim().toIntOrNull()
                val tipo = q("tipo").toIntOrNull()
                if (cantidad == null || cantidad < 0 || producto(q("codigo")) == null || tipo !in listOf(1, 2) ||
                    q("ubicacion") !in ubicaciones) rechazo()
                else {
                    conteos.add(Conteo(q("producto"), q("codigo"), cantidad, q("usuario"), q("ubicacion"), q("pallet"), tipo!!))
                    productos(listOf(conteos.size))
                }
            }
            "BuscarProductoBodega" -> if (q("filtro").isEmpty()) "0" else productosStock(stock.filter { s ->
                listOf(s.producto.codigo, s.producto.nombre, s.lote, s.ubicacion).any { it.contains(q("filtro"), true) }
            })
            "BuscarProductoCliente" -> if (q("idCliente").isBlank()) "0"
                else productosStock(stock.filter { it.cliente.id.toString() == q("idCliente") })
            "DetalleProducto" -> if (q("id").isBlank()) "0" else filas(listOfNotNull(stock(q("id")))) {
                mapOf("producto" to it.producto.nombre, "codProducto" to it.producto.codigo,
                    "codComercial" to it.producto.codComercial, "ubicacion" to it.ubicacion, "cantidad" to "${it.cantidad}",
                    "lote" to it.lote, "fechaIngreso" to it.fechaIngreso, "nombre_empresa" to it.cliente.nombre,
                    "sucursal" to it.cliente.sucursal, "tipoEnvase" to it.producto.tipoEnvase, "peso" to it.producto.peso,
                    "clasificacion" to it.producto.clasificacion)
            }
            "BuscarProductoId" -> if (q("id").isBlank()) "0" else filas(listOfNotNull(stock(q("id")))) {
                mapOf("codProducto" to it.producto.codigo, "producto" to it.producto.nombre, "cantidad" to "${it.cantidad}",
                    "ubicacion" to it.ubicacion, "cod_pallet" to it.codPallet, "id_cliente" to "${it.cliente.id}")
            }
            "AsignacionesDespacho" -> {
                val tipo = q("tipo").toIntOrNull()
                val delTipo = asignaciones.filter { it.tipo == tipo }
                when {
                    tipo == null -> "null"
                    delTipo.none { pendiente(it) } -> rechazo()
                    else -> productos(delTipo.map {
                        mapOf("id" to "${it.id}", "estado" to "${it.estado}", "nombre_empresa" to it.stock.cliente.nombre,
                            "sucursal" to it.stock.cliente.sucursal, "cantidadSolicitada" to "${it.cantidadSolicitada}",
                            "producto" to it.stock.producto.nombre, "ubicacion" to it.stock.ubicacion,
                            "codProducto" to it.stock.producto.codigo, "idProducto" to "${it.stock.id}",
                            "pallet" to it.stock.codPallet)
                    })
                }
            }
            "CambiarEstadoAsig" -> {
                val a = asignacion(q("id"))
                val estado = q("estado").toIntOrNull()
                if (a == null || estado == null) rechazo() else { a.estado = estado; productos(listOf(a.id)) }
            }
            "CambiarEstadoAsigIncompleta" -> {
                val a = asignacion(q("id"))
                val estado = q("estado").toIntOrNull()
                val faltante = q("cantidad").toIntOrNull()
                if (a == null || estado == null || faltante == null || q("tipo") != "${a.tipo}") rechazo()
                else { a.estado = estado; a.faltante = faltante; productos(listOf(a.id)) }
            }
            "CancelarAsignacion" -> {
                val a = asignacion(q("id"))
                val estado = q("estado").toIntOrNull()
                if (a == null || estado == null) "null"
                else { a.estado = estado; a.observaciones = q("observaciones"); productos(listOf(a.id)) }
            }
            "CantidadPalletCliente" -> {
                val filas = stockDePallet(p)
                if (q("codPallet").isBlank()) "0"
                else if (filas.isEmpty()) rechazo() else productos(listOf(mapOf("cant" to "${filas.sumOf { it.pallets }}")))
            }
            "DespacharCantidad", "TransformarCantidad" -> {
                val filas = stockDePallet(p)
                var resto = q("cantidad").toIntOrNull() ?: 0
                if (q("codPallet").isBlank()) "0"
                else if (resto <= 0 || resto > filas.sumOf { it.pallets }) rechazo()
                else {
                    for (s in filas) {
                        val n = minOf(resto, s.pallets)
                        s.pallets -= n
                        s.cantidad = maxOf(0, s.cantidad - n * s.porPallet)
                        resto -= n
                    }
                    productos(listOf(filas.sumOf { it.pallets }))
                }
            }
            "Despachar" -> rebajar(stock(q("id_producto")), q("cantidad"))
            "SalidaTransformacion" -> rebajar(stock(q("idProducto")), q("cantidad"))
            else -> null
        }
    }

    private fun Store.buscarPallet(codigo: String, transformacion: Boolean): String {
        val pallet = pallet(codigo) ?: return rechazo()
        if (pallet.transformacion != transformacion) return productos(listOf(2))
        return productos(listOf(mapOf("id" to "${pallet.id}", "codigoPallet" to pallet.codigo,
            "nombre" to producto(pallet.producto)!!.nombre, "cantidad" to "${pallet.cantidad}", "codigo" to pallet.producto)))
    }

    private fun Store.ingresarPallet(p: Map<String, String>, transformacion: Boolean): String {
        val pallet = pallet(p["codPallet"] ?: "")
        val cliente = empresa(p["id_cliente"] ?: "")
        val cantidad = p["cantidad"]?.toIntOrNull() ?: 0
        val cantPallet = p["cantPallet"]?.toIntOrNull() ?: -1
        val ubicacion = p["ubicacion"] ?: ""
        if (pallet == null || pallet.transformacion != transformacion || cliente == null || ubicacion !in ubicaciones ||
            cantidad <= 0 || cantPallet < 0) return rechazo()
        // A pallet count of 0 stores one pallet.
        val pallets = maxOf(cantPallet, 1)
        val id = agregarStock(producto(pallet.producto)!!, cliente, ubicacion, p["lote"] ?: "", cantidad * pallets,
            pallets, cantidad, pallet.codigo, p["numGuia"] ?: "")
        return productos(listOf(id))
    }

    private fun Store.agregarStock(prod: Producto, cliente: Empresa, ubicacion: String, lote: String, cantidad: Int,
                                   pallets: Int, porPallet: Int, codPallet: String, numGuia: String): Int {
        val id = (stock.maxOfOrNull { it.id } ?: 0) + 1
        stock.add(Stock(id, prod, cliente, ubicacion, lote, cantidad, pallets, porPallet, codPallet,
            java.time.LocalDate.now().toString(), numGuia))
        return id
    }

    private fun Store.stockDePallet(p: Map<String, String>) = stock.filter {
        it.codPallet == p["codPallet"] && it.cliente.id.toString() == p["idCliente"] && it.ubicacion == p["ubicacion"]
    }

    private fun rebajar(s: Stock?, cantidadTxt: String): String {
        val cantidad = cantidadTxt.toIntOrNull() ?: 0
        if (s == null || cantidad <= 0 || cantidad > s.cantidad) return rechazo()
        s.cantidad -= cantidad
        if (s.porPallet > 0) s.pallets = (s.cantidad + s.porPallet - 1) / s.porPallet
        return productos(listOf(s.cantidad))
    }

    private fun Store.coincide(e: Empresa, filtro: String) =
        e.nombre.contains(filtro, true) || e.sucursal.contains(filtro, true)

    private fun empresas(lista: List<Empresa>) =
        filas(lista) { mapOf("id" to "${it.id}", "nombre_empresa" to it.nombre, "sucursal" to it.sucursal) }

    private fun productosStock(lista: List<Stock>) = filas(lista.filter { it.cantidad > 0 }) {
        mapOf("id" to "${it.id}", "codProducto" to it.producto.codigo, "cantidad" to "${it.cantidad}",
            "ubicacion" to it.ubicacion, "lote" to it.lote)
    }

    private fun <T> filas(lista: List<T>, fila: (T) -> Map<String, String>) =
        if (lista.isEmpty()) rechazo() else productos(lista.map(fila))

    private fun rechazo() = productos(listOf(0))

    private fun productos(lista: List<Any>) = json(mapOf("productos" to lista))

    private fun json(v: Any?): String = when (v) {
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is List<*> -> v.joinToString(",", "[", "]") { json(it) }
        is Number -> v.toString()
        null -> "null"
        else -> "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    Backend().start(port)
    println("Backend stand-in on http://127.0.0.1:$port/")
}
