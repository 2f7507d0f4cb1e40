/*
 * Runs a repeating poll of every stored device and publishes the readings on EventBus.
 * startPolling starts a HandlerThread whose runnable loads all devices from the DAO on each tick,
 * hands them to pollDevices and reposts itself after pollIntervalMs while isRunning is true.
 * pollDevices starts a coroutine that takes the mutex, runs one IO job per matching device type
 * and waits for all of them. Each job posts a device, S1C or socket event tagged with the hub id.
 * The interval and on/off state come from SharedPreferences through applySettings, or from
 * PropertyChangedEvent messages that this instance receives once it registers with EventBus during
 * construction.
 */
package ua.com.gallatec.broadlinkclient.service

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.util.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.hub.common.model.dto.DeviceEvent
import ua.com.gallatec.hub.common.model.dto.S1CSensorsEvent
import ua.com.gallatec.hub.common.model.dto.SocketEnergyEvent
import ua.com.gallatec.hub.common.model.dto.SocketStateEvent
import ua.com.gallatec.broadlink.model.S1CAlarmSettings
import ua.com.gallatec.broadlink.model.S1CSensor
import ua.com.gallatec.broadlinkclient.BroadlinkApi
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.model.event.PropertyChangedEvent
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys

class DevicePoller(private val context: Context,
                   private val connectivityManager: ConnectivityManager,
                   private val broadlinkApi: BroadlinkApi,
                   val deviceCatalog: DeviceCatalog,
                   private val deviceIdProvider: DeviceIdProvider) {
    private val tag = "DevicePoller"
    /**
     * A getter, so the default SharedPreferences are looked up again on each access rather than
     * cached.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    var isRunning = false
        private set

    // A coroutine mutex: a round may resume on another thread after await, where a thread-owned lock could not be released
    private val lock = Mutex()
    /**
     * Read each time the loop reposts itself, so a new value takes effect from the next scheduled
     * tick.
     */
    var pollIntervalMs: Long = 5000
        private set

    // The thread of the running loop, quit on stop
    private var handlerThread: HandlerThread? = null

    init {
        EventBus.getDefault().register(this)
    }

    // Polls every device in parallel according to its type; the lock keeps polling rounds from overlapping
    fun pollDevices(devices: List<DeviceEntity>) {
        // launch returns at once, so the handler tick never waits for the round; a round slower
        // than the interval makes the next round wait on the mutex instead of being skipped.
        GlobalScope.launch {
            lock.lock()
            // The lock is released even when a poll throws, or every later round would wait forever
            try {
                val timer = ElapsedTimer().start()
                val deferredList = arrayListOf<Deferred<Unit>>()

                // The three type checks are independent: a type matching several of them adds one
                // job per match, and a type matching none adds nothing.
                devices.forEach outer@{ deviceEntity ->
                    run {
                        if (deviceCatalog.isSmartPlug2Device(deviceEntity.type!!)) {
                            deferredList.add(async(Dispatchers.IO) {
                                pollDeviceStatus(deviceEntity)
                            })
                        }
                        if (deviceCatalog.isGeneralDevice(deviceEntity.type!!)) {
                            deferredList.add(async(Dispatchers.IO) {
                                pollA1Sensors(deviceEntity)
                            })

                        }
                        if (deviceCatalog.isSensorDevice(deviceEntity.type!!)) {
                            deferredList.add(async(Dispatchers.IO) {
                                pollS1CSensors(deviceEntity)
                            })
                        }
                    }
                }

                // Waits for every job before the lock is released; a failing job rethrows at its
                // await and ends the round.
                deferredList.forEach { it.await() }
                // The timer starts after the lock is taken, so time spent waiting for a previous
                // round is not counted.
                Log.d(tag, "Polling takes: ${timer.getElapsedMillis()} ms.")
            } finally {
                lock.unlock()
            }
        }
    }

    private suspend fun pollA1Sensors(deviceEntity: DeviceEntity) {
        val response = broadlinkApi.getA1Sensors(deviceEntity)
        if (response != null) {
            // The hub id comes from preferences and falls back to the device IMEI when the key is
            // absent; the same rule is used for every event.
            val event = DeviceEvent(preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei()),
                    deviceEntity.toDeviceInfo(),
                    response.getAirPollutionLevel().toInt(),
                    response.getHumidity(),
                    response.getLightlevel().toInt(),
                    response.getNoiseLevel().toInt(),
                    response.getTemperature()
            )
            EventBus.getDefault().post(event)
        }
    }

    private suspend fun pollS1CSensors(deviceEntity: DeviceEntity) {
        val sensorsResponse: List<S1CSensor>? = broadlinkApi.getS1CSensors(deviceEntity)
        // The two requests run one after the other, and nothing is posted unless both return
        // non-null.
        val alarmSettings: S1CAlarmSettings? = broadlinkApi.getS1CAlarmSettings(deviceEntity)
        if (sensorsResponse != null && alarmSettings != null) {
            val event = S1CSensorsEvent(preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei()),
                    deviceEntity.toDeviceInfo(),
                    sensorsResponse,
                    alarmSettings
            )
            EventBus.getDefault().post(event)
        }
    }

    private suspend fun pollDeviceStatus(deviceEntity: DeviceEntity) {
        // The state and power readings are requested one after the other and published separately,
        // so either event can be posted without the other.
        val itemStateResponse = broadlinkApi.getSocketState(deviceEntity)

        if (itemStateResponse != null) {
            EventBus.getDefault().post(
                    SocketStateEvent(
                            preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei()),
                            deviceEntity.toDeviceInfo(),
                            itemStateResponse
                    )
            )
        }

        val powerConsumptionResponse = broadlinkApi.getPowerConsumption(deviceEntity)
        if (powerConsumptionResponse != null) {
            EventBus.getDefault().post(
                    SocketEnergyEvent(
                            preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei()),
                            deviceEntity.toDeviceInfo(),
                            powerConsumptionResponse
                    )
            )
        }
    }

    fun startPolling() {
        // Prevents a second loop thread from being started while one is active.
        if (isRunning) {
            Log.d(tag, "Already started")
            return
        }
        Log.d(tag, "Start polling with interval $pollIntervalMs ms")
        isRunning = true
        // stopPolling clears the flag and quits this loop's thread, so a tick still pending is
        // dropped and a later start cannot revive this loop.
        val handlerThread = HandlerThread("DevicePollerThread")
        this.handlerThread = handlerThread
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        handler.post(object : Runnable {
            override fun run() {
                // Checked on each tick, so clearing the flag ends the loop at its next run even if
                // a tick is already queued.
                if (isRunning) {
                    val databaseHelper = DatabaseHelperManager.getHelper()
                    val deviceDao = databaseHelper.getDeviceDao()
                    // An empty device list skips the round, but the loop still reposts itself.
                    val allDevices = deviceDao.getAllDevices()
                    if (allDevices.isNotEmpty()) {
                        // This only catches exceptions thrown while launching the round; failures
                        // inside the coroutine do not reach this handler.
                        try {
                            Log.d(tag, "Start polling")
                            pollDevices(allDevices)
                        } catch (e: Exception) {
                            Log.w(tag, "Error: ", e)
                        }
                    }
                    // The tick is reposted right after the round is launched, so ticks are spaced
                    // by pollIntervalMs from each other, not from the end of a round.
                    handler.postDelayed(this, pollIntervalMs)
                }
            }
        })
    }

    fun stopPolling() {
        Log.d(tag, "Stop polling")
        isRunning = false
        // quit ends the looper without running messages still queued, so a pending delayed tick is
        // discarded.
        handlerThread?.quit()
    }

    fun applySettings() {
        val sharedPreferences = preferences
        val enableAutoPolling = sharedPreferences.getBoolean(PreferenceKeys.getEnableAutoPollingKey(), true)
        // The interval is stored as a string with a default of "5000"; a non-numeric value makes
        // parseLong throw.
        val pollInterval = sharedPreferences.getString(PreferenceKeys.getPollingIntervalKey(), "5000")
        // When auto polling is disabled, nothing happens here, and a loop that is already running
        // is not stopped.
        if (enableAutoPolling) {
            this.pollIntervalMs = java.lang.Long.parseLong(pollInterval)
            startPolling()
        }
    }

    /**
     * ASYNC delivery runs this on an EventBus background thread, separate from the loop thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(event: PropertyChangedEvent) {
        if (PreferenceKeys.getEnableAutoPollingKey() == event.getKey()) {
            // The value must be a Boolean, or the cast throws ClassCastException.
            val enable = event.getValue() as Boolean
            Log.d(tag, "Received event to change auto polling: $enable")
            if (!isRunning && enable) {
                startPolling()
            }
            if (isRunning && !enable) {
                stopPolling()
            }
        }

        if (PreferenceKeys.getPollingIntervalKey() == event.getKey()) {
            val pollIntervalStr = event.getValue() as String
            Log.d(tag, "Received event to change polling interval: $pollIntervalStr")
            // Only the field changes; the running loop uses the new interval the next time it
            // reposts itself.
            this.pollIntervalMs = java.lang.Long.parseLong(pollIntervalStr)
        }
    }
}
