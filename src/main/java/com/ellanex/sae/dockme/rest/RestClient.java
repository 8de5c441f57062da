/*
 * Turns a Request into a Response over HttpURLConnection and reports connection problems through
 * the returned Response's status and empty body rather than by throwing. Every HTTPS connection
 * gets a TlsCompatSocketFactory built on a default-initialised TLS context. If the handshake fails
 * and the host is in the allowed domain, the loop reconnects once with useFallbackTrust set, which
 * also installs a hostname verifier. POST and PUT requests write the body and then, when there is
 * an attachment, a multipart part. A status of -1 means no response code was read.
 */
package com.ellanex.sae.dockme.rest;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

public class RestClient {
    private static final boolean D = false;
    private static final String TAG = RestClient.class.getName();
    private static final String SENDFILE_CONNECTION_KEY = "Connection";
    private static final String SENDFILE_CONNECTION_CLOSE_VALUE = "Close";
    private static final String SENDFILE_ENCODING_KEY = "ENCTYPE";
    private static final String SENDFILE_ENCODING_VALUE = "multipart/form-data";
    private static final String SENDFILE_CONTENTTYPE_KEY = "Content-Type";
    private static final String SENDFILE_CONTENTTYPE_VALUE = "multipart/form-data;boundary=";

    /*
    File attachment definitions
     */
    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String ATTACHMENT_BOUNDARY = "*****";
    private static final int STREAM_BUFF_SIZE = 2048; //2kb


    public Response execute(Request request) {
        // Declared outside the loop, so the value survives a retry; it changes only when
        // getResponseCode succeeds.
        int response_status_code = -1; // -1 means that did not get any response...
        boolean useFallbackTrust = false;

        // Runs at most twice: both retry paths require useFallbackTrust to be false and set it to
        // true before continuing.
        while (true) {
            HttpURLConnection con = null;
            Map<String, List<String>> response_headers = null;

            try {
                /*
                Opening connection
                 */
                URL url = new URL(request.getRequestUri());
                con = (HttpURLConnection) url.openConnection();

                // Applied to every HTTPS connection; plain HTTP connections are left untouched.
                enableModernTlsIfNeeded(con);
                if (useFallbackTrust) {
                    // On the retry the socket factory is set again, and the hostname verifier is
                    // replaced as well.
                    applyFallbackTrustIfPermitted(con, url);
                }

                /*
                Adding request headers
                 */
                Map<String, List<String>> headers = request.getHeaders();
                // Each value is added separately, so a header with several values sends all of
                // them.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        List<String> values = headers.get(key);
                        for (String value : values) {
                            con.addRequestProperty(key, value);
                        }
                    }

                    // This is set only when the request has headers.
                    con.setRequestProperty(SENDFILE_CONNECTION_KEY, SENDFILE_CONNECTION_CLOSE_VALUE);
                }
                /*
                When a file attachment is attached on the request, change the
                connection headers. setRequestProperty overwrites any Content-Type copied above.
                 */
                if (request.hasAttachment()) {
                    con.setRequestProperty(SENDFILE_ENCODING_KEY, SENDFILE_ENCODING_VALUE);
                    // The boundary given here has to match the one sendFileOnStream writes around
                    // the file part.
                    con.setRequestProperty(SENDFILE_CONTENTTYPE_KEY, SENDFILE_CONTENTTYPE_VALUE + ATTACHMENT_BOUNDARY);
                }

                if (D) {
                    Log.d(TAG, "--- Request ---");
                    Log.d(TAG, "URL: " + url.toString());
                    Log.d(TAG, "Headers: " + con.getRequestProperties().toString());
                    Log.d(TAG, "Body: " + (request.getBody() != null ? new String(request.getBody()) : ""));
                }

                byte[] body;

                /*
                Writing request body
                 */
                switch (request.getMethod()) {
                    // POST needs no setRequestMethod call, because HttpURLConnection sends POST
                    // once doOutput is true and the method is still the default.
                    case POST:
                    case PUT:
                        if (request.getMethod() == Request.RequestMethod.PUT) {
                            con.setRequestMethod("PUT");
                        }

                        body = request.getBody();
                        // A null body is treated as empty, so the fixed length becomes 0 and the
                        // write below still succeeds.
                        if (body == null) {
                            body = new byte[0];
                        }

                        con.setDoOutput(true);

                        // Fixed-length mode is used only without an attachment, because the
                        // multipart part written after the body adds bytes beyond body.length.
                        if (!request.hasAttachment()) {
                            con.setFixedLengthStreamingMode(body.length);
                        }

                        con.getOutputStream().write(body);

                        if (request.hasAttachment()) {
                            sendFileOnStream(request.getAttachmentFilename(), con.getOutputStream());
                        }

                        break;
                    case GET:
                        con.setDoOutput(false);
                        break;
                }

                /*
                Retrieving response data from server
                 */
                try {
                    // For GET this is the call that connects and sends the request.
                    response_status_code = con.getResponseCode();
                } catch (EOFException eofException) {
                    // An EOF leaves the status at its previous value, often -1, and the code still
                    // goes on to read a body.
                    eofException.printStackTrace();
                } catch (SSLHandshakeException e) {
                    // Retry once with the fallback trust manager when the host permits it
                    if (!useFallbackTrust && shouldAllowFallback(url)) {
                        // Continuing passes through finally, which disconnects this connection;
                        // the next iteration opens a fresh one.
                        useFallbackTrust = true;
                        Log.w(TAG, "Handshake failed, retrying with fallback trust: " + e.getMessage());
                        continue;
                    }

                    // The outer SSLHandshakeException handler receives this and, since no retry is
                    // allowed, returns an empty Response.
                    throw e;
                } catch (IOException e) {
                    // Try reading the response code once more
                    try {
                        // A second call can still return the status after the first one threw; if
                        // it also fails, the status keeps its previous value.
                        response_status_code = con.getResponseCode();
                    } catch (Exception ignored) {
                        if (D) Log.e(TAG, "Failed to get response code after IOException: " + ignored.getMessage());
                    }
                }

                if (D) {
                    Log.d(TAG, "--- Response ---");
                    Log.d(TAG, "Server status: " + String.valueOf(response_status_code));

                    // response_headers is only filled while debug logging is on.
                    response_headers = con.getHeaderFields();

                    Log.d(TAG, "Server response headers: " + response_headers);
                    Log.d(TAG, "Server response length: " + con.getContentLength());
                    Log.d(TAG, "Server response msg: " + con.getResponseMessage());
                }

                /*
                Parsing body stream
                 */
                byte[] response_body;
                try {
                    // HttpURLConnection's getInputStream throws for error statuses such as 404, so
                    // error responses arrive here with an empty body and only the status and
                    // message.
                    response_body = readStream(new BufferedInputStream(con.getInputStream()));
                } catch (Exception e) {
                    response_body = new byte[0];
                }

                // The message and headers are read before finally disconnects the connection.
                return new Response(response_status_code, con.getResponseMessage(), con.getHeaderFields(), response_body);

            } catch (SSLHandshakeException e) {
                // The URL is rebuilt because the one from the try block is out of scope here; if
                // parsing fails it stays null, and shouldAllowFallback returns false.
                URL url = null;
                try {
                    url = new URL(request.getRequestUri());
                } catch (Exception ignored) {
                }

                if (!useFallbackTrust && shouldAllowFallback(url)) {
                    Log.w(TAG, "Handshake failed before connect, retrying with fallback trust.");
                    useFallbackTrust = true;
                    continue;
                }

                if (D) Log.e(TAG, "Handshake failed even after fallback: " + e.getMessage());
                // This constructor takes no status message, and the status may still be -1 if the
                // failure happened before any code was read.
                return new Response(response_status_code, new HashMap<>(), new byte[0]);
            } catch (SocketTimeoutException e) {
                if (D) {
                    Log.e(TAG, "Connection timeout: " + e.getMessage());
                    e.printStackTrace();
                }

                // Timeouts are never retried; the caller gets whatever status was read, usually
                // -1.
                return new Response(response_status_code, new HashMap<String, List<String>>(), new byte[0]);
            } catch (IOException e) {
                if (D) {
                    Log.e(TAG, "IO Exception: " + e.getMessage());
                    e.printStackTrace();
                }

                return new Response(response_status_code, new HashMap<String, List<String>>(), new byte[0]);
            } finally {
                if (con != null) {
                    // Runs on every exit from the try block, including the continue that starts a
                    // retry.
                    con.disconnect();
                }
            }
        }
    }

    /**
     * Checks the connection type and host again, so calling it for an HTTP connection or a host
     * outside the allowed domain does nothing.
     */
    private void applyFallbackTrustIfPermitted(HttpURLConnection con, URL url) {
        if (!(con instanceof HttpsURLConnection)) {
            return;
        }

        if (url == null || !shouldAllowFallback(url)) {
            return;
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory baseFactory = sslContext.getSocketFactory();
            SSLSocketFactory tlsCompat = new TlsCompatSocketFactory(baseFactory);

            ((HttpsURLConnection) con).setSSLSocketFactory(tlsCompat);

            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection) con).setHostnameVerifier((hostname, session) -> {
                // The session is checked against the request URL's host rather than against the
                // hostname argument the lambda receives.
                return defaultVerifier.verify(url.getHost(), session);
            });

            Log.w(TAG, "Applied fallback trust manager for host: " + url.getHost());
        } catch (Exception e) {
            // On failure the connection keeps the factory already set by enableModernTlsIfNeeded.
            Log.e(TAG, "Failed to apply fallback trust manager", e);
        }
    }

    private void enableModernTlsIfNeeded(HttpURLConnection con) {
        if (!(con instanceof HttpsURLConnection)) {
            return;
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            SSLSocketFactory baseFactory = sslContext.getSocketFactory();
            ((HttpsURLConnection) con).setSSLSocketFactory(new TlsCompatSocketFactory(baseFactory));
        } catch (Exception e) {
            // The error is only logged, and the connection continues with its default socket
            // factory.
            Log.e(TAG, "Failed to enable modern TLS", e);
        }
    }

    private boolean shouldAllowFallback(URL url) {
        if (url == null) {
            return false;
        }

        String host = url.getHost();
        // "api.vendor.example" and "vendor.example" are accepted, while "othervendor.example" is
        // rejected because the suffix being checked includes the leading dot.
        return host != null && (host.endsWith(".vendor.example") || host.equals("vendor.example"));
    }

    /**
     * Reads the stream onto a byte array
     *
     * @param stream Input to be consumed
     *
     * @return byte array with the content from the stream
     *
     * @throws IOException When IO error happens
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        // The loop runs until read returns -1, copying up to 2048 bytes at a time into an output
        // buffer that starts at 1024 bytes and grows as needed.
        byte[] buffer = new byte[STREAM_BUFF_SIZE];
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        int bytes_read;

        while ((bytes_read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, bytes_read);
        }

        return out.toByteArray();
    }

    /**
     * Writes the file to the stream
     *
     * @param filename Absolute path to file
     * @param os       Stream where the file is sent
     *
     * @throws IOException When any IO error occurs
     */
    private void sendFileOnStream(String filename, OutputStream os) throws IOException {
        // Closing this wrapper at the end also closes the connection's output stream, so nothing
        // can be written after the closing boundary.
        DataOutputStream outputStream = new DataOutputStream(os);

        if (D) {
            Log.d(TAG, "File Info: ");
        }

        /*
        Starting boundary
         */
        outputStream.writeBytes(TWO_HYPHENS + ATTACHMENT_BOUNDARY + CRLF);
        if (D) Log.d(TAG, TWO_HYPHENS + ATTACHMENT_BOUNDARY + CRLF);

        // The part is named "files[]" and sends only the base name, so "/sdcard/a/b.jpg" becomes
        // "b.jpg".
        String filename_content = String.format("Content-Disposition: form-data; name=\"files[]\";filename=\"%s\"%s", new File(filename).getName(), CRLF);

        outputStream.writeBytes(filename_content);
        if (D) Log.d(TAG, filename_content);

        // This text is only logged; the real bytes are written below.
        String file_content = "< file output here >";
        if (D) Log.d(TAG, file_content);

        /*
        File content
         */
        outputStream.writeBytes(CRLF);  // required here

        FileInputStream file = new FileInputStream(filename);
        // The cap is 2048 * 512 = 1,048,576 bytes. A 300 KB file gets a 307,200-byte buffer; an
        // empty file gets a zero-length buffer, so the first read returns 0 and the loop is
        // skipped.
        int bufferSize = Math.min(file.available(), STREAM_BUFF_SIZE * 512); //1mb
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        int bytesRead = file.read(buffer, 0, bufferSize);

        // The loop stops once read returns 0 or -1, which includes when available() reaches 0. Only
        // the bytes read are written.
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bytesRead);
            // Each later read asks for what available() reports. For a 1.5 MB file, the first read
            // takes 1,048,576 bytes and the second 524,288; then available() is 0, read returns 0,
            // and the loop ends.
            bufferSize = Math.min(file.available(), STREAM_BUFF_SIZE * 512);
            bytesRead = file.read(buffer, 0, bufferSize);
        }

        // This CRLF ends the file content before the closing "--*****--" boundary.
        outputStream.writeBytes(CRLF);

        /*
        Closing boundary
         */
        outputStream.writeBytes(TWO_HYPHENS + ATTACHMENT_BOUNDARY + TWO_HYPHENS + CRLF);
        if (D) Log.d(TAG, TWO_HYPHENS + ATTACHMENT_BOUNDARY + TWO_HYPHENS + CRLF);

        // The file is closed only on this success path; an exception thrown earlier leaves it
        // open.
        file.close();
        outputStream.flush();
        outputStream.close();
    }
}
