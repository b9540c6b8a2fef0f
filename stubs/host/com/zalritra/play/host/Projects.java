// Stands in for the studio server's projects: the project list and the project files.
package com.zalritra.play.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the studio server's projects, as BlocklyActivity's sync reads them:
 * GET /api/1.0/getprojects?module=Blockly answers the signed-in user with the seed projects of
 * stubs/host/data/projects/ (name.xml), all owned by that user, each with a file url that serves
 * its XML and the MD5 checksum of that XML. A test may change a project's XML or make its file fail.
 */
public class Projects {

    /** Project name to its XML. */
    public static final Map<String, String> xml = new ConcurrentSkipListMap<>();
    /** Names of projects whose file answers an error. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();

    static void register(StudioServer server) {
        reset();
        server.route("/api/1.0/getprojects", exchange -> {
            String email = server.user(exchange);
            if (email == null || Accounts.user(email) == null) {
                StudioServer.json(exchange, Accounts.NOT_SIGNED_IN, null);
                return;
            }
            JSONArray projects = new JSONArray();
            if ("Blockly".equals(StudioServer.form(exchange).get("module"))) {
                for (Map.Entry<String, String> project : xml.entrySet()) {
                    JSONObject metadata = new JSONObject().put("owner", Accounts.user(email).objectId)
                            .put("_checksum", md5(project.getValue()));
                    JSONObject file = new JSONObject().put("url", server.url + "/projects/" + id(project.getKey()) + ".xml")
                            .put("metadata", metadata);
                    projects.put(new JSONObject().put("objectId", id(project.getKey())).put("module", "Blockly")
                            .put("resources", new JSONArray().put(new JSONObject().put("name", project.getKey()).put("file", file))));
                }
            }
            StudioServer.json(exchange, 0, new JSONObject().put("projects", projects));
        });
        server.route("/projects/", exchange -> {
            for (Map.Entry<String, String> project : xml.entrySet()) {
                if (exchange.getRequestURI().getPath().equals("/projects/" + id(project.getKey()) + ".xml")) {
                    if (failing.contains(project.getKey())) {
                        break;
                    }
                    StudioServer.send(exchange, 200, "text/xml", project.getValue().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            StudioServer.send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Back to the seed projects, none failing. */
    public static void reset() {
        xml.clear();
        failing.clear();
        try {
            File[] files = new File("stubs/host/data/projects").listFiles((dir, name) -> name.endsWith(".xml"));
            for (File file : files) {
                xml.put(file.getName().replace(".xml", ""), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The project's objectId, the same for every user and every version of its XML. */
    public static String id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 24);
    }

    private static String md5(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
