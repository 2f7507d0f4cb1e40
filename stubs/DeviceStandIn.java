/*
 * Device stand-in: a plain emulation of the devices on the local network, for runs and tests on
 * this machine. It answers the discovery and command packets of shared/device-protocol.md on UDP
 * (port 80 unless given) for four devices told apart by MAC: a remote (RM2), a smart plug (SP2),
 * an environment sensor (A1) and an alarm hub (S1C) with a door sensor, a motion sensor and a key
 * fob. It holds only the devices' own state; no app logic.
 *
 * Run: java stubs/DeviceStandIn.java [port]
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {

    static final byte[] INITIAL_KEY = bytes(0x09, 0x76, 0x28, 0x34, 0x3f, 0xe9, 0x9e, 0x23, 0x76, 0x5c, 0x15, 0x13, 0xac, 0xcf, 0x8b, 0x02);
    static final byte[] IV = bytes(0x56, 0x2e, 0x17, 0x99, 0x6d, 0x09, 0x3d, 0x28, 0xdd, 0xb3, 0xba, 0x69, 0x5a, 0x2e, 0x6f, 0x58);
    static final byte[] MAGIC = bytes(0x5a, 0xa5, 0xaa, 0x55, 0x5a, 0xa5, 0xaa, 0x55);

    /** One emulated device and its state. */
    public static class Device {
        public final String mac;
        public final int type;
        public final String name;
        final byte[] macBytes = new byte[6];
        final byte[] id = new byte[4];
        final byte[] key = new byte[16];

        // Remote
        public final List<byte[]> receivedCodes = new ArrayList<>();
        public volatile boolean learning;
        public volatile boolean sweeping;
        public volatile boolean frequencyFound = true;
        public volatile byte[] learnedCode = bytes(0x26, 0x00, 0x08, 0x00, 0x12, 0x34, 0x56, 0x78, 0x9a, 0xbc, 0xde, 0xf0);
        // Smart plug
        public volatile boolean power;
        public volatile int powerCommands;
        // Environment sensor: 21.5 C, 45.3 %, light 2, air 1, noise 0
        public final byte[] readings = bytes(21, 5, 45, 3, 2, 0, 1, 0, 0);
        // Alarm hub
        public volatile int alarmMode;
        public volatile boolean notificationSound = true;
        public volatile boolean alarmSound;

        Device(String mac, int type, String name, int number, SecureRandom random) {
            this.mac = mac;
            this.type = type;
            this.name = name;
            for (int i = 0; i < 6; i++) {
                macBytes[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
            }
            id[0] = (byte) number;
            random.nextBytes(key);
        }

        /** Watts drawn: a fixed figure while on. */
        public double energy() {
            return power ? 123.45 : 0;
        }
    }

    public final Device remote;
    public final Device plug;
    public final Device sensor;
    public final Device alarmHub;
    private final List<Device> devices = new ArrayList<>();
    private final DatagramSocket socket;
    private volatile boolean verbose;

    public DeviceStandIn(int port) throws IOException {
        SecureRandom random = new SecureRandom();
        remote = add(new Device("34:ea:34:00:00:01", 0x2712, "Living room remote", 1, random));
        plug = add(new Device("34:ea:34:00:00:02", 0x2711, "Kettle plug", 2, random));
        sensor = add(new Device("34:ea:34:00:00:03", 0x2714, "Kitchen sensor", 3, random));
        alarmHub = add(new Device("34:ea:34:00:00:04", 0x2722, "Alarm hub", 4, random));
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
    }

    private Device add(Device device) {
        devices.add(device);
        return device;
    }

    public List<Device> devices() {
        return devices;
    }

    public DeviceStandIn start() {
        Thread thread = new Thread(this::serve, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] request = Arrays.copyOf(buffer, packet.getLength());
                // All four devices reply to one discovery packet from this single socket, so a
                // client sees them at one address and port, whereas real devices each answer from
                // their own address.
                if (request.length == 0x30 && request[0x26] == 0x06) {
                    for (Device device : devices) {
                        byte[] reply = discoveryReply(device);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } else {
                    byte[] reply = commandReply(request);
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (!socket.isClosed() && verbose) {
                    System.out.println("Bad packet: " + e);
                }
            }
        }
    }

    private static byte[] discoveryReply(Device device) {
        byte[] reply = new byte[0x80];
        putShort(reply, 0x34, device.type);
        for (int i = 0; i < 6; i++) {
            reply[0x3a + i] = device.macBytes[5 - i];
        }
        byte[] name = device.name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, reply, 0x40, name.length);
        return reply;
    }

    private byte[] commandReply(byte[] request) throws GeneralSecurityException {
        if (request.length < 0x38 || !Arrays.equals(Arrays.copyOf(request, 8), MAGIC)) {
            return null;
        }
        int checksum = (request[0x20] & 0xFF) | ((request[0x21] & 0xFF) << 8);
        request[0x20] = 0;
        request[0x21] = 0;
        if (checksum != checksum(request, request.length)) {
            return null;
        }
        Device device = null;
        for (Device candidate : devices) {
            boolean same = true;
            for (int i = 0; i < 6; i++) {
                same &= request[0x2a + i] == candidate.macBytes[5 - i];
            }
            if (same) {
                device = candidate;
            }
        }
        if (device == null) {
            return null;
        }
        int command = request[0x26] & 0xFF;
        byte[] key = command == 0x65 ? INITIAL_KEY : device.key;
        byte[] payload = crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(request, 0x38, request.length));
        int error = 0;
        byte[] answer;
        if (command == 0x65) {
            answer = new byte[0x20];
            System.arraycopy(device.id, 0, answer, 0, 4);
            System.arraycopy(device.key, 0, answer, 4, 16);
        } else {
            answer = handle(device, payload);
            if (answer == null) {
                error = 0xfff6;
                answer = new byte[0];
            }
        }
        byte[] reply = new byte[0x38];
        System.arraycopy(MAGIC, 0, reply, 0, 8);
        putShort(reply, 0x22, error);
        putShort(reply, 0x24, device.type);
        reply[0x26] = (byte) command;
        reply[0x28] = request[0x28];
        reply[0x29] = request[0x29];
        System.arraycopy(request, 0x2a, reply, 0x2a, 6);
        System.arraycopy(device.id, 0, reply, 0x30, 4);
        byte[] padded = Arrays.copyOf(answer, (answer.length + 15) / 16 * 16);
        putShort(reply, 0x34, checksum(answer, answer.length));
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, padded);
        reply = Arrays.copyOf(reply, 0x38 + encrypted.length);
        System.arraycopy(encrypted, 0, reply, 0x38, encrypted.length);
        putShort(reply, 0x20, checksum(reply, reply.length));
        return reply;
    }

    /** The decrypted reply payload for one command, or null for an error reply. */
    private byte[] handle(Device device, byte[] payload) {
        int code = payload[0] & 0xFF;
        byte[] answer = new byte[16];
        answer[0] = payload[0];
        if (device == plug && code == 0x08) {
            // The draw is always 123.45 W while on, sent as BCD: 12345 gives 0x01, 0x23 and 0x45
            // in bytes 7, 6 and 5; a real plug reports what it measures.
            int watts = (int) Math.round(device.energy() * 100);
            answer[0x07] = bcd(watts / 10000);
            answer[0x06] = bcd(watts / 100 % 100);
            answer[0x05] = bcd(watts % 100);
        } else if (device == plug && code == 0x01) {
            answer[0x04] = (byte) (device.power ? 1 : 0);
        } else if (device == plug && code == 0x02) {
            device.power = payload[0x04] == 1;
            device.powerCommands++;
            log(device, "power " + (device.power ? "on" : "off"));
        } else if (device == sensor && code == 0x01) {
            // These readings never change, while a real sensor reports what it currently measures.
            System.arraycopy(device.readings, 0, answer, 0x04, device.readings.length);
        } else if (device == remote && code == 0x02) {
            device.receivedCodes.add(Arrays.copyOfRange(payload, 4, payload.length));
            log(device, "sent code " + hex(Arrays.copyOfRange(payload, 4, payload.length)));
        } else if (device == remote && code == 0x03) {
            device.learning = true;
        } else if (device == remote && code == 0x04) {
            if (!device.learning || device.learnedCode == null) {
                return null;
            }
            // Hands back the preset learnedCode once learning has been started, with no signal
            // involved, where a real remote returns only a code it has captured.
            answer = Arrays.copyOf(answer, 4 + device.learnedCode.length);
            System.arraycopy(device.learnedCode, 0, answer, 4, device.learnedCode.length);
        } else if (device == remote && code == 0x19) {
            device.sweeping = true;
        } else if (device == remote && code == 0x1a) {
            // Reports a frequency as found as soon as a sweep has started, subject only to
            // frequencyFound, where a real remote does so only after picking up a signal.
            answer[0x04] = (byte) (device.sweeping && device.frequencyFound ? 1 : 0);
        } else if (device == remote && code == 0x1e) {
            device.learning = false;
            device.sweeping = false;
        } else if (device == alarmHub && code == 0x06) {
            answer = sensors();
        } else if (device == alarmHub && code == 0x12) {
            answer[0x04] = (byte) device.alarmMode;
            answer[0x05] = (byte) (device.notificationSound ? 1 : 0);
            answer[0x06] = (byte) (device.alarmSound ? 1 : 0);
        } else if (device == alarmHub && code == 0x11) {
            device.alarmMode = payload[0x04];
            device.notificationSound = payload[0x05] == 1;
            device.alarmSound = payload[0x06] == 1;
            log(device, "alarm mode " + device.alarmMode);
        } else {
            return null;
        }
        return answer;
    }

    private static byte[] sensors() {
        // The hub always lists the same three fixed entries, unlike a real hub, whose list follows
        // the sensors paired with it.
        Object[][] sensors = {
                {16, 0x31, "Front door", 0x1a2b3c4d},
                {0, 0x21, "Hall motion", 0x22334455},
                {0, 0x91, "Key fob", 0x66778899}};
        byte[] answer = new byte[0x06 + sensors.length * 0x53];
        answer[0] = 0x06;
        answer[0x04] = (byte) sensors.length;
        for (int i = 0; i < sensors.length; i++) {
            int offset = 0x06 + i * 0x53;
            answer[offset] = (byte) (int) (Integer) sensors[i][0];
            answer[offset + 0x01] = (byte) i;
            answer[offset + 0x03] = (byte) (int) (Integer) sensors[i][1];
            byte[] name = ((String) sensors[i][2]).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, answer, offset + 0x04, name.length);
            int serial = (Integer) sensors[i][3];
            for (int b = 0; b < 4; b++) {
                answer[offset + 0x1a + b] = (byte) (serial >> (24 - 8 * b));
            }
        }
        return answer;
    }

    private void log(Device device, String message) {
        if (verbose) {
            System.out.println(device.name + " (" + device.mac + "): " + message);
        }
    }

    static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    static int checksum(byte[] data, int length) {
        int sum = 0xbeaf;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        standIn.verbose = true;
        for (Device device : standIn.devices) {
            System.out.printf("%s  type %x  %s%n", device.mac, device.type, device.name);
        }
        System.out.println("Listening on UDP port " + standIn.socket.getLocalPort());
        standIn.start();
        Thread.currentThread().join();
    }
}
