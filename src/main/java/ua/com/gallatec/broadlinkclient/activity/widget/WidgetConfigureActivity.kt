/*
 * Lets the user bind a home-screen widget to one stored action: remote-code actions from the
 * database and, for each smart-plug device, an On and an Off action. onCreate loads that list,
 * shows a default 128x128 icon encoded as Base64, and wires the buttons. Picking an action sets
 * selectedAction and customLabel, tapping the label renames it, and a picked image replaces
 * iconData through onActivityResult. The add button copies icon and label into the action and
 * saves it as JSON in default shared preferences, keyed by the widget id. It then broadcasts the
 * configure intent and finishes with RESULT_OK, while the companion save, load and remove give
 * other code access to the same per-widget records.
 */
package ua.com.gallatec.broadlinkclient.activity.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.google.gson.Gson
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import ua.com.gallatec.broadlinkclient.BitmapUtils
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.InjectedActivity
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.model.WidgetAction

class WidgetConfigureActivity : InjectedActivity() {

    /**
     * Filled by loadActions; the selection dialog indexes into it by position, so its order must
     * match the labels shown.
     */
    private val actions = ArrayList<WidgetAction>()
    private var appWidgetManager: AppWidgetManager? = null
    private var selectedAction: WidgetAction? = null
    /**
     * Stays 0 unless the launching intent carries extras, and becomes the preferences key for the
     * saved action.
     */
    private var appWidgetId = 0
    private val logTag = "WidgetConfigureActivity"

    /**
     * Both the default and the picked icon are resized to this size before Base64 encoding.
     */
    private val iconWidth = 128
    private val iconHeight = 128

    /**
     * Holds the last dialog shown so onStop can dismiss it.
     */
    private var dialog: AlertDialog? = null
    private var iconImage: ImageView? = null

    /**
     * Starts as the encoded default icon, so saving works even when no image is picked.
     */
    private var iconData: String? = null
    /**
     * Defaults to the chosen action's name and may be replaced, or emptied, by the rename dialog.
     */
    private var customLabel: String? = null
    private var remoteViews: RemoteViews? = null

    private fun loadActions() {
        val rmActions = DatabaseHelperManager.getHelper().rmActionDao.allActions
        for (rmAction in rmActions) {
            // The image is empty here; doAddWidget fills it from iconData before saving.
            actions.add(WidgetAction("", rmAction.name!!, rmAction.data!!
                    , rmAction.mac!!, WidgetAction.WidgetActionType.RM))
        }

        for (dbDevice in DatabaseHelperManager.getHelper().deviceDao.getAllDevices()) {
            // Only smart-plug devices get actions, two each; for example, a device named Lamp
            // yields "Lamp - On" with data "1" and "Lamp - Off" with data "0".
            if (deviceCatalog.isSmartPlug2Device(dbDevice.type!!)) {
                actions.add(WidgetAction("", "${dbDevice.name} - On", "1", dbDevice.mac!!,
                        WidgetAction.WidgetActionType.SP))
                actions.add(WidgetAction("", "${dbDevice.name} - Off", "0", dbDevice.mac!!,
                        WidgetAction.WidgetActionType.SP))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any OK result is treated as the image pick, since only one request code is used; a
        // cancelled or empty result keeps the previous icon.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            val selectedImageUri = intent.data
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, selectedImageUri)
            if (bitmap != null) {
                val resizedBitmap = BitmapUtils.INSTANCE.resizeBitmap(bitmap, iconWidth, iconHeight)
                iconImage!!.setImageBitmap(resizedBitmap)
                iconData = BitmapUtils.INSTANCE.encodeBitmapToBase64(resizedBitmap)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.getAppComponent().inject(this)
        setContentView(R.layout.activity_widget_configure)

        appWidgetManager = AppWidgetManager.getInstance(this)
        remoteViews = RemoteViews(packageName, R.layout.activity_widget_configure)

        loadActions()

        val actionNameLabel = findViewById<TextView>(R.id.selected_action)
        actionNameLabel.isEnabled = false

        val options = BitmapFactory.Options()
        // Keeps the resource at its pixel size instead of scaling it for screen density, so the
        // resize starts from the real bitmap.
        options.inScaled = false

        var iconBitmap = BitmapFactory.decodeResource(resources, R.mipmap.default_widget_button, options)
        iconBitmap = BitmapUtils.INSTANCE.resizeBitmap(iconBitmap, iconWidth, iconHeight)
        iconData = BitmapUtils.INSTANCE.encodeBitmapToBase64(iconBitmap)
        iconImage = findViewById<ImageView>(R.id.iconImage)
        iconImage!!.setImageBitmap(iconBitmap)

        // Request a permission to read the external storage for the icon image
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1);
        } else {
            // The picker is attached only when read permission is already granted at creation.
            iconImage!!.setOnClickListener {
                val intent = Intent()
                intent.setType("*/*").action = Intent.ACTION_GET_CONTENT
                startActivityForResult(Intent.createChooser(intent, "Select a file"), 1)
            }
        }

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when extras exist but lack the id.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // Does nothing until an action has been picked, so the add button is inert before then.
        fun doAddWidget() {
            if (selectedAction != null) {
                selectedAction!!.imageBase64 = iconData!!
                // The stored name is the custom label, so an emptied label saves an empty name.
                selectedAction!!.name = customLabel!!

                save(baseContext, appWidgetId.toString(), selectedAction!!)
                Log.d(logTag, "Widget $appWidgetId saved")

                val resultValue = Intent()
                // The same intent is both broadcast and returned as the result, carrying the
                // widget id that the host needs to accept the configuration.
                resultValue.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                sendBroadcast(resultValue)
                setResult(Activity.RESULT_OK, resultValue)
                finish()
            }
        }

        val onAddWidgetButtonClickListener = View.OnClickListener {
            doAddWidget()
        }

        fun onSelectActionButtonClickListener(view: View) {
            val builder = AlertDialog.Builder(this)
            // Labels are listed in the order of actions, so which is a direct index into actions.
            builder.setItems(actions.map { it.name }.toTypedArray(), { _, which ->
                actionNameLabel.text = actions[which].name
                selectedAction = actions[which]
                customLabel = selectedAction?.name
                // The label becomes usable for renaming only after a choice, which ensures
                // selectedAction is set inside the rename handler.
                actionNameLabel.isEnabled = true
            })

            // Registered again each time the selection dialog opens; the newest listener replaces
            // the earlier one.
            actionNameLabel.setOnClickListener {
                val customLabelAlert = AlertDialog.Builder(this)
                customLabelAlert.setTitle(R.string.widget_name)
                val labelInput = EditText(this)

                labelInput.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)
                // Prefills the field with the chosen action's name, not with any earlier custom
                // label.
                labelInput.setText(selectedAction!!.name)

                customLabelAlert.setView(labelInput)
                customLabelAlert.setPositiveButton(R.string.dialog_ok, { _, _ ->
                    if (labelInput.text.isNotEmpty()) {
                        val name = labelInput.text.toString()
                        actionNameLabel.text = name
                        customLabel = name
                    }
                    else {
                        actionNameLabel.text = ""
                        customLabel = ""
                    }
                })
                customLabelAlert.setNegativeButton(R.string.dialog_cancel, CancelClickListener)
                dialog = customLabelAlert.show()
            }

            // Assigning here and in the rename handler means onStop dismisses only the most
            // recently shown dialog.
            dialog = builder.show()
        }

        findViewById<View>(R.id.widget_add_button).setOnClickListener(onAddWidgetButtonClickListener)
        findViewById<Button>(R.id.widget_select_action).setOnClickListener(::onSelectActionButtonClickListener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // Only a denial is reported; a grant does nothing further here.
                if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Permission denied to read your External storage for icon image", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismissing here keeps an open dialog from outliving the stopped activity's window.
        dialog?.dismiss()
    }

    companion object {

        fun remove(context: Context, key: String) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.remove(key)
            // commit writes synchronously, so the removal is persisted before this returns.
            editor.commit()
        }

        fun save(context: Context, key: String, widgetAction: WidgetAction) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            // The whole action, including its Base64 icon, is stored as one JSON string.
            editor.putString(key, Gson().toJson(widgetAction))
            editor.commit()
        }

        fun load(context: Context, key: String): WidgetAction? {
            val string = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
            // Returns null when nothing was saved under the key.
            return if (string != null) Gson().fromJson(string, WidgetAction::class.java) else null
        }
    }

}
