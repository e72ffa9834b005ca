// Stand-in for the session upload server, which can't be had here: an HTTP server on 127.0.0.1
// that stores each POSTed session as <id>.json in a folder and answers {"id":"<id>"}.
// Run: java stubs/test/java/com/veltezo/stubs/UploadServer.java PORT FOLDER
package com.veltezo.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class UploadServer implements AutoCloseable {
  private final HttpServer server;

  public UploadServer(int port, Path folder) throws IOException {
    Files.createDirectories(folder);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      try (ex) {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || body.length == 0) {
          ex.sendResponseHeaders(400, -1);
          return;
        }
        String id = UUID.randomUUID().toString();
        Files.write(folder.resolve(id + ".json"), body);
        byte[] answer = ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
      }
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    UploadServer s = new UploadServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("upload server at http://127.0.0.1:" + s.port() + "/ storing sessions in " + args[1]);
  }
}
