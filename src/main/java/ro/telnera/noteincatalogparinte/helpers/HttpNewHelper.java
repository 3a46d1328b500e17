/*
 * Sends form-encoded POST requests over HTTPS with a custom auth header and returns the response
 * body as a string. performPostCall starts the retrying call. Each failed attempt waits 3 seconds
 * and recurses, up to five attempts. If all fail, performPostCall returns an empty string.
 * responseCode is a static field shared by all calls.
 */
package ro.telnera.noteincatalogparinte.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import ro.telnera.noteincatalogparinte.misc.C;

public class HttpNewHelper {

    /**
     * Holds the status of the most recent attempt from any caller, since it is static rather than
     * per request.
     */
    private static int responseCode;
    private static final int reConnectCount = 3;

    /**
     * Joins URL-encoded pairs with "&", e.g. {a=1, b=x y} gives "a=1&b=x+y". Pair order follows
     * HashMap iteration, not insertion.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Hides the final IOException: after every retry fails, the caller receives "".
     */
    public static String performPostCall(String requestURL,
                                         HashMap<String, String> postDataParams, String auth) {
        String response = "";
        try {
            response = performPostCallRetry(requestURL, postDataParams, 0, auth);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static String performPostCallRetry(String requestURL,
                                              final HashMap<String, String> postDataParams, int retry, String auth) throws IOException {

        StringBuilder response = new StringBuilder();
        URL url;
        HttpsURLConnection conn = null;
        try {
            url = new URL(requestURL);
            // Disabling keep-alive and sending Connection: close gives every attempt, including
            // retries, a fresh connection.
            System.setProperty("http.keepAlive", "false");

            conn = (HttpsURLConnection) url.openConnection();

            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("tAuthorization", auth);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(getPostDataString(postDataParams));
            writer.flush();

            responseCode = conn.getResponseCode();

            // Any status other than 200 is turned into an IOException, so server errors are
            // retried the same way as network failures.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // No charset is given here, so the body is decoded with the platform default, one
                // char at a time.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                int c;
                while ((c = br.read()) != -1) {
                    response.append((char) c);
                }
            } else {
                throw new IOException(responseCode + " " + conn.getErrorStream());
            }


            writer.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Retry starts at 0 and rethrows only once it exceeds 3. Attempts 0 through 4 run,
            // five in all, with four 3-second pauses between them. The final exception then
            // propagates up through each recursive frame.
            if (retry > reConnectCount) {
                throw e;
            } else {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            Log.d(C.T, "Num of retrys: " + retry);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return performPostCallRetry(requestURL, postDataParams, retry + 1, auth);
        }finally {
            // Runs after the recursive retry returns too, so each attempt's connection is
            // disconnected.
            if(conn != null){
                conn.disconnect();
            }
        }

        return response.toString();
    }


}
