// Stands in for the studio server's accounts: sign up, sign in, password reset, sign out, avatars.
package com.zalritra.play.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the studio server's accounts: sign up, email check, sign in, password reset,
 * sign out and the avatar (upload, and the url that serves it), answered as LoginActivity,
 * RegisterActivity, ResetPasswordActivity, SettingUserinfoActivity and RemoteProcessor read them.
 * Users and their avatars live in memory, keyed by email.
 */
public class Accounts {

    private static final int EMAIL_TAKEN = 203;
    private static final int EMAIL_NOT_FOUND = 205;
    private static final int WRONG_PASSWORD = 210;
    private static final int USER_NOT_FOUND = 211;
    public static final int NOT_SIGNED_IN = 401;
    private static final int BAD_INPUT = 400;

    public static class User {
        public final String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        public String password, nickname, gender, country;
        public byte[] avatar;
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static StudioServer server;

    static void register(StudioServer s) {
        server = s;
        s.route("/api/1.0/signup", ex -> {
            Map<String, String> f = StudioServer.form(ex);
            String email = f.get("email");
            if (email == null || !email.contains("@") || isEmpty(f.get("password"))) {
                StudioServer.json(ex, BAD_INPUT, null);
            } else if (users.containsKey(email)) {
                StudioServer.json(ex, EMAIL_TAKEN, null);
            } else {
                User user = add(email, f.get("password"), f.get("nickname"));
                user.gender = f.get("gender");
                user.country = f.get("country");
                StudioServer.json(ex, 0, new JSONObject().put("data", data(user, session(email))));
            }
        });
        s.route("/api/1.0/checkemailvalidate", ex ->
                StudioServer.json(ex, users.containsKey("" + StudioServer.form(ex).get("email")) ? EMAIL_TAKEN : 0, null));
        s.route("/api/1.0/signin", ex -> {
            Map<String, String> f = StudioServer.form(ex);
            User user = users.get("" + f.get("email"));
            if (user == null) {
                StudioServer.json(ex, USER_NOT_FOUND, null);
            } else if (!user.password.equals(f.get("password"))) {
                StudioServer.json(ex, WRONG_PASSWORD, null);
            } else {
                JSONObject data = data(user, session(f.get("email"))).put("emailVerified", false).put("nickname", user.nickname);
                if (user.avatar != null) {
                    data.put("avatar", avatarUrl(user));
                }
                StudioServer.json(ex, 0, new JSONObject().put("data", data));
            }
        });
        s.route("/api/1.0/resetpassword", ex ->
                StudioServer.json(ex, users.containsKey("" + StudioServer.form(ex).get("email")) ? 0 : EMAIL_NOT_FOUND, null));
        s.route("/api/1.0/signout", ex -> {
            String token = ex.getRequestHeaders().getFirst("X-LC-Session");
            StudioServer.json(ex, token != null && server.sessions.remove(token) != null ? 0 : NOT_SIGNED_IN, null);
        });
        s.route("/api/1.0/uploadavatar", ex -> {
            String email = server.user(ex);
            byte[] file = email == null ? null : filePart(ex, "file");
            if (email == null) {
                StudioServer.json(ex, NOT_SIGNED_IN, null);
            } else if (file == null || file.length == 0) {
                StudioServer.json(ex, BAD_INPUT, null);
            } else {
                User user = users.get(email);
                user.avatar = file;
                StudioServer.json(ex, 0, new JSONObject().put("data", new JSONObject().put("avatar", avatarUrl(user))));
            }
        });
        s.route("/avatar/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/avatar/".length());
            for (User user : users.values()) {
                if (user.objectId.equals(id) && user.avatar != null) {
                    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(user.avatar));
                    StudioServer.send(ex, 200, type == null ? "application/octet-stream" : type, user.avatar);
                    return;
                }
            }
            StudioServer.send(ex, 404, "text/plain", "no such avatar".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Registers a user directly, as a sign-up would. */
    public static User add(String email, String password, String nickname) {
        User user = new User();
        user.password = password;
        user.nickname = nickname;
        users.put(email, user);
        return user;
    }

    public static User user(String email) {
        return users.get(email);
    }

    /** Forgets every user and session, so each test starts on an empty server. */
    public static void reset() {
        users.clear();
        if (server != null) {
            server.sessions.clear();
        }
    }

    private static String session(String email) {
        String token = UUID.randomUUID().toString();
        server.sessions.put(token, email);
        return token;
    }

    private static JSONObject data(User user, String token) throws JSONException {
        return new JSONObject().put("objectId", user.objectId).put("sessionToken", token);
    }

    private static String avatarUrl(User user) {
        return server.url + "/avatar/" + user.objectId;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] filePart(HttpExchange ex, String name) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String body = new String(StudioServer.body(ex), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"") && part.endsWith("\r\n")) {
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
