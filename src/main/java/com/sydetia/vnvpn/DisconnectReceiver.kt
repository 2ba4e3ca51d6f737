package com.sydetia.vnvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives "DISCONNECT" from the notification's action and the dashboard, and sends the service an
 * action other than connect, which closes it.
 */
class DisconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "DISCONNECT") context.startService(Intent(context, V2RayVpnService::class.java).setAction("DISCONNECT"))
    }
}
