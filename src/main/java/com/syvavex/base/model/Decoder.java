/*
 * Applies a repeating-key XOR to ASCII text, with the key taken from the bytes of a seed string.
 * Since XOR is its own inverse, decode undoes encode as long as the same seed is set. A null seed,
 * or one of two characters or fewer, leaves no key, so bytes pass through unchanged.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

class Decoder {

    private byte[] base;

    Decoder() {
    }

    void setStringBase(String seed) {
        // Clearing first means a rejected seed also removes any earlier key.
        clear();
        if (seed != null && seed.length() > 2)
            try {
                base = seed.getBytes("US-ASCII");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
    }

    void clear() {
        base = null;
    }

    byte[] encode(String val) {
        byte[] temp;
        try {
            temp = val.getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if (base != null) {
            // The key is walked from its last byte backwards and wraps around. With a 3-byte key,
            // bytes 0, 1 and 2 use key bytes 2, 1 and 0, and byte 3 uses key byte 2 again.
            int idx = base.length;
            for (int i = 0; i < temp.length; i++) {
                temp[i] ^= base[--idx];
                if (idx == 0)
                    idx = base.length;
            }
        }
        return temp;
    }

    String decode(byte[] packet) {
        if (base != null) {
            int idx = base.length;
            for (int i = 0; i < packet.length; i++) {
                // The caller's array is changed in place before it is turned into a string.
                packet[i] ^= base[--idx];
                if (idx == 0)
                    idx = base.length;
            }
        }
        try {
            return new String(packet, "US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
