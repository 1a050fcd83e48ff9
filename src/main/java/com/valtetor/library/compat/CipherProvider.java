/*
 * Registers a JCA provider named "Crypto" whose SHA1PRNG service is SeededSha1Prng, a generator
 * whose bytes depend only on the seeds set on it. install adds the provider once, so a
 * SecureRandom asked for SHA1PRNG from this provider is backed by the engine methods below.
 */
package com.valtetor.library.compat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * JCA provider "Crypto" with a SHA1PRNG whose output is determined by the seed it is given, so a
 * key generated from a password seed is the same every time.
 */
public final class CipherProvider extends Provider {

    private static final String NAME = "Crypto";

    private CipherProvider() {
        super( NAME, 1.0, "SHA1PRNG determined by its seed" );
        put( "SecureRandom.SHA1PRNG", SeededSha1Prng.class.getName() );
    }

    public static synchronized void install()
    {
        // The name check keeps a second call from adding a duplicate provider.
        if( Security.getProvider( NAME ) == null )
        {
            Security.addProvider( new CipherProvider() );
        }
    }

    /**
     * state = SHA-1 over the seeds given; block n = SHA-1(state, n).
     */
    public static final class SeededSha1Prng extends SecureRandomSpi {
        private final MessageDigest digest;
        private byte[] state = new byte[0];
        private long counter;

        public SeededSha1Prng() throws NoSuchAlgorithmException {
            digest = MessageDigest.getInstance( "SHA-1" );
        }

        @Override
        protected void engineSetSeed( byte[] seed )
        {
            // Each seed is chained onto the previous state, so seeding with A then B differs from
            // seeding with B alone; the counter restarts at 0 for the new state.
            digest.update( state );
            digest.update( seed );
            state = digest.digest();
            counter = 0;
        }

        @Override
        protected void engineNextBytes( byte[] bytes )
        {
            int done = 0;
            while( done < bytes.length )
            {
                digest.update( state );
                for( int i = 0; i < 8; i++ )
                {
                    digest.update( (byte) ( counter >>> ( 8 * i ) ) );
                }
                counter++;
                byte[] block = digest.digest();
                // Each SHA-1 block is 20 bytes: a 32-byte request takes all of block 0 and the
                // first 12 bytes of block 1, and the counter ends at 2.
                int n = Math.min( block.length, bytes.length - done );
                System.arraycopy( block, 0, bytes, done, n );
                done += n;
            }
        }

        @Override
        protected byte[] engineGenerateSeed( int numBytes )
        {
            return new SecureRandom().generateSeed( numBytes );
        }
    }
}
