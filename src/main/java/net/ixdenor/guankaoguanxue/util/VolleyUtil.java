/*
 * Builds Volley request pieces. createHttpStack returns a HurlStack whose TLS trusts only one
 * given PEM certificate. Every createAuthRequest overload funnels into the eight-argument one.
 * That version adds an Authorization header from AuthenticationManager, can replace the body and
 * content type, and sets a shared retry policy.
 */
package net.ixdenor.guankaoguanxue.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class VolleyUtil {
  /**
   * With these three values, DefaultRetryPolicy waits 30000 ms, retries once, and grows the
   * timeout by 30000 × 1, so the retry gets 60000 ms.
   */
  public static final int TIMEOUT_MS = 30000;
  public static final int MAX_RETRIES = 1;
  public static final float BACKOFF_MULT = 1f;

  /**
   * PEM text in the form createHttpStack parses with CertificateFactory.
   */
  public static final String CERTIFICATION = "-----BEGIN CERTIFICATE-----\n" +
      "MIIEGTCCAwGgAwIBAgIKEQWkgQAAAAAAAjANBgkqhkiG9w0BAQsFADAZMRcwFQYD\n" +
      "VQQDEw5IWi1TRVJWRVItMS1DQTAeFw0xNzAyMTQwODI5MzBaFw0xODAyMTQwODM5\n" +
      "MzBaMHAxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdKaWFuZ1N1MQ0wCwYDVQQHEwRX\n" +
      "dVhpMRcwFQYDVQQKEw5Cb1dlbiBTb2Z0d2FyZTEOMAwGA1UECxMFQm9XZW4xFzAV\n" +
      "BgNVBAMTDmFwaS5ieWV4YW0uY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKB\n" +
      "gQC/yiK5fl465OJiH9tHvMGwjr4ewuFtoNXmFLO5dtnmPlN2GZJsjlaM6AKEd1Lg\n" +
      "PGcFTRg67vSOD0xTQuLVh+Pis7QI6rlbN0QNyRyA9sqQj+O0MxyUOvJgtrcLzUQK\n" +
      "IWKmuUsrSG7MOt5xTU5q/EKrFzoL0hjnZgtclxPLm8SjKQIDAQABo4IBjjCCAYow\n" +
      "DgYDVR0PAQH/BAQDAgTwMBMGA1UdJQQMMAoGCCsGAQUFBwMBMHgGCSqGSIb3DQEJ\n" +
      "DwRrMGkwDgYIKoZIhvcNAwICAgCAMA4GCCqGSIb3DQMEAgIAgDALBglghkgBZQME\n" +
      "ASowCwYJYIZIAWUDBAEtMAsGCWCGSAFlAwQBAjALBglghkgBZQMEAQUwBwYFKw4D\n" +
      "AgcwCgYIKoZIhvcNAwcwHQYDVR0OBBYEFFzdAPnKUa3qI3cAtEaWaQETRsyuMB8G\n" +
      "A1UdIwQYMBaAFC5LuWhHVZgE8eIKS4j6ZBKrKW9dMEEGA1UdHwQ6MDgwNqA0oDKG\n" +
      "MGZpbGU6Ly9IWi1TZXJ2ZXItMS9DZXJ0RW5yb2xsL0haLVNFUlZFUi0xLUNBLmNy\n" +
      "bDBYBggrBgEFBQcBAQRMMEowSAYIKwYBBQUHMAKGPGZpbGU6Ly9IWi1TZXJ2ZXIt\n" +
      "MS9DZXJ0RW5yb2xsL0haLVNlcnZlci0xX0haLVNFUlZFUi0xLUNBLmNydDAMBgNV\n" +
      "HRMBAf8EAjAAMA0GCSqGSIb3DQEBCwUAA4IBAQAUH8D1YXc3Uw5J//L/c2MtNgvv\n" +
      "1sTxFw79AMpWcgEn9XyCkZ2nXUXxKuuM7337xsAtADtcItYVmtNarKd3JWqP2n/b\n" +
      "S5s/KrzbtG2s1vrhi3vhYA9KyhhHqyUTTb0NDkA3lfyltcevYrOmVKYksnZwoSla\n" +
      "YERkgv4BSopetSOyfw8s/vEyzIgNrUqBLaFRlulc7X02g4S/J7htwRTRGmkoiKTI\n" +
      "kwoMQDqT1Px3wVdswaqNv1UU2k1DFg8q6iqpAvyBy3Vy/2fsk9RFkbOeET26dYXT\n" +
      "/DMpqvuWMCPzvoJSS4Aev8PI3uGY6OODF+ghN12hbrQWbaAXLNxvFBeHIWAz\n" +
      "-----END CERTIFICATE-----\n";

  /**
   * Trusts only the given certificate: it is parsed, placed alone in an empty KeyStore, and turned
   * into trust managers for a TLS context. A server chain that does not verify against it fails
   * the handshake.
   */
  public static HttpStack createHttpStack(String certification) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    InputStream ins = new ByteArrayInputStream(certification.getBytes());
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    Certificate ca = cf.generateCertificate(ins);

    String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory tf = TrustManagerFactory.getInstance(tmfAlg);
    KeyStore kstore = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with null creates an empty store; setCertificateEntry throws on a store that was
    // never loaded.
    kstore.load(null, null);
    kstore.setCertificateEntry("ca", ca);
    tf.init(kstore);

    SSLContext ssl = SSLContext.getInstance("TLS");
    // No key managers, so no client certificate is offered; null randomness uses the default
    // source.
    ssl.init(null, tf.getTrustManagers(), null);
    return new HurlStack(null, ssl.getSocketFactory());
  }

  /**
   * Plain GET with no body.
   */
  public static JsonObjectRequest createAuthRequest(final Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    return createAuthRequest(context, Request.Method.GET, url, null, null, null, listener, errorListener);
  }

  public static JsonObjectRequest createAuthRequest(final Context context, int method, String url, JSONObject data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    return createAuthRequest(context, method, url, data, null, null, listener, errorListener);
  }

  /**
   * The raw bytes replace the JSON body, and the content type stays JsonObjectRequest's.
   */
  public static JsonObjectRequest createAuthRequest(final Context context, int method, String url, byte[] body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    return createAuthRequest(context, method, url, null, null, body, listener, errorListener);
  }

  public static JsonObjectRequest createAuthRequest(final Context context, int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    return createAuthRequest(context, method, url, null, null, null, listener, errorListener);
  }

  /**
   * Every overload above ends here with contentType null.
   */
  public static JsonObjectRequest createAuthRequest(final Context context, int method, String url, JSONObject data, final String contentType, final byte[] body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    JsonObjectRequest request = new JsonObjectRequest(method, url, data, listener, errorListener) {
      @Override
      public byte[] getBody() {
        // With body null, the JSON body built from data is sent, which is empty when data is null.
        return body == null? super.getBody() : body;
      }

      @Override
      public String getBodyContentType() {
        return contentType == null? super.getBodyContentType() : contentType;
      }

      // Read at send time, so the token current then is used. The result holds only this header,
      // and an empty token yields "Token " with a trailing space.
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        AuthenticationManager authentication = AuthenticationManager.newInstance(context);
        Map<String,String> result = new HashMap<>();
        result.put("Authorization", "Token " + authentication.getToken());
        return result;
      }
    };
    // Replaces Volley's default policy on every request built here.
    request.setRetryPolicy(new DefaultRetryPolicy(
        TIMEOUT_MS,
        MAX_RETRIES,
        BACKOFF_MULT
    ));
    return request;
  }

  public static byte[] createMultipartFormDataContentBody() {
    return null;
  }
}
