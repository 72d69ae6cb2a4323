package cn.norrovia.idcheck.tools;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous requests on one shared client. The system property idcheck.server (for example
 * http://127.0.0.1:8090) replaces the scheme, host and port of every URL; unset, URLs go out as
 * written.
 */
public class IdCheckHttp
{
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client, so all requests share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void doGet(String url, Callback callback)
    {
        // enqueue returns at once, and the callback runs on an OkHttp thread, not the main thread.
        client.newCall(new Request.Builder().url(resolve(url)).build()).enqueue(callback);
    }

    /**
     * Posts a JSON body with the given signature in the "sign" header.
     */
    public static void doPostJson(String url, String json, String sign, Callback callback)
    {
        Request request = new Request.Builder().url(resolve(url)).header("sign", sign).post(RequestBody.create(json, JSON)).build();
        client.newCall(request).enqueue(callback);
    }

    private static HttpUrl resolve(String url)
    {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL.
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("idcheck.server");
        if (server == null || server.isEmpty())
        {
            return httpUrl;
        }
        HttpUrl serverUrl = HttpUrl.get(server);
        return httpUrl.newBuilder().scheme(serverUrl.scheme()).host(serverUrl.host()).port(serverUrl.port()).build();
    }
}
