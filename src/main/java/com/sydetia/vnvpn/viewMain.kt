package com.sydetia.vnvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.sydetia.vnvpn.ui.ext.LocalDialogData
import org.json.JSONArray
import org.json.JSONObject

/**
 * One server as the backend's DATA-SERVERS list, the custom list and the history store it.
 */
data class ServerData(
    val hostname: String,
    val endpoint: String,
    val uuid: String,
    val cc: String,
    val speed: String = "0",
    val cloudflare: String = "0"
) {
    fun toJson(): JSONObject = JSONObject().put("hostname", hostname).put("endpoint", endpoint).put("uuid", uuid).put("cc", cc).put("speed", speed).put("cloudflare", cloudflare)

    companion object {
        fun fromJson(json: JSONObject) = ServerData(json.optString("hostname"), json.optString("endpoint"), json.optString("uuid"), json.optString("cc"), json.optString("speed", "0"), json.optString("cloudflare", "0"))

        /** The objects of a stored JSON array; an unset preference gives none. */
        fun objects(json: String): List<JSONObject> = JSONArray(json.ifEmpty { "[]" }).let { array -> List(array.length()) { array.getJSONObject(it) } }
    }
}

/**
 * State the screens and the dialog host share: the dialog on show, the VPN status and the chosen
 * server.
 */
class viewMain : ViewModel() {
    var showDialog by mutableStateOf(false)
        private set
    var localDialogData by mutableStateOf(LocalDialogData())
        private set
    /** The service's last status: "STOP", "CONNECTING" or "SUCCESS". */
    var status by mutableStateOf("STOP")
    var server by mutableStateOf<ServerData?>(null)

    fun triggerDialog(data: LocalDialogData) {
        localDialogData = data
        showDialog = true
    }

    fun dismissDialog() {
        showDialog = false
    }

    /** The backend's servers, then the custom ones. */
    fun servers(context: Context) = (ServerData.objects(Utils.loadPrefs(context, "DATA-SERVERS")) + ServerData.objects(Utils.loadPrefs(context, "CUSTOM-SERVERS"))).map(ServerData::fromJson)

    /** Puts the chosen server at the head of the history, with the time of the connection. */
    fun addHistory(context: Context) {
        val entry = server?.toJson()?.put("time", System.currentTimeMillis()) ?: return
        Utils.savePrefs(context, "HISTORY", JSONArray(listOf(entry) + ServerData.objects(Utils.loadPrefs(context, "HISTORY"))).toString())
    }
}
