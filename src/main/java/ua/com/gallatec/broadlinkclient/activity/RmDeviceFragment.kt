/*
 * Shows one RM device's stored commands in a list and lets the user add more, either by learning a
 * code from the device or by typing a name and code into an import dialog; it can also start a
 * frequency sweep on the device. onCreate loads the device by the MAC passed in the arguments, and
 * onCreateView reads that device's actions from the database into the adapter. Options menu items
 * open one of three dialogs. Learning and sweeping call broadlinkApi inside a BackgroundTask,
 * drive the activity's circular progress bar, and report the outcome with a Snackbar or Toast.
 * Each new command is written through rmActionDao and appended to the adapter's list, so the
 * screen matches the database without a reload.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import ua.com.gallatec.broadlinkclient.BackgroundTask
import ua.com.gallatec.broadlinkclient.HexNetUtils
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.adapter.RmActionsAdapter
import ua.com.gallatec.broadlinkclient.activity.ui.CircularProgressBar
import ua.com.gallatec.broadlinkclient.activity.ui.DeviceArgs
import ua.com.gallatec.broadlinkclient.activity.ui.DialogFactory
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys

// Экран RM-устройства: список команд, обучение, сканирование частот и импорт кодов
class RmDeviceFragment : InjectedFragment() {

    /**
     * Created in onCreate with an empty list; onCreateView then sets its rmActions, deviceEntity
     * and broadlinkApi before attaching it, so a RecyclerView never sees the placeholder data.
     */
    private lateinit var rmActionsAdapter: RmActionsAdapter

    /**
     * Set in onCreate from the database, so onCreateView and every dialog depend on onCreate
     * having run first.
     */
    private lateinit var deviceEntity: DeviceEntity

    private val TAG = "RMDeviceFragment"

    /**
     * Only the most recently shown dialog is kept, because each show* method overwrites it;
     * onDestroy closes just that one.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        App.getAppComponent().inject(this)

        // Placeholder list for the constructor; onCreateView replaces it with the rows stored for
        // this device.
        val actionEntityList: MutableList<RmActionEntity> = ArrayList()

        rmActionsAdapter = RmActionsAdapter(
                actionEntityList,
                activity
        )

        // The MAC must be in the arguments under DeviceArgs' key; the cast to String fails if it
        // is missing.
        val deviceMac = arguments.getSerializable(DeviceArgs.getDeviceMacKey()) as String

        deviceEntity = DatabaseHelperManager.getHelper().deviceDao.getDeviceById(deviceMac)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rmBoundView = inflater.inflate(R.layout.fragment_device_rm, container, false)

        val toolbar = rmBoundView.findViewById(R.id.toolbar_rmactions) as Toolbar
        toolbar.title = deviceEntity.name
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Back navigation in the toolbar pops this fragment off the back stack instead of
        // finishing the activity.
        toolbar.setNavigationOnClickListener { this@RmDeviceFragment.fragmentManager.popBackStack() }

        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        val rmActionsRecyclerView = rmBoundView.findViewById(R.id.rmActionsAdapter) as RecyclerView

        val layoutManager = LinearLayoutManager(activity)
        rmActionsRecyclerView.layoutManager = layoutManager
        rmActionsRecyclerView.setHasFixedSize(true)

        // Rows are read again each time the view is created, so returning from the back stack
        // shows the current database contents.
        val rmActions = DatabaseHelperManager.getHelper().rmActionDao.getActionsByMac(deviceEntity.mac)

        rmActionsAdapter.rmActions = rmActions
        rmActionsAdapter.deviceEntity = deviceEntity
        rmActionsAdapter.broadlinkApi = broadlinkApi

        rmActionsRecyclerView.adapter = rmActionsAdapter
        return rmBoundView
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Only home returns true directly; the three dialog items open their dialog and then fall
     * through to the superclass result.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                activity.onBackPressed()
                return true
            }
            R.id.action_learn -> {
                showLearnDialog()
            }
            R.id.action_radio_scan -> {
                showSweepFrequencyDialog()
            }
            R.id.action_rm_code_import -> {
                showImportDialog()
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onStop() {
        // Closes any popup menus the adapter opened, so none stay attached after the fragment
        // stops.
        rmActionsAdapter.dismissMenus()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items other components added before inflating this menu, so its entries appear
        // only once.
        menu.clear()
        inflater.inflate(R.menu.menu_rmaction, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun createProgressCallback(bar: CircularProgressBar)
            : CircularProgressBar.ProgressListener = ProgressCallback(bar)


    /**
     * Only onProgress does any work: a progress value of 42 sets the bar title to "42%". Finish
     * and cancel leave the bar as it is.
     */
    private class ProgressCallback(
            private val bar: CircularProgressBar
    ) : CircularProgressBar.ProgressListener {
        override fun onFinished() {
        }

        override fun onProgress(progress: Int) {
            val progressString = "$progress%"
            bar.title = progressString
        }

        override fun onCancelled() {
        }
    }

    /**
     * cancel() also fires any cancel listener on the dialog, which dismiss() in DismissListener
     * does not.
     */
    object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            di!!.cancel()
        }
    }

    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            di!!.dismiss()
        }
    }

    /**
     * Acts the same as CancelListener; it is used only by the import dialog.
     */
    object CancelImportListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            di!!.cancel()
        }
    }

    private fun showLearnDialog() {
        // Declared outside both lambdas so the background block can store the received bytes and
        // the completion block can read them; it stays null on timeout.
        var result: ByteArray? = null
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The stored preference is a string parsed to milliseconds, or whatever unit broadlinkApi
        // expects. The same value is passed to bar.start and to receiveDataWithRetry, so the
        // progress run and the device wait share one length.
        val learningTimeout = sharedPreferences.getString(PreferenceKeys.keys.learningTimeoutKey, null).toLong()

        val learnBuilder = AlertDialog.Builder(activity)
        learnBuilder.setTitle(R.string.dialog_rm_learning)
        learnBuilder.setMessage(R.string.dialog_rm_enter_command)

        val input = EditText(activity)
        val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.layoutParams = lp
        learnBuilder.setView(input)


        learnBuilder.setPositiveButton(
                R.string.dialog_ok
        ) { _, _ ->
            val bar = activity.findViewById(R.id.circularprogressbar) as CircularProgressBar
            val progressListener = createProgressCallback(bar)

            val name = input.text.toString()
            // With an empty name, OK only closes the dialog: no progress bar is shown and no
            // request is sent.
            if (name.isNotEmpty()) {
                bar.visibility = View.VISIBLE
                bar.subTitle = getString(R.string.dialog_rm_learning)
                bar.start(0, 100, learningTimeout, progressListener)

                BackgroundTask({
                    // Runs off the main thread; it blocks until the device returns a code or the
                    // learning timeout ends.
                    result = broadlinkApi.receiveDataWithRetry(deviceEntity, learningTimeout)
                }, {
                    // Completion callback. When the fragment is no longer visible, nothing is
                    // shown, but a code that the device returned is still saved.
                    if (isVisible) {
                        bar.visibility = View.GONE

                        if (result == null) {
                            Snackbar.make(
                                    activity.findViewById(android.R.id.content),
                                    getString(R.string.notification_learning_timeout), Snackbar.LENGTH_LONG
                            ).show()
                        } else {
                            Snackbar.make(
                                    activity.findViewById(android.R.id.content),
                                    getString(R.string.notification_learned_command), Snackbar.LENGTH_SHORT
                            ).show()

                            // The raw bytes are saved as a hex string, the same form the import
                            // dialog asks the user to type.
                            val actionEntity = RmActionEntity(
                                    deviceEntity.mac!!,
                                    name,
                                    HexNetUtils.toHex(result!!)
                            )
                            DatabaseHelperManager.getHelper().rmActionDao.create(actionEntity)
                            // Appending to the adapter's in-memory list and notifying it avoids
                            // reading every row from the database again.
                            rmActionsAdapter.rmActions.add(actionEntity)
                            rmActionsAdapter.notifyDataSetChanged()
                        }
                    } else if (result != null) {
                        DatabaseHelperManager.getHelper().rmActionDao.create(
                                RmActionEntity(deviceEntity.mac!!, name, HexNetUtils.toHex(result!!)))
                    }
                }, { e ->
                    Log.e(TAG, "Error: ", e)
                    // The error callback hides the bar directly, but it posts the Toast to the
                    // main looper so the message is shown on the UI thread.
                    bar.visibility = View.GONE
                    Handler(Looper.getMainLooper()).post {
                        // Nothing is shown once the fragment has left its activity.
                        activity?.let {
                            Toast.makeText(
                                    it,
                                    it.getString(R.string.error_unable_learn),
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }).execute()
            }
        }

        learnBuilder.setNegativeButton(R.string.dialog_cancel, CancelListener)
        dialog = learnBuilder.show()
    }

    private fun showSweepFrequencyDialog() {
        val startSweepFrequencyListener = DialogInterface.OnClickListener { _, _ ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // Reads the same learning-timeout preference as the learn dialog, so both actions wait
            // for the same length of time.
            val learningTimeout = sharedPreferences.getString(PreferenceKeys.keys.learningTimeoutKey, null).toLong()

            val bar = activity.findViewById(R.id.circularprogressbar) as CircularProgressBar
            val progressListener = createProgressCallback(bar)

            bar.visibility = View.VISIBLE
            bar.subTitle = getString(R.string.dialog_rm_sweep_frequency)
            bar.start(0, 100, learningTimeout, progressListener)

            // Starts false, so a run that throws or times out leaves it false, and the completion
            // callback reports a timeout.
            var result = false

            BackgroundTask({
                result = broadlinkApi.sendBooleanWithRetry(deviceEntity, learningTimeout)
            }, {
                // When the fragment is not visible, the result is dropped; unlike learning, a
                // sweep has nothing to save.
                if (isVisible) {
                    bar.visibility = View.GONE

                    if (result) {
                        Snackbar.make(
                                activity.findViewById(android.R.id.content),
                                getString(R.string.notification_rm_radio_scanned_command), Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        Snackbar.make(
                                activity.findViewById(android.R.id.content),
                                getString(R.string.notification_rm_radio_timeout), Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            }, { e ->
                Log.e(TAG, "Error: ", e)
                bar.visibility = View.GONE
                Handler(Looper.getMainLooper()).post {
                    // Nothing is shown once the fragment has left its activity.
                    activity?.let {
                        Toast.makeText(
                                it,
                                it.getString(R.string.error_unable_sweep_frequency),
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }).execute()
        }

        // Empty title; the confirm text is the whole message. OK starts the sweep and Cancel only
        // dismisses.
        dialog = DialogFactory.createConfirmDialogWithButtons(
                activity,
                "",
                getString(R.string.dialog_rm_start_sweep_frequency),
                getString(R.string.dialog_ok),
                getString(R.string.dialog_cancel),
                startSweepFrequencyListener,
                DismissListener
        )
        dialog?.show()
    }

    private fun showImportDialog() {
        val importBuilder = AlertDialog.Builder(activity)
        importBuilder.setTitle(R.string.dialog_rm_code_import)
        importBuilder.setView(R.layout.view_import_rm_code)

        val layoutInflater = activity.layoutInflater
        // Inflated here, not only given by layout id, so the positive button handler can read the
        // EditTexts from this same view.
        val importDialogView: View = layoutInflater.inflate(R.layout.view_import_rm_code, null)

        // This call replaces the layout-id view set earlier on the builder, so the dialog shows
        // importDialogView.
        importBuilder.setView(importDialogView)

        importBuilder.setNegativeButton(
                R.string.dialog_cancel,
                CancelImportListener
        )

        importBuilder.setPositiveButton(
                R.string.dialog_ok
        ) { _, _ ->
            val eName = importDialogView.findViewById(R.id.rm_action_import_command_name_edittext) as EditText
            val eCommand = importDialogView.findViewById(R.id.rm_action_import_command_data_edittext) as EditText

            val commandName = eName.editableText.toString()
            // The code text is stored exactly as typed, with no hex check or conversion, unlike
            // learned codes.
            val commandData = eCommand.editableText.toString()

            // Пока проверяем только на пробелы

            if (!commandName.isBlank() && !commandData.isBlank()) {
                Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        getString(R.string.notification_learned_command), Snackbar.LENGTH_SHORT
                ).show()

                val actionEntity = RmActionEntity(deviceEntity.mac!!, commandName, commandData)
                DatabaseHelperManager.getHelper().rmActionDao.create(actionEntity)
                // Keeps the visible list in step with the row just created, as in the learn flow.
                rmActionsAdapter.rmActions.add(actionEntity)
                rmActionsAdapter.notifyDataSetChanged()
            }

        }
        dialog = importBuilder.show()
    }

}
