/*
 * Keeps an HTTP server running while a stored preference flag says it should. A change to that
 * flag arrives through EventBus on a background thread. Turning it on calls startClient, which
 * posts a HealthCheckTask that builds and starts the server when none is alive and then reposts
 * itself every interval for as long as the flag stays on. Turning it off stops the server and
 * posts a disabled-state event, and the task chain ends at its next run because it reads the flag
 * as false. Toasts for start, stop and errors are posted to the main looper, since the events and
 * checks run off the UI thread.
 */
package ua.com.gallatec.broadlinkclient.service.http

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.preference.PreferenceManager
import android.text.format.Formatter
import android.util.Log
import android.widget.Toast
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.broadlinkclient.BroadlinkApi
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.model.event.HttpBridgeEnabledStateEvent
import ua.com.gallatec.broadlinkclient.model.event.PropertyChangedEvent
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog

class HttpBridge(val context: Context,
                 val connectivityManager: ConnectivityManager,
                 val wifiManager: WifiManager,
                 val deviceCatalog: DeviceCatalog,
                 val broadlinkApi: BroadlinkApi) {

    /**
     * Delay between health checks: with 30000 ms, a server that has died is rebuilt within about
     * 30 seconds while the flag stays on.
     */
    private val HEALTHCHECK_INTERVAL_MS: Long = 30000
    private val lock: Lock = ReentrantLock()

    init {
        // Registering during construction means PropertyChangedEvent reaches onMessageEvent from
        // the moment the bridge exists.
        EventBus.getDefault().register(this)
    }

    /**
     * Null until the first successful check builds a server; each rebuild replaces it with a new
     * instance.
     */
    private var httpServer: HttpServer? = null
    private val TAG = "HTTP Bridge"
    private fun getPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    private fun isEnableHttpBridge(): Boolean {
        return getPreferences().getBoolean(PreferenceKeys.getHttpBridgeEnableKey(), false)
    }

    private fun stopClient() {
        // If no server exists, the safe call skips stop, but the disabled event is still posted.
        httpServer?.stop()
        val event = HttpBridgeEnabledStateEvent(false)
        EventBus.getDefault().post(event)
    }

    fun isStarted(): Boolean {
        // A null server counts as not started.
        return httpServer?.isAlive ?: false
    }

    /**
     * In ASYNC mode, EventBus delivers on a background thread, so the Toasts below must be posted
     * to the main looper.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: PropertyChangedEvent) {
        // Only the bridge-enable key is handled here; changes to any other property are ignored.
        if (PreferenceKeys.getHttpBridgeEnableKey() == event.key) {
            Log.d(TAG, "Received event to change HTTP Bridge state")
            // The cast throws ClassCastException if the event value is not a Boolean.
            val value = event.value as Boolean

            // Acts only on a real transition: on while stopped starts the bridge, and off while
            // running stops it; on while running and off while stopped do nothing.
            if (!isStarted() && value) {
                startClient()

                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        val wifiInfo: WifiInfo = wifiManager.connectionInfo
                        // Formatter.formatIpAddress turns the Wi-Fi connection's int address into
                        // dotted IPv4 form.
                        val ip: String = Formatter.formatIpAddress(wifiInfo.ipAddress)
                        Toast.makeText(context, context.getString(R.string.notification_http_bridge_started) + " - " + ip + ":" + httpServer?.listeningPort, Toast.LENGTH_SHORT).show()
                    }
                })
            } else if (isStarted() && !value) {
                stopClient()
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, context.getString(R.string.notification_http_bridge_stopped), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }

    /**
     * Each run builds a server if the flag is on and none is alive, then reposts itself on the
     * same handler. When the flag is off, it returns without reposting, which ends the chain.
     */
    inner class HealthCheckTask(private val scheduler: Handler) : Runnable {
        override fun run() {
            // Every startClient call starts its own check thread and quits the one before, so this
            // lock keeps two checks from building a server at the same time.
            lock.lock()
            Log.d(TAG, "Run HTTP Bridge HealCheck task")

            if (isEnableHttpBridge()) {
                if (!isStarted()) {
                    try {
                        // The port is stored as a string with default "9192". A non-numeric value
                        // throws here and is caught below, so the check still reschedules and
                        // tries again later.
                        httpServer = HttpServer(
                                context,
                                broadlinkApi,
                                deviceCatalog,
                                getPreferences().getString(PreferenceKeys.getHttpBridgePortKey(), "9192")!!.toInt()
                        )
                        httpServer!!.start()

                        val wifiInfo: WifiInfo = wifiManager.connectionInfo
                        val ip: String = Formatter.formatIpAddress(wifiInfo.ipAddress)
                        Log.d(TAG, "HTTP Bridge listening port: " + httpServer!!.listeningPort + " on: " + ip)
                        // The enabled event is posted only after start has returned without an
                        // exception.
                        EventBus.getDefault().post(HttpBridgeEnabledStateEvent(true))
                    } catch (e: Exception) {
                        Log.w(TAG, "HTTP Bridge Error: $e")
                        // This code runs on the check thread, and a Toast must be shown from the
                        // main looper.
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                Toast.makeText(context, "Http Bridge" + e.toString(), Toast.LENGTH_LONG)
                                        .show()
                            }
                        })
                    }
                }
                Log.d(TAG, "Reschedule HTTP Bridge HealthCheck task")
                // The task is rescheduled even after a failed start, so the build is retried every
                // interval.
                scheduler.postDelayed(this, HEALTHCHECK_INTERVAL_MS)
            }

            lock.unlock()
        }

    }

    // The thread of the latest check chain; a new start quits it, so no idle threads pile up
    private var healthCheckThread: HandlerThread? = null

    fun startClient() {
        healthCheckThread?.quit()
        val thread = HandlerThread("HTTP Bridge HealthCheck Thread")
        healthCheckThread = thread
        thread.start()

        Log.d(TAG, "Start HTTP Bridge with ${HEALTHCHECK_INTERVAL_MS} ms")
        // The handler is bound to the new thread's looper, so every check in this chain runs on
        // that thread, and the task receives the same handler in order to repost itself.
        val handler = Handler(thread.looper)
        handler.post(HealthCheckTask(handler))
    }

    /**
     * Starts checks only when the stored flag is on. Unlike onMessageEvent, it does not check
     * isStarted first.
     */
    fun startIfNeeded() {
        if (isEnableHttpBridge()) {
            startClient()
        }
    }

}
