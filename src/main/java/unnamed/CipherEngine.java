package unnamed;

import java.math.BigInteger;

/**
 * Key parameters that ListRenderer sizes its blocks by: args[0] is the modulus, and reversed
 * is set when a block is encoded for encryption, one byte shorter than the modulus.
 */
public final class CipherEngine {
    public BigInteger[] args;
    public boolean reversed;

    public CipherEngine(BigInteger[] args, boolean reversed) {
        this.args = args;
        this.reversed = reversed;
    }
}
