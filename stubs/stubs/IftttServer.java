/*
 * Stand-in for IFTTT's Maker webhook server, which these machines can't reach: a local HTTP
 * server that fires an event sent to /trigger/{event}/with/key/{key} when the key is its own,
 * records it, and refuses a wrong key. It records the path of every request it is sent.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IftttServer implements AutoCloseable {
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public IftttServer(String key) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      String[] parts = path.split("/");
      int status = 404;
      String answer = "Not found";
      // "", "trigger", event, "with", "key", key
      if (parts.length == 6 && parts[1].equals("trigger") && parts[3].equals("with") && parts[4].equals("key")) {
        if (parts[5].equals(key)) {
          events.add(parts[2]);
          status = 200;
          answer = "Congratulations! You've fired the " + parts[2] + " event";
        } else {
          status = 401;
          answer = "Invalid key";
        }
      } else if (!path.startsWith("/trigger")) {
        status = 200;
        answer = "OK";
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  /** The server's base address, as the app's webhook setting takes it. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
