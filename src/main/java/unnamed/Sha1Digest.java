package unnamed;

/**
 * SHA-1 message digest (FIPS 180-1) in plain Java, since CLDC has no MessageDigest.
 * digest() writes the 20-byte hash and resets the state for the next message.
 */
public final class Sha1Digest {
    private final int[] h = new int[5];
    private final int[] w = new int[80];
    private final byte[] block = new byte[64];
    private int blockLength;
    private long byteCount;

    public Sha1Digest() {
        reset();
    }

    public void reset() {
        h[0] = 0x67452301;
        h[1] = 0xEFCDAB89;
        h[2] = 0x98BADCFE;
        h[3] = 0x10325476;
        h[4] = 0xC3D2E1F0;
        blockLength = 0;
        byteCount = 0;
    }

    public void update(byte[] in, int off, int len) {
        for (int i = 0; i < len; i++) {
            block[blockLength++] = in[off + i];
            if (blockLength == 64) {
                processBlock();
            }
        }
        byteCount += len;
    }

    /**
     * Finishes the hash, writes its 20 bytes at out[off] and resets.
     *
     * @return the number of bytes written
     */
    public int digest(byte[] out, int off) {
        long bits = byteCount * 8;
        byte[] pad = new byte[(blockLength < 56 ? 56 : 120) - blockLength + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[pad.length - 1 - i] = (byte) (bits >>> (8 * i));
        }
        update(pad, 0, pad.length);
        for (int i = 0; i < 20; i++) {
            out[off + i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
        }
        reset();
        return 20;
    }

    private void processBlock() {
        for (int t = 0; t < 16; t++) {
            w[t] = (block[4 * t] << 24) | ((block[4 * t + 1] & 0xFF) << 16)
                    | ((block[4 * t + 2] & 0xFF) << 8) | (block[4 * t + 3] & 0xFF);
        }
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (x << 1) | (x >>> 31);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int t = 0; t < 80; t++) {
            int f;
            int k;
            if (t < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (t < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (t < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int temp = ((a << 5) | (a >>> 27)) + f + e + k + w[t];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        blockLength = 0;
    }
}
