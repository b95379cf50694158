/*
 * Builds addresses from the server_url resource and sends GET or form-encoded POST requests
 * through HttpURLConnection, returning the reply body as a UTF-8 string. Both get and post go
 * through the static fetch, which reads the whole reply including error bodies, and through
 * encode, which turns the parameter map into a query string.
 */
package app.question;

import android.content.Context;
import android.net.Uri;

import com.melvovio.app1105300000937.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP client of the event server, whose address is the setting server_url.
 */
public class ApiRequestClient {

    private final Context context;

    public ApiRequestClient(Context context) {
        // Holding the application context keeps the client from pinning a screen's activity while
        // a request runs.
        this.context = context.getApplicationContext();
    }

    /** An address on the event server for a relative path; a full address stays as it is. */
    public static String url(Context context, String path) {
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;
        String base = context.getString(R.string.server_url);
        // A leading slash is dropped and no slash is added, so "/question/get" becomes server_url
        // followed directly by "question/get".
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String get(String path, Map<String, String> params) throws IOException {
        // The "?" is always appended, so an empty map gives an address ending in "?".
        return new String(fetch(url(context, path) + "?" + encode(params), null), StandardCharsets.UTF_8);
    }

    /** Sends the fields form-encoded; the reply's body is returned whatever its status. */
    public String post(String path, Map<String, String> params) throws IOException {
        return new String(fetch(url(context, path), encode(params)), StandardCharsets.UTF_8);
    }

    public static byte[] fetch(String address, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and above read the error stream, so a failing request still returns
            // its body instead of throwing. The error stream may be null, which gives an empty
            // body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet())
            builder.appendQueryParameter(param.getKey(), param.getValue() != null ? param.getValue() : "");
        String query = builder.build().getEncodedQuery();
        // getEncodedQuery gives null when no parameter was added, so an empty map yields "".
        return query != null ? query : "";
    }
}
