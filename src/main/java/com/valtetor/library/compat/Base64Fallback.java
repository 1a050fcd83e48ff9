/*
 * Encodes and decodes Base64 with the JDK's MIME coder, which splits output into 76-character
 * lines and skips line breaks when decoding; the flags argument is not read.
 */
package com.valtetor.library.compat;

/**
 * Base64 for systems without android.util.Base64 (below SDK 8). Only Base64.DEFAULT is used:
 * lines of 76 characters on encoding, line breaks ignored on decoding.
 */
public final class Base64Fallback {

    private Base64Fallback() {
    }

    public static String encodeToString( byte[] input, int flags )
    {
        // A newline is appended after the last encoded line.
        return java.util.Base64.getMimeEncoder().encodeToString( input ) + "\n";
    }

    public static byte[] decode( String input, int flags )
    {
        return java.util.Base64.getMimeDecoder().decode( input );
    }
}
