/*
 * Shows the stored devices in a drawer-based screen and lets the user add more, either by hand or
 * by network discovery. Devices load from the database into the adapter in onCreate, and both add
 * paths go through saveDevices, which appends to the adapter list and hands the new devices to
 * devicePoller. Discovery runs broadlinkApi on a BackgroundTask behind a progress dialog, then
 * opens a multi-choice dialog whose checked indexes map back to the discovered list. The sidebar
 * status items for MQTT and the HTTP bridge are filled from deviceEventCache in onStart and then
 * kept current by EventBus events until onStop unregisters.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.app.FragmentManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.broadlinkclient.activity.adapter.DeviceAdapter
import ua.com.gallatec.broadlinkclient.activity.ui.DialogFactory
import ua.com.gallatec.broadlinkclient.activity.ui.MultiChoiceDialogFactory
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys
import ua.com.gallatec.broadlinkclient.HexNetUtils
import ua.com.gallatec.broadlinkclient.BackgroundTask
import ua.com.gallatec.broadlinkclient.model.event.DiscoveredDevicesHolder
import ua.com.gallatec.broadlinkclient.model.event.HttpBridgeEnabledStateEvent
import ua.com.gallatec.broadlinkclient.model.event.MqttConnectionStateEvent
import ua.com.gallatec.broadlinkclient.service.NetworkStateChecker
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlink.BroadlinkDevice

class DevicesActivity : InjectedActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val TAG = "DevicesActivity"

    /**
     * Set by a back press on the main screen and cleared by a handler 2000 ms later; while it is
     * true, another back press sends the user to the home screen.
     */
    private var exitPending: Boolean = false

    /**
     * Starts with an empty list, which onCreate replaces with the stored devices; both duplicate
     * checks search whatever list it holds at the time.
     */
    private val devicesAdapter = DeviceAdapter(ArrayList(), this)

    /**
     * Only the most recent dialog is kept, because each new dialog overwrites it. onDestroy and
     * the discovery callbacks dismiss whatever it points to then.
     */
    private var lastDialog: AlertDialog? = null

    /**
     * Both lateinit fields are set in onCreate (drawerLayout through setupDrawer), so any method
     * touching them must run after that.
     */
    private lateinit var sidebarNavigationView: NavigationView

    private lateinit var drawerLayout: DrawerLayout

    /**
     * Writes the rows to the database, then appends them to the adapter list so later duplicate
     * checks see them. It then starts polling for just these devices and redraws the list. Callers
     * filter out known MACs first; this method does no duplicate check of its own.
     */
    private fun saveDevices(deviceEntitiesToSave: List<DeviceEntity>) {
        val helper = DatabaseHelperManager.getHelper()
        val deviceDao = helper.deviceDao
        deviceDao.create(deviceEntitiesToSave)
        devicesAdapter.devices += deviceEntitiesToSave
        devicePoller.pollDevices(deviceEntitiesToSave)
        devicesAdapter.notifyDataSetChanged()
    }

    private fun isDiscoveredDeviceKnown(deviceToCheck: BroadlinkDevice): Boolean {
        // A stored device counts as known when its MAC equals the discovered device's MAC.
        return devicesAdapter.devices.any { it.mac == deviceToCheck.mac.toString() }
    }

    private fun isDeviceKnown(deviceToCheck: DeviceEntity): Boolean {
        // Equality, not a substring match: only the same MAC counts as already known.
        return devicesAdapter.devices.any { it.mac == deviceToCheck.mac }
    }

    /**
     * Called from onStart with the cached state and from the MQTT event subscriber; it swaps the
     * sidebar item's title and cloud icon.
     */
    private fun updateMqttStatus(connected: Boolean) {
        val item = sidebarNavigationView.menu.findItem(R.id.status_mqtt)
        if (connected) {
            item.title = getString(R.string.title_mqtt_connected)
            item.setIcon(R.drawable.ic_cloud_on_white_24dp)
        } else {
            item.title = getString(R.string.title_mqtt_disconnected)
            item.setIcon(R.drawable.ic_cloud_off_white_24dp)
        }
    }

    /**
     * Same pattern as updateMqttStatus, for the HTTP bridge item, fed from onStart and from the
     * bridge event subscriber.
     */
    private fun updateHttpBridgeStatus(enabled: Boolean) {
        val item = sidebarNavigationView.menu.findItem(R.id.status_http_bridge)
        if (enabled) {
            item.title = getString(R.string.title_http_bridge_on)
            item.setIcon(R.drawable.ic_http_green_24dp)
        } else {
            item.title = getString(R.string.title_http_bridge_off)
            item.setIcon(R.drawable.ic_http_red_24dp)
        }
    }

    /**
     * Makes the devices toolbar the action bar and links a drawer toggle to it. onBackPressed
     * calls this again after popping a fragment, to rebuild that binding.
     */
    private fun setupDrawer() {
        val toolbarDevices = findViewById<Toolbar>(R.id.toolbar_devices)
        setSupportActionBar(toolbarDevices)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbarDevices,
                R.string.action_drawer_open, R.string.action_drawer_close)
        // syncState after registering matches the toggle icon to the drawer's current open or
        // closed state.
        drawerLayout.setDrawerListener(drawerToggle)
        drawerToggle.syncState();
    }

    private fun showAddDeviceDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.dialog_device_add)
        builder.setView(R.layout.view_device_add)
        val viewDeviceAdd = layoutInflater.inflate(R.layout.view_device_add, null)
        builder.setView(viewDeviceAdd)
        builder.setNegativeButton(R.string.dialog_cancel, CancelListener)
        builder.setPositiveButton(R.string.dialog_ok, DialogInterface.OnClickListener {
            _, _ ->
            val etIp = viewDeviceAdd.findViewById<EditText>(R.id.device_add_ip)
            val etPort = viewDeviceAdd.findViewById<EditText>(R.id.device_add_port)
            val etMac = viewDeviceAdd.findViewById<EditText>(R.id.device_add_mac)
            val etDeviceType = viewDeviceAdd.findViewById<EditText>(R.id.device_add_type)
            val address = etIp.editableText.toString();
            val port = etPort.editableText.toString();
            val mac = etMac.editableText.toString();
            val deviceType = etDeviceType.editableText.toString()
            // If any field is blank the dialog just closes and nothing is saved, with no message
            // shown.
            if (address.isNotBlank() && port.isNotBlank() && mac.isNotBlank() &&
                    deviceType.isNotBlank()) {
                // Format checks cover IP, port and MAC only; the device type is kept as typed and
                // also used to look up the display name.
                if (HexNetUtils.isIpAddress(address) && HexNetUtils.isPort(port) && HexNetUtils.isMacAddress(mac)) {
                    val deviceToAdd: DeviceEntity = DeviceEntity(address, port, mac, deviceType,
                            deviceCatalog.getDeviceName(deviceType))
                    // For example, entering a MAC that is already in the list shows the
                    // already-exists toast instead of saving a second row.
                    if (!isDeviceKnown(deviceToAdd)) {
                        saveDevices(listOf(deviceToAdd))
                    } else {
                        Toast.makeText(this, getString(R.string.notification_devices_already_exists),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.notification_incorrect_input),
                            Snackbar.LENGTH_LONG).show()
                }
            }
        })
        // Keeping the reference lets onDestroy dismiss this dialog if the activity goes away while
        // it is open.
        lastDialog = builder.show()
    }

    /**
     * Runs when the user confirms discovery. Without Wi-Fi or Ethernet it only shows a toast;
     * otherwise it shows a progress dialog while the scan runs in the background.
     */
    private fun createDiscoverListener() = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
        if (NetworkStateChecker(connectivityManager).isWifiOrEthernetConnected()) {
            lastDialog = DialogFactory.createProgressDialog(this, getString(R.string.dialog_please_wait));
            lastDialog!!.show()
            // Filled by the background block and read by the completion block after the scan; the
            // two blocks share only this list.
            val discoveredDevices = ArrayList<BroadlinkDevice>()
            BackgroundTask({
                // The timeout is stored in the default shared preferences as a string and is
                // parsed to an Int before the scan.
                val discoveringTimeout = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getString(PreferenceKeys.getDiscoveringTimeoutKey(), null)!!.toInt()
                discoveredDevices.addAll(broadlinkApi.discoverDevices(discoveringTimeout))
            }, {
                lastDialog?.dismiss()
                if (!discoveredDevices.isEmpty()) {
                    // Posted before the selection dialog opens, so subscribers get every device
                    // found, including ones the user will not add.
                    EventBus.getDefault().post(DiscoveredDevicesHolder(discoveredDevices))
                    val multiChoiceDialogFactory = MultiChoiceDialogFactory()
                    val onClickListener = DialogInterface.OnClickListener {
                        _, _ ->
                        val discoveredDevicesToAdd = multiChoiceDialogFactory.checkedItems
                        val devicesToSave = ArrayList<DeviceEntity>()
                        // Example: three devices are found, items 0 and 2 are checked, and device
                        // 0's MAC is already stored, so only device 2 is saved. The port is fixed
                        // at 80 for every discovered device.
                        discoveredDevices
                                .filterIndexed { index, _ -> discoveredDevicesToAdd[index] }
                                .filter { !isDiscoveredDeviceKnown(it) }
                                .mapTo(devicesToSave) { DeviceEntity(it.ipAddress, 80.toString(),
                                        it.mac.toString(), it.deviceTypeHex(),
                                        deviceCatalog.getDeviceName(it.deviceTypeHex())) }
                        // The list is also empty when nothing was checked, so that case shows the
                        // same already-exists toast.
                        if (devicesToSave.isEmpty()) {
                            Toast.makeText(this, getString(R.string.notification_devices_already_exists),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            saveDevices(devicesToSave)
                        }
                    }
                    lastDialog = multiChoiceDialogFactory.createMultiChoiceDialog(this,
                            getString(R.string.title_discovered_devices),
                            discoveredDevices.map { deviceCatalog.getDeviceName(it.deviceTypeHex()) + " " + it.ipAddress },
                            getString(R.string.dialog_add),
                            getString(R.string.dialog_cancel), onClickListener)
                    lastDialog!!.show()
                } else {
                    Toast.makeText(this, getString(R.string.error_unable_discover_devices),
                            Toast.LENGTH_LONG).show();
                }
            }, { error ->
                lastDialog?.dismiss()
                // Logs the failure, then shows the toast through runOnUiThread so it reaches the
                // main thread whichever thread runs this callback.
                Log.e(TAG, "Error: ", error)
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.error_unable_discover_devices),
                            Toast.LENGTH_LONG).show()
                }
            }).execute()
        } else {
            Toast.makeText(this, getString(R.string.error_network_disabled), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The return value tells NavigationView whether to show the item as selected. Devices, FAQ and
     * about return true; settings and unknown items, which only close the drawer by its start
     * gravity, return false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var closeDrawer = false;
        when (item.itemId) {
            R.id.sidebar_devices -> {
                drawerLayout.closeDrawer(sidebarNavigationView)
                closeDrawer = true
            }
            R.id.sidebar_settings -> {
                drawerLayout.closeDrawer(sidebarNavigationView);
                startActivity(
                        Intent(applicationContext, SettingsActivity::class.java))
            }
            R.id.help_faq -> {
                drawerLayout.closeDrawer(sidebarNavigationView)
                closeDrawer = true
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-docs.example/broadlink/faq.html")))
            }
            R.id.help_about -> {
                drawerLayout.closeDrawer(sidebarNavigationView);
                // About replaces the whole content view and goes on the back stack, so the next
                // back press pops it instead of running the exit logic.
                fragmentManager
                        .beginTransaction()
                        .replace(android.R.id.content, AboutFragment())
                        .addToBackStack(null).commit()
                closeDrawer = true
            }
            else -> findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        }
        return closeDrawer
    }

    /**
     * With fragments on the back stack, back pops one. Otherwise an open drawer is closed first,
     * and only with it closed does the double-press exit apply. Example: presses at 0 s and 1.5 s
     * go home; presses at 0 s and 2.5 s just show the snackbar twice.
     */
    override fun onBackPressed() {
        val fragmentManager: FragmentManager = fragmentManager
        if (fragmentManager.backStackEntryCount == 0) {
            if (drawerLayout.isDrawerOpen(sidebarNavigationView)) {
                drawerLayout.closeDrawer(sidebarNavigationView)
            } else {
                // a second press within two seconds leaves to the home screen
                if (exitPending) {
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(startMain)
                }
                // Each press shows the snackbar again and schedules its own 2000 ms reset on the
                // main looper.
                exitPending = true
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.notification_press_back_to_quit), Snackbar.LENGTH_SHORT).show()
                Handler().postDelayed({ exitPending = false }, 2000)
            }
        } else {
            fragmentManager.popBackStack()
            setupDrawer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection comes first so deviceCatalog, devicePoller and the other injected fields are
        // ready before any use below.
        App.getAppComponent().inject(this)
        setContentView(R.layout.activity_devices)
        setupDrawer();
        sidebarNavigationView = findViewById<NavigationView>(R.id.sidebar_navigation_view)
        sidebarNavigationView.setNavigationItemSelectedListener(this);
        val devicesRecyclerView = findViewById<RecyclerView>(R.id.devicesAdapter)
        devicesRecyclerView.layoutManager = LinearLayoutManager(this)
        devicesRecyclerView.setHasFixedSize(true)
        val helper = DatabaseHelperManager.getHelper()
        val deviceDao = helper.deviceDao
        // Loads every stored device on the main thread. The mutable copy lets saveDevices append
        // new ones later.
        val devices: List<DeviceEntity> = deviceDao.getAllDevices()
        devicesAdapter.devices = devices.toMutableList()
        devicesAdapter.deviceCatalog = deviceCatalog
        devicesRecyclerView.adapter = devicesAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_device, menu)
        return true
    }

    /**
     * Dismisses the remembered dialog before teardown so it does not outlive the activity's
     * window.
     */
    override fun onDestroy() {
        lastDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, where menu items may be changed, and only while registered
     * between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MqttConnectionStateEvent) {
        updateMqttStatus(event.isConnected)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: HttpBridgeEnabledStateEvent) {
        updateHttpBridgeStatus(event.isEnabled)
    }

    /**
     * Both ids are checked separately and super's result is always returned, so the base class
     * still sees every item.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        if (id == R.id.action_discover) {
            // A confirmation with an empty title: OK starts discovery through
            // createDiscoverListener, and Cancel just dismisses.
            lastDialog = DialogFactory.createConfirmDialogWithButtons(this, "",
                    getString(R.string.dialog_discover_devices),
                    getString(R.string.dialog_ok),
                    getString(R.string.dialog_cancel),
                    createDiscoverListener(),
                    DismissListener)
            lastDialog!!.show()
        }
        if (id == R.id.action_device_add) {
            showAddDeviceDialog()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Cached state fills the status items first, because events posted while the activity was
     * unregistered are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        updateMqttStatus(deviceEventCache.isMqttConnected)
        updateHttpBridgeStatus(deviceEventCache.isHttpBridgeEnabled)
        EventBus.getDefault().register(this);
    }

    override fun onStop() {
        // Closes the list's popups before stopping; unregistering afterwards means no events
        // arrive while the activity is stopped.
        devicesAdapter.dismissPopups();
        super.onStop()
        EventBus.getDefault().unregister(this);
    }

}
