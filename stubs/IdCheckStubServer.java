/*
 * Stand-in, for tests and the example, for the two servers the SDK talks to: the time server
 * (GET /returntime) and the official real-name authentication server (POST
 * /authentication/check, /query and /report, as ULOfficialAuthentication speaks them). It serves
 * on 127.0.0.1 only.
 *
 * java stubs/IdCheckStubServer.java --port 8090 --game-code demo --secret demo-secret
 *     --registry registry.txt [--start "yyyy-MM-dd HH:mm"] [--holidays yyyy-MM-dd,...]
 *
 * A registry line is: number name [seconds its verification takes].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IdCheckStubServer
{
    // one line per authentication request answered, as it is printed
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final String gameCode;
    private final String secret;
    private final Map<String, String[]> registry = new HashMap<>();
    private final Map<String, Long> firstChecks = new HashMap<>();
    private final long clockStart;
    private final long startedAt = System.currentTimeMillis();
    private final List<String> holidays;

    public IdCheckStubServer(int port, String gameCode, String secret, List<String> registryLines, long clockStart, List<String> holidays) throws IOException
    {
        this.gameCode = gameCode;
        this.secret = secret;
        this.clockStart = clockStart;
        this.holidays = holidays;
        for (String line : registryLines)
        {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2)
            {
                this.registry.put(fields[0], fields);
            }
        }
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("/returntime".equals(exchange.getRequestURI().getPath()))
                {
                    IdCheckStubServer.this.returnTime(exchange);
                }
                else
                {
                    IdCheckStubServer.this.authenticate(exchange);
                }
            }
        });
        this.server.start();
    }

    public int getPort()
    {
        return this.server.getAddress().getPort();
    }

    public void stop()
    {
        this.server.stop(0);
    }

    private long now()
    {
        return this.clockStart + System.currentTimeMillis() - this.startedAt;
    }

    private void returnTime(HttpExchange exchange) throws IOException
    {
        long now = now();
        boolean holiday = this.holidays.contains(new SimpleDateFormat("yyyy-MM-dd").format(now));
        answer(exchange, 200, "{\"date\":" + now + ",\"isHoliday\":" + (holiday ? 1 : 0) + "}");
    }

    private synchronized void authenticate(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!this.gameCode.equals(field(body, "gameCode")) || !sign(body).equals(exchange.getRequestHeaders().getFirst("sign")))
        {
            answer(exchange, 403, "{\"code\":0,\"msg\":\"bad signature\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String number = field(body, "idNum");
        String[] person = this.registry.get(number);
        int code;
        if (path.endsWith("/report"))
        {
            code = 1;
        }
        else if (path.endsWith("/check") && (person == null || !person[1].equals(field(body, "name"))))
        {
            code = 0;
        }
        else
        {
            if (path.endsWith("/check") && !this.firstChecks.containsKey(number))
            {
                this.firstChecks.put(number, System.currentTimeMillis());
            }
            Long firstCheck = this.firstChecks.get(number);
            long seconds = person != null && person.length > 2 ? Long.parseLong(person[2]) : 0;
            code = firstCheck == null ? 0 : System.currentTimeMillis() - firstCheck < seconds * 1000 ? 2 : 1;
        }
        String line = path + " idNum=" + number + " name=" + field(body, "name") + " status=" + field(body, "status") + " time=" + field(body, "time") + " -> " + code;
        System.out.println(line);
        this.requests.add(line);
        answer(exchange, 200, "{\"code\":" + code + ",\"msg\":\"" + (code == 2 ? "认证中" : "") + "\"}");
    }

    // the value of a string or number member of a flat JSON object, or null
    private static String field(String json, String name)
    {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private String sign(String body)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            options.put(args[i], args[i + 1]);
        }
        String start = options.get("--start");
        long clockStart = start == null ? System.currentTimeMillis() : new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start).getTime();
        String holidays = options.getOrDefault("--holidays", "");
        IdCheckStubServer stub = new IdCheckStubServer(Integer.parseInt(options.getOrDefault("--port", "8090")), options.get("--game-code"), options.get("--secret"), Files.readAllLines(Paths.get(options.get("--registry")), StandardCharsets.UTF_8), clockStart, Arrays.asList(holidays.split(",")));
        System.out.println("listening on http://127.0.0.1:" + stub.getPort());
    }
}
