/*
 * Reverses the encryption of a CoreMini image and, for unsigned images, expands its zero runs. The
 * constructor reads the key size from the header's format version. decrypt then uses XTEA with
 * CoreMiniManager.keyOne for a 16-byte key size, or AES-CBC for a 32-byte key size, and decrypts
 * the bytes after the header in place in the caller's array. Unsigned images are then rebuilt in a
 * chunk-sized buffer by undoing the zero-run encoding that CoreMiniEncryptor applies, and the
 * result is trimmed to the bytes written. Signed images are returned as the changed input array.
 */
package com.pelvono.wivi.device;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelvono.wivi.XteaCipher;

import lombok.SneakyThrows;

class CoreMiniDecryptor {

    /**
     * key may be null, in which case the AES path uses CoreMiniManager.keyTwo; data is decrypted
     * in place, so the caller's array is changed.
     */
    private final byte[] key, data;
    private final int keySize;

    private byte[] output;

    public CoreMiniDecryptor(byte[] data, byte[] key) {
        this.data = data;
        this.key = key;
        // 16 for format versions up to 32 and 32 above that; this one value picks the cipher in
        // decrypt.
        this.keySize = CoreMiniHeader.getKeySize(data);
    }

    /**
     * SneakyThrows lets the checked Exceptions thrown below leave decrypt without a throws clause.
     */
    @SneakyThrows
    public byte[] decrypt() {

        if (keySize == 16) {
            XteaCipher xtea = new XteaCipher(CoreMiniManager.keyOne, true, false, 32);
            // Starts at offset 8, so the first 8 bytes, which hold the format version at offset 2,
            // stay plain; each step transforms one 8-byte block in place.
            for (int i = 8; i < this.data.length; i += 8) {
                xtea.cryptBlock(this.data, i);
            }
            xtea.clear();
        }
        else {
            SecretKeySpec keySpec;
            IvParameterSpec ivSpec;

            ivSpec = new IvParameterSpec(CoreMiniManager.keyThree);
            keySpec = new SecretKeySpec(this.key == null ? CoreMiniManager.keyTwo : this.key, "AES");

            try {
                // NoPadding means the span after the header must be a multiple of 16 bytes;
                // otherwise doFinal throws, and the catch below rethrows with that message.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                int headerSize = CoreMiniHeader.getHeaderSize(this.data);
                // Only bytes after the header are decrypted, so the header fields read later
                // (version, signed flag) were never encrypted.
                byte[] plaintext = cipher.doFinal(this.data, headerSize, this.data.length - headerSize);

                // Writes the plaintext back over the ciphertext in the caller's array, which both
                // the expansion below and the signed return read.
                for (int i = 0; i < plaintext.length; i++) {
                    this.data[i + headerSize] = plaintext[i];
                }
            } catch (Exception ex) {
                throw new Exception("Couldn't decrypt CoreMini: " + ex.getMessage());
            }
        }

        // expand the run-length encoded zeroes
        if (!CoreMiniHeader.isSigned(this.data)) {

            // The chunk size (0x10000 for a 16-byte key size, 0x100000 otherwise) caps how large
            // the expanded image may grow.
            output = new byte[CoreMiniHeader.getChunkSize(this.data)];

            int writeIndex = 0, readIndex = CoreMiniHeader.getHeaderSize(this.data);

            // The header is copied unchanged, since compaction never touches it.
            for (int i = 0; i < readIndex; i++) {

                this.output[writeIndex] = this.data[i];
                writeIndex++;
            }

            // After a zero byte, the next byte is a count of extra zeroes, not data. Example: 05
            // 00 03 07 expands to 05 00 00 00 00 07, one zero as read plus three from the count.
            boolean special = false;
            for (; readIndex < data.length; readIndex++) {

                byte read = this.data[readIndex];

                if (special) {

                    int value = 0xFF & read;
                    // A count that would run past the chunk-sized buffer fails with a message
                    // instead of an index error; a count of 0 means the zero stood alone.
                    if (value > output.length - writeIndex) {
                        throw new Exception("Couldn't decrypt CoreMini: expanded data exceeds chunk size");
                    }
                    for (int i = 0; i < value; i++) {

                        output[writeIndex] = 0;
                        writeIndex++;
                    }

                    special = false;
                    continue;
                }

                if (writeIndex >= output.length) {
                    throw new Exception("Couldn't decrypt CoreMini: expanded data exceeds chunk size");
                }

                // The zero itself is kept, so a final zero with no count byte after it still
                // expands to one zero.
                if (read == 0) {
                    special = true;
                    output[writeIndex] = read;
                    writeIndex++;
                    continue;
                }

                output[writeIndex] = read;
                writeIndex++;
            }

            // Trims the chunk-sized buffer to the bytes actually produced.
            return Arrays.copyOf(output, writeIndex);
        }

        // Signed images skip expansion and come back as the decrypted input array.
        return data;
    }
}
