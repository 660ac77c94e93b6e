/*
 * Builds a multipart/form-data POST body and streams it over an HttpURLConnection as parts are
 * added. The constructor opens the connection and its output stream, so the request is already
 * underway before any part is written. addFormField and addFilePart each write a boundary line,
 * headers, a blank line and the content. finish writes the closing boundary, closes the writer and
 * reads the response. Text goes through mWriter while the image bytes go straight to
 * mOutputStream, so the writer is flushed around those bytes to keep everything in order.
 */
package com.velrator.fragmentedtriptracklib.util;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST: form fields and files are written as they are added, and
 * finish() ends the body and reads the answer.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String mBoundary;
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;
    private final PrintWriter mWriter;

    /**
     * Opens the connection; the request goes out as the parts are added.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        mCharset = charset;
        // The boundary comes from the current time; it must not occur inside any part, since the
        // server splits the body at each "--" plus boundary.
        mBoundary = "===" + System.currentTimeMillis() + "===";
        mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // getOutputStream connects, so every request property has to be set before this line.
        mOutputStream = mConnection.getOutputStream();
        // Autoflush only acts on println, printf and format, not on append, hence the explicit
        // flush calls.
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=").append(mCharset).append(LINE_FEED);
        mWriter.append(LINE_FEED);
        mWriter.append(value).append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Writes the bitmap as a JPEG file part.
     */
    public void addFilePart(String fieldName, String fileName, Bitmap bitmap) throws IOException {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: image/jpeg").append(LINE_FEED);
        mWriter.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // Flushing here puts the part headers on the stream ahead of the JPEG bytes, which bypass
        // the writer.
        mWriter.flush();
        // 90 is the JPEG quality on a 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, mOutputStream);
        mOutputStream.flush();
        // This CRLF ends the file part so the next boundary starts on its own line.
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * Ends the body and returns the answer's lines.
     * @throws IOException when the server does not answer 200
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
        // The closing delimiter is the boundary followed by "--"; closing the writer also closes
        // the output stream and completes the body.
        mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
        mWriter.close();
        // getResponseCode waits for the server's reply.
        int status = mConnection.getResponseCode();
        // Any other status, even another 2xx such as 201, throws.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        // The response is read in the same charset the request was written in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        mConnection.disconnect();
        return response;
    }
}
