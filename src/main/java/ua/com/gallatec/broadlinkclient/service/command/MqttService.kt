/*
 * Owns the Paho MqttClient and keeps it connected while the MQTT preference is enabled. A
 * health-check loop on its own HandlerThread tries to connect every 30 s while not connected, and
 * a PropertyChangedEvent for the enable key starts that loop or disconnects. Connection settings
 * are read from the default shared preferences at each connect, and QoS and retain at each
 * publish, so changes apply on the next connect or message. After connecting it passes control to
 * MqttMessenger, and losing or closing the connection undoes that; state changes are posted as
 * MqttConnectionStateEvent and shown as toasts.
 */
package ua.com.gallatec.broadlinkclient.service.command

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.broadlinkclient.BroadlinkApi
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.model.QoS
import ua.com.gallatec.broadlinkclient.model.event.MqttConnectionStateEvent
import ua.com.gallatec.broadlinkclient.model.event.PropertyChangedEvent
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog

class MqttService(val context: Context,
                  private val connectivityManager: ConnectivityManager,
                  deviceCatalog: DeviceCatalog,
                  broadlinkApi: BroadlinkApi) {

    private val tag = "MQTT Client"
    private val healthCheckIntervalMs = 30000L
    /**
     * Paho takes this value in seconds.
     */
    private val keepAliveInterval = 5
    /**
     * Held across a whole HealthCheckTask run, so two loops cannot connect at the same time.
     */
    private val lock: Lock = ReentrantLock()
    private var client: MqttClient? = null
    private val messenger = MqttMessenger(this, deviceCatalog, broadlinkApi, context)

    init {
        // Registering at construction lets the enable-preference event reach this object before
        // any connection exists.
        EventBus.getDefault().register(this)
    }

    private fun connect() {
        val serverUrl = preferences.getString(PreferenceKeys.getMqttServerUrlKey(), "")
        // A missing or blank preference produces a generated client id, so each such connect uses
        // a new id.
        val clientId = preferences.getString(PreferenceKeys.getMqttClientIdKey(), null).let {
            if (it.isNullOrBlank()) {
                MqttClient.generateClientId()
            } else {
                it
            }
        }
        // Each connect replaces the client with a new one; MemoryPersistence keeps in-flight
        // message state only in memory.
        client = MqttClient(serverUrl, clientId, MemoryPersistence())

        // Set MQTT connection listener
        val connectionCallback = object : MqttCallback {
            override fun messageArrived(topic: String, message: MqttMessage) {}
            // After a loss, isConnected is false, so unsubscribeAll only logs its unsubscribes but
            // still clears the recorded topics. The health-check loop, which keeps running while
            // enabled, reconnects on its next run.
            override fun connectionLost(cause: Throwable) {
                Log.d(tag, "Connection lost...")
                messenger.unsubscribeAll()
                messenger.unregister()
                EventBus.getDefault().post(MqttConnectionStateEvent(false))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {}
        }
        client!!.setCallback(connectionCallback)

        // Set MQTT options
        val options = MqttConnectOptions()
        val userName = preferences.getString(PreferenceKeys.getMqttUsernameKey(), null)
        val password = preferences.getString(PreferenceKeys.getMqttPasswordKey(), null)

        // The username is set only when it is not blank, and the password only when the username
        // is non-null and the password is not blank.
        if (userName.isNullOrBlank().not()) {
            options.setUserName(userName)
        }
        if (userName != null && password.isNullOrBlank().not()) {
            options.setPassword(password.toCharArray())
        }
        options.setCleanSession(isCleanSession())
        options.setKeepAliveInterval(keepAliveInterval)

        // Try to connect
        Log.d(tag, "Connecting to $serverUrl")
        // This call blocks until the client connects or throws. A throw skips the subscription and
        // registration below and reaches HealthCheckTask, which logs it and shows a toast.
        client!!.connect(options)

        messenger.subscribeDevices()
        messenger.register()

        EventBus.getDefault().post(MqttConnectionStateEvent(true))
        // connect runs on the health-check thread, so the toast is posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                Toast.makeText(context, context.getString(R.string.notification_mqtt_connected),
                        Toast.LENGTH_SHORT).show()
            }
        })
        Log.d(tag, "Connected to: $serverUrl")
    }

    private val isEnabled: Boolean
        get() = preferences.getBoolean(PreferenceKeys.getMqttEnableKey(), false)

    private fun isCleanSession(): Boolean {
        return preferences.getBoolean(PreferenceKeys.getMqttCleanSessionEnableKey(), false)
    }

    private fun getQos(): QoS {
        // The preference holds a QoS constant name, and publish sends its ordinal as the MQTT QoS
        // level, so the enum order fixes the levels 0, 1 and 2.
        return QoS.valueOf(preferences.getString(PreferenceKeys.getMqttQosKey(), ""))
    }

    private fun isRetainFlag(): Boolean {
        return preferences.getBoolean(PreferenceKeys.getMqttRetainEnableKey(), false)
    }

    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun startHealthCheckIfEnabled() {
        if (isEnabled) {
            startHealthCheck()
        }
    }

    // The thread of the latest check loop; a new start quits it, so loops and threads do not pile up
    private var healthCheckThread: HandlerThread? = null

    fun startHealthCheck() {
        // Quitting the old thread discards its pending delayed run, which ends the previous loop.
        healthCheckThread?.quit()
        val handlerThread = HandlerThread("MQTT HealthCheck Thread")
        healthCheckThread = handlerThread
        handlerThread.start()
        Log.d(tag, "Start MQTT HealCheck with $healthCheckIntervalMs ms")
        val handler = Handler(handlerThread.looper)
        // The first run happens at once; each run then reschedules itself.
        handler.post(HealthCheckTask(handler))
    }

    fun disconnect() {
        // Unsubscribes while still connected so the requests reach the broker, then closes the
        // client, then stops event publishing.
        if (isConnected()) {
            messenger.unsubscribeAll()
            client?.disconnect()
            messenger.unregister()

            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(context, context.getString(R.string.notification_mqtt_diconnected),
                            Toast.LENGTH_SHORT).show()
                }
            })
            EventBus.getDefault().post(MqttConnectionStateEvent(false))
            Log.d(tag, "MQTT client stopped")
        }
    }

    fun isConnected(): Boolean {
        // client stays null until the first connect attempt.
        return client != null && client!!.isConnected()
    }

    fun publish(topic: String, payload: ByteArray) {
        if (isConnected()) {
            val message = MqttMessage(payload)
            // The QoS and retain preferences are read again for every message.
            message.setQos(getQos().ordinal)
            message.setRetained(isRetainFlag())

            client?.publish(topic, message)
            Log.d(tag, "Message: $message has been sent to: $topic")
        } else {
            Log.d(tag, "Message will be lost. Connection is not established")
        }
    }

    fun subscribe(topic: String, messageListener: IMqttMessageListener) {
        if (isConnected()) {
            client?.subscribe(topic, messageListener)
        } else {
            Log.d(tag, "Subscription is fail. Connection is not established")
        }
    }

    fun unsubscribe(topic: String) {
        if (isConnected()) {
            client?.unsubscribe(topic)
        } else {
            Log.d(tag, "Unsubscription is fail. Connection is not established")
        }
    }

    /**
     * Each run connects if needed and reschedules itself on the same handler while MQTT is
     * enabled. When disabled, it does not reschedule, which ends the loop.
     */
    inner class HealthCheckTask(private val scheduler: Handler) : Runnable {
        override fun run() {
            // This serialises the health-check runs, because startHealthCheck can be called again
            // from a preference change and start a new loop while a run of the one it quits is
            // still connecting.
            lock.lock()
            Log.d(tag, "Run MQTT HealCheck task")
            if (isEnabled) {
                if (!isConnected()) {
                    try {
                        connect()
                    } catch (e: Exception) {
                        Log.w(tag, "MQTT Error: $e")
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(object : Runnable {
                            override fun run() {
                                Toast.makeText(context, "MQTT: $e",
                                        Toast.LENGTH_LONG).show()
                            }
                        })
                    }
                }
                Log.d(tag, "Reschedule MQTT HealthCheck task")
                // Reschedules after a failed connect too, so retries repeat every 30 s until a
                // connect succeeds or MQTT is disabled.
                scheduler.postDelayed(this, healthCheckIntervalMs)
            }
            lock.unlock()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: PropertyChangedEvent) {
        if (PreferenceKeys.getMqttEnableKey() == event.key) {
            Log.d(tag, "Received event to change MQTT state")
            // Enabling while connected and disabling while disconnected both fall through and do
            // nothing.
            val isMqttEnabled = event.value as Boolean
            if (isConnected().not() && isMqttEnabled) {
                startHealthCheck()
            } else if (isConnected() && isMqttEnabled.not()) {
                disconnect()
            }
        }
    }
}
