/*
 * Builds the encrypted form of a CoreMini image, the inverse of CoreMiniDecryptor. For unsigned
 * images, encrypt first compacts zero runs into a chunk-sized buffer and pads the result with zero
 * bytes to a multiple of 16. Signed images keep their length and are worked on in the input array
 * itself. It then encrypts everything after the header and returns the buffer. It uses XTEA with
 * CoreMiniManager.keyOne when the header's key size is 16. Otherwise it uses AES-CBC with the
 * given key, or keyTwo when that is null, and keyThree as the IV.
 */
package com.pelvono.wivi.device;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelvono.wivi.XteaCipher;

import lombok.SneakyThrows;

class CoreMiniEncryptor {

    private final byte[] key, data;
    private final int keySize;

    private byte[] output;

    public CoreMiniEncryptor(byte[] data, byte[] key) {
        this.data = data;
        this.key = key;
        this.keySize = CoreMiniHeader.getKeySize(data);
    }

    @SneakyThrows
    public byte[] encrypt() {

        // Until compaction replaces it, output is the same array as data, so signed images are
        // encrypted in the caller's array.
        this.output = this.data;

        // For signed images the full array length is encrypted with no padding, so AES needs the
        // length minus the header size to already be a multiple of 16.
        int size = this.data.length;

        // compact runs of zeroes
        if (!CoreMiniHeader.isSigned(this.data)) {

            output = new byte[CoreMiniHeader.getChunkSize(this.data)];

            int readIndex = CoreMiniHeader.getHeaderSize(this.data), writeIndex = 0;

            for (int i = 0; i < readIndex; i++) {

                this.output[writeIndex] = this.data[i];
                writeIndex++;
            }

            // Counts the zeroes in the current run beyond the first, which is written literally.
            int lastZeroes = -1;
            boolean special = false;

            for (; readIndex < this.data.length; readIndex++) {

                byte read = this.data[readIndex];

                if (read != 0) {

                    // A non-zero byte ends a run, so the run's count byte goes out first; a lone
                    // zero followed by data becomes 00 00.
                    if (special) {
                        output[writeIndex] = (byte) (0xFF & lastZeroes);
                        special = false;
                        writeIndex++;
                    }

                    output[writeIndex] = read;
                    writeIndex++;

                    continue;
                }

                if (special) {

                    lastZeroes++;

                    // A count byte holds at most 255, so at 256 the run is closed as 00 FF and a
                    // new 0 starts another run. Example: 257 zeroes encode as 00 FF 00, which the
                    // decryptor reads back as 256 plus one.
                    if (lastZeroes == 256) {
                        output[writeIndex] = (byte) -1;
                        writeIndex++;
                        output[writeIndex] = 0;
                        writeIndex++;
                        lastZeroes = 0;
                    }

                    continue;
                }

                special = true;
                output[writeIndex] = read;
                writeIndex++;
                lastZeroes = 0;
            }

            // A final run with no extra zeroes needs no count byte, because the decryptor turns a
            // trailing lone zero into one zero.
            if (special && lastZeroes > 0) {
                output[writeIndex] = (byte) (0xFF & lastZeroes);
                writeIndex++;
            }

            size = writeIndex;

            // pad to a multiple of 16 bytes
            if (size % 16 > 0) {
                // Example: 1000 bytes become 1008; copyOf fills the gap with zeroes. With headers
                // of 16 or 64 bytes, the AES span is then a multiple of 16, and the XTEA loop
                // covers only whole blocks.
                size += (16 - (size % 16));
            }

            this.output = Arrays.copyOf(this.output, size);
        }

        if (keySize == 16) {
            XteaCipher xtea = new XteaCipher(CoreMiniManager.keyOne, false, false, 32);

            // Starts at offset 8, matching the decryptor, so the first 8 bytes stay plain.
            for (int i = 8; i < size; i += 8) {
                xtea.cryptBlock(this.output, i);
            }

            xtea.clear();
        }
        else {
            SecretKeySpec keySpec;
            IvParameterSpec ivSpec;

            ivSpec = new IvParameterSpec(CoreMiniManager.keyThree);
            keySpec = new SecretKeySpec(this.key == null ? CoreMiniManager.keyTwo : key, "AES");

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

                // Reads the header from output, which holds the header copied above, or is data
                // itself when the image is signed.
                int headerSize = CoreMiniHeader.getHeaderSize(this.output);
                byte[] ciphertext = cipher.doFinal(this.output, headerSize, size - headerSize);

                for (int i = 0; i < ciphertext.length; i++) {
                    this.output[i + headerSize] = ciphertext[i];
                }
            } catch (Exception ex) {
                throw new Exception("Couldn't encrypt CoreMini: " + ex.getMessage());
            }
        }

        return output;
    }
}
