/*
 * Wraps one Gson instance that is built on first use and then reused for all JSON conversion. That
 * Gson reads a Date from a JSON number of milliseconds since the epoch. It handles only fields
 * marked @Expose and leaves HTML characters unescaped. Both fromJson overloads catch any
 * exception, log the input and return null, so callers must check for null.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Date;

public class JsonHelper
{
    private static Gson GSON = null;
    private static Gson getInstance()
    {
        if (GSON == null)
        {
    		GsonBuilder builder = new GsonBuilder();
    		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
    		{
    			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    			{
    				// Expects a numeric millisecond value; for example, 0 becomes the start of the
    				// epoch. A JSON string in this position makes the conversion throw.
    				return new Date(json.getAsJsonPrimitive().getAsLong());
    			}
    		});
    		// A field added to a model class without @Expose is neither written nor read.
    		builder.excludeFieldsWithoutExposeAnnotation();
    		GSON = builder.disableHtmlEscaping().create();
        }
        return GSON;
    }
    
    public static String toJson(Object objectToSerialize)
    {
        return getInstance().toJson(objectToSerialize);
    }
    
    public static <T> T fromJson(String json, Class<T> classOfT)
    {
        T result = null;
        try
        {
            // Any parse or type error ends up in the catch below and yields null.
            result = getInstance().fromJson(json, classOfT);
        }
        catch (Exception e)
        {
            Log.e("triptrack", "Malformed JSON (from String):" + json);
            e.printStackTrace();
        }
        return result;
    }
    
    public static <T> T fromJson(InputStreamReader isr, Class<T> classOfT)
    {
        T result = null;
        try
        {
            result = getInstance().fromJson(isr, classOfT);
        }
        catch (Exception e)
        {
            // Gson has already read part of the stream by this point, so the log shows only what
            // was left unread.
            Log.e("triptrack", "Malformed JSON (from InputStreamReader):" + convertStreamToString(isr));
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Collects the remaining full chunks of the reader, for logging.
     */
    private static String convertStreamToString(InputStreamReader inputStream)
    {
        StringBuilder result     = new StringBuilder();
        int           chunkSize  = 1024;
        char[]        chunk      = new char[chunkSize];
        try
        {
            // The loop stops at the first read that returns fewer than 1024 characters. For
            // example, 2500 remaining characters log two full chunks and drop the last 452.
            while (chunkSize == inputStream.read(chunk))
            {
                result.append(chunk);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result.toString();
    }
    
}
