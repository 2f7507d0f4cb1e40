/*
 * Finds devices on the local network by sending one discovery packet from a socket bound to the
 * given address and port, then reading replies until the timeout runs out. The request carries the
 * local time, time zone, address and port. Each reply of at least 0x40 bytes becomes a
 * BroadlinkDevice with its sender's address and port, the type at 0x34 and the MAC from 0x3a to
 * 0x3f. The devices come back unauthenticated.
 */
package ua.com.gallatec.broadlink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ua.com.gallatec.broadlink.model.Mac;

/**
 * Broadcasts the discovery packet and collects every device that answers before the timeout. The
 * broadcast address is the system property broadlink.discovery.address (255.255.255.255 unless
 * set).
 */
public class DeviceDiscovery {

    private static final int DEVICE_PORT = 80;

    public List<BroadlinkDevice> discover(String localIp, int localPort, int timeoutMs) {
        List<BroadlinkDevice> devices = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localIp, localPort))) {
            socket.setBroadcast(true);
            // A localPort of 0 binds any free port; the request carries getLocalPort(), the port
            // actually bound.
            byte[] request = request(InetAddress.getByName(localIp).getAddress(), socket.getLocalPort());
            InetAddress target = InetAddress.getByName(System.getProperty("broadlink.discovery.address", "255.255.255.255"));
            socket.send(new DatagramPacket(request, request.length, target, DEVICE_PORT));

            long end = System.currentTimeMillis() + timeoutMs;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                // Re-armed with the time left on each pass; the floor of 1 keeps it from reaching
                // 0, which would mean no limit.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Shorter replies are skipped because the MAC is read up to byte 0x3f.
                if (reply.getLength() < 0x40) {
                    continue;
                }
                int type = (buffer[0x34] & 0xFF) | ((buffer[0x35] & 0xFF) << 8);
                byte[] mac = new byte[6];
                for (int i = 0; i < 6; i++) {
                    mac[i] = buffer[0x3f - i];
                }
                devices.add(new BroadlinkDevice(reply.getAddress().getHostAddress(), reply.getPort(), new Mac(mac), type));
            }
        } catch (IOException e) {
            // No network: whatever was found so far is returned.
        }
        return devices;
    }

    private static byte[] request(byte[] localAddress, int localPort) {
        Calendar now = Calendar.getInstance();
        byte[] packet = new byte[0x30];
        // Whole hours, truncated toward zero: UTC+5:30 gives 5. Stored as 4 little-endian bytes,
        // so -5 gives fb ff ff ff.
        int timezone = TimeZone.getDefault().getRawOffset() / 3600000;
        for (int i = 0; i < 4; i++) {
            packet[0x08 + i] = (byte) (timezone >> (8 * i));
        }
        BroadlinkDevice.putShort(packet, 0x0c, now.get(Calendar.YEAR));
        packet[0x0e] = (byte) now.get(Calendar.MINUTE);
        packet[0x0f] = (byte) now.get(Calendar.HOUR_OF_DAY);
        packet[0x10] = (byte) (now.get(Calendar.YEAR) % 100);
        // Maps Calendar's Sunday = 1 .. Saturday = 7 to Monday = 1 .. Sunday = 7: Monday (2) gives
        // 7 % 7 + 1 = 1, Sunday (1) gives 6 + 1 = 7.
        packet[0x11] = (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        packet[0x12] = (byte) now.get(Calendar.DAY_OF_MONTH);
        packet[0x13] = (byte) (now.get(Calendar.MONTH) + 1);
        for (int i = 0; i < 4; i++) {
            packet[0x18 + i] = localAddress[3 - i];
        }
        BroadlinkDevice.putShort(packet, 0x1c, localPort);
        packet[0x26] = 0x06;
        // The checksum is taken while 0x20 and 0x21 are still zero, then written there.
        BroadlinkDevice.putShort(packet, 0x20, BroadlinkDevice.checksum(packet, 0, packet.length));
        return packet;
    }
}
