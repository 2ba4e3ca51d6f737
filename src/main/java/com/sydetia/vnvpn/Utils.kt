/*
 * Shared helpers for a VPN client: string settings in the private "prefs" store, status broadcasts
 * to this app only, flag lookup, the advertising ID, latency probes and HTTP fetches. ping and
 * requestUrl move blocking I/O onto Dispatchers.IO and catch exceptions, returning sentinel
 * strings instead of throwing. requestUrlX builds on requestUrl, racing three staggered requests
 * through a channel. One of its URLs comes from the "DATA-WORKERS" setting read with loadPrefs.
 */
package com.sydetia.vnvpn

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object Utils
{
    /** The broadcast that carries the VPN service's status to the activity. */
    const val ACTION_STATUS = "com.sydetia.vnvpn.STATUS"

    // One client shared by every requestUrl call, with connect and read each capped at 10 seconds.
    val okHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

    /** The UDP ping datagram: a DNS query for the root's NS records, which a resolver answers. */
    val payload = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x01)

    // A missing key yields "", so callers test for emptiness rather than null, as requestUrlX
    // does.
    fun loadPrefs(context: Context, key: String): String =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, "") ?: ""

    fun savePrefs(context: Context, key: String, value: String) =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(key, value).apply()

    // setPackage keeps the broadcast inside this app; receivers read the STATUS and MESSAGE
    // extras.
    fun sendMessage(context: Context, status: String, message: String) =
        context.sendBroadcast(Intent(ACTION_STATUS).setPackage(context.packageName).putExtra("STATUS", status).putExtra("MESSAGE", message))

    /** The drawable flag_<cc>, or the placeholder flag where there is none. */
    fun getFlagId(context: Context, cc: String): Int =
        context.resources.getIdentifier("flag_" + cc.lowercase(), "drawable", context.packageName).takeIf { it != 0 } ?: R.drawable.flag_placeholder

    // Goes through getFlagId, so an unknown country code still decodes the placeholder drawable.
    fun getFlagBitmap(context: Context, cc: String): Bitmap = BitmapFactory.decodeResource(context.resources, getFlagId(context, cc))

    suspend fun getAdvertisingId(context: Context): String{
        return withContext(Dispatchers.IO) {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // Limited tracking and a null id both give the same fixed placeholder string that
                // the catch branch returns.
                if (info.isLimitAdTrackingEnabled) "00000000-0000-0000-0000-000000000000" else info.id ?: "00000000-0000-0000-0000-000000000000"
            } catch (e: Exception) {
                // GMS not available or other error
                "00000000-0000-0000-0000-000000000000"
            }
        }
    }

    // Returns milliseconds as a string of at least three digits, or "999" when both attempts fail.
    suspend fun ping(ipaddr: String, port: Int, proto: String): String = withContext(Dispatchers.IO) {
        repeat(2) { attempt ->
            try {
                val inetSocketAddress = InetSocketAddress(ipaddr, port)
                // An unresolved host returns at once, without using the second attempt.
                if (inetSocketAddress.isUnresolved) return@withContext "999"

                val timeBegin = System.nanoTime()

                if (proto == "UDP") {
                    DatagramSocket().use { socket ->
                        socket.soTimeout = 1000
                        val sendPacket = DatagramPacket(payload, payload.size, inetSocketAddress)
                        // Only the reply's arrival is timed; a reply longer than 32 bytes is
                        // truncated.
                        val receivePacket = DatagramPacket(ByteArray(32), 32)
                        socket.send(sendPacket)
                        socket.receive(receivePacket)
                    }
                } else {
                    Socket().use { socket ->
                        socket.connect(inetSocketAddress, 1000)
                    }
                }
                // For example, 7 ms becomes "007", 1234 ms stays "1234", and a sub-millisecond 0
                // becomes "001".
                val durationInMS = ((System.nanoTime() - timeBegin) / 1000000).toInt()
                val resultStr = durationInMS.toString()
                return@withContext if (durationInMS > 0) resultStr.padStart(3, '0') else "001"
            } catch (e: Exception) {
                // tiếp tục attempt tiếp theo
            }
            // The 100 ms pause runs only between the first and second attempt.
            if (attempt == 0) {
                delay(100)
            }
        }

        "999"
    }

    suspend fun requestUrl(url: String): String {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36 Edg/148.0.0.0")
                    .build()
                // use closes the response. A non-2xx status gives "", the same result as an
                // exception.
                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body.string()
                    } else {
                        ""
                    }
                }
            } catch (e: Exception) {
                ""
            }
        }
    }

    // Staggered requests to several endpoints; the first non-empty answer wins,
    // an empty answer is returned only after all three have failed.
    suspend fun requestUrlX(message: String): String = coroutineScope {
        // With capacity 0, trySend only succeeds while receive is waiting. Later answers are
        // dropped instead of suspending their senders.
        val channel = Channel<String>(0)
        // Counts empty results across the three requests.
        val failureCount = AtomicInteger(0)

        fun fireRequest(delayMs: Long, urlProvider: () -> String): Job {
            return launch {
                delay(delayMs)
                val currentUrl = urlProvider()
                val result: String = try {
                    requestUrl(currentUrl)
                } catch (e: Exception) {
                    ""
                }
                if (result.isNotEmpty()) {
                    channel.trySend(result)
                } else {
                    val failures = failureCount.incrementAndGet()
                    // Only the third failure sends "". With one result per request, the empty
                    // answer comes only after all three have failed.
                    if (failures == 3) {
                        channel.trySend("")
                    }
                }
            }
        }

        fireRequest(0) {
            "https://vpnhost.example/repository/zrequestandroid.php?message=$message"
        }

        fireRequest(5000) {
            val w = loadPrefs(ActivityMain.appContext, "DATA-WORKERS").trimEnd('/')
            w.ifEmpty { null }?.let { "$it/?message=$message" } ?: "https://relay-worker.example/?message=$message"
        }

        fireRequest(10_000) {
            "https://direct.vpnhost.example/repository/zrequestandroid.php?message=$message"
        }

        // Suspends until the first non-empty answer arrives, or until the "" sent after three
        // failures.
        val final = channel.receive()
        // Cancels pending delays and in-flight calls. Without this, coroutineScope would wait for
        // every remaining request.
        coroutineContext.cancelChildren()
        final
    }
}
