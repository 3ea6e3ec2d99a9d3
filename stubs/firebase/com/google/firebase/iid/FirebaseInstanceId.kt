// Stand-in for Firebase Instance ID (Google's push-token service), which can't be had here. It hands the
// result on through the served play-services-tasks Task: an id and a token made on this device.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    private val id = UUID.randomUUID().toString()
    private val token = id + ":" + UUID.randomUUID().toString().replace("-", "")

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(id, token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
