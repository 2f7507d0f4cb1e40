/*
 * Builds, encrypts and exchanges command packets with one device over UDP, and turns the decrypted
 * replies into typed values. Every public operation goes through send, either with its own payload
 * or through command, which sends a 16-byte payload holding only a command code. send wraps the
 * payload in a 0x38-byte header with the device type, a running count, the reversed MAC and the
 * session id, encrypts it with the current key and waits for one reply on a new socket. key and id
 * start as INITIAL_KEY and four zero bytes, and only authenticate replaces them, so every later
 * packet uses the values the device returned.
 */
package ua.com.gallatec.broadlink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ua.com.gallatec.broadlink.model.A1Sensors;
import ua.com.gallatec.broadlink.model.Mac;
import ua.com.gallatec.broadlink.model.S1CAlarmMode;
import ua.com.gallatec.broadlink.model.S1CAlarmSettings;
import ua.com.gallatec.broadlink.model.S1CSensor;

/**
 * One device on the local network, spoken to over UDP with AES-encrypted command packets. A device
 * that does not answer within the timeout gives null or false, never a hang.
 */
public class BroadlinkDevice {

    /**
     * Key for every packet until authenticate succeeds, including the authenticate request itself.
     */
    static final byte[] INITIAL_KEY = bytes(0x09, 0x76, 0x28, 0x34, 0x3f, 0xe9, 0x9e, 0x23, 0x76, 0x5c, 0x15, 0x13, 0xac, 0xcf, 0x8b, 0x02);
    /**
     * crypt uses this IV in both directions for every packet, so each CBC chain starts from the
     * same value.
     */
    static final byte[] IV = bytes(0x56, 0x2e, 0x17, 0x99, 0x6d, 0x09, 0x3d, 0x28, 0xdd, 0xb3, 0xba, 0x69, 0x5a, 0x2e, 0x6f, 0x58);

    private static final int COMMAND_AUTHENTICATE = 0x65;
    private static final int COMMAND = 0x6a;
    /**
     * Bytes ahead of the encrypted payload, in both sent and received packets; send reads the
     * reply body from this offset on.
     */
    private static final int HEADER_SIZE = 0x38;

    private final String ipAddress;
    private final int port;
    private final Mac mac;
    private final int deviceType;

    private byte[] key = INITIAL_KEY;
    private byte[] id = new byte[4];
    /**
     * Starts somewhere in 0..0xFFFE; send increments it before use, so the first packet carries
     * the start value plus one.
     */
    private int count = (int) (Math.random() * 0xFFFF);

    public BroadlinkDevice(String ip, int port, Mac mac, int deviceType) {
        this.ipAddress = ip;
        this.port = port;
        this.mac = mac;
        this.deviceType = deviceType;
    }

    public Mac getMac() {
        return mac;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * The type as the device table stores it: lowercase hex, no prefix ("2712").
     */
    public String deviceTypeHex() {
        return Integer.toHexString(deviceType);
    }

    /**
     * Sends the 0x50-byte login payload with command 0x65. On a reply of at least 0x14 bytes, the
     * first 4 become id and the next 16 become key. A missing or short reply returns false and
     * leaves both unchanged. A repeat call is encrypted with the key from the last success, not
     * INITIAL_KEY.
     */
    public boolean authenticate(long timeout) {
        byte[] payload = new byte[0x50];
        // Arrays.fill excludes its end index, so bytes 0x04 through 0x12 are set; the other bytes
        // stay zero.
        Arrays.fill(payload, 0x04, 0x13, (byte) 0x31);
        payload[0x1e] = 0x01;
        payload[0x2d] = 0x01;
        byte[] name = "Test 1".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, payload, 0x30, name.length);
        byte[] reply = send(COMMAND_AUTHENTICATE, payload, timeout);
        if (reply == null || reply.length < 0x14) {
            return false;
        }
        id = Arrays.copyOfRange(reply, 0x00, 0x04);
        key = Arrays.copyOfRange(reply, 0x04, 0x14);
        return true;
    }

    /**
     * Uses command 0x01 and tests bit 0 of reply byte 4; no reply reads as false, the same as off.
     */
    public boolean getPowerState(long timeout) {
        byte[] reply = command(0x01, timeout);
        return reply != null && (reply[0x04] & 0x01) == 1;
    }

    /**
     * The reply is ignored, so a lost packet goes unreported.
     */
    public void setPowerState(boolean power, long timeout) {
        byte[] payload = new byte[16];
        payload[0] = 0x02;
        payload[4] = (byte) (power ? 1 : 0);
        send(COMMAND, payload, timeout);
    }

    /**
     * The value comes as three BCD bytes, the most significant at 0x07: 0x01, 0x23 and 0x45 at
     * 0x07, 0x06 and 0x05 give 1 * 100 + 23 + 45 / 100.0 = 123.45.
     */
    public Double getPowerConsumption(long timeout) {
        byte[] reply = send(COMMAND, bytes(0x08, 0x00, 0xfe, 0x01, 0x05, 0x01, 0x00, 0x00, 0x00, 0x2d), timeout);
        if (reply == null) {
            return null;
        }
        return bcd(reply[0x07]) * 100 + bcd(reply[0x06]) + bcd(reply[0x05]) / 100.0;
    }

    /**
     * Prefixes the data with 0x02 and three zero bytes; send pads the result, so 10 data bytes go
     * out as a 16-byte payload.
     */
    public void sendData(byte[] data, long timeout) {
        byte[] payload = new byte[4 + data.length];
        payload[0] = 0x02;
        System.arraycopy(data, 0, payload, 4, data.length);
        send(COMMAND, payload, timeout);
    }

    /**
     * Puts a remote into learning mode.
     */
    public void startReceiving(long timeout) {
        command(0x03, timeout);
    }

    /**
     * Waits delayMs, then asks for a learned code; null while nothing was learned.
     */
    public byte[] receiveData(long delayMs, long timeout) throws InterruptedException {
        // InterruptedException from the sleep propagates before anything is sent.
        Thread.sleep(delayMs);
        // Because decryption keeps the block length, the returned code is always 4 bytes short of
        // a multiple of 16.
        byte[] reply = command(0x04, timeout);
        return reply == null ? null : Arrays.copyOfRange(reply, 4, reply.length);
    }

    /**
     * Starts the RF frequency sweep, waits delayMs, then asks whether a frequency was found.
     */
    public boolean sendBooleanQuery(long timeout, long delayMs) {
        // The reply to the sweep start is ignored; only the 0x1a reply decides the result.
        command(0x19, timeout);
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and skips the 0x1a query.
            Thread.currentThread().interrupt();
            return false;
        }
        byte[] reply = command(0x1a, timeout);
        return reply != null && reply[0x04] == 1;
    }

    /**
     * Cancels learning or a frequency sweep.
     */
    public void disconnect(long timeout) {
        command(0x1e, timeout);
    }

    /**
     * Sends the same 0x01 command as getPowerState but reads the reply as sensor readings.
     */
    public A1Sensors getA1Sensors(long timeout) {
        byte[] reply = command(0x01, timeout);
        if (reply == null) {
            return null;
        }
        // A whole byte plus a tenths byte: 23 at 0x04 and 4 at 0x05 give 23.4.
        float temperature = reply[0x04] + reply[0x05] / 10.0f;
        float humidity = reply[0x06] + reply[0x07] / 10.0f;
        return new A1Sensors(temperature, humidity, reply[0x08], reply[0x0a], reply[0x0c]);
    }

    /**
     * Returns null only when no reply came; a count of zero gives an empty list.
     */
    public List<S1CSensor> getS1CSensors(long timeout) {
        byte[] reply = command(0x06, timeout);
        if (reply == null) {
            return null;
        }
        List<S1CSensor> sensors = new ArrayList<>();
        int total = reply[0x04] & 0xFF;
        // Records are 0x53 bytes from 0x06. The loop stops at the count in byte 4 or at the first
        // record that would pass the reply's end: a 96-byte reply holds one record, since a second
        // would end at 0x06 + 2 * 0x53 = 172.
        for (int i = 0; i < total && 0x06 + (i + 1) * 0x53 <= reply.length; i++) {
            int offset = 0x06 + i * 0x53;
            S1CSensor sensor = new S1CSensor();
            sensor.setStatus(reply[offset] & 0xFF);
            sensor.setOrder(reply[offset + 0x01] & 0xFF);
            sensor.setSensorType(sensorType(reply[offset + 0x03] & 0xFF));
            // The name spans at most 0x16 bytes, offset + 0x04 to offset + 0x19, and ends early at
            // the first zero byte.
            int nameEnd = offset + 0x04;
            while (nameEnd < offset + 0x1a && reply[nameEnd] != 0) {
                nameEnd++;
            }
            sensor.setName(new String(reply, offset + 0x04, nameEnd - offset - 0x04, StandardCharsets.UTF_8));
            StringBuilder serial = new StringBuilder();
            // Bytes 0x1a to 0x1d become eight lowercase hex digits: 01 a2 00 ff gives "01a200ff".
            for (int b = 0x1a; b <= 0x1d; b++) {
                serial.append(String.format("%02x", reply[offset + b] & 0xFF));
            }
            sensor.setSerial(serial.toString());
            sensors.add(sensor);
        }
        return sensors;
    }

    public S1CAlarmSettings getS1CAlarmSettings(long timeout) {
        byte[] reply = command(0x12, timeout);
        if (reply == null) {
            return null;
        }
        // Each sound flag is true only when its byte is exactly 1.
        return new S1CAlarmSettings(S1CAlarmMode.findByCode(reply[0x04]), reply[0x05] == 1, reply[0x06] == 1);
    }

    /**
     * Writes, under code 0x11, the three fields getS1CAlarmSettings reads from bytes 4 to 6; the
     * reply is ignored.
     */
    public void setAlarmSettings(S1CAlarmSettings settings, long timeout) {
        byte[] payload = new byte[16];
        payload[0] = 0x11;
        payload[4] = (byte) settings.getAlarmMode().getStatus();
        payload[5] = (byte) (settings.isEnableNotificationSound() ? 1 : 0);
        payload[6] = (byte) (settings.isEnableAlarmSound() ? 1 : 0);
        send(COMMAND, payload, timeout);
    }

    private static S1CSensor.SensorType sensorType(int code) {
        switch (code) {
            case 0x31:
                return S1CSensor.SensorType.DOOR_SENSOR;
            case 0x21:
                return S1CSensor.SensorType.MOTION_SENSOR;
            case 0x91:
                return S1CSensor.SensorType.KEY_FOB;
            default:
                return null;
        }
    }

    /**
     * Byte 0 carries the code and the other 15 bytes are zero.
     */
    private byte[] command(int code, long timeout) {
        byte[] payload = new byte[16];
        payload[0] = (byte) code;
        return send(COMMAND, payload, timeout);
    }

    /**
     * Sends one command packet and returns the decrypted payload of the reply, or null when no
     * reply came in time or the device answered with an error.
     */
    private byte[] send(int command, byte[] payload, long timeout) {
        // Wraps at 16 bits: 0xFFFF becomes 0.
        count = (count + 1) & 0xFFFF;
        byte[] packet = new byte[HEADER_SIZE];
        System.arraycopy(bytes(0x5a, 0xa5, 0xaa, 0x55, 0x5a, 0xa5, 0xaa, 0x55), 0, packet, 0, 8);
        putShort(packet, 0x24, deviceType);
        packet[0x26] = (byte) command;
        putShort(packet, 0x28, count);
        byte[] macBytes = mac.getMacBytes();
        // The MAC goes in reversed, byte 5 at 0x2a through byte 0 at 0x2f.
        for (int i = 0; i < 6; i++) {
            packet[0x2a + i] = macBytes[5 - i];
        }
        System.arraycopy(id, 0, packet, 0x30, 4);
        // This checksum covers the payload as passed in, before pad adds zeros.
        putShort(packet, 0x34, checksum(payload, 0, payload.length));
        try {
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, pad(payload));
            packet = Arrays.copyOf(packet, HEADER_SIZE + encrypted.length);
            System.arraycopy(encrypted, 0, packet, HEADER_SIZE, encrypted.length);
            // Computed last, over header and ciphertext, while 0x20 and 0x21 still hold zero.
            putShort(packet, 0x20, checksum(packet, 0, packet.length));

            try (DatagramSocket socket = new DatagramSocket()) {
                // Milliseconds, cast to int; 0 would make receive wait without limit. A timeout
                // raises SocketTimeoutException, an IOException, so it ends as null.
                socket.setSoTimeout((int) timeout);
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ipAddress), port));
                byte[] buffer = new byte[2048];
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                int error = (buffer[0x22] & 0xFF) | ((buffer[0x23] & 0xFF) << 8);
                if (response.getLength() <= HEADER_SIZE || error != 0) {
                    return null;
                }
                // A body whose length is not a multiple of 16 makes crypt fail, which surfaces as
                // IllegalStateException, not null.
                return crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(buffer, HEADER_SIZE, response.getLength()));
            }
        } catch (IOException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With no padding, data must already be a multiple of 16 bytes, which pad ensures for outgoing
     * payloads.
     */
    static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    /**
     * Zero-fills up to the next multiple of 16: 10 bytes become 16, 16 stay 16, 17 become 32, an
     * empty array stays empty.
     */
    static byte[] pad(byte[] payload) {
        return Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
    }

    /**
     * Adds the unsigned bytes from index from up to, not including, to onto 0xbeaf and keeps the
     * low 16 bits: bytes 0x01 and 0x02 give 0xbeb2.
     */
    static int checksum(byte[] data, int from, int to) {
        int sum = 0xbeaf;
        for (int i = from; i < to; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * Little-endian: 0x2712 writes 0x12 then 0x27; bits above 16 are dropped.
     */
    static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * One packed BCD byte: 0x45 gives 4 * 10 + 5 = 45.
     */
    private static int bcd(byte value) {
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
