/*
 * Encrypts strings with a password, using AES/CBC/PKCS5 and a PBKDF2 key derived from a random
 * salt. Every output is Base64(salt) "]" Base64(iv) "]" Base64(ciphertext), so static decrypt only
 * needs the password. An instance derives its key once in the constructor and draws a fresh IV on
 * each encrypt. The static encrypt makes a new salt, key and IV on every call.
 */
package com.valtetor.library.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStringCipher
{
    /**
     * Derived once from the constructor's password and its 32-byte salt, then reused by every
     * instance encrypt; the salt goes out with each result so decrypt can derive the key again.
     */
    private SecretKey key;
    private Cipher cipher;
    /**
     * Sized to the cipher block (16 bytes for AES) and overwritten in place by each encrypt.
     */
    private byte[] iv;
    private byte[] salt;


    /**
     * Any failure is swallowed, leaving unreached fields null, so a later encrypt would throw
     * NullPointerException.
     */
    public AesStringCipher( String password )
    {
        try
        {
            SecureRandom random = new SecureRandom();
            salt = new byte[32];
            random.nextBytes( salt );
            key = deriveKey( salt, password );
            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            iv = new byte[cipher.getBlockSize()];
            random.nextBytes( iv );
            cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( iv ) );
        }
        catch( Exception ignored )
        {
            // ignore
        }
    }


    public String encrypt( int integer )
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
            InvalidKeyException, InvalidAlgorithmParameterException
    {
        return encrypt( String.valueOf( integer ) );
    }


    /**
     * Produces the same format as the static encrypt, so static decrypt with the constructor's
     * password reads it; a null string returns null.
     */
    public String encrypt( String str )
            throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
            InvalidKeyException, InvalidAlgorithmParameterException
    {
        if( str == null )
        {
            return null;
        }
        // a fresh IV for every message, so equal values give different ciphertexts
        new SecureRandom().nextBytes( iv );
        cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( iv ) );
        byte[] encrypted = cipher.doFinal( str.getBytes( "UTF-8" ) );

        // Base64.DEFAULT inserts line breaks, which are removed so each part stays on one line.
        // ']' never occurs in Base64, so it can safely delimit the three fields.
        return Base64.encodeToString( salt, Base64.DEFAULT ).replace( "\n", "" ) + "]" +
                Base64.encodeToString( iv, Base64.DEFAULT ).replace( "\n", "" ) + "]" +
                Base64.encodeToString( encrypted, Base64.DEFAULT ).replace( "\n", "" );
    }


    public static String encrypt( String password, int integer )
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        return encrypt( password, String.valueOf( integer ) );
    }

    /**
     * Because the salt is new on every call, the PBKDF2 derivation runs each time, which costs
     * more than reusing an instance.
     */
    public static String encrypt( String password, String str )
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if( str == null )
        {
            return null;
        }

        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[32];
        random.nextBytes( salt );
        SecretKey key = deriveKey( salt, password );

        Cipher cipher_enc = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        byte[] iv = new byte[cipher_enc.getBlockSize()];
        random.nextBytes( iv );
        IvParameterSpec ivParams = new IvParameterSpec( iv );
        cipher_enc.init( Cipher.ENCRYPT_MODE, key, ivParams );

        byte[] encrypted = cipher_enc.doFinal( str.getBytes( "UTF-8" ) );

        return Base64.encodeToString( salt, Base64.DEFAULT ).replace( "\n", "" ) + "]" +
                Base64.encodeToString( iv, Base64.DEFAULT ).replace( "\n", "" ) + "]" +
                Base64.encodeToString( encrypted, Base64.DEFAULT ).replace( "\n", "" );
    }


    public static String decrypt( String password, String encrypted )
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if( encrypted == null )
        {
            return null;
        }

        // Expects exactly three parts; input with fewer throws ArrayIndexOutOfBoundsException on
        // arr[1] or arr[2].
        String[] arr = encrypted.split( "]" );

        // The newline stripped during encryption is appended again before decoding each part.
        byte[] salt = Base64.decode( arr[0] + "\n", Base64.DEFAULT );
        byte[] iv = Base64.decode( arr[1] + "\n", Base64.DEFAULT );
        byte[] message = Base64.decode( arr[2] + "\n", Base64.DEFAULT );
        SecretKey key = deriveKey( salt, password );

        Cipher cipher_dec = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        IvParameterSpec dec_iv = new IvParameterSpec( iv );
        cipher_dec.init( Cipher.DECRYPT_MODE, key, dec_iv );

        // A wrong password usually fails here with BadPaddingException, since the padding check
        // rarely passes under the wrong key.
        byte[] decrypted = cipher_dec.doFinal( message );

        return new String( decrypted, "UTF-8" );
    }


    private static SecretKey deriveKey( byte[] salt, String password )
    {
        // 200 PBKDF2 iterations and a 256-bit length give a 32-byte, AES-256 key; the same
        // password and salt always give the same key.
        PBEKeySpec keySpec = new PBEKeySpec( password.toCharArray(), salt, 200, 256 );
        SecretKeyFactory keyFactory = null;

        try
        {
            keyFactory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }

        byte[] keyBytes = new byte[0];
        try
        {
            keyBytes = keyFactory.generateSecret( keySpec ).getEncoded();
        }
        catch( InvalidKeySpecException e )
        {
            e.printStackTrace();
        }

        return new SecretKeySpec( keyBytes, "AES" );
    }
}
