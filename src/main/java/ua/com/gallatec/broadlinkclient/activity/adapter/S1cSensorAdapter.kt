/*
 * Feeds a RecyclerView with one S1C alarm snapshot: an alarm mode row, one row per sensor and an
 * update-time footer. setSensorData replaces the snapshot, and every bind reads it again. Rows
 * before the footer all use the sensor card layout; only the footer has its own view type. Texts
 * come from string resources read once, when the adapter is built, into maps keyed by alarm mode
 * or raw sensor status; the key fob and alarm mode texts share resources.
 */
package ua.com.gallatec.broadlinkclient.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ua.com.gallatec.hub.common.model.dto.S1CSensorsEvent
import ua.com.gallatec.broadlink.model.S1CAlarmMode
import ua.com.gallatec.broadlink.model.S1CSensor
import ua.com.gallatec.broadlinkclient.R

/**
 * Rows are the alarm mode at position 0, one row per sensor at 1..n, and the footer at n + 1.
 * Without data there is a single sensor-type row showing the no-data text.
 */
class S1cSensorAdapter(private val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType produces only these two types; the alarm mode row reuses the sensor type.
     */
    private val footerViewType = 1
    private val sensorViewType = 2
    /**
     * Null until setSensorData is given a snapshot.
     */
    private var sensorData: S1CSensorsEvent? = null
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * Keys are raw sensor status values. Lookups use !!, so a status that is not a key here throws
     * while binding.
     */
    private val doorStatusTexts = mapOf(
            0 to context.getString(R.string.s1c_door_0),
            16 to context.getString(R.string.s1c_door_16),
            32 to context.getString(R.string.s1c_door_32),
            48 to context.getString(R.string.s1c_door_48),
            128 to context.getString(R.string.s1c_door_128),
            144 to context.getString(R.string.s1c_door_144),
            160 to context.getString(R.string.s1c_door_160)
    )

    /**
     * Unlike the door map there is no key 160, so a motion sensor reporting 160 throws while
     * binding.
     */
    private val motionStatusTexts = mapOf(
            0 to context.getString(R.string.s1c_motion_0),
            16 to context.getString(R.string.s1c_motion_16),
            32 to context.getString(R.string.s1c_motion_32),
            48 to context.getString(R.string.s1c_motion_48),
            128 to context.getString(R.string.s1c_motion_128),
            144 to context.getString(R.string.s1c_motion_144)
    )

    /**
     * Status 0 and 16 show the same text. These strings are shared with the alarm mode texts
     * below.
     */
    private val keyFobStatusTexts = mapOf(
            0 to context.getString(R.string.s1c_alarm_status_16),
            16 to context.getString(R.string.s1c_alarm_status_16),
            32 to context.getString(R.string.s1c_alarm_status_32),
            64 to context.getString(R.string.s1c_alarm_status_64),
            128 to context.getString(R.string.s1c_alarm_status_128)
    )

    /**
     * Mode texts reuse the key fob strings: DISARMED shares status 16's text, ARMED 32's and
     * PARTIAL_ARMED 64's.
     */
    private val alarmModeTexts = mapOf(
            S1CAlarmMode.ARMED to context.getString(R.string.s1c_alarm_status_32),
            S1CAlarmMode.DISARMED to context.getString(R.string.s1c_alarm_status_16),
            S1CAlarmMode.PARTIAL_ARMED to context.getString(R.string.s1c_alarm_status_64)
    )

    override fun getItemViewType(position: Int): Int {
        return when {
            // Without data the single row is a sensor row, which onBindViewHolder fills with the
            // no-data text.
            sensorData == null -> sensorViewType
            // The footer is the last of the sensors.size + 2 rows. For 3 sensors, rows 0..4 exist
            // and row 4 is the footer.
            position == sensorData!!.sensors.size + 1 -> footerViewType
            else -> sensorViewType
        }
    }

    // Alarm mode row, one row per sensor and the footer; a single "no data" row without data
    override fun getItemCount(): Int {
        // An empty sensor list still gives two rows, the alarm mode and the footer.
        return when (sensorData) {
            null -> 1
            else -> sensorData!!.sensors.size + 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // Both layouts are inflated with attachToRoot false; the RecyclerView attaches the views
        // itself.
        when (viewType) {
            sensorViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_s1c_item, parent, false)
                return SensorHolder(view)
            }
            footerViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_footer_updated_at, parent, false)
                return FooterHolder(view)
            }
            else -> return null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaceholderHolder) return
        if (holder is SensorHolder) {
            // The local copy lets the null check smart-cast, so the sensor list is read from one
            // snapshot.
            val sensorData = sensorData
            if (sensorData != null) {
                if (position == 0) {
                    bindAlarmMode(holder)
                } else {
                    // Minus one because row 0 holds the alarm mode. Sensor 0 is at row 1.
                    bindSensor(holder, sensorData.sensors[position - 1])
                }
            } else {
                // The no-data row reuses the sensor card, with the no-data text and the empty
                // icon.
                bindValue(holder, context.getString(R.string.notification_error_no_data), R.drawable.navigation_empty_icon)
            }
        } else if (holder is FooterHolder && sensorData != null) {
            // A footer row exists only while a snapshot is set, since getItemCount gives a single
            // row without one.
            val updatedAt = sensorData!!.updatedAt
            // The timestamp is passed to Date as epoch milliseconds and shown as HH:mm:ss in the
            // default locale.
            holder.updatedAtView.text = "%s %s".format(context.getText(R.string.page_updated_at), timeFormat.format(Date(updatedAt)))
        }
    }

    /**
     * A mode other than these three binds nothing, so a recycled holder keeps its previous text
     * and icon.
     */
    private fun bindAlarmMode(holder: SensorHolder) {
        // Called only for position 0, after onBindViewHolder found the snapshot non-null.
        val settings = sensorData!!.alarmSettings
        val alarmMode = settings.alarmMode
        if (S1CAlarmMode.ARMED == alarmMode)
            bindValue(holder, alarmModeTexts[alarmMode]!!, R.drawable.ic_armed)
        if (S1CAlarmMode.DISARMED == alarmMode)
            bindValue(holder, alarmModeTexts[alarmMode]!!, R.drawable.ic_disarmed)
        if (S1CAlarmMode.PARTIAL_ARMED == alarmMode)
            bindValue(holder, alarmModeTexts[alarmMode]!!, R.drawable.ic_armed_partial)
    }

    private fun bindValue(holder: SensorHolder, text: String, icon: Int) {
        holder.valueView.text = text
        holder.iconView.setImageResource(icon)
    }

    /**
     * Only door, motion and key fob types are bound. Any other type leaves the holder as it was.
     */
    private fun bindSensor(holder: SensorHolder, sensor: S1CSensor) {
        if (S1CSensor.SensorType.DOOR_SENSOR == sensor.sensorType)
            // "\r\n" puts the status text on a second line below the sensor name.
            bindValue(holder, sensor.name + "\r\n" + doorStatusTexts[sensor.status]!!, R.drawable.ic_door)
        if (S1CSensor.SensorType.MOTION_SENSOR == sensor.sensorType)
            bindValue(holder, sensor.name + "\r\n" + motionStatusTexts[sensor.status]!!, R.drawable.ic_motion)
        if (S1CSensor.SensorType.KEY_FOB == sensor.sensorType)
            bindValue(holder, sensor.name + "\r\n" + keyFobStatusTexts[sensor.status]!!, R.drawable.ic_remote_control)
    }

    private class SensorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once, when the holder is created, and reused on every rebind.
         */
        val valueView: TextView = itemView.findViewById(R.id.s1c_sensor_value)
        val iconView: ImageView = itemView.findViewById(R.id.s1c_sensor_image)
    }

    private class FooterHolder(view: View) : RecyclerView.ViewHolder(view) {
        val updatedAtView: TextView = view.findViewById(R.id.footer_updated_at)
    }

    private class PlaceholderHolder : RecyclerView.ViewHolder(null)

    /**
     * This does not notify the adapter. The caller has to trigger a refresh for the rows to
     * change.
     */
    fun setSensorData(data: S1CSensorsEvent?) {
        /**
         * Passing null brings back the single no-data row on the next refresh.
         */
        this.sensorData = data
    }


}
