package ua.com.gallatec.broadlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import ua.com.gallatec.broadlink.exception.InvalidMacException;
import ua.com.gallatec.broadlink.model.Mac;

/** The rules the protocol rests on: checksum, encryption, MAC text. */
public class BroadlinkDeviceTest {

    @Test
    public void checksumStartsAtBeafAndKeepsSixteenBits() {
        assertEquals(0xbeaf + 3, BroadlinkDevice.checksum(new byte[]{1, 2}, 0, 2));
        byte[] full = new byte[600];
        Arrays.fill(full, (byte) 0xff);
        assertEquals((0xbeaf + 600 * 255) & 0xffff, BroadlinkDevice.checksum(full, 0, full.length));
    }

    @Test
    public void encryptionRoundTripsAZeroPaddedPayload() throws Exception {
        byte[] payload = BroadlinkDevice.pad(new byte[]{0x02, 0, 0, 0, 0x26, 0x00});
        assertEquals(16, payload.length);
        byte[] encrypted = BroadlinkDevice.crypt(Cipher.ENCRYPT_MODE, BroadlinkDevice.INITIAL_KEY, payload);
        assertFalse(Arrays.equals(payload, encrypted));
        assertArrayEquals(payload, BroadlinkDevice.crypt(Cipher.DECRYPT_MODE, BroadlinkDevice.INITIAL_KEY, encrypted));
    }

    @Test
    public void macTextParsesWithEitherSeparatorAndRejectsTheRest() {
        assertEquals("34:ea:34:0a:00:ff", new Mac("34-EA-34-0A-00-FF").toString());
        assertEquals(new Mac("34:ea:34:0a:00:ff"), new Mac(MacUtils.parseMac("34-ea-34-0a-00-ff")));
        assertThrows(InvalidMacException.class, () -> MacUtils.parseMac("34:ea:34:0a:00"));
        assertThrows(InvalidMacException.class, () -> MacUtils.parseMac("34:ea:34:0a:00:fg"));
        assertThrows(InvalidMacException.class, () -> new Mac((String) null));
        assertThrows(InvalidMacException.class, () -> new Mac(new byte[5]));
    }
}
