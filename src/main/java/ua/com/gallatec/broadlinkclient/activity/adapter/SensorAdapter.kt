/*
 * Shows one DeviceEvent as five sensor cards (temperature, humidity, light, air quality and noise)
 * followed by a footer with the update time. With no data it shows a single card in the sensor
 * layout that carries a no-data message. Level readings are turned into text through three maps
 * built once in init, which are keyed by the reading's string form. setSensorData only stores the
 * event, so the caller has to notify the adapter before the list changes.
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
import ua.com.gallatec.hub.common.model.dto.DeviceEvent
import ua.com.gallatec.broadlinkclient.R

class SensorAdapter(
        private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var sensorData: DeviceEvent? = null
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val footerViewType = 1
    private val sensorViewType = 2
    private var noiseLabels : Map<String, String>
    private var lightLabels : Map<String, String>
    private var airLabels : Map<String, String>

    init {
        // Keys are the string forms of level readings, so a light value of 2 is looked up as "2"
        // and gives the a1_light_2 text.
        noiseLabels = mapOf("0" to context.getString(R.string.a1_noise_0),
                "1" to context.getString(R.string.a1_noise_1),
                "2" to context.getString(R.string.a1_noise_2),
                "3" to context.getString(R.string.a1_noise_3))

        lightLabels = mapOf("0" to context.getString(R.string.a1_light_0),
                "1" to context.getString(R.string.a1_light_1),
                "2" to context.getString(R.string.a1_light_2),
                "3" to context.getString(R.string.a1_light_3))

        airLabels = mapOf("0" to context.getString(R.string.a1_air_0),
                "1" to context.getString(R.string.a1_air_1),
                "2" to context.getString(R.string.a1_air_2),
                "3" to context.getString(R.string.a1_air_3))
    }

    // One "no data" card without data, otherwise five sensor cards and a footer
    override fun getItemCount() : Int =  if (sensorData == null) 1 else 6

    override fun getItemViewType(position: Int): Int = when (position) {
        // Every other position, including the single no-data card at 0, uses the sensor card
        // layout.
        5 -> footerViewType
        else -> sensorViewType
    }

    /**
     * Only the two view types above are produced by getItemViewType, so the null branch is never
     * reached by this adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? = when {
        viewType == sensorViewType -> SensorViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.card_a1_item , parent, false))
        viewType == footerViewType -> FooterViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_footer_updated_at , parent, false))
        else -> null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PlaceholderViewHolder -> Unit
            is SensorViewHolder -> when {
                // Position order sets the card order: temperature, humidity, light, air quality,
                // noise. For example, a temperature of 21.456 is shown as "21.46 °C".
                sensorData != null -> when (position) {
                    0 -> bindSensorItem(holder, String.format("%.2f", sensorData!!.temperature) + " °C", R.drawable.ic_temperature)
                    1 -> bindSensorItem(holder, String.format("%.2f", sensorData!!.humidity) + " %", R.drawable.ic_humidity)
                    2 -> bindSensorItem(holder, lightLabels[sensorData!!.light!!.toString()]!!, R.drawable.ic_light)
                    3 -> bindSensorItem(holder, airLabels[sensorData!!.airQuality.toString()]!!, R.drawable.ic_air)
                    4 -> bindSensorItem(holder, noiseLabels[sensorData!!.noise.toString()]!!, R.drawable.ic_noise)
                }
                else -> bindSensorItem(holder, context.getString(R.string.notification_error_no_data), R.drawable.navigation_empty_icon)
            }
            is FooterViewHolder -> {
                // The footer only exists when the count is 6, which already requires data, so this
                // check repeats that condition.
                if (sensorData != null) {
                    holder.updatedAtView.text = String.format("%s %s", context.getText(R.string.page_updated_at),
                            timeFormat.format(Date(sensorData!!.updatedAt)))
                }
            }
        }
    }

    fun setSensorData(sensorData : DeviceEvent?){
        // Does not notify observers. Going between null and non-null also changes the item count,
        // from 1 to 6 or back.
        this.sensorData = sensorData
    }

    /**
     * Sets the value text and icon on one card, for both sensor cards and the no-data card.
     */
    private fun bindSensorItem(holder : SensorViewHolder, text: String, resourceId : Int){
        holder.valueView.text = text
        holder.imageView.setImageResource(resourceId)
    }

    private class SensorViewHolder(itemView : View): RecyclerView.ViewHolder(itemView)  {
        val valueView : TextView = itemView.findViewById(R.id.a1_sensor_value) as TextView
        val imageView : ImageView = itemView.findViewById(R.id.a1_sensor_image) as ImageView
    }

    private class FooterViewHolder(view : View) : RecyclerView.ViewHolder(view)  {
        val updatedAtView : TextView = view.findViewById(R.id.footer_updated_at) as TextView
    }

    private class PlaceholderViewHolder protected constructor() : RecyclerView.ViewHolder(null)
}
