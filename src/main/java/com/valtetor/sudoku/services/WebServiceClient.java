package com.valtetor.sudoku.services;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.data.ServerResponse.PuzzleResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Posts form-encoded parameters to the app's web service and reads the JSON response.<br>
 * It does not use any special components other than
 * {@link BufferedReader}, {@link BufferedWriter} and {@link HttpURLConnection}.<br>
 * <br>Server Queries:
 * <ul>
 * <li> {@link #fetchUserStatus()} contacts the server and returns a {@link PuzzleResponse}.</li>
 * </ul>
 *
 * @see #fetchUserStatus()
 */
public class WebServiceClient
{
    /**
     * Blocking network I/O: up to 3 s to connect plus 5 s per read, so callers must stay off the
     * main thread, where Android refuses network access.
     */
    private int connectTimeoutMs = 3000;
    private int readTimeoutMs = 5000;
    private URL serverUrl;

    public WebServiceClient()
    {
        try
        {
            // If the URL is invalid, serverUrl stays null and postRequest returns null.
            serverUrl = new URL(SoodexApp.getServiceUrl()); // primary server and default
        } catch (Exception e)
        {
            SoodexApp.logException(e);
        }
    }

    private void useFallbackUrl()
    {
        try
        {
            // Replaces the URL for this instance, so later requests through it also go to the
            // backup. A malformed backup URL leaves the current one in place.
            serverUrl = new URL(SoodexApp.getServiceUrlAlt()); // backup server
        } catch (MalformedURLException e)
        {
            SoodexApp.logException(e);
        }
    }

    /**
     * Sends the parameters to the server as a form-encoded POST request.<br>
     * The JSON response is read by the Gson library into an object of the given type.
     *
     * @param params       The parameters for the server to decode.
     * @param responseType The type of JSON object to be returned.
     * @return The parsed response, or null if the request failed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object postRequest(HashMap<String, String> params, Class responseType)
    {
        HttpURLConnection urlConnection;
        try
        {
            urlConnection = (HttpURLConnection) serverUrl.openConnection();
        } catch (Exception e)
        {
            SoodexApp.logException(e);
            return null;
        }

        String response = "";
        Object jsonObject = null;
        try
        {
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // Writing the body opens the connection; the response code is read only afterwards.
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            // Any other status returns null without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Only read the response if the host was not changed by a redirect.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Redirects may be followed; a response served from another host is ignored and
                // null is returned.
                if (serverUrl.getHost().equals(urlConnection.getURL().getHost()))
                {
                    String line = "";
                    while ((line = reader.readLine()) != null)
                    {
                        response += line;
                    }
                    response.trim();

                    // An empty body yields null; malformed JSON throws, is logged below and also
                    // returns null.
                    jsonObject = new Gson().fromJson(response, responseType);
                }
            }
        } catch (SocketTimeoutException | UnknownHostException e)
        {
            // Timeouts and unknown hosts are ignored.
        } catch (Exception e)
        {
            SoodexApp.logMessage("WS", "EXCEPTION_RESPONSE: " + response);
            Crashlytics.log("WSResponse: " + (response == null ? "null" : response));
            SoodexApp.logException(e);
        } finally
        {
            // Runs on every path, including after a timeout.
            urlConnection.disconnect();
        }

        SoodexApp.logMessage("WS", "RESPONSE: " + response);

        return jsonObject;
    }

    /**
     * Read and encode the parameters that need to be sent via the request.
     * Do not encode the entire url, just the values.
     *
     * @param params The map containing all parameters to be sent to the server.
     * @return The encoded string containing all parameters to be sent.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // HashMap gives no fixed order, so the server must not rely on parameter order. A null key
        // or value makes encode throw.
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            try
            {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (Exception e)
            {
                Crashlytics.log(result.toString());
                Crashlytics.setString("entry.getKey(): ", (entry.getKey() == null ? "null" : entry.getKey()));
                Crashlytics.setString("entry.getValue(): ", (entry.getValue() == null ? "null" : entry.getValue()));
                SoodexApp.logException(e);
                // Rethrown so postRequest aborts and returns null instead of posting partial
                // parameters.
                throw e;
            }
        }

        return result.toString();
    }

    /**
     * Requests the user status from the backup server.
     */
    public PuzzleResponse fetchUserStatus()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("i01", SoodexApp.getAppId());

        // "cu" only for a stored profile of type 0; everything else, including no profile, is
        // "uu".
        if (GameProgress.getProfile() != null && GameProgress.getProfileType() == 0)
        {
            params.put("i02", "cu");
        }
        else // user is unregistered
        {
            params.put("i02", "uu");
        }
        params.put("i04", String.valueOf(SoodexApp.getVersionNumber()));

        // Use the backup server for this request.
        useFallbackUrl();

        // Null when the request fails, the host changed or the body is empty.
        return (PuzzleResponse) postRequest(params, PuzzleResponse.class);
    }
}
