package com.elrono.nta_elrono

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * What every screen shares to talk to the backend.
 */
object Servidor {
    private var cola: RequestQueue? = null

    /**
     * The app's one request queue: its dispatcher threads start once and serve every call, instead
     * of a new set of threads for each request that is never stopped.
     */
    @Synchronized
    fun cola(context: Context): RequestQueue =
        cola ?: Volley.newRequestQueue(context.applicationContext).also { cola = it }

    /**
     * The "productos" array of an answer, or null when the answer is not an object holding one
     * (a PHP error page, an empty body).
     */
    fun productos(respuesta: String): JSONArray? =
        try { JSONObject(respuesta).getJSONArray("productos") } catch (e: JSONException) { null }
}
