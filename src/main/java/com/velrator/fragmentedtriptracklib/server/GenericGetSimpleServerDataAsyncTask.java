/*
 * Runs one HTTP GET or POST off the main thread and reports the outcome on the main thread.
 * doInBackground copies the callback, command, transaction id and Context from the request into a
 * response object, performs the call against the request's base URL, and records either the body
 * with ERROR_NO_ERROR or an error code for the failure kind. onPostExecute then chooses the
 * success or failure callback from that code. Only the first request passed to execute is used.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.helper.DebugToast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class GenericGetSimpleServerDataAsyncTask extends AsyncTask<GenericGetSimpleServerDataReq, Void, GenericGetSimpleServerDataRes> {

    @Override
    protected void onPreExecute() {}

    @Override
    protected GenericGetSimpleServerDataRes doInBackground(GenericGetSimpleServerDataReq... params) {
        GenericGetSimpleServerDataRes resp = new GenericGetSimpleServerDataRes();
        GenericGetSimpleServerDataReq req = params[0];
        try {
                        // Preset to the unknown-error code, so a command whose method is neither
                        // GET nor POST returns this code with no response.
                        resp.setErrorCode(NetworkSequencer.ERROR_TASK_UNKNOWN_ERROR);
                        // These values are copied before any network work so that onPostExecute
                        // can reach the callback and command even when the call fails.
                        resp.setOnResponse(req.getOnResponse());
                        resp.setNetworkCommand(req.getNetworkCommand());
                        resp.setTransactionId(req.getTransactionId());
                        resp.setContext(req.getContext());
                        // The target is the request's base URL; the NetworkCommand's own URL and
                        // query arguments are not used here.
                        String url = req.getBaseUrl();
                        if (req.getNetworkCommand().getCommand().getMethod() == NetworkSequencer.Method.GET) {
                            URL urlObj = new URL(url);
                            HttpURLConnection client = (HttpURLConnection) urlObj.openConnection();
                            client.setRequestMethod("GET");
                            client.setRequestProperty("Connection", "keep-alive");
                            client.setRequestProperty("Content-Type", "text/plain;");
                            String output = null;
                            try {
                                // HttpURLConnection.getInputStream throws IOException for HTTP
                                // error statuses (400 and above), so those end in the IOException
                                // branch with no body recorded.
                                InputStream in = new BufferedInputStream(client.getInputStream());
                                output = readStream(in);
                                // readStream returns null when reading fails, and turning that
                                // into an IOException routes it to the same IO error code.
                                if (output == null) {
                                    throw new IOException("Failed to read response body");
                                }
                            } finally {
                                // Runs whether or not the read succeeded, so the connection is
                                // released on every path through this block.
                                client.disconnect();
                            }
                            // The response and the success code are set only after a full read, so
                            // failures reach onPostExecute with a null response.
                            resp.setResponse(output);
                            resp.setErrorCode(NetworkSequencer.ERROR_NO_ERROR);
                        } else if (req.getNetworkCommand().getCommand().getMethod() == NetworkSequencer.Method.POST) {
                            URL urlObj = new URL(url);
                            HttpURLConnection client = (HttpURLConnection) urlObj.openConnection();
                            client.setRequestMethod("POST");
                            client.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            // The length comes from the UTF-8 bytes, not the character count: a
                            // body of "é" is one character but two bytes, so Content-Length is 2.
                            // A null post body throws NullPointerException here, which ends in the
                            // generic Exception branch.
                            byte[] postDataBytes = req.getNetworkCommand().getPostBody().getBytes("UTF-8");
                            client.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                            // Must be called before getOutputStream, which HttpURLConnection
                            // refuses on a connection not marked for output.
                            client.setDoOutput(true);
                            client.getOutputStream().write(postDataBytes);
                            String output = null;
                            try {
                                InputStream in = new BufferedInputStream(client.getInputStream());
                                output = readStream(in);
                                if (output == null) {
                                    throw new IOException("Failed to read response body");
                                }
                            } finally {
                                client.disconnect();
                            }
                            resp.setResponse(output);
                            resp.setErrorCode(NetworkSequencer.ERROR_NO_ERROR);
                        }
                    } catch (ParseException e) {
                        // This is the only failure that is also logged under the "triptrack" tag
                        // and shown through DebugToast; the other branches only print the stack
                        // trace.
                        Log.e("triptrack", "Problem trying to make HTT request. " + e.getMessage());
                        DebugToast.makeAndShow(req.getContext(), "Problem trying to make HTT request:" + e.getMessage(), Toast.LENGTH_LONG);
                        resp.setErrorCode(NetworkSequencer.ERROR_TASK_PARSE_EXCEPTION_ERROR);
                    } catch (IOException e) {
                        e.printStackTrace();
                        resp.setErrorCode(NetworkSequencer.ERROR_TASK_IO_EXCEPTION_ERROR);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resp.setErrorCode(NetworkSequencer.ERROR_TASK_EXCEPTION_ERROR);
                    }

        return resp;
    }

    /**
     * Reads the whole stream as UTF-8 text through IOUtils. It returns null on IOException instead
     * of throwing, and its callers check for that null.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader br;
        String total= null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            total = IOUtils.toString(br);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return total;
    }

    @Override
    protected void onPostExecute(final GenericGetSimpleServerDataRes result) {
        if (result.getErrorCode() == NetworkSequencer.ERROR_NO_ERROR) {
            result.getOnResponse().onReponseSuccess(result.getResponse(), result.getNetworkCommand());
        } else {
            result.getOnResponse().onReponseFailure(result.getErrorCode(), result.getResponse(), result.getNetworkCommand());
        }
    }
}
