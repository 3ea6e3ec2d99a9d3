/*
 * Sends an audit entry to the server as a fire-and-forget GET request: the user and the message
 * are URL-encoded into the query of Log.php, and both the response and any error are ignored.
 */
package com.elrono.bodegaintermec.log

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class LogAuditoria (context: Context) {
    private val mContext = context


    fun insertarLog(usuario: String, mensaje: String, url: String) {

        // A new Volley queue is built on every call rather than reused.
        val queue = Volley.newRequestQueue(mContext)

        val urlFinal = "${url}Log.php?usuario=${Uri.encode(usuario)}&mensaje=${Uri.encode(mensaje)}"


        val stringRequest = StringRequest(Request.Method.GET, urlFinal,

            { response ->

            },
            { error ->

            })
        queue.add(stringRequest)
    }
}
