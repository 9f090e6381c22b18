/*
 * Holds the name, level and extra bytes of one loaded level, stored by id in
 * AbstractSeedKeyService.args.
 */
package com.pelvono.plasma;

public class AbstractSeedKeyService$Args {
    final String name;
    final byte[] extraBytes;
    final int level;

    AbstractSeedKeyService$Args(String name, int level, byte[] extraBytes) {
        this.name = name;
        this.extraBytes = extraBytes;
        this.level = level;
    }
}
