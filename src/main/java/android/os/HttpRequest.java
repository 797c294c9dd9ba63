package android.os;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP helper; call it from a worker thread.
 */
public class HttpRequest {
  /**
   * POSTs json to url and returns the answer's body, or "" when the request fails or the server
   * answers with an error status.
   */
  public static String sendPost(String url, String json) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      // Required before getOutputStream, or no request body can be written.
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      OutputStream out = conn.getOutputStream();
      // Encoded as UTF-8 to match the charset in the Content-Type header.
      out.write(json.getBytes(StandardCharsets.UTF_8));
      out.close();
      int status = conn.getResponseCode();
      // An error status returns "" without reading a body, so callers can't tell failure from an
      // empty answer.
      if (status < 200 || status >= 300) {
        return "";
      }
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        body.write(buffer, 0, n);
      }
      in.close();
      return body.toString("UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    } finally {
      if (conn != null) {
        // Runs on every path, including early returns and exceptions.
        conn.disconnect();
      }
    }
  }
}
