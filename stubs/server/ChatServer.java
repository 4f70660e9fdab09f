// Stand-in for the app's chat server, which can't be had: a small HTTP server on a loopback port.
// It answers the app's calls from what it is sent (api/send answers send_date=<now in ms>, the other
// api calls a plain OK), serves image/<file> from a folder, answers 404 to anything else, pushes
// nothing, and prints each request it gets. Start: java server.ChatServer <port> <image folder>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
  static final List<String> API = Arrays.asList("/api/put", "/api/send", "/api/find", "/api/finish", "/api/ping");

  public final List<String> requests = new CopyOnWriteArrayList<String>();
  final HttpServer server;
  final File image_dir;

  public ChatServer(int port, File image_dir) throws IOException {
    this.image_dir = image_dir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  void handle(HttpExchange exchange) throws IOException {
    String uri = exchange.getRequestURI().toString();
    String path = exchange.getRequestURI().getPath();
    System.out.println("chat server: " + uri);
    requests.add(uri);
    byte[] body;
    int status = 200;
    if (path.equals("/api/send")) {
      body = ("send_date=" + System.currentTimeMillis()).getBytes();
    }
    else if (API.contains(path)) {
      body = "OK".getBytes();
    }
    else if (path.startsWith("/image/") && new File(image_dir, path.substring(7)).isFile()) {
      body = Files.readAllBytes(new File(image_dir, path.substring(7)).toPath());
    }
    else {
      status = 404;
      body = "not found".getBytes();
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    ChatServer server = new ChatServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("chat server at " + server.url());
  }
}
