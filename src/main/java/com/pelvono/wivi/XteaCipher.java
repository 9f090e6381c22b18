/*
 * Encrypts or decrypts one 8-byte block in place with TEA or XTEA, chosen together with direction
 * and round count at construction. The constructor packs the 16-byte key into four ints;
 * cryptBlock reads two little-endian words through WiViUtils.readIntLittle, runs the rounds and
 * writes them back. After clear, cryptBlock throws NullPointerException.
 */
package com.pelvono.wivi;

public final class XteaCipher
{

    private final boolean decrypt;
    private int[] key = new int[4];
    private final boolean xtea;
    private final int rounds;

    /**
     * Initializes the cipher with the given 16 byte key,
     * the two mode flags and the number of rounds.
     *
     * @param key
     * @param decrypt
     * @param xtea
     * @param numRounds
     */
    public XteaCipher(byte[] key, boolean decrypt, boolean xtea, int numRounds)
    {
        if ( key == null ) {
            throw new IllegalArgumentException("Null key");
        }

        if ( key.length != 16 ) {
            throw new IllegalArgumentException("Invalid key length (req. 16 bytes)");
        }

        rounds = numRounds;
        this.xtea = xtea;

        // Each key int takes four bytes with the first as least significant; bytes 01 00 00 00
        // give 1.
        for (int len = 0, o = 0; len < this.key.length; o = o + 4, len++)
        {
            int off = o;
            this.key[len] = (key[off++] & 0xFF) | ((key[off++] & 0xFF) << 8) |
                            ((key[off++] & 0xFF) << 16) | ((key[off] & 0xFF) << 24);
        }

        this.decrypt = decrypt;
    }

    public void clear()
    {
        // Drops the key reference; the cipher cannot be used afterwards.
        key = null;
    }

    public void cryptBlock(byte[] input, int inputPos)
    {
        final int DELTA = 0x9e3779b9;
        int v1 = WiViUtils.readIntLittle(input, inputPos);
        int v2 = WiViUtils.readIntLittle(input, inputPos + 4);

        final int rounds = this.rounds;

        // Decryption starts sum at DELTA * rounds, where encryption ends, so both sides must use
        // the same round count; int overflow wraps modulo 2^32.
        if ( xtea ) {
            int n = rounds;
            if ( !decrypt ) {
                // XTEA encryption
                int sum = 0;
                while ( n-- > 0 ) {
                    // Because + binds tighter than ^, this computes (mix + v2) ^ (key + sum).
                    v1 += ((v2 << 4) ^ (v2 >>> 5)) + v2 ^ key[sum & 3] + sum;
                    sum += DELTA;
                    // The key index comes from bits 11 and 12 of the already advanced sum.
                    v2 += ((v1 << 4) ^ (v1 >>> 5)) + v1 ^ key[(sum >> 11) & 3] + sum;
                }
            }
            else {
                // XTEA decryption
                int sum = DELTA * rounds;
                while ( n-- > 0 ) {
                    v2 -= ((v1 << 4) ^ (v1 >>> 5)) + v1 ^ key[(sum >> 11) & 3] + sum;
                    sum -= DELTA;
                    v1 -= ((v2 << 4) ^ (v2 >>> 5)) + v2 ^ key[sum & 3] + sum;
                }
            }
        } else {
            int n = rounds;
            if ( !decrypt ) {
                // TEA encryption
                int sum = 0;
                while ( n-- > 0 ) {
                    sum += DELTA;
                    // Parsed as ((v2 << 4) + key[0]) ^ (v2 + sum) ^ ((v2 >>> 5) + key[1]).
                    v1 += (v2 << 4) + key[0] ^ v2 + sum ^ (v2 >>> 5) + key[1];
                    v2 += (v1 << 4) + key[2] ^ v1 + sum ^ (v1 >>> 5) + key[3];
                }
            }
            else {
                // TEA decryption, starting from the sum the encryption ends with
                int sum = DELTA * rounds;
                while ( n-- > 0 ) {
                    // Undoes v2 before v1, reversing the encryption order.
                    v2 -= (v1 << 4) + key[2] ^ v1 + sum ^ (v1 >>> 5) + key[3];
                    v1 -= (v2 << 4) + key[0] ^ v2 + sum ^ (v2 >>> 5) + key[1];
                    sum -= DELTA;
                }
            }
        }

        // Writes back least significant byte first, needing eight bytes from inputPos.
        input[inputPos++] = (byte)(v1);
        input[inputPos++] = (byte)(v1 >>> 8);
        input[inputPos++] = (byte)(v1 >>> 16);
        input[inputPos++] = (byte)(v1 >>> 24);
        input[inputPos++] = (byte)(v2);
        input[inputPos++] = (byte)(v2 >>> 8);
        input[inputPos++] = (byte)(v2 >>> 16);
        input[inputPos] = (byte)(v2 >>> 24);
    }
}
