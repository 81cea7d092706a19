/*
 * Stand-in CRM server: a small working replacement of the endpoints the app calls, for tests and
 * runs on this machine, where the real CRM server cannot be had. State lives in memory, seeded
 * from stubs/data/seed.json; every call changes it for real. Not the CRM's code or protocol
 * beyond what the app's own models and Retrofit interfaces show.
 *
 * Run alone: CrmStubServer.main(port) serves on 127.0.0.1 and prints its URL.
 */
package com.crm.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MultipartReader;
import okio.Okio;

public final class CrmStubServer implements AutoCloseable {

  /** What a request failed with: an HTTP status and a message. */
  static final class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final Gson GSON = new Gson();
  /** ISO 8601 in UTC with a fixed width, so times also sort as text. */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private final HttpServer server;
  private final Map<Long, JsonObject> users = new LinkedHashMap<>();
  private final Map<String, Long> tokens = new HashMap<>();
  private final Map<Long, JsonObject> chats = new LinkedHashMap<>();
  private final Map<Long, JsonObject> messages = new LinkedHashMap<>();
  private final Map<String, StoredFile> files = new HashMap<>();
  private long nextId = 1;
  /** When set, every call but sign-in answers 500, as a server that is down. */
  public volatile boolean failing;

  private static final class StoredFile {
    String name;
    String mimeType;
    byte[] bytes;
    boolean isPublic;
    String createdAt;
  }

  public CrmStubServer(Path dataDir, int port) throws IOException {
    load(dataDir);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Path data = Path.of(System.getProperty("stub.data", "stubs/data"));
    CrmStubServer stub = new CrmStubServer(data, port);
    System.out.println("Stand-in CRM server at " + stub.url());
  }

  // ---- state, read by tests as the server sees it ----

  public synchronized JsonObject chat(long id) {
    return chats.get(id);
  }

  public synchronized List<JsonObject> messagesOf(long chatId) {
    List<JsonObject> list = new ArrayList<>();
    for (JsonObject m : messages.values()) {
      if (m.get("chatId").getAsLong() == chatId) list.add(m);
    }
    return list;
  }

  public synchronized JsonObject user(long id) {
    return users.get(id);
  }

  // ---- seed ----

  private void load(Path dir) throws IOException {
    JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("seed.json"))).getAsJsonObject();
    for (JsonElement e : seed.getAsJsonArray("files")) {
      JsonObject f = e.getAsJsonObject();
      StoredFile file = new StoredFile();
      file.name = f.get("fileName").getAsString();
      file.mimeType = f.get("mimeType").getAsString();
      file.bytes = Files.readAllBytes(dir.resolve(f.get("path").getAsString()));
      file.isPublic = f.has("public") && f.get("public").getAsBoolean();
      file.createdAt = f.get("createdAt").getAsString();
      files.put(f.get("id").getAsString(), file);
    }
    for (JsonElement e : seed.getAsJsonArray("users")) {
      users.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }
    for (JsonElement e : seed.getAsJsonArray("chats")) {
      JsonObject c = e.getAsJsonObject();
      chats.put(c.get("id").getAsLong(), c);
      nextId = Math.max(nextId, c.get("id").getAsLong() + 1);
    }
    for (JsonElement e : seed.getAsJsonArray("messages")) {
      JsonObject m = e.getAsJsonObject();
      messages.put(m.get("id").getAsLong(), m);
      nextId = Math.max(nextId, m.get("id").getAsLong() + 1);
    }
  }

  // ---- dispatch ----

  private void handle(HttpExchange ex) throws IOException {
    byte[] body;
    String type = "application/json";
    int status = 200;
    try {
      Object result;
      synchronized (this) {
        result = route(ex);
      }
      if (result instanceof StoredFile) {
        body = ((StoredFile) result).bytes;
        type = ((StoredFile) result).mimeType;
      } else {
        body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
      }
    } catch (Failure f) {
      status = f.status;
      JsonObject error = new JsonObject();
      error.addProperty("message", f.getMessage());
      body = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      status = 400;
      body = ("{\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private Object route(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
    Map<String, String> query = query(ex.getRequestURI().getRawQuery());
    Matcher m;

    if (method.equals("POST") && path.equals("api/iam/auth/login-ext")) return login(json(ex));
    if (method.equals("GET") && (m = match("api/storage/file/([^/]+)", path)) != null) {
      StoredFile file = files.get(m.group(1));
      if (file == null) throw new Failure(404, "No such file");
      if (!file.isPublic) authorize(ex);
      return file;
    }
    long me = authorize(ex);
    String base = "http://" + ex.getRequestHeaders().getFirst("Host");

    if (path.equals("api/chat/chats") && method.equals("GET")) {
      JsonArray list = new JsonArray();
      for (JsonObject c : chats.values()) if (isMember(c, me)) list.add(chatJson(c, me, base));
      return page(list, query);
    }
    if ((m = match("api/chat/chats/(personal|group|external)", path)) != null && method.equals("POST")) {
      return createChat(m.group(1), json(ex), me, base);
    }
    if ((m = match("api/chat/chats/(\\d+)", path)) != null) {
      JsonObject c = memberChat(Long.parseLong(m.group(1)), me);
      if (method.equals("GET")) return chatJson(c, me, base);
      if (method.equals("DELETE")) {
        chats.remove(c.get("id").getAsLong());
        messages.values().removeIf(msg -> msg.get("chatId").getAsLong() == c.get("id").getAsLong());
        return new JsonObject();
      }
    }
    if ((m = match("api/chat/chats/(\\d+)/messages", path)) != null) {
      long chatId = memberChat(Long.parseLong(m.group(1)), me).get("id").getAsLong();
      if (method.equals("GET")) return messagePage(chatId, query, base);
      if (method.equals("POST")) return sendMessage(chatId, json(ex), me, base);
    }
    if ((m = match("api/chat/chats/(\\d+)/messages/status/seen", path)) != null && method.equals("POST")) {
      long chatId = memberChat(Long.parseLong(m.group(1)), me).get("id").getAsLong();
      return markSeen(chatId, json(ex).getAsJsonArray("messageIds"), me, base);
    }
    if ((m = match("api/chat/chats/(\\d+)/messages/(\\d+)", path)) != null) {
      long chatId = memberChat(Long.parseLong(m.group(1)), me).get("id").getAsLong();
      JsonObject msg = messages.get(Long.parseLong(m.group(2)));
      if (msg == null || msg.get("chatId").getAsLong() != chatId) throw new Failure(404, "No such message");
      if (msg.get("chatUserId").getAsLong() != me) throw new Failure(403, "Not your message");
      if (method.equals("PUT")) {
        msg.addProperty("text", json(ex).get("text").getAsString());
        return messageJson(msg, base, true);
      }
      if (method.equals("DELETE")) {
        messages.remove(msg.get("id").getAsLong());
        return new JsonObject();
      }
    }
    if (path.equals("api/iam/users") && method.equals("GET")) {
      String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
      JsonArray list = new JsonArray();
      for (JsonObject u : users.values()) {
        String text = (u.get("firstName").getAsString() + " " + u.get("lastName").getAsString() + " "
            + u.get("email").getAsString()).toLowerCase(Locale.ROOT);
        if (text.contains(search)) list.add(userJson(u, base));
      }
      return page(list, query);
    }
    if ((m = match("api/iam/users/(\\d+)", path)) != null) {
      JsonObject u = users.get(Long.parseLong(m.group(1)));
      if (u == null) throw new Failure(404, "No such user");
      if (method.equals("GET")) return userJson(u, base);
      if (method.equals("PUT")) {
        if (u.get("id").getAsLong() != me) throw new Failure(403, "Not your profile");
        JsonObject update = json(ex);
        for (String key : new String[] {"firstName", "lastName", "email", "phone", "position"}) {
          if (update.has(key)) u.add(key, update.get(key));
        }
        return userJson(u, base);
      }
    }
    if ((m = match("api/iam/users/(\\d+)/avatar", path)) != null && method.equals("POST")) {
      JsonObject u = users.get(Long.parseLong(m.group(1)));
      if (u == null) throw new Failure(404, "No such user");
      if (u.get("id").getAsLong() != me) throw new Failure(403, "Not your profile");
      String fileId = upload(ex, true);
      u.addProperty("avatarFileId", fileId);
      return userJson(u, base);
    }
    if (path.equals("api/storage/upload") && method.equals("POST")) {
      String fileId = upload(ex, false);
      JsonObject list = new JsonObject();
      JsonArray uploaded = new JsonArray();
      uploaded.add(uploadJson(fileId, base));
      list.add("files", uploaded);
      return list;
    }
    throw new Failure(404, "No route for " + method + " /" + path);
  }

  // ---- auth ----

  private JsonObject login(JsonObject request) {
    String email = request.has("email") ? request.get("email").getAsString() : "";
    String password = request.has("password") ? request.get("password").getAsString() : "";
    for (JsonObject u : users.values()) {
      if (u.get("email").getAsString().equalsIgnoreCase(email) && u.get("password").getAsString().equals(password)) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.get("id").getAsLong());
        JsonObject auth = new JsonObject();
        auth.addProperty("token", token);
        auth.addProperty("userId", u.get("id").getAsLong());
        auth.addProperty("subdomain", "stub");
        auth.addProperty("accountId", 1);
        return auth;
      }
    }
    throw new Failure(401, "Wrong email or password");
  }

  private long authorize(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    Long userId = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
    if (userId == null) throw new Failure(401, "Sign in first");
    String key = ex.getRequestHeaders().getFirst("x-api-key");
    if (key == null || key.isBlank()) throw new Failure(403, "API key required");
    if (failing) throw new Failure(500, "Server is down");
    return userId;
  }

  // ---- chats and messages ----

  private boolean isMember(JsonObject chat, long userId) {
    for (JsonElement e : chat.getAsJsonArray("participants")) if (e.getAsLong() == userId) return true;
    return false;
  }

  private JsonObject memberChat(long chatId, long me) {
    JsonObject c = chats.get(chatId);
    if (c == null || !isMember(c, me)) throw new Failure(404, "No such chat");
    return c;
  }

  private JsonObject createChat(String type, JsonObject request, long me, String base) {
    List<Long> members = new ArrayList<>();
    members.add(me);
    if (type.equals("personal")) {
      long companion = request.get("companionId").getAsLong();
      if (!users.containsKey(companion)) throw new Failure(400, "No such user");
      for (JsonObject c : chats.values()) {
        if (c.get("type").getAsString().equals("personal") && isMember(c, me) && isMember(c, companion)) {
          return chatJson(c, me, base);
        }
      }
      members.add(companion);
    } else if (type.equals("group")) {
      for (JsonElement e : request.getAsJsonArray("participantIds")) {
        if (!users.containsKey(e.getAsLong())) throw new Failure(400, "No such user: " + e.getAsLong());
        if (!members.contains(e.getAsLong())) members.add(e.getAsLong());
      }
    }
    JsonObject c = new JsonObject();
    c.addProperty("id", nextId++);
    c.addProperty("type", type);
    if (request.has("title")) c.add("title", request.get("title"));
    c.addProperty("providerId", request.has("providerId") ? request.get("providerId").getAsLong() : 0);
    c.addProperty("createdBy", me);
    if (request.has("entityId")) c.add("entityId", request.get("entityId"));
    c.addProperty("createdAt", now());
    c.add("participants", GSON.toJsonTree(members));
    chats.put(c.get("id").getAsLong(), c);
    return chatJson(c, me, base);
  }

  private JsonObject chatJson(JsonObject c, long me, String base) {
    JsonObject out = c.deepCopy();
    out.remove("participants");
    JsonArray chatUsers = new JsonArray();
    for (JsonElement e : c.getAsJsonArray("participants")) {
      JsonObject u = users.get(e.getAsLong());
      JsonObject item = new JsonObject();
      // A chat user's id is the user's id, so message authors and statuses name users directly.
      item.addProperty("id", e.getAsLong());
      item.addProperty("userId", e.getAsLong());
      item.addProperty("role", e.getAsLong() == c.get("createdBy").getAsLong() ? "owner" : "member");
      item.addProperty("name", u.get("firstName").getAsString() + " " + u.get("lastName").getAsString());
      chatUsers.add(item);
    }
    out.add("users", chatUsers);
    List<JsonObject> list = messagesOf(c.get("id").getAsLong());
    int unseen = 0;
    for (JsonObject msg : list) {
      if (msg.get("chatUserId").getAsLong() != me && !seenBy(msg, me)) unseen++;
    }
    out.addProperty("unseenCount", unseen);
    if (!list.isEmpty()) {
      JsonObject last = list.get(list.size() - 1);
      out.add("lastMessage", messageJson(last, base, false));
      out.add("updatedAt", last.get("createdAt"));
    }
    return out;
  }

  private boolean seenBy(JsonObject msg, long userId) {
    for (JsonElement e : msg.getAsJsonArray("statuses")) {
      JsonObject s = e.getAsJsonObject();
      if (s.get("chatUserId").getAsLong() == userId && s.get("status").getAsString().equals("seen")) return true;
    }
    return false;
  }

  private JsonObject messageJson(JsonObject msg, String base, boolean withReply) {
    JsonObject out = new JsonObject();
    for (String key : new String[] {"id", "chatId", "chatUserId", "text", "statuses", "createdAt"}) {
      out.add(key, msg.get(key));
    }
    JsonArray attached = new JsonArray();
    for (JsonElement e : msg.getAsJsonArray("fileIds")) {
      JsonObject f = uploadJson(e.getAsString(), base);
      JsonObject file = new JsonObject();
      file.addProperty("id", attached.size() + 1);
      file.add("fileId", f.get("id"));
      file.add("fileName", f.get("fileName"));
      file.add("fileSize", f.get("fileSize"));
      file.add("fileType", f.get("mimeType"));
      file.add("downloadUrl", f.get("downloadUrl"));
      file.add("createdAt", f.get("createdAt"));
      attached.add(file);
    }
    out.add("files", attached);
    if (withReply && msg.has("replyToId") && messages.containsKey(msg.get("replyToId").getAsLong())) {
      out.add("replyTo", messageJson(messages.get(msg.get("replyToId").getAsLong()), base, false));
    }
    return out;
  }

  /** The newest messages first: offset skips the newest ones, limit caps the page. */
  private JsonObject messagePage(long chatId, Map<String, String> query, String base) {
    List<JsonObject> list = messagesOf(chatId);
    int total = list.size();
    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
    int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
    JsonArray page = new JsonArray();
    for (int i = total - 1 - offset; i >= 0 && page.size() < limit; i--) page.add(messageJson(list.get(i), base, true));
    JsonObject out = new JsonObject();
    out.add("messages", page);
    out.addProperty("totalCount", total);
    out.addProperty("hasMore", offset + page.size() < total);
    return out;
  }

  private JsonObject sendMessage(long chatId, JsonObject request, long me, String base) {
    JsonObject msg = new JsonObject();
    msg.addProperty("id", nextId++);
    msg.addProperty("chatId", chatId);
    msg.addProperty("chatUserId", me);
    msg.add("text", request.get("text"));
    JsonArray fileIds = new JsonArray();
    if (request.has("fileIds") && !request.get("fileIds").isJsonNull()) {
      for (JsonElement e : request.getAsJsonArray("fileIds")) {
        if (!files.containsKey(e.getAsString())) throw new Failure(400, "No such file: " + e.getAsString());
        fileIds.add(e);
      }
    }
    msg.add("fileIds", fileIds);
    if (request.has("replyToId") && !request.get("replyToId").isJsonNull()) msg.add("replyToId", request.get("replyToId"));
    msg.add("statuses", new JsonArray());
    msg.addProperty("createdAt", now());
    messages.put(msg.get("id").getAsLong(), msg);
    return messageJson(msg, base, true);
  }

  private JsonArray markSeen(long chatId, JsonArray ids, long me, String base) {
    JsonArray out = new JsonArray();
    for (JsonElement e : ids) {
      JsonObject msg = messages.get(e.getAsLong());
      if (msg == null || msg.get("chatId").getAsLong() != chatId) continue;
      if (!seenBy(msg, me)) {
        JsonObject status = new JsonObject();
        status.addProperty("chatUserId", me);
        status.addProperty("status", "seen");
        status.addProperty("createdAt", now());
        msg.getAsJsonArray("statuses").add(status);
      }
      out.add(messageJson(msg, base, true));
    }
    return out;
  }

  // ---- users and files ----

  private JsonObject userJson(JsonObject u, String base) {
    JsonObject out = u.deepCopy();
    out.remove("password");
    out.remove("avatarFileId");
    if (u.has("avatarFileId")) out.addProperty("avatarUrl", base + "/api/storage/file/" + u.get("avatarFileId").getAsString());
    return out;
  }

  private JsonObject uploadJson(String fileId, String base) {
    StoredFile file = files.get(fileId);
    JsonObject out = new JsonObject();
    out.addProperty("key", fileId);
    out.addProperty("id", fileId);
    out.addProperty("fileName", file.name);
    out.addProperty("fileSize", file.bytes.length);
    out.addProperty("mimeType", file.mimeType);
    out.addProperty("createdAt", file.createdAt);
    out.addProperty("downloadUrl", base + "/api/storage/file/" + fileId);
    return out;
  }

  /** Stores the multipart part named "file" and returns its new id. */
  private String upload(HttpExchange ex, boolean isPublic) throws IOException {
    String contentType = ex.getRequestHeaders().getFirst("Content-Type");
    Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
    if (!boundary.find()) throw new Failure(400, "Multipart body expected");
    try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(ex.getRequestBody())), boundary.group(1))) {
      MultipartReader.Part part;
      while ((part = reader.nextPart()) != null) {
        String disposition = part.headers().get("Content-Disposition");
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition == null ? "" : disposition);
        if (disposition == null || !disposition.contains("name=\"file\"")) continue;
        StoredFile file = new StoredFile();
        file.name = name.find() ? name.group(1) : "file";
        String partType = part.headers().get("Content-Type");
        file.mimeType = partType != null ? partType : "application/octet-stream";
        file.bytes = part.body().readByteArray();
        file.isPublic = isPublic;
        file.createdAt = now();
        String id = "f" + nextId++;
        files.put(id, file);
        return id;
      }
    }
    throw new Failure(400, "No part named file");
  }

  // ---- helpers ----

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static JsonObject json(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
  }

  private static JsonArray page(JsonArray list, Map<String, String> query) {
    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
    int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
    JsonArray out = new JsonArray();
    for (int i = offset; i < list.size() && out.size() < limit; i++) out.add(list.get(i));
    return out;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return out;
  }

  private static String now() {
    return TIME.format(Instant.now());
  }
}
