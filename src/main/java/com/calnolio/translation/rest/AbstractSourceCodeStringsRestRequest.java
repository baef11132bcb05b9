/*
 * Sends one request and passes the response stream to a caller's ResultFunction, which builds the
 * result. Subclasses supply only the endpoint and the HTTP method; for any method but GET, Jackson
 * serializes the subclass instance itself as the JSON body. Each attempt opens a new connection
 * with basic authentication and a model-key header, and up to three attempts are made, 30 seconds
 * apart.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSourceCodeStringsRestRequest {
  private static final int maxAttempts = 3;
  private static final int retryDelayMillis = 30 * 1000;

  abstract String getEndpoint();

  abstract HttpMethod getMethod();

  private void pauseBeforeRetry() {
    try {
      Thread.sleep(retryDelayMillis);
    } catch (InterruptedException ie) {
      throw new IllegalStateException(ie);
    }
  }

  /**
   * An IOException thrown here counts as a failed attempt, just like one from opening the response
   * stream.
   */
  public interface ResultFunction<E> {
    E get(InputStream in) throws IOException;
  }

  public final <E> E sendRequest(
      @NotNull String userName,
      @NotNull String password,
      @NotNull String modelKey,
      @NotNull String url,
      ResultFunction<E> resultFunction
  ) throws IOException {
    return sendRequest(userName, password, modelKey, new URL(url), resultFunction);
  }

  public final <E> E sendRequest(
      @NotNull String userName,
      @NotNull String password,
      @NotNull String modelKey,
      @NotNull URL baseUrl,
      ResultFunction<E> resultFunction
  ) throws IOException {
    final var objectMapper = new ObjectMapper();
    // The leading slash makes the path absolute, so any path in baseUrl is dropped: a base path
    // /app/ with endpoint translation/read resolves to /rest/i18n/v1/translation/read.
    final var url = new URL(baseUrl, "/rest/i18n/v1/" + getEndpoint());
    // Only the failure of the first unsuccessful attempt is reported.
    IOException firstException = null;

    // Only IOExceptions from opening or reading the response are retried; one from connecting or
    // writing the body leaves the loop at once, after the finally block disconnects.
    for (int i = 1; i <= maxAttempts; ++i) {
      HttpURLConnection conn = null;

      try {
        conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty(
            "Authorization",
            "Basic " + Base64.getEncoder().encodeToString(
                (userName + ":" + password).getBytes("windows-1252")
            )
        );
        conn.setRequestProperty("X-CalnoLio-Model-Key", modelKey);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setRequestMethod(getMethod().getMethodName());
        conn.connect();

        if (!getMethod().equals(HttpMethod.GET)) {
          conn.getOutputStream().write(objectMapper.writeValueAsBytes(this));
        }

        try (var in = conn.getInputStream()) {
          return resultFunction.get(in);
        } catch (IOException ioe) {
          if (firstException == null) {
            // Below 400 the original exception is kept; otherwise the server's error body becomes
            // the message, with the original exception as the cause.
            if (conn.getResponseCode() < 400) {
              firstException = ioe;
            } else {
              firstException = new IOException(
                  new String(conn.getErrorStream().readAllBytes()),
                  ioe
              );
            }
          }
        }
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }

      // This pause also runs after the third failure, so a call that never succeeds takes at least
      // 90 seconds before it throws.
      pauseBeforeRetry();
    }

    throw firstException;
  }
}
