// Stand-in for Google Play services' advertising id client (no registry here serves it): this
// device's id is a random UUID made once and kept in the stand-in's own preferences.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("advertising-id", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        return Info(id, false)
    }
}
