/*
 * Runs an embedded NanoHTTPD server that exposes stored Broadlink devices over HTTP with JSON
 * replies. start() first reads every device from the database and registers MAC-prefixed routes
 * for each device category in the shared routing table. It then starts listening, and stop()
 * empties the table again. serve() matches each GET or POST against that table and hands the
 * session to one of the inner handler classes. Each device handler takes the MAC from the first
 * URI segment, loads the device, calls BroadlinkApi and answers with JSON. Unmatched requests fall
 * back to NanoHTTPD's default handling.
 */
package ua.com.gallatec.broadlinkclient.service.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import fi.iki.elonen.NanoHTTPD;
import lombok.Getter;
import ua.com.gallatec.broadlink.model.A1Sensors;
import ua.com.gallatec.broadlink.model.S1CAlarmSettings;
import ua.com.gallatec.broadlink.model.S1CSensor;
import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.HexNetUtils;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.dao.DeviceDao;
import ua.com.gallatec.broadlinkclient.db.dao.RmActionDao;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.http.dto.A1Dto;
import ua.com.gallatec.broadlinkclient.service.http.dto.FullRoutingDto;
import ua.com.gallatec.broadlinkclient.service.http.dto.MqttConfigRequestDto;
import ua.com.gallatec.broadlinkclient.service.http.dto.RmActionDto;
import ua.com.gallatec.broadlinkclient.service.http.dto.S1CDto;

import static java.util.stream.Collectors.toList;

public final class HttpServer extends NanoHTTPD {
    private final String TAG;
    /**
     * Passed to NanoHTTPD as the socket read timeout in milliseconds, so a client that stays idle
     * this long has its connection dropped.
     */
    private final int SOCKET_READ_TIMEOUT;
    /**
     * Given to NanoHTTPD.start as the daemon flag; false makes the listener thread non-daemon, so
     * it alone can keep the process alive.
     */
    private boolean DAEMON_MODE = false;
    /**
     * Shared by serve(), which looks up routes, and by APIResponseHandler, which lists them; it is
     * filled by initMapping() and emptied by stop().
     */
    private final HttpRoutingTable routingTable = new HttpRoutingTable();

    private final DeviceDao deviceDao;

    /**
     * Lombok generates getBroadlinkApi(), which the inner handlers use for every device call.
     */
    @Getter
    private final BroadlinkApi broadlinkApi;

    @Getter
    private final Context context;

    @Getter
    private final DeviceCatalog deviceCatalog;

    private final RmActionDao rmActionsDao;
    private final Gson gson;
    /**
     * Gson serializes these texts as quoted JSON string literals, so even the plain status bodies
     * are valid JSON.
     */
    private final String RESPONSE_NOT_FOUND;
    private final String RESPONSE_OK;
    private final String MIME_JSON;

    public HttpServer(final Context context, final BroadlinkApi broadlinkApi, final DeviceCatalog deviceCatalog, final int listenPort) {
        super(listenPort);
        this.TAG = "HTTP Server";
        this.SOCKET_READ_TIMEOUT = 5000;
        this.context = context;
        this.broadlinkApi = broadlinkApi;
        this.deviceCatalog = deviceCatalog;
        // Both DAOs come from DatabaseHelperManager at construction time, so its helper must
        // already be available before this server is created.
        this.deviceDao = DatabaseHelperManager.getHelper().getDeviceDao();
        this.rmActionsDao = DatabaseHelperManager.getHelper().getRmActionDao();
        this.gson = new Gson();
        this.RESPONSE_NOT_FOUND = gson.toJson("Not Found");
        this.RESPONSE_OK = gson.toJson("OK");
        this.MIME_JSON = "application/json";
    }

    /**
     * Builds routes from the devices stored at this moment, so a device added later gets no routes
     * until the server is stopped and started again. A device whose type fits several categories
     * gets every matching route group. A device with a null type makes requireNonNull throw, which
     * aborts start().
     */
    private void initMapping() throws IOException {
        for (final DeviceEntity deviceEntity : deviceDao.getAllDevices()) {
            if (deviceCatalog.isSmartPlug2Device(Objects.requireNonNull(deviceEntity.getType()))) {
                // The switch routes are registered for both POST and GET, so a plain link or
                // browser address bar can switch the socket as well.
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketState/1/", Method.POST, new Sp2SetSocketStateEnableDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketState/0/", Method.POST, new Sp2SetSocketStateDisableDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketState/1/", Method.GET, new Sp2SetSocketStateEnableDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketState/0/", Method.GET, new Sp2SetSocketStateDisableDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketState/", Method.GET, new Sp2GetSocketStateDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/socketEnergy/", Method.GET, new Sp2GetSocketEnergyDeviceResponseHandler());
            }
            if (deviceCatalog.isRemoteDevice(Objects.requireNonNull(deviceEntity.getType()))) {
                routingTable.addRoute("/" + deviceEntity.getMac() + "/add/", Method.POST, new RMAddCommandsDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/run/", Method.POST, new RMRunCommandsDeviceResponseHandler());
                // The "*" segment holds the action id, which the handler reads back with
                // retrieveLastParameter().
                routingTable.addRoute("/" + deviceEntity.getMac() + "/run/id/*/", Method.POST, new RMRunIdCommandsDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/run/id/*/", Method.GET, new RMRunIdCommandsDeviceResponseHandler());
                routingTable.addRoute("/" + deviceEntity.getMac() + "/commands/", Method.GET, new RMGetCommandsDeviceResponseHandler());
            }
            if (deviceCatalog.isSensorDevice(Objects.requireNonNull(deviceEntity.getType()))) {
                routingTable.addRoute("/" + deviceEntity.getMac() + "/alarmStatus/", Method.GET, new S1CAlarmStatusDeviceResponseHandler());
            }
            if (deviceCatalog.isGeneralDevice(Objects.requireNonNull(deviceEntity.getType()))) {
                routingTable.addRoute("/" + deviceEntity.getMac() + "/environment/", Method.GET, new A1GetEnvironmentDeviceResponseHandler());
            }
        }
        // These device-independent routes are added after the per-device ones and do not depend on
        // the database contents.
        routingTable.addRoute("/settings/mqtt/", Method.POST, new MqttConfigResponseHandler());
        routingTable.addRoute("/devices/", Method.GET, new DevicesResponseHandler());
        routingTable.addRoute("/api/", Method.GET, new APIResponseHandler());
        routingTable.addRoute("/index.html", Method.GET, new IndexResponseHandler());
        routingTable.addRoute("/", Method.GET, new IndexResponseHandler());
    }

    @Override
    public Response serve(final IHTTPSession session) {
        final Response response;
        try {
            if (Method.POST.equals(session.getMethod())) {
                final HttpRoute httpRoute = routingTable.find(Method.POST, session.getUri());

                if (httpRoute == null) {
                    response = super.serve(session);
                } else {
                    response = httpRoute.getResponseHandler().handle(session);
                }
            } else if (Method.GET.equals(session.getMethod())) {
                final HttpRoute httpRoute = routingTable.find(Method.GET, session.getUri());

                if (httpRoute == null) {
                    response = super.serve(session);
                } else {
                    response = httpRoute.getResponseHandler().handle(session);
                }
            } else {
                response = super.serve(session);
            }
        } catch (final Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson(e.toString()));
        }


        return response;
    }

    /**
     * Returns the segment just before the trailing slash. For "/MAC/run/id/7/" the split gives
     * ["", "MAC", "run", "id", "7", ""], length 6, so index 4 yields "7". The URI must therefore
     * end with "/". Without it, "/MAC/run/id/7" would yield "id".
     */
    private String retrieveLastParameter(final IHTTPSession session) {
        // limit -1 keeps the trailing empty segment after the final "/"
        final String[] elements = session.getUri().split("/", -1);

        return elements[elements.length - 2];
    }

    /**
     * Index 0 is the empty string before the leading "/", so index 1 is the first path segment,
     * the MAC in every device route.
     */
    private String extractMacAddress(final IHTTPSession session) {
        return session.getUri().split("/", -1)[1];
    }

    @Override
    public void start() throws IOException {
        // Routes must exist before the socket accepts requests, so mapping runs first.
        initMapping();
        super.start(SOCKET_READ_TIMEOUT, DAEMON_MODE);
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing after stopping means the next start() rebuilds the table from the current
        // database. Without this, the old routes would stay alongside the newly added ones.
        routingTable.clearRoutes();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final class S1CAlarmStatusDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;
            if (deviceEntity != null) {
                final S1CAlarmSettings s1CAlarmSettings = getBroadlinkApi().getS1CAlarmSettings(deviceEntity);
                final List<S1CSensor> sensors = getBroadlinkApi().getS1CSensors(deviceEntity);
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(new S1CDto(s1CAlarmSettings, sensors)));
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class DevicesResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            // Serializes the stored device entities as they are, so the JSON shape follows the
            // DeviceEntity fields.
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(deviceDao.getAllDevices()));
        }
    }

    public final class IndexResponseHandler implements HttpResponseHandler {

        private final String indexPage = "<h2>BroadLink Hub: HTTP Bridge</h2><br>" +
                "<a href='api/'>API</a><br>" +
                "<a href='http://site.example'>Site</a>";

        @Override
        public Response handle(final IHTTPSession session) {
            // Returns fixed HTML, not JSON, which is why it uses NanoHTTPD's HTML MIME type.
            return newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_HTML, indexPage);
        }
    }

    public final class APIResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            // Lists the routes currently in the table, so the answer depends on which devices were
            // stored when the server started.
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON,
                    gson.toJson(new FullRoutingDto(routingTable.getFullRouteMap())));
        }
    }

    public final class MqttConfigResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final Response response;
            final HashMap<String, String> body = new HashMap<String, String>();

            // body parsing failures are reported the same way serve() reports any handler failure
            try {
                session.parseBody(body);
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson(e.toString()));
            }

            final String json = body.get("postData");

            if (json != null) {
                final MqttConfigRequestDto requestDto = gson.fromJson(json, MqttConfigRequestDto.class);
                final SharedPreferences.Editor editor = getPreferences().edit();
                editor.putString(PreferenceKeys.keys.getMqttServerUrlKey(), requestDto.getUrl());
                editor.putString(PreferenceKeys.keys.getMqttUsernameKey(), requestDto.getUsername());
                editor.putString(PreferenceKeys.keys.getMqttPasswordKey(), requestDto.getPassword());
                editor.putString(PreferenceKeys.keys.getMqttClientIdKey(), requestDto.getClientId());
                // toString() on the QoS value throws if the field is missing from the JSON;
                // serve() then turns that into a 500.
                editor.putString(PreferenceKeys.keys.getMqttQosKey(), requestDto.getQos().toString());
                editor.putBoolean(PreferenceKeys.keys.getMqttRetainEnableKey(), requestDto.getRetain());
                editor.putBoolean(PreferenceKeys.keys.getMqttCleanSessionEnableKey(), requestDto.getCleanSession());
                // apply() commits the preferences asynchronously, so the OK reply can be sent
                // before the values reach disk.
                editor.apply();

                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
            } else {
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson("Unable to process data"));
            }

            return response;
        }
    }

    public final class Sp2SetSocketStateDisableDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                getBroadlinkApi().setSocketPower(deviceEntity, false);
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class Sp2SetSocketStateEnableDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                getBroadlinkApi().setSocketPower(deviceEntity, true);
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class Sp2GetSocketStateDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                final Boolean socketPowerState = getBroadlinkApi().getSocketState(deviceEntity);
                if (socketPowerState != null) {
                    final String payload = String.valueOf(socketPowerState ? 1 : 0);
                    response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(payload));
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson("Unable to obtain data"));
                }
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class Sp2GetSocketEnergyDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                // The Double goes to Gson unchecked, so a null reading is sent as the body null
                // with status OK.
                final Double sp2SocketEnergy = getBroadlinkApi().getPowerConsumption(deviceEntity);
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(sp2SocketEnergy));
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class RMRunIdCommandsDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                final int id = Integer.parseInt(retrieveLastParameter(session));
                final RmActionEntity rmActionEntity = rmActionsDao.getActionById(Integer.valueOf(id));

                if (rmActionEntity == null) {
                    response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, gson.toJson("RM Action is not found by id: " + id));
                } else {
                    // The stored data is a hex string; it is decoded into bytes before being sent
                    // to the device.
                    getBroadlinkApi().sendData(deviceEntity, HexNetUtils.fromHex(Objects.requireNonNull(rmActionEntity.getData())));
                    response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
                }
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class RMRunCommandsDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                final HashMap<String, String> body = new HashMap<String, String>();
                try {
                    session.parseBody(body);
                } catch (IOException | ResponseException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson(e.toString()));
                }

                final String json = body.get("postData");

                if (json != null) {
                    getBroadlinkApi().sendData(deviceEntity, HexNetUtils.fromHex(gson.fromJson(json, String.class)));
                    response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson("Unable to process data"));
                }
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class RMGetCommandsDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;


            if (deviceEntity != null) {
                // Only actions stored under this device's MAC are returned, as id, name and data.
                // A device with no actions gets "[]".
                final List<RmActionDto> rmActionEntities = rmActionsDao.getActionsByMac(deviceEntity.getMac())
                        .stream()
                        .map(entity -> new RmActionDto(entity.getPkId(), entity.getName(), entity.getData()))
                        .collect(toList());
                response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(rmActionEntities));
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class RMAddCommandsDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;


            if (deviceEntity != null) {
                final HashMap<String, String> body = new HashMap<String, String>();
                try {
                    session.parseBody(body);
                } catch (IOException | ResponseException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson(e.toString()));
                }

                final String json = body.get("postData");

                if (json != null) {
                    final Type listType = new TypeToken<ArrayList<RmActionDto>>() {
                    }.getType();
                    final List<RmActionDto> actionDto = gson.fromJson(json, listType);

                    // storage failures are reported the same way serve() reports any handler failure
                    try {
                        // Items are stored one at a time in array order. If one fails, for example
                        // because of a missing name or data, the earlier ones stay stored and the
                        // reply is a 500. A body of the JSON literal null gives a null list, which
                        // also ends here as a 500.
                        for (final RmActionDto dto : actionDto) {
                            // A positive id is kept as the stored key. A missing, zero or negative
                            // id uses the constructor without an id, leaving the key to be
                            // assigned on storage.
                            if (dto.getId() != null && dto.getId() > 0) {
                                rmActionsDao.create(new RmActionEntity(dto.getId(), Objects.requireNonNull(deviceEntity.getMac()),
                                        Objects.requireNonNull(dto.getName()), Objects.requireNonNull(dto.getData())));
                            } else {
                                rmActionsDao.create(new RmActionEntity(Objects.requireNonNull(deviceEntity.getMac()),
                                        Objects.requireNonNull(dto.getName()), Objects.requireNonNull(dto.getData())));
                            }
                        }
                    } catch (final Exception e) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson(e.toString()));
                    }

                    response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, RESPONSE_OK);
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson("Unable to process data"));
                }
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }

    public final class A1GetEnvironmentDeviceResponseHandler implements HttpResponseHandler {

        @Override
        public Response handle(final IHTTPSession session) {
            final DeviceEntity deviceEntity = deviceDao.getDeviceById(extractMacAddress(session));
            final Response response;

            if (deviceEntity != null) {
                final A1Sensors sensors = getBroadlinkApi().getA1Sensors(deviceEntity);
                if (sensors != null) {
                    final A1Dto a1Dto = new A1Dto(sensors.getTemperature(), sensors.getHumidity(), sensors.getAirPollutionLevel(), sensors.getLightlevel(), sensors.getNoiseLevel());
                    response = newFixedLengthResponse(Response.Status.OK, MIME_JSON, gson.toJson(a1Dto));
                } else {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_JSON, gson.toJson("Unable to obtain data"));
                }
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, RESPONSE_NOT_FOUND);
            }

            return response;
        }
    }
}
