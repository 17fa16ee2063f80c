/*
 * Shared base for background network requests. A subclass builds a URL and calls executeGet or
 * executePost from doInBackground, and the raw response text comes back to onPostExecute on the UI
 * thread. There it is parsed as JSON: a "status" of "0" sends the subclass's parseResult output to
 * the callback's onSuccess, and any other status becomes an ErrorResponse sent to onError. HTTPS
 * connections trust only the certificate read from SehirHastaneleriApp.buffer. The callback is the
 * shared state: once a notification is delivered it is cleared, so later errors or a cancellation
 * are dropped.
 */
package tr.gov.dalrolix.manisasehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.ResultCallback;
import app.navigation.NavigationCodes;
import app.navigation.NavigationUtils;
import results.ErrorResponse;
import tr.gov.dalrolix.manisasehirhastanesi.services.SehirHastaneleriApp;

/**
 * Base AsyncTask.
 */
public abstract class BaseTask<T, K> extends AsyncTask<Void, Void, K> {

    /**
     * Chooses in createConnection whether the connection gets the custom SSL setup (HTTPS) or is
     * used as opened (HTTP).
     */
    public enum EConnectionType {
        HTTP,
        HTTPS
    }

    /**
     * Called from onPostExecute only when the response JSON has status "0". A JSONException thrown
     * here is reported as ERROR_JSON instead of reaching the caller.
     */
    public abstract T parseResult(JSONObject jData) throws JSONException;

    /**
     * Read timeout in milliseconds, applied to both GET and POST; it limits waiting for data, not
     * connecting.
     */
    private static final int TIMEOUT = 30000; //30 sn

    /**
     * Cleared by detach after the first delivered notification; isAttached tests it for null, so a
     * detached task delivers nothing more.
     */
    private ResultCallback<T> callback;
    private final Context context;

    public BaseTask(Context context, final ResultCallback<T> callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * HttpsUrlConnection için certificate okuma islemi.
     */
    private void configureSsl(HttpsURLConnection httpsConnection) {
        // Builds an SSLContext whose trust store holds one certificate, parsed from the bytes in
        // SehirHastaneleriApp.buffer, and installs its socket factory on the connection, so the
        // server chain must lead to that certificate. If any step throws, the stack trace is
        // printed and the connection keeps its default socket factory.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream bufferInputStream = new ByteArrayInputStream(SehirHastaneleriApp.buffer);
            InputStream caInput = new BufferedInputStream(bufferInputStream);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);

            } finally {
                // Closed in finally so the stream is released whether or not parsing succeeds.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and password creates an empty key store; it must be
            // loaded before an entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered, and null selects the
            // default random source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread and returns the response body as text, or null after reporting
     * the failure through notifyError. An HTTP error status makes getInputStream throw an
     * IOException, which is reported as ERROR_IO.
     */
    public String executeGet(final String urlStr, final EConnectionType connectionType) {
        try {
            HttpURLConnection urlConnection = createConnection(urlStr, connectionType);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(TIMEOUT);

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            String response = NavigationUtils.readStream(inputStream);

            return response;

        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are both IOExceptions, so these catches
            // must stay ahead of the IOException one to keep their own codes.
            notifyError(NavigationCodes.ERROR_MALFORMED_URL, e.getMessage());

        } catch (ProtocolException e) {
            notifyError(NavigationCodes.ERROR_PROTOCOL, e.getMessage());

        } catch (IOException e) {
            notifyError(NavigationCodes.ERROR_IO, e.getMessage());

        } catch (Exception e) {
            notifyError(NavigationCodes.ERROR_GENERAL, e.getMessage());
        }

        // Null tells onPostExecute there is nothing to parse; the error has already gone to the
        // callback.
        return null;
    }

    /**
     * Same flow as executeGet, but first writes jData as a UTF-8 JSON body. The writer must be
     * flushed and closed before getInputStream, which sends the request and waits for the reply.
     */
    public String executePost(final String urlStr, final EConnectionType connectionType, final JSONObject jData) {
        try {
            HttpURLConnection urlConnection = createConnection(urlStr, connectionType);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(TIMEOUT);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(jData.toString());
            writer.flush();
            writer.close();

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            String response = NavigationUtils.readStream(inputStream);

            return response;

        } catch (MalformedURLException e) {
            notifyError(NavigationCodes.ERROR_MALFORMED_URL, e.getMessage());

        } catch (ProtocolException e) {
            notifyError(NavigationCodes.ERROR_PROTOCOL, e.getMessage());

        } catch (IOException e) {
            notifyError(NavigationCodes.ERROR_IO, e.getMessage());

        } catch (Exception e) {
            notifyError(NavigationCodes.ERROR_GENERAL, e.getMessage());
        }

        return null;
    }

    /**
     * openConnection does not connect yet, so the request settings made by the callers still take
     * effect. For HTTPS the cast needs an https URL: an http URL passed with HTTPS throws
     * ClassCastException, which executeGet and executePost report as ERROR_GENERAL.
     */
    protected HttpURLConnection createConnection(final String url, final EConnectionType connectionType) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection urlConnection;
        if (connectionType.equals(EConnectionType.HTTP))
            urlConnection = (HttpURLConnection) urlObj.openConnection();
        else {
            urlConnection = (HttpsURLConnection) urlObj.openConnection();
            configureSsl((HttpsURLConnection)urlConnection);
        }

        return urlConnection;
    }

    @Override
    protected void onPostExecute(K result) {
        // A null result means the background step already reported an error, so nothing more is
        // sent. Example: {"status":"0",...} goes to parseResult; any other status becomes an
        // ErrorResponse whose code and message go to onError; text that is not JSON or lacks
        // "status" gives ERROR_JSON.
        if (result != null && result instanceof String) {
            try {
                JSONObject jData = new JSONObject((String) result);

                if ("0".equals(jData.getString("status")))
                    notifySuccess(parseResult(jData));

                else {
                    ErrorResponse errorResponse = new ErrorResponse(jData);
                    notifyError(errorResponse.getCode(), errorResponse.getMessage());
                }

            } catch (JSONException e) {
                notifyError(NavigationCodes.ERROR_JSON, e.getMessage());
            }
        }
    }

    @Override
    protected void onCancelled() {
        // If a callback already ran, isAttached is false and this does nothing.
        notifyError(NavigationCodes.ERROR_CANCELLED, "Task interrupted");
    }

    public synchronized void detach() {
        callback = null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Delivers the error and detaches in one synchronized step. It is also called from the
     * background thread by executeGet, executePost and KioskCodeTask, so onError can run off the
     * UI thread.
     */
    public synchronized void notifyError(final int code, final String message) {
        if (isAttached()) {
            callback.onError(code, message);
            detach();
        }
    }

    /**
     * Called from onPostExecute, so onSuccess runs on the UI thread; detaching afterwards blocks a
     * later cancellation error.
     */
    public void notifySuccess(T result) {
        if (isAttached()) {
            callback.onSuccess(result);
            detach();
        }
    }

    public boolean isAttached() {
        return callback != null;
    }
}
