/*
 * Stand-in for the owner's home server, which is not part of this project. It serves the HTTPS API
 * the app calls (see README), keeps its state in memory from stubs/seed.json and computes every
 * reply from that state and the request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private final List<JSONObject> tickets = new ArrayList<>();
    private final Map<String, JSONObject> ratings = new LinkedHashMap<>();
    private final Map<String, String> requestIds = new LinkedHashMap<>();
    private final HttpsServer https;
    private byte[] releaseBytes;
    private JSONObject release;
    private int ticketCounter;

    /** Thrown by a handler to answer with a status and {"error": message}. */
    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    public StandInServer(String host, int port, File folder) throws Exception {
        JSONObject seed = new JSONObject(read(new File(folder, "seed.json")));
        JSONArray seeded = seed.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = seeded.getJSONObject(i);
            String photo = account.optString("photo");
            account.remove("photo");
            if (!photo.isEmpty()) setPhoto(account, Files.readAllBytes(new File(folder, photo).toPath()));
            if (!account.has("favorites")) account.put("favorites", new JSONArray());
            accounts.put(account.getString("username"), account);
        }
        JSONArray seededChannels = seed.getJSONArray("channels");
        for (int i = 0; i < seededChannels.length(); i++) channels.add(seededChannels.getJSONObject(i));
        channels.sort(Comparator.comparing(channel -> channel.optString("id")));
        JSONArray seededTickets = seed.getJSONArray("tickets");
        for (int i = 0; i < seededTickets.length(); i++) {
            JSONObject ticket = seededTickets.getJSONObject(i);
            JSONArray messages = ticket.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) messages.getJSONObject(m).put("sequence", m + 1);
            ticket.put("status", "open").put("reads", new JSONObject().put(ticket.getString("createdBy"), messages.length()));
            tickets.add(ticket);
        }
        JSONArray seededRatings = seed.getJSONArray("ratings");
        for (int i = 0; i < seededRatings.length(); i++) {
            JSONObject rating = seededRatings.getJSONObject(i);
            ratings.put((String) rating.remove("username"), rating);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(folder, "server.p12"))) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.createContext("/", this::handle);
    }

    /** Serves the file as the latest release, with the identity fields given beside it. */
    public synchronized void release(File apk, JSONObject identity) throws Exception {
        releaseBytes = Files.readAllBytes(apk.toPath());
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(releaseBytes));
        release = new JSONObject(identity.toString()).put("sha256", digest).put("size", releaseBytes.length)
            .put("downloadPath", "/api/releases/" + digest + ".apk");
    }

    public StandInServer start() { https.start(); return this; }
    public void stop() { https.stop(0); }
    public int port() { return https.getAddress().getPort(); }
    public String origin() { return "https://127.0.0.1:" + port(); }

    public static void main(String[] args) throws Exception {
        File folder = new File(System.getProperty("standin.folder", "stubs"));
        String host = System.getProperty("standin.host", "127.0.0.1");
        StandInServer server = new StandInServer(host, args.length > 0 ? Integer.parseInt(args[0]) : 8765, folder);
        if (args.length > 2) server.release(new File(args[1]), new JSONObject(read(new File(args[2]))));
        server.start();
        System.out.println("Stand-in home server on https://" + host + ":" + server.port());
        for (JSONObject account : server.accounts.values()) {
            System.out.println("  " + account.getString("role") + "  \"" + account.getString("username") + "\"  password: "
                + account.getString("password") + (account.optBoolean("enabled", true) ? "" : "  (disabled)"));
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Object reply;
            synchronized (this) { reply = route(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization")); }
            if (reply instanceof byte[]) send(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", (byte[]) reply);
            else send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            send(exchange, failure.status, "application/json", error(failure.getMessage()));
        } catch (Exception invalid) {
            send(exchange, 400, "application/json", error("Invalid request"));
        }
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body, String authorization) throws Exception {
        if (method.equals("POST") && path.equals("/api/auth/login")) return login(body);
        if (method.equals("GET") && path.equals("/api/ratings-summary")) return ratingsSummary(query);
        JSONObject actor = actor(authorization);
        String me = actor.getString("username"), role = actor.getString("role");
        Matcher match;
        if (method.equals("POST") && path.equals("/api/auth/logout")) {
            sessions.remove(authorization.substring(7));
            return new JSONObject().put("ok", true);
        }
        if (path.equals("/api/profile/photo")) {
            if (method.equals("DELETE")) { actor.remove("photoId"); photos.remove(me); }
            return new JSONObject().put("photo", photo(actor) == null ? JSONObject.NULL : photo(actor));
        }
        if (method.equals("GET") && (match = Pattern.compile("/api/profile/photos/([a-f0-9]{32})").matcher(path)).matches()) {
            for (JSONObject account : accounts.values())
                if (match.group(1).equals(account.optString("photoId"))) return photos.get(account.getString("username"));
            throw new Failure(404, "Photo not found");
        }
        if (method.equals("GET") && path.equals("/api/releases/latest")) return new JSONObject().put("release", release == null ? JSONObject.NULL : release);
        if (method.equals("GET") && release != null && path.equals(release.getString("downloadPath"))) return releaseBytes;
        if (path.startsWith("/api/manage/")) {
            if (!role.equals("owner") && !role.equals("admin")) throw new Failure(403, "Forbidden");
            return manage(method, path, body, actor);
        }
        if (path.startsWith("/api/support/")) return support(method, path, query, body, actor);
        throw new Failure(404, "Not found");
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject account = accounts.get(body.optString("username"));
        if (account == null || !account.getString("password").equals(body.optString("password"))
                || !account.optBoolean("enabled", true) || expired(account)) throw new Failure(401, "Invalid credentials");
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, account.getString("username"));
        return new JSONObject().put("token", token)
            .put("user", new JSONObject().put("username", account.getString("username")).put("role", account.getString("role")));
    }

    private JSONObject actor(String authorization) throws Exception {
        String username = authorization == null || !authorization.startsWith("Bearer ") ? null : sessions.get(authorization.substring(7));
        JSONObject account = username == null ? null : accounts.get(username);
        if (account == null) throw new Failure(401, "Session expired");
        return account;
    }

    private void endSessions(String username) { sessions.values().removeIf(username::equals); }

    private Object manage(String method, String path, JSONObject body, JSONObject actor) throws Exception {
        String me = actor.getString("username"), role = actor.getString("role");
        Matcher match;
        if (path.equals("/api/manage/accounts")) {
            if (method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (JSONObject account : accounts.values())
                    if (role.equals("owner") || me.equals(account.optString("createdBy"))) list.put(account(account));
                return new JSONObject().put("accounts", list);
            }
            return create(body, actor);
        }
        if (path.equals("/api/manage/channels") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject channel : channels)
                if (role.equals("owner") || allows(actor.getJSONArray("allowedCountries"), channel.optString("country"))) list.put(new JSONObject()
                    .put("id", channel.getString("id")).put("title", channel.getString("title")).put("country", channel.getString("country"))
                    .put("channelNumber", channel.getString("channelNumber")).put("enabled", channel.getBoolean("enabled")));
            return new JSONObject().put("channels", list)
                .put("access", new JSONObject().put("allowedCountries", actor.getJSONArray("allowedCountries"))
                    .put("blockedChannelIds", actor.getJSONArray("blockedChannelIds")).put("expired", expired(actor)))
                .put("permissions", new JSONObject().put("canResetPasswords", role.equals("owner") || actor.optBoolean("canResetPasswords")));
        }
        if (method.equals("POST") && (match = Pattern.compile("/api/manage/channels/([A-Za-z0-9_.-]{1,128})").matcher(path)).matches()) {
            if (!role.equals("owner")) throw new Failure(403, "Forbidden");
            JSONObject channel = channel(match.group(1));
            channel.put("enabled", body.getBoolean("enabled"));
            return new JSONObject().put("id", channel.getString("id")).put("enabled", channel.getBoolean("enabled"));
        }
        if ((match = Pattern.compile("/api/manage/accounts/([^/]+)(/favorites)?").matcher(path)).matches()) {
            JSONObject target = accounts.get(URLDecoder.decode(match.group(1), StandardCharsets.UTF_8));
            if (target == null) throw new Failure(404, "Account not found");
            if (!editable(actor, target)) throw new Failure(403, "Forbidden");
            String username = target.getString("username");
            if (match.group(2) != null) {
                Set<String> favorites = strings(target.getJSONArray("favorites"));
                if (method.equals("POST")) {
                    String id = body.getString("id");
                    if (!body.getBoolean("favorite")) favorites.remove(id);
                    else if (eligible(target, channel(id))) favorites.add(id);
                    else throw new Failure(403, "Channel not available for this account");
                    target.put("favorites", new JSONArray(favorites));
                }
                return new JSONObject().put("username", username).put("ids", new JSONArray(favorites));
            }
            if (method.equals("DELETE")) {
                accounts.remove(username);
                endSessions(username);
                ratings.remove(username);
                return new JSONObject().put("ok", true).put("username", username);
            }
            return update(target, body, actor);
        }
        throw new Failure(404, "Not found");
    }

    private JSONObject create(JSONObject body, JSONObject actor) throws Exception {
        String username = body.optString("username").trim().replaceAll("\\s+", " ");
        if (!username.matches("[\\p{L}\\p{N} ._@-]{3,64}")) throw new Failure(400, "Invalid username");
        for (String existing : accounts.keySet())
            if (existing.equalsIgnoreCase(username)) throw new Failure(409, "Username already exists");
        String password = body.optString("password");
        if (password.length() < 6 || password.length() > 128) throw new Failure(400, "Invalid password");
        int months = body.optInt("durationMonths", 0);
        if (months < 1 || months > 120) throw new Failure(400, "Invalid duration");
        JSONArray countries = countries(body.getJSONArray("allowedCountries"), actor);
        String role = actor.getString("role").equals("owner") && "admin".equals(body.optString("role")) ? "admin" : "viewer";
        JSONObject account = new JSONObject().put("username", username).put("password", password).put("role", role)
            .put("createdBy", actor.getString("username")).put("enabled", true)
            .put("expiresAt", ISO.format(ZonedDateTime.now(ZoneOffset.UTC).plusMonths(months)))
            .put("allowedCountries", countries).put("blockedChannelIds", new JSONArray()).put("favorites", new JSONArray())
            .put("canResetPasswords", false);
        accounts.put(username, account);
        return account(account);
    }

    private JSONObject update(JSONObject target, JSONObject body, JSONObject actor) throws Exception {
        String username = target.getString("username");
        boolean owner = actor.getString("role").equals("owner");
        String password = null;
        if (body.has("allowedCountries")) target.put("allowedCountries", countries(body.getJSONArray("allowedCountries"), actor));
        if (body.has("blockedChannelIds")) target.put("blockedChannelIds", new JSONArray(strings(body.getJSONArray("blockedChannelIds"))));
        if (body.has("enabled")) {
            target.put("enabled", body.getBoolean("enabled"));
            if (!body.getBoolean("enabled")) endSessions(username);
        }
        if (body.has("renewMonths")) {
            int months = body.getInt("renewMonths");
            if (months < 1 || months > 120) throw new Failure(400, "Invalid duration");
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC), from = now;
            if (!target.isNull("expiresAt")) {
                ZonedDateTime expires = ZonedDateTime.ofInstant(Instant.parse(target.getString("expiresAt")), ZoneOffset.UTC);
                if (expires.isAfter(now)) from = expires;
            }
            target.put("expiresAt", ISO.format(from.plusMonths(months))).put("enabled", true);
        }
        if (body.optBoolean("resetPassword")) {
            if (!owner && !actor.optBoolean("canResetPasswords")) throw new Failure(403, "Password resets are not allowed");
            StringBuilder generated = new StringBuilder();
            for (int i = 0; i < 12; i++) generated.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
            password = generated.toString();
            target.put("password", password);
            endSessions(username);
        }
        if (body.has("canResetPasswords")) {
            if (!owner || !target.getString("role").equals("admin")) throw new Failure(403, "Forbidden");
            target.put("canResetPasswords", body.getBoolean("canResetPasswords"));
        }
        if (body.has("role")) {
            String role = body.getString("role");
            if (!owner || !role.equals("admin") && !role.equals("viewer")) throw new Failure(403, "Forbidden");
            if (!role.equals(target.getString("role"))) { target.put("role", role).put("canResetPasswords", false); endSessions(username); }
        }
        JSONObject reply = account(target);
        return password == null ? reply : reply.put("password", password);
    }

    /** Owner: every other non-owner account; admin: the viewers it created. */
    private boolean editable(JSONObject actor, JSONObject target) {
        if (actor.optString("username").equals(target.optString("username")) || target.optString("role").equals("owner")) return false;
        return actor.optString("role").equals("owner")
            || target.optString("role").equals("viewer") && actor.optString("username").equals(target.optString("createdBy"));
    }

    /** Upper-cased countries within the actor's own grant; "*" only for an actor that has it. */
    private JSONArray countries(JSONArray requested, JSONObject actor) throws Exception {
        Set<String> result = new LinkedHashSet<>();
        JSONArray own = actor.getJSONArray("allowedCountries");
        for (String code : strings(requested)) {
            code = code.toUpperCase(Locale.ROOT);
            if (!code.equals("*") && !code.matches("[A-Z]{2}") || code.equals("*") && !strings(own).contains("*") || !allows(own, code))
                throw new Failure(403, "Country not allowed");
            result.add(code);
        }
        return result.contains("*") ? new JSONArray().put("*") : new JSONArray(result);
    }

    private JSONObject account(JSONObject account) throws Exception {
        JSONObject copy = new JSONObject(account.toString());
        copy.remove("password"); copy.remove("favorites"); copy.remove("photoId");
        return copy.put("expired", expired(account)).put("createdBy", account.isNull("createdBy") ? JSONObject.NULL : account.get("createdBy"));
    }

    private boolean eligible(JSONObject account, JSONObject channel) {
        return account.optBoolean("enabled", true) && !expired(account) && channel.optBoolean("enabled", true)
            && allows(account.optJSONArray("allowedCountries"), channel.optString("country"))
            && !strings(account.optJSONArray("blockedChannelIds")).contains(channel.optString("id"));
    }

    private static boolean allows(JSONArray countries, String code) {
        Set<String> set = strings(countries);
        return set.contains("*") || !code.isEmpty() && set.contains(code.toUpperCase(Locale.ROOT));
    }

    private static boolean expired(JSONObject account) {
        return !account.isNull("expiresAt") && account.has("expiresAt") && Instant.parse(account.optString("expiresAt")).isBefore(Instant.now());
    }

    private JSONObject channel(String id) throws Failure {
        for (JSONObject channel : channels) if (channel.optString("id").equals(id)) return channel;
        throw new Failure(404, "Channel not found");
    }

    private Object support(String method, String path, Map<String, String> query, JSONObject body, JSONObject actor) throws Exception {
        String me = actor.getString("username"), role = actor.getString("role");
        boolean staff = role.equals("owner") || role.equals("admin");
        Matcher match;
        if (path.equals("/api/support/notifications") && method.equals("GET")) {
            if (!staff) throw new Failure(403, "Forbidden");
            return summary(actor);
        }
        if (path.equals("/api/support/notifications/clear") && method.equals("POST")) {
            if (!staff) throw new Failure(403, "Forbidden");
            if (!summary(actor).getString("revision").equals(body.optString("revision")))
                throw new Failure(409, "Notifications changed. Refresh and try again.");
            for (JSONObject ticket : visible(actor)) ticket.getJSONObject("reads").put(me, lastSequence(ticket));
            return summary(actor);
        }
        if (path.equals("/api/support/contacts")) return new JSONObject().put("contacts", contacts(actor));
        if (path.equals("/api/support/tickets")) {
            if (method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (JSONObject ticket : visible(actor)) list.put(new JSONObject().put("id", ticket.getString("id"))
                    .put("subject", ticket.getString("subject")).put("status", ticket.getString("status"))
                    .put("unreadCount", unread(ticket, me)).put("createdBy", person(accounts.get(ticket.getString("createdBy")))));
                return new JSONObject().put("tickets", list);
            }
            return createTicket(body, actor);
        }
        if (path.equals("/api/support/rating")) {
            if (method.equals("POST")) {
                int stars = body.getInt("stars");
                String comment = body.optString("comment").trim();
                if (stars < 1 || stars > 5 || comment.codePointCount(0, comment.length()) > 2000) throw new Failure(400, "Invalid rating");
                ratings.put(me, new JSONObject().put("stars", stars).put("comment", comment).put("updatedAt", now()));
            }
            JSONObject rating = ratings.get(me);
            return new JSONObject().put("rating", rating == null ? JSONObject.NULL : rating);
        }
        if (path.equals("/api/support/ratings") && method.equals("GET")) {
            if (!role.equals("owner")) throw new Failure(403, "Forbidden");
            JSONArray list = new JSONArray();
            double total = 0;
            for (Map.Entry<String, JSONObject> entry : ratings.entrySet()) {
                list.put(new JSONObject(entry.getValue().toString()).put("username", entry.getKey()));
                total += entry.getValue().getInt("stars");
            }
            return new JSONObject().put("count", list.length()).put("average", list.length() == 0 ? 0 : Math.round(total * 10 / list.length()) / 10.0)
                .put("ratings", list);
        }
        if (path.equals("/api/support/stream-health") && method.equals("GET")) {
            if (!role.equals("owner")) throw new Failure(403, "Forbidden");
            return streamHealth(query);
        }
        if ((match = Pattern.compile("/api/support/tickets/([A-Za-z0-9_.-]{1,128})(/read|/messages|/status)?").matcher(path)).matches()) {
            JSONObject ticket = null;
            for (JSONObject item : visible(actor)) if (item.getString("id").equals(match.group(1))) ticket = item;
            if (ticket == null) throw new Failure(404, "Request not found");
            String action = match.group(2) == null ? "" : match.group(2);
            if (method.equals("DELETE")) return deleteReport(ticket, body, actor);
            if (action.equals("/read")) {
                int through = Math.min(body.optInt("throughSequence"), lastSequence(ticket));
                JSONObject reads = ticket.getJSONObject("reads");
                reads.put(me, Math.max(reads.optInt(me), through));
                return new JSONObject().put("ok", true);
            }
            if (action.equals("/messages")) {
                String key = me + "\n" + body.optString("requestId");
                if (!requestIds.containsKey(key)) {
                    if (!canReply(ticket)) throw new Failure(409, "This request cannot take replies");
                    append(ticket, me, text(body.optString("text"), 4000));
                    requestIds.put(key, ticket.getString("id"));
                }
            }
            if (action.equals("/status")) {
                String status = body.optString("status");
                if (!canChangeStatus(ticket, actor) || !status.equals("open") && !status.equals("closed")) throw new Failure(403, "Forbidden");
                ticket.put("status", status);
            }
            return detail(ticket, actor);
        }
        throw new Failure(404, "Not found");
    }

    private JSONObject createTicket(JSONObject body, JSONObject actor) throws Exception {
        String me = actor.getString("username"), key = me + "\n" + body.optString("requestId");
        if (requestIds.containsKey(key)) {
            for (JSONObject ticket : tickets) if (ticket.getString("id").equals(requestIds.get(key))) return detail(ticket, actor);
        }
        String recipient = null;
        JSONArray contacts = contacts(actor);
        for (int i = 0; i < contacts.length(); i++)
            if (contacts.getJSONObject(i).getString("id").equals(body.optString("recipient"))) recipient = contacts.getJSONObject(i).getString("username");
        if (recipient == null) throw new Failure(400, "Invalid recipient");
        JSONObject ticket = new JSONObject().put("id", "t-" + (++ticketCounter + 1)).put("subject", text(body.optString("subject"), 120))
            .put("createdBy", me).put("recipient", recipient).put("system", "").put("ownerOnly", false).put("status", "open")
            .put("messages", new JSONArray()).put("reads", new JSONObject());
        append(ticket, me, text(body.optString("message"), 4000));
        tickets.add(ticket);
        requestIds.put(key, ticket.getString("id"));
        return detail(ticket, actor);
    }

    private JSONObject deleteReport(JSONObject ticket, JSONObject body, JSONObject actor) throws Exception {
        if (!actor.getString("role").equals("owner") || ticket.optString("system").isEmpty() || !ticket.optBoolean("ownerOnly"))
            throw new Failure(403, "Forbidden");
        if (body.optInt("lastSequence", -1) != lastSequence(ticket)) throw new Failure(409, "Stream report changed. Refresh before deleting.");
        tickets.remove(ticket);
        return new JSONObject().put("ok", true).put("deletedId", ticket.getString("id")).put("notifications", summary(actor));
    }

    /** The owner for everyone else, and a viewer's creating admin. */
    private JSONArray contacts(JSONObject actor) throws Exception {
        JSONArray contacts = new JSONArray();
        String role = actor.getString("role");
        if (role.equals("owner")) return contacts;
        for (JSONObject account : accounts.values())
            if (account.getString("role").equals("owner")) contacts.put(person(account).put("id", "owner"));
        JSONObject creator = accounts.get(actor.optString("createdBy"));
        if (role.equals("viewer") && creator != null && creator.getString("role").equals("admin"))
            contacts.put(person(creator).put("id", "admin"));
        return contacts;
    }

    /** Owner: every ticket; admin: its own and those sent to it, never owner-only ones; viewer: its own. */
    private List<JSONObject> visible(JSONObject actor) {
        String me = actor.optString("username"), role = actor.optString("role");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject ticket : tickets) {
            if (role.equals("owner") || !ticket.optBoolean("ownerOnly") && (me.equals(ticket.optString("createdBy"))
                    || role.equals("admin") && me.equals(ticket.optString("recipient")))) result.add(ticket);
        }
        return result;
    }

    private JSONObject detail(JSONObject ticket, JSONObject actor) throws Exception {
        String me = actor.getString("username");
        JSONArray messages = new JSONArray(), receipts = new JSONArray();
        JSONArray stored = ticket.getJSONArray("messages");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject message = stored.getJSONObject(i);
            JSONObject author = accounts.get(message.getString("author"));
            messages.put(new JSONObject().put("sequence", message.getInt("sequence")).put("text", message.getString("text"))
                .put("createdAt", message.getString("createdAt")).put("mine", me.equals(message.getString("author")))
                .put("author", author == null ? new JSONObject().put("username", message.getString("author")).put("role", "viewer")
                    : person(author).put("role", author.getString("role"))));
        }
        JSONObject reads = ticket.getJSONObject("reads");
        for (Iterator<String> names = reads.keys(); names.hasNext(); ) {
            String reader = names.next();
            if (!reader.equals(me) && reads.getInt(reader) >= lastSequence(ticket)) receipts.put(new JSONObject().put("reader", new JSONObject().put("username", reader)));
        }
        boolean owner = actor.getString("role").equals("owner");
        JSONObject summary = new JSONObject().put("id", ticket.getString("id")).put("subject", ticket.getString("subject"))
            .put("status", ticket.getString("status")).put("lastSequence", lastSequence(ticket)).put("unreadCount", unread(ticket, me))
            .put("messageCount", stored.length()).put("canReply", canReply(ticket)).put("canChangeStatus", canChangeStatus(ticket, actor))
            .put("canDelete", owner && !ticket.optString("system").isEmpty()).put("ownerOnly", ticket.optBoolean("ownerOnly"))
            .put("system", ticket.optString("system"));
        return new JSONObject().put("ticket", summary).put("messages", messages).put("readReceipts", receipts);
    }

    private boolean canReply(JSONObject ticket) { return ticket.optString("status").equals("open") && ticket.optJSONArray("messages").length() < 200; }

    private boolean canChangeStatus(JSONObject ticket, JSONObject actor) {
        String me = actor.optString("username");
        return actor.optString("role").equals("owner") || me.equals(ticket.optString("createdBy")) || me.equals(ticket.optString("recipient"));
    }

    private void append(JSONObject ticket, String author, String text) throws Exception {
        int sequence = lastSequence(ticket) + 1;
        ticket.getJSONArray("messages").put(new JSONObject().put("sequence", sequence).put("author", author).put("text", text).put("createdAt", now()));
        ticket.getJSONObject("reads").put(author, sequence);
    }

    private static int lastSequence(JSONObject ticket) { return ticket.optJSONArray("messages").length(); }

    /** Messages by others after the reader's last read sequence. */
    private static int unread(JSONObject ticket, String reader) {
        int through = ticket.optJSONObject("reads").optInt(reader), count = 0;
        JSONArray messages = ticket.optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message.optInt("sequence") > through && !reader.equals(message.optString("author"))) count++;
        }
        return count;
    }

    /** The unread state of the actor's tickets; the revision is a digest of that state. */
    private JSONObject summary(JSONObject actor) throws Exception {
        String me = actor.getString("username");
        JSONArray list = new JSONArray();
        int unread = 0;
        StringBuilder state = new StringBuilder(me);
        for (JSONObject ticket : visible(actor)) {
            int count = unread(ticket, me);
            state.append('\n').append(ticket.getString("id")).append(':').append(count);
            if (count == 0) continue;
            unread += count;
            list.put(new JSONObject().put("id", ticket.getString("id")).put("unreadCount", count));
        }
        return new JSONObject().put("revision", hex(MessageDigest.getInstance("SHA-256").digest(state.toString().getBytes(StandardCharsets.UTF_8))))
            .put("unreadCount", unread).put("unreadTickets", list.length()).put("tickets", list);
    }

    private JSONObject person(JSONObject account) throws Exception {
        JSONObject photo = photo(account);
        return new JSONObject().put("username", account.getString("username")).put("photo", photo == null ? JSONObject.NULL : photo);
    }

    /** Non-empty comments, newest first, 20 a page; the cursor names the list state and the offset. */
    private JSONObject ratingsSummary(Map<String, String> query) throws Exception {
        List<JSONObject> reviews = new ArrayList<>();
        double total = 0;
        StringBuilder state = new StringBuilder();
        for (JSONObject rating : ratings.values()) {
            total += rating.getInt("stars");
            state.append(rating).append('\n');
            if (!rating.getString("comment").isEmpty()) reviews.add(rating);
        }
        reviews.sort(Comparator.comparing((JSONObject rating) -> rating.optString("updatedAt")).reversed());
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(state.toString().getBytes(StandardCharsets.UTF_8)));
        int limit = Math.max(1, Math.min(20, Integer.parseInt(query.getOrDefault("limit", "20")))), offset = 0;
        String cursor = query.get("cursor");
        if (cursor != null) {
            Matcher match = Pattern.compile("r1\\.([a-f0-9]{64})\\.([1-9][0-9]{0,2})").matcher(cursor);
            if (!match.matches() || !match.group(1).equals(digest)) throw new Failure(400, "Ratings changed");
            offset = Integer.parseInt(match.group(2));
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(reviews.size(), offset + limit); i++) {
            JSONObject review = reviews.get(i);
            page.put(new JSONObject().put("stars", review.getInt("stars")).put("comment", review.getString("comment")).put("updatedAt", review.getString("updatedAt")));
        }
        int next = offset + limit;
        return new JSONObject().put("count", ratings.size()).put("average", ratings.isEmpty() ? 0 : total / ratings.size()).put("reviews", page)
            .put("nextCursor", next < reviews.size() && next <= 999 ? "r1." + digest + "." + next : JSONObject.NULL);
    }

    /** Channels in ascending id order after the cursor, the last id of the previous page. */
    private JSONObject streamHealth(Map<String, String> query) throws Exception {
        int limit = Math.max(1, Math.min(2000, Integer.parseInt(query.getOrDefault("limit", "2000"))));
        String cursor = query.getOrDefault("cursor", "");
        JSONArray page = new JSONArray();
        int checked = 0, scanning = 0, stale = 0;
        String last = null;
        boolean more = false;
        for (JSONObject channel : channels) {
            if (!channel.isNull("checkedAt")) checked++;
            if (channel.optBoolean("scanning")) scanning++;
            if (channel.optBoolean("stale")) stale++;
            if (channel.getString("id").compareTo(cursor) <= 0) continue;
            if (page.length() == limit) { more = true; continue; }
            page.put(new JSONObject(channel.toString()));
            last = channel.getString("id");
        }
        return new JSONObject().put("running", scanning > 0).put("generatedAt", now()).put("total", channels.size())
            .put("progress", new JSONObject().put("checked", checked).put("total", channels.size()).put("inFlight", scanning).put("circuitBroken", false))
            .put("discovery", new JSONObject().put("running", false).put("enabled", true).put("cleanupEnabled", false)
                .put("totalAdded", channels.size()).put("totalRemoved", 0).put("retention", new JSONObject().put("quarantined", stale)))
            .put("channels", page).put("nextCursor", more ? last : JSONObject.NULL);
    }

    private void setPhoto(JSONObject account, byte[] jpeg) throws Exception {
        account.put("photoId", hex(MessageDigest.getInstance("MD5").digest(jpeg)));
        photos.put(account.getString("username"), jpeg);
    }

    /** {id, width, height} read from the JPEG's frame header, or null without a photo. */
    private JSONObject photo(JSONObject account) throws Exception {
        byte[] jpeg = photos.get(account.getString("username"));
        if (jpeg == null) return null;
        for (int i = 2; i + 8 < jpeg.length; ) {
            int marker = jpeg[i + 1] & 0xff, length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xc2) {
                int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff), width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                return new JSONObject().put("id", account.getString("photoId")).put("width", width).put("height", height);
            }
            i += 2 + length;
        }
        return null;
    }

    private static String text(String value, int max) throws Failure {
        String text = value.trim();
        if (text.isEmpty() || text.codePointCount(0, text.length()) > max) throw new Failure(400, "Invalid text");
        return text;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String now() { return ISO.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)); }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    private static byte[] error(String message) {
        try { return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8); }
        catch (Exception unreachable) { return new byte[0]; }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }
}
