package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class CodecTest {
    @Test
    public void splitKeepsEmptyTokens() {
        assertArrayEquals(new String[] {"x", ""}, StringUtil.split("x^", '^'));
        assertArrayEquals(new String[] {"", "a", "", "b"}, StringUtil.split("|a||b", '|'));
        assertEquals(0, StringUtil.split("", '|').length);
    }

    @Test
    public void textCodecRoundTripsWithoutSeparators() {
        String text = "Anna's 100% \"tel\": +49 30|12;34,5^6=7~8\r\u00e9\t%";
        String encoded = StringUtil.escape(text, '%');
        assertTrue(encoded, encoded.matches("[A-Za-z0-9 ._%-]*"));
        assertEquals(text, StringUtil.decodeText(encoded, '%'));
        assertEquals(text, StringUtil.normalize(StringUtil.encodeText(text, '#'), '#'));
        assertEquals("50% off, $icon$", StringUtil.unmask("50% off, $icon$", '%'));
    }

    @Test
    public void bytesSkipTheLeadingMarker() {
        assertArrayEquals(new byte[] {(byte) 137, 80, 0}, StringUtil.decodeBytes("~137~80~0", '~'));
        assertEquals(0, StringUtil.parseBytes("", '~').length);
    }

    @Test
    public void maskIsMgf1Sha1() {
        ListRenderer oaep = new ListRenderer(new CipherEngine(
                new BigInteger[] {BigInteger.ONE.shiftLeft(1023)}, false));
        byte[] seed = "bar".getBytes();
        assertEquals("bc0c655e016bc2931d85a2e675181adcef7f581f76df2739da74faac41627be2f7f415c89e983fd0ce80ced9878641cb4876",
                new BigInteger(1, oaep.mask(seed, 0, 3, 50)).toString(16));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", new BigInteger(1, oaep.paramHash).toString(16));
        assertEquals(128, oaep.blockCount());
        oaep.engine.reversed = true;
        oaep.padded = true;
        assertEquals(86, oaep.blockCount());
    }
}
