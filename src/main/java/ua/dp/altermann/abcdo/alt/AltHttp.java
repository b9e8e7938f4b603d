/*
 * Performs one GET request off the UI thread and hands the body to a Callback. AsyncTask calls
 * beforeQuery on the UI thread, then query on a worker thread, then afterQuery followed by success
 * or failure back on the UI thread. The worker writes error and onPostExecute reads it. The
 * timeout fields must be set before execute.
 */
package ua.dp.altermann.abcdo.alt;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AltHttp extends AsyncTask<Void, Void, String> {

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 60 seconds to read.
     */
    public int timeoutConnect = 10000;
    public int timeoutRead = 60000;

    protected String uri, method, error;
    protected Callback callback;

    public AltHttp(String uri, Callback callback) {
        method = "GET";
        this.uri = uri;
        this.callback = callback;
        this.error = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.beforeQuery();
    }

    @Override
    protected String doInBackground(Void... empty) {
        String response;
        try {
            response = query(uri);
        } catch (IOException e) {
            // The failure text joins the exception's class name and its message, and the null
            // response tells onPostExecute to call failure.
            error = e.getClass().getCanonicalName() + " " + e.getMessage();
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        callback.afterQuery();
        // query never returns null, so an empty body still goes to success; only an IOException
        // leads to failure.
        if (response != null) callback.success(response);
        else callback.failure(error);
    }

    protected String query(String uri) throws IOException {

        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Config
        conn.setConnectTimeout(timeoutConnect);
        conn.setReadTimeout(timeoutRead);
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        InputStream inputStream = null;
        StringBuilder resp = new StringBuilder();
        try {
            conn.connect();
            // Read response
            inputStream = conn.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String decodedString;
            while ((decodedString = in.readLine()) != null) {
                // readLine drops line terminators, so a body of "a\nb" arrives as "ab".
                resp.append(decodedString);
            }
        } finally {
            // Finalize, also when the query failed
            try {
                // If connect or getInputStream threw, inputStream is still null; the catch
                // swallows that, so disconnect still runs and the original IOException propagates.
                inputStream.close();
            } catch (Throwable ignored) {
            }
            try {
                conn.disconnect();
            } catch (Throwable ignored) {
            }
        }
        return resp.toString();
    }

    public static abstract class Callback {
        public void beforeQuery() {
            return;
        }

        public abstract void success(String response);

        public void afterQuery() {
            return;
        }

        public abstract void failure(String error);
    }


}
