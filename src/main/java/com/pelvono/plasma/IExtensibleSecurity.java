/*
 * Hook for computing a key from a level, a seed and extra bytes.
 */
package com.pelvono.plasma;

public interface IExtensibleSecurity {
    byte[] getKeyFromSeed( int secLevel, byte[] seed, byte[] pin );
}
