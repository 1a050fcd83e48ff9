/*
 * Static helpers for Android code, sharing no state beyond the default separator. They join int
 * and boolean arrays into separator-delimited strings and parse them back, and wrap string
 * encryption as password string → AES key bytes → AES → Base64. They also handle view-tree cleanup
 * and text sizing, drawable and bitmap loading with down-sampling, dp/sp conversion, a
 * non-negative modulo, and a shuffled integer range. Each method works on its own, so no call
 * order is needed.
 */
package com.valtetor.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.compat.Base64Fallback;
import com.valtetor.library.compat.CipherProvider;
import com.valtetor.library.views.TextView_Soodex;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unused", "SameParameterValue", "WeakerAccess"})
public class CommonUtils
{
    // Default separator for the overloads without a separator argument; the split-based parsers
    // escape it with a backslash before handing it to String.split.
    static final char STRING_SEPARATOR = '|';

    public static String joinInts( int[] array )
    {
        return joinInts( array, STRING_SEPARATOR );
    }

    // Concatenates each value and adds the separator only between elements, so {1, 2, 3} with '|'
    // gives "1|2|3". A null array gives null, and an empty array gives "".
    public static String joinInts( int[] array, char separator )
    {
        if( array == null )
        {
            return null;
        }
        String str = "";
        for( int i = 0; i < array.length; i++ )
        {
            str += String.valueOf( array[i] );
            if( (i+1) < array.length )
            {
                str += separator;
            }
        }
        return str;
    }

    public static String joinBooleans( boolean[] array )
    {
        return joinBooleans( array, STRING_SEPARATOR );
    }

    // Writes each element as "true" or "false", separated like joinInts, so {true, false} gives
    // "true|false"; null in gives null out.
    public static String joinBooleans( boolean[] array, char separator )
    {
        if( array == null )
        {
            return null;
        }
        String str = "";
        for( int i = 0; i < array.length; i++ )
        {
            if( array[i] )
            {
                str += "true";
            }
            else
            {
                str += "false";
            }
            if( (i+1) < array.length )
            {
                str += separator;
            }
        }
        return str;
    }

    public static int[] splitInts( String joinedString )
    {
        return splitInts( joinedString, STRING_SEPARATOR );
    }

    // Reverses joinInts, so "1|2|3" gives {1, 2, 3}. Null or empty input, or any token
    // Integer.valueOf cannot parse (such as "1|x"), returns null instead of throwing.
    public static int[] splitInts( String joinedString, char separator )
    {
        if( joinedString == null || joinedString.length() == 0 )
        {
            return null;
        }
        try
        {
            // The separator must be escaped because split takes a regex: an unescaped "|" is an
            // empty alternation and would split between every character. String.split also drops
            // trailing empty tokens, so "1|2|" yields two values.
            String[] strings = joinedString.split( "\\" + separator );
            int[] ret = new int[strings.length];
            for( int i = 0; i < strings.length; i++ )
            {
                ret[i] = Integer.valueOf( strings[i] );
            }
            return ret;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public static boolean fillInts( String joinedString, int[] array )
    {
        return fillInts( joinedString, array, STRING_SEPARATOR );
    }

    // Parses into the caller's array from index 0 and returns true if every token parsed. If there
    // are fewer tokens than slots, the remaining slots keep their old values. Extra tokens or a
    // bad token end in the catch and return false, and slots written before that point stay
    // changed.
    public static boolean fillInts( String joinedString, int[] array, char separator )
    {
        if( array == null || joinedString == null || joinedString.length() == 0 )
        {
            return false;
        }
        try
        {
            String[] strings = joinedString.split( "\\" + separator );
            for( int i = 0; i < strings.length; i++ )
            {
                array[i] = Integer.valueOf( strings[i] );
            }
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public static boolean fillBooleans( String joinedString, boolean[] array )
    {
        return fillBooleans( joinedString, array, STRING_SEPARATOR );
    }

    // Unlike fillInts, a null or empty string returns true and leaves the array untouched. Any
    // token other than a case-insensitive "true" becomes false, so "TRUE|yes" gives {true, false}.
    // More tokens than slots returns false after the slots that fit were written.
    public static boolean fillBooleans( String joinedString, boolean[] array, char separator )
    {
        if( array == null )
        {
            return false;
        }
        if( joinedString != null && joinedString.length() > 0 )
        {
            String[] splitted = joinedString.split( "\\" + separator );
            for( int i = 0; i < splitted.length; i++ )
            {
                if( i >= array.length )
                {
                    return false;
                }
                if( splitted[i].equalsIgnoreCase( "true" ) )
                {
                    array[i] = true;
                }
                else
                {
                    array[i] = false;
                }
            }
        }
        return true;
    }


    // Turns the UTF-8 bytes of key into AES key bytes, encrypts the UTF-8 message and returns
    // Base64 text. A null message returns null; a null key throws NullPointerException. Decrypt
    // must be given the same key string because it derives its key the same way.
    @SuppressLint("TrulyRandom")
    @Deprecated
    public static String encrypt( String key, String message )
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {

        if( message == null )
        {
            return null;
        }

        byte[] skey = generateAesKey( key.getBytes( "UTF-8" ) );

        return encodeBase64(
                encryptAes( skey, message.getBytes( "UTF-8" ) )
        );
    }


    // Mirrors encrypt: derives the same key bytes from key, Base64-decodes the input and decrypts
    // it. A null input returns null.
    @SuppressLint("TrulyRandom")
    @Deprecated
    public static String decrypt( String key, String base64String )
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {

        if( base64String == null )
        {
            return null;
        }

        byte[] skey = generateAesKey( key.getBytes( "UTF-8" ) );

        return new String( decryptAes( skey, decodeBase64(base64String )) );
    }


    // Derives raw AES key bytes deterministically from the given seed
    @TargetApi(Build.VERSION_CODES.O)
    private static byte[] generateAesKey( byte[] randomSeed ) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        CipherProvider.install();
        // Get the KeyGenerator
        KeyGenerator kgen = KeyGenerator.getInstance( "AES" );
        SecureRandom random = SecureRandom.getInstance( "SHA1PRNG", "Crypto" );
        random.setSeed( randomSeed );
        // 128 bits gives a 16-byte key, drawn from the random source seeded just above; getEncoded
        // returns those raw bytes.
        kgen.init( 128, random );
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }


    @SuppressLint("NewApi")
    private static String encodeBase64( byte[] input )
    {
        // Uses the platform Base64 from FROYO on and Base64Fallback below it, with the same flags
        // in both cases; DEFAULT output contains line breaks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Base64.encodeToString( input, Base64.DEFAULT )
                : Base64Fallback.encodeToString( input, Base64.DEFAULT );
    }

    @SuppressLint("NewApi")
    private static byte[] decodeBase64( String input )
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Base64.decode( input, Base64.DEFAULT )
                : Base64Fallback.decode( input, Base64.DEFAULT );
    }


    private static byte[] encryptAes( byte[] raw, byte[] clear ) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKey skeySpec = new SecretKeySpec( raw, "AES" );
        // PKCS5 padding rounds the output up to whole 16-byte blocks, so a 5-byte message encrypts
        // to 16 bytes and a 16-byte one to 32.
        Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
        cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
        return cipher.doFinal( clear );
    }


    private static byte[] decryptAes( byte[] raw, byte[] encrypted ) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKey skeySpec = new SecretKeySpec( raw, "AES" );
        Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
        cipher.init( Cipher.DECRYPT_MODE, skeySpec );
        // doFinal removes the padding; a key that does not match usually surfaces here as
        // BadPaddingException.
        return cipher.doFinal( encrypted );
    }



    // Java's % keeps the sign of the dividend, so -7 % 3 is -1, and adding mod turns it into 2. A
    // zero mod returns -1 instead of letting % throw ArithmeticException.
    public static int positiveMod( int number, int mod )
    {
        if( mod == 0 )
        {
            return -1; // error
        }
        int value = number % mod;
        if( value < 0 )
        {
            value += mod;
        }
        return value;
    }


    // Walks the tree depth-first. It clears each background drawable's callback, then empties
    // every ViewGroup after its children were handled. Any exception is swallowed, so a failure
    // can leave part of the tree untouched.
    public static void recycleView( View view )
    {
        if( view == null )
        {
            return;
        }
        try
        {
            if( view.getBackground() != null )
            {
                view.getBackground().setCallback( null );
            }
            if( view instanceof ViewGroup )
            {
                for( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ )
                {
                    recycleView( ((ViewGroup) view).getChildAt( i ) );
                }

                ((ViewGroup) view).removeAllViews();
            }
        }
        catch( Exception e )
        {
            // ignore
        }
    }


    // Only descends into ViewGroups and applies setOriginalTextSize to TextView_Soodex leaves;
    // other views are skipped, and exceptions are swallowed.
    public static void setTextSizeRecursive( View v, float textSize )
    {
        if( v == null )
        {
            return;
        }
        try
        {
            if( v instanceof ViewGroup )
            {
                for( int i = 0; i < ((ViewGroup) v).getChildCount(); i++ )
                {
                    setTextSizeRecursive( ((ViewGroup) v).getChildAt( i ), textSize );
                }
            }
            else if( v instanceof TextView_Soodex )
            {
                ((TextView_Soodex) v).setOriginalTextSize( textSize );
            }
        }
        catch( Exception e )
        {
            // ignore
        }
    }


    @SuppressLint("NewApi")
    public static Drawable getDrawableCompat( Context context, int drawableId )
    {
        // Resource ids are positive, so zero or negative ids return null instead of reaching
        // Resources.
        if( drawableId <= 0 )
        {
            return null;
        }
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            //noinspection deprecation
            return context.getResources().getDrawable( drawableId );
        }
        else
        {
            // From LOLLIPOP on, the two-argument overload is called with a null theme.
            return context.getResources().getDrawable( drawableId, null );
        }
    }


    // Converts dp into its equivalent px, adding 0.5 for rounding
    public static float dpToPx( Resources res, float dp )
    {
        // For example, 10dp at density 2.0 gives 20.5. The result stays a float, so the added 0.5
        // only rounds when the caller casts it to int.
        return dp * res.getDisplayMetrics().density + 0.5f;
    }


    public static float spToPx( Resources res, float sp )
    {
        // scaledDensity includes the user's font scale, and unlike dpToPx no rounding offset is
        // added.
        return sp * res.getDisplayMetrics().scaledDensity;
    }


    // Wraps a down-sampled decode of the resource. On LOLLIPOP and later it also passes Resources,
    // so the drawable uses the display density. The catch rethrows OutOfMemoryError unchanged.
    public static Drawable createScaledDrawable( Resources res, int drawableId, int width, int height )
    {
        try
        {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                return new BitmapDrawable( decodeSampledBitmap( res, drawableId, width, height, false ) );
            }
            else
            {
                return new BitmapDrawable( res, decodeSampledBitmap( res, drawableId, width, height, false ) );
            }
        }
        catch( OutOfMemoryError e )
        {
            throw e;
        }
    }


    // Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
    // without allocating pixels; the second decodes at the computed inSampleSize. The result can
    // be larger than requested because sampling only divides by powers of two. exactMatch applies
    // only when no sampling occurred: the bitmap is then resized to exactly reqWidth by reqHeight.
    public static Bitmap decodeSampledBitmap( Resources res, int resId, int reqWidth, int reqHeight, boolean exactMatch )
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource( res, resId, options );

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try
        {
            if( options.inSampleSize == 1 && exactMatch )
            {
                // Turns off density scaling so that createScaledBitmap alone decides the final
                // size.
                options.inScaled = false;
                return Bitmap.createScaledBitmap( BitmapFactory.decodeResource( res, resId, options ), reqWidth, reqHeight, false );
            }
            else
            {
                return BitmapFactory.decodeResource( res, resId, options );
            }
        }
        catch( OutOfMemoryError e )
        {
            throw e;
        }
    }


    // Doubles while both halved dimensions divided by the factor still reach the request. Example:
    // 2000x1000 with a 300x200 request gives halves of 1000x500; factor 1 passes, then 2 (500 and
    // 250 both pass), and at 4, 125 < 200 stops the loop, returning 4. That decodes to 500x250.
    // Non-positive request sizes return 1.
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if( reqWidth > 0 && reqHeight > 0 )
        {
            if( height > reqHeight || width > reqWidth )
            {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while( (halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth )
                {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }


    /**
     * Shuffle an array of integers in a range.
     *
     * @param minInc      Inclusive 'from' bound of the range.
     * @param maxInc      Inclusive 'to' bound of the range.
     * @param prevResult  (Optional) If not null, put this value as the first element in the array.
     * @param mandatoryId (Optional) If not null, put this value as the last element in the array.
     * @return Shuffled array.
     * @throws NegativeArraySizeException In case of invalid range bounds.
     */
    public static int[] shuffledRange( int minInc, int maxInc, Integer prevResult, Integer mandatoryId )
    {
        // An equal minInc and maxInc is allowed and yields one element; only a reversed range
        // throws.
        if( minInc > maxInc )
        {
            throw new NegativeArraySizeException( "Invalid range " +
                    "(" + String.valueOf( minInc ) + ":" + String.valueOf( maxInc ) + ")"
            );
        }
        List<Integer> list = new ArrayList<>();
        for( int i = minInc; i <= maxInc; i++ )
        {
            list.add( i );
        }
        // prevResult and mandatoryId are added after the shuffle without being removed from the
        // range, so they can appear twice. For example, (1, 3, 2, null) might give {2, 3, 1, 2}.
        // The length is the range size plus one for each non-null extra.
        Collections.shuffle( list );
        int len = list.size();
        if( prevResult != null )
        {
            list.add( 0, prevResult );
            ++len;
        }
        if( mandatoryId != null )
        {
            list.add( mandatoryId );
            ++len;
        }
        int[] rval = new int[len];
        for( int i = 0; i < rval.length; i++ )
        {
            rval[i] = list.get( i );
        }
        return rval;
    }

}
