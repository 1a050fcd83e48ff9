package com.google.gson.b;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

/**
 * Utilities for working with {@link JsonReader} and {@link JsonWriter} streams.
 */
public final class k
{
    public static JsonElement a( JsonReader reader )
    {
        boolean empty = true;
        try
        {
            reader.peek();
            empty = false;
            return TypeAdapters.JSON_ELEMENT.read( reader );
        }
        catch( EOFException e )
        {
            // An empty document is read as a JSON null
            if( empty )
            {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException( e );
        }
        catch( MalformedJsonException e )
        {
            throw new JsonSyntaxException( e );
        }
        catch( IOException e )
        {
            throw new JsonIOException( e );
        }
        catch( NumberFormatException e )
        {
            throw new JsonSyntaxException( e );
        }
    }

    public static void a( JsonElement element, JsonWriter writer )
        throws IOException
    {
        TypeAdapters.JSON_ELEMENT.write( writer, element );
    }

    public static Writer a( final Appendable appendable )
    {
        return appendable instanceof Writer ? (Writer)appendable : new a( appendable );
    }

    private static final class a extends Writer
    {
        private final Appendable a;
        private final a_2 b = new a_2();

        a( Appendable appendable )
        {
            this.a = appendable;
        }

        @Override
        public void close()
        {
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void write( char[] buffer, int offset, int length )
            throws IOException
        {
            this.b.a = buffer;
            a.append( this.b, offset, offset + length );
        }

        @Override
        public void write( int value )
            throws IOException
        {
            a.append( (char)value );
        }

        static class a_2 implements CharSequence
        {
            char[] a;

            @Override
            public int length()
            {
                return a.length;
            }

            @Override
            public char charAt( int i )
            {
                return a[i];
            }

            @Override
            public CharSequence subSequence( int start, int end )
            {
                return new String( a, start, end - start );
            }
        }
    }
}
