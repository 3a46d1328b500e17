// Stands in for the school's server, which can't be had: see the class comment below.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the school's server, which can't be had: a small HTTPS service at
 * https://gradebook-app.example/_api/app_profesor/v223_server_service.php that answers the
 * actions the app sends, computed from the JSON files of a data folder (stubs/data).
 *
 * Each table file holds {"columns": [...], "rows": [[...], ...]} in the app's column order (the
 * bundled schema, then the columns its init steps add); settings.json holds what only the server
 * knows (API key, encryption keys, 2FA codes, known login tokens). Changes made by requests stay
 * in memory and are never written back to the files.
 *
 * The PKCS12 key store is made by the build with the JDK's keytool:
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650
 *       -dname CN=gradebook-app.example -ext SAN=dns:gradebook-app.example,dns:localhost,ip:127.0.0.1
 *       -keystore target/stub/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias stub -keystore target/stub/server.p12 -storepass changeit -file target/stub/stub.crt
 *   keytool -importcert -noprompt -alias stub -file target/stub/stub.crt
 *       -keystore target/stub/trust.p12 -storetype PKCS12 -storepass changeit
 * Clients trust target/stub/trust.p12 and map the host name with -Djdk.net.hosts.file=stubs/hosts.
 */
public final class SchoolServer {

    public static final String PATH = "/_api/app_profesor/v223_server_service.php";
    static final String UNAUTHORIZED = "Unauthorized12345";
    static final Set<String> ACTIONS = Set.of("ACTION_ADD_USER", "ACTION_GETDATABASE",
            "ACTION_SYNC_PHONE_SERVER", "ACTION_DELETE_USER", "ACTION_EDIT_USER_PROFILE",
            "ACTION_CHECK_IS_ENABLED", "ACTION_START_TEST", "ACTION_REFRESH_NOTIFICATION_TOKEN",
            "ACTION_CHANGE_PASS_1234");
    // Columns that tie a row to a child, its class or its school, in that order of precedence.
    static final String[][] OWNER_COLUMNS = {
            {"studentID", "idElev", "idstudents"},
            {"classID", "idClasa", "idclasses"},
            {"catalogID", "idCatalog", "idCatalogs"}};

    private final Map<String, List<String>> columns = new TreeMap<>();
    private final Map<String, List<List<Object>>> rows = new TreeMap<>();
    private final Map<Long, String> encryptionKeys = new HashMap<>();
    private final Map<Long, String> twoFactorCodes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> pending2fa = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String apiKey = "API_KEY_PLACEHOLDER";
    private final HttpsServer http;

    /** Loads the data folder and starts listening at address over TLS with the given key store. */
    public SchoolServer(Path dataDir, InetSocketAddress address, Path keyStore, String storePassword)
            throws IOException, GeneralSecurityException {
        load(dataDir);
        char[] pw = storePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(address, 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext(PATH, this::handle);
        http.start();
    }

    public static SchoolServer start(Path dataDir, InetSocketAddress address, Path keyStore, String storePassword)
            throws IOException, GeneralSecurityException {
        return new SchoolServer(dataDir, address, keyStore, storePassword);
    }

    /** Args (all optional): data folder, port, key store, store password. */
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keyStore = Path.of(args.length > 2 ? args[2] : "target/stub/server.p12");
        String password = args.length > 3 ? args[3] : "changeit";
        SchoolServer server = start(data, new InetSocketAddress("127.0.0.1", port), keyStore, password);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("School server stand-in listening on https://127.0.0.1:" + server.port() + PATH
                + " (as gradebook-app.example), data from " + data.toAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- Access for tests: live, mutable views of the loaded data. ----

    public List<String> columns(String table) {
        return Collections.unmodifiableList(table(table, columns));
    }

    public List<List<Object>> rows(String table) {
        return table(table, rows);
    }

    /** Login token (tAuthorization) to student id. */
    public Map<String, Long> tokens() {
        return tokens;
    }

    /** "idstudent/deviceid" to the device's notification registration id. */
    public Map<String, String> registrations() {
        return registrations;
    }

    private static <T> T table(String table, Map<String, T> map) {
        T t = map.get(table);
        if (t == null)
            throw new IllegalArgumentException("No table " + table);
        return t;
    }

    // ---- Loading ----

    private void load(Path dir) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path f : files) {
                String name = f.getFileName().toString().replaceFirst("\\.json$", "");
                JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                if (name.equals("settings")) {
                    loadSettings(o);
                    continue;
                }
                List<String> cols = new ArrayList<>();
                o.getAsJsonArray("columns").forEach(c -> cols.add(c.getAsString()));
                List<List<Object>> list = new ArrayList<>();
                for (JsonElement r : o.getAsJsonArray("rows")) {
                    List<Object> row = new ArrayList<>();
                    r.getAsJsonArray().forEach(v -> row.add(value(v)));
                    if (row.size() != cols.size())
                        throw new IllegalArgumentException(f + ": row " + r + " has " + row.size()
                                + " values for " + cols.size() + " columns");
                    list.add(row);
                }
                columns.put(name, cols);
                rows.put(name, list);
            }
        }
    }

    private void loadSettings(JsonObject o) {
        if (o.has("apikey"))
            apiKey = o.get("apikey").getAsString();
        for (JsonElement e : array(o, "schools")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("flagCriptat") && s.get("flagCriptat").getAsInt() == 1)
                encryptionKeys.put(s.get("idCatalogs").getAsLong(), s.has("encryptionKey") ? s.get("encryptionKey").getAsString() : "");
        }
        for (JsonElement e : array(o, "twoFactor"))
            twoFactorCodes.put(e.getAsJsonObject().get("idstudents").getAsLong(), e.getAsJsonObject().get("code").getAsString());
        for (JsonElement e : array(o, "tokens"))
            tokens.put(e.getAsJsonObject().get("authToken").getAsString(), e.getAsJsonObject().get("idstudents").getAsLong());
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    // ---- HTTP ----

    /** Query and form values by name, in the order sent. */
    private record Params(Map<String, List<String>> map) {
        String get(String key) {
            List<String> v = map.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            return map.getOrDefault(key, List.of());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                code = 404;
                body = "{\"status\":\"notok\",\"message\":\"Not found\"}";
            } else {
                Map<String, List<String>> map = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), map);
                if ("POST".equals(ex.getRequestMethod()))
                    parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
                String auth = ex.getRequestHeaders().getFirst("tAuthorization");
                synchronized (this) {
                    body = answer(ex.getRequestMethod(), new Params(map), auth == null ? "" : auth).toString();
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            body = obj("status", "notok", "message", "Eroare server: " + e).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private static void parseForm(String s, Map<String, List<String>> map) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    // ---- Actions ----

    private JsonElement answer(String method, Params p, String auth) {
        String action = p.get("action") == null ? "" : p.get("action");
        boolean keyOk = p.all("apikey").contains(apiKey);
        if (action.equals("ACTION_GET_INSTITUTIONS"))
            return keyOk ? institutions() : obj("status", 0, "message", "Cheie API invalida");
        if (!keyOk)
            return notok("Cheie API invalida");
        if (!"POST".equals(method))
            return notok("Folositi POST");
        if (!ACTIONS.contains(action))
            return notok("Actiune necunoscuta: " + action);
        if (action.equals("ACTION_ADD_USER"))
            return addUser(p);
        if (action.equals("ACTION_CHECK_IS_ENABLED")) {
            // The school's payment check: this stand-in never passes it, so it always says false.
            return obj("status", "ok", "isenabled", "false");
        }

        // Every other action acts for the child whose token is in tAuthorization.
        Long me = id(p.get("idstudent"));
        List<Object> student = find("students", "idstudents", me);
        boolean authorized = student != null && me.equals(tokens.get(auth));
        if (action.equals("ACTION_SYNC_PHONE_SERVER"))
            return authorized ? sync(student, p) : syncAnswer(false, new JsonArray());
        if (!authorized)
            return obj("status", "0", "message", UNAUTHORIZED);
        switch (action) {
            case "ACTION_GETDATABASE":
                return download(student, p);
            case "ACTION_START_TEST": {
                List<Object> inst = find("tests_instances", "idInstance", p.get("idinstance"));
                if (inst == null || !same(val("tests_instances", inst, "idClasa"), val("students", student, "classID")))
                    return notok("Testul nu exista sau nu este programat pentru clasa elevului");
                return obj("status", "ok");
            }
            case "ACTION_EDIT_USER_PROFILE": {
                String email = p.get("email"), phone = p.get("phonenumber");
                if (!self(me, p.get("idstudents")) || email == null || phone == null)
                    return notok("Profilul nu a putut fi modificat");
                set("students", student, "adresa_mail", email);
                set("students", student, "telefon", phone);
                return obj("status", "ok");
            }
            case "ACTION_CHANGE_PASS_1234": {
                String pass = p.get("newpass");
                if (!self(me, p.get("idstudents")) || pass == null || pass.isEmpty())
                    return notok("Parola nu a putut fi schimbata");
                set("students", student, "StudentPwd", pass);
                return obj("status", "ok");
            }
            case "ACTION_DELETE_USER": {
                // The child idstudents is removed from this device; the sender's token vouches.
                Long child = id(p.get("idstudents"));
                registrations.remove((child == null ? me : child) + "/" + p.get("deviceid"));
                return obj("status", "ok");
            }
            default: // ACTION_REFRESH_NOTIFICATION_TOKEN
                if (p.get("regid") != null && p.get("deviceid") != null)
                    registrations.put(me + "/" + p.get("deviceid"), p.get("regid"));
                return obj("status", "ok");
        }
    }

    private static boolean self(Long me, String idstudents) {
        return idstudents == null || me.equals(id(idstudents));
    }

    private JsonElement institutions() {
        JsonArray data = new JsonArray();
        for (List<Object> c : rows("catalogs")) {
            Long id = id(val("catalogs", c, "idCatalogs"));
            JsonObject o = obj("flagCriptat", encryptionKeys.containsKey(id) ? 1 : 0, "idCatalogs", id);
            for (String k : List.of("CatalogURLParam", "CatalogName", "Locality", "County"))
                o.addProperty(k, str(val("catalogs", c, k)));
            data.add(o);
        }
        return obj("status", 1, "message", "", "data", data);
    }

    private JsonElement addUser(Params p) {
        String user = p.get("username"), parola = p.get("parola");
        List<Object> st = null;
        for (List<Object> r : rows("students"))
            if (user != null && user.trim().equals(str(val("students", r, "NumeUtilizator"))))
                st = r;
        if (st == null || parola == null || !parola.equalsIgnoreCase(str(val("students", st, "ParolaAppElev"))))
            return notok("Utilizator sau parola gresite");
        Long id = id(val("students", st, "idstudents"));
        Object school = val("students", st, "catalogID");
        String key = encryptionKeys.get(id(school));
        if (key != null && !key.equals(p.get("encryption_key")))
            return notok("Cheia de criptare a scolii este gresita");

        String code = twoFactorCodes.get(id);
        if (code != null) {
            String token2fa = p.get("token2fa"), code2fa = p.get("code2fa");
            if (token2fa == null || code2fa == null || !id.equals(pending2fa.get(token2fa))) {
                // The code goes to the account's owner; the app asks for it and sends it with this token.
                String t = randomToken();
                pending2fa.put(t, id);
                return obj("status", "token", "token2fa", t);
            }
            if (!code.equals(code2fa.trim()))
                return notok("Codul de verificare este gresit");
        }

        String newPass = p.get("parolanoua");
        if (newPass != null && !newPass.isEmpty()) {
            set("students", st, "ParolaAppElev", newPass.toLowerCase());
            set("students", st, "NewPass", 0L);
        }
        if (p.get("regid") != null && p.get("deviceid") != null)
            registrations.put(id + "/" + p.get("deviceid"), p.get("regid"));

        String token = randomToken();
        tokens.put(token, id);
        List<Object> cat = find("catalogs", "idCatalogs", school);
        JsonObject u = obj("idCatalog", id(school), "idStudent", id,
                "stareCont", intOf(val("students", st, "stare_cont")),
                "studentName", str(val("students", st, "StudentName")),
                "catalogName", cat == null ? "" : str(val("catalogs", cat, "CatalogName")),
                "catalogURLParam", cat == null ? "" : str(val("catalogs", cat, "CatalogURLParam")),
                "authToken", token,
                "studentPwd", str(val("students", st, "StudentPwd")),
                "parolaAppElev", str(val("students", st, "ParolaAppElev")),
                "encryptionKey", key == null ? "" : key,
                "NumeUtilizator", str(val("students", st, "NumeUtilizator")),
                "AssistantToken", str(val("students", st, "AssistantToken")));
        return obj("status", "ok", "idstudents", id, "stare_cont", intOf(val("students", st, "stare_cont")),
                "NewPass", intOf(val("students", st, "NewPass")), "data", u.toString());
    }

    /** One page of the rows of a table that belong to the child. */
    private JsonElement download(List<Object> student, Params p) {
        String table = p.get("table");
        List<List<Object>> mine = new ArrayList<>();
        if (table != null && rows.containsKey(table))
            for (List<Object> r : rows.get(table))
                if (belongs(table, r, student))
                    mine.add(r);
        int from = Math.max(0, intOf(p.get("limitinf")));
        long count = intOf(p.get("limitsup"));
        int to = (int) Math.min(mine.size(), count > 0 ? from + count : Long.MAX_VALUE);
        JsonArray data = new JsonArray();
        for (int i = from; i < to; i++) {
            JsonArray row = new JsonArray();
            mine.get(i).forEach(v -> row.add(json(v)));
            data.add(row);
        }
        return obj("status", "ok", "data", data, "end", to >= mine.size() ? "true" : "false");
    }

    private boolean belongs(String table, List<Object> row, List<Object> student) {
        Object me = val("students", student, "idstudents");
        Object cls = val("students", student, "classID");
        Object school = val("students", student, "catalogID");
        switch (table) {
            case "message": // to or from the child (type 1 is a teacher)
                return (same(val(table, row, "idFrom"), me) && intOf(val(table, row, "idFromType")) != 1)
                        || (same(val(table, row, "idTo"), me) && intOf(val(table, row, "idToType")) != 1);
            case "a_d_conduita": // details of the child's conduct entries
                return pick("catalogconduita", "studentID", keys(me), "addedDateTimeTAB")
                        .contains(key(val(table, row, "cc_addedDateTimeTAB")));
            case "tests_list": // the tests given to the child's class (the app keys these tables by id)
            case "tests_questions":
                return pick("tests_instances", "idClasa", keys(cls), "idTest").contains(key(val(table, row, "idTest")));
            case "teachermatters":
            case "teacherclasses": { // assignments of the school's teachers
                Set<String> teachers = pick("teacher", "catalogID", keys(school), "idteacher");
                if (table.equals("teachermatters"))
                    return teachers.contains(key(val(table, row, "teacherID")));
                return pick("teachermatters", "teacherID", teachers, "idteacherMatters")
                        .contains(key(val(table, row, "teachermattersID")));
            }
            default:
                break;
        }
        Object[] owners = {me, cls, school};
        List<String> cols = columns.get(table);
        for (int g = 0; g < OWNER_COLUMNS.length; g++)
            for (String c : OWNER_COLUMNS[g])
                if (cols.contains(c))
                    return same(row.get(cols.indexOf(c)), owners[g]);
        return true; // shared lists, e.g. a_nom_conduita
    }

    /** Values of column out in the rows of table whose column where is one of in. */
    private Set<String> pick(String table, String where, Set<String> in, String out) {
        Set<String> result = new HashSet<>();
        for (List<Object> r : rows.getOrDefault(table, List.of()))
            if (in.contains(key(val(table, r, where))))
                result.add(key(val(table, r, out)));
        return result;
    }

    private static Set<String> keys(Object v) {
        return Set.of(key(v));
    }

    private JsonElement sync(List<Object> student, Params p) {
        JsonArray actions;
        StringBuilder names = new StringBuilder();
        try {
            actions = JsonParser.parseString(String.valueOf(p.get("all_actions"))).getAsJsonArray();
            for (JsonElement a : actions)
                names.append(a.getAsJsonObject().get("action").getAsString());
        } catch (RuntimeException e) {
            return syncAnswer(false, new JsonArray());
        }
        if (!md5(names.toString()).equalsIgnoreCase(String.valueOf(p.get("hash"))))
            return syncAnswer(false, new JsonArray());
        JsonArray applied = new JsonArray();
        for (JsonElement e : actions) {
            JsonObject a = e.getAsJsonObject();
            try {
                JsonElement r = a.get("row");
                JsonObject row = (r.isJsonPrimitive() ? JsonParser.parseString(r.getAsString()) : r).getAsJsonObject();
                Map<String, Object> v = new HashMap<>();
                row.entrySet().forEach(x -> v.put(x.getKey(), value(x.getValue())));
                String type = a.get("action").getAsString();
                if (type.equals("add_answer") ? addAnswer(student, v) : type.equals("amsg") && addMessage(student, v))
                    applied.add(a.get("id"));
            } catch (RuntimeException ignored) {
                // a malformed action is not applied; the phone keeps it queued
            }
        }
        return syncAnswer(true, applied);
    }

    private static JsonElement syncAnswer(boolean ok, JsonArray ids) {
        JsonArray a = new JsonArray();
        a.add(ok ? "ok" : "notok");
        a.add(ids.toString());
        return a;
    }

    private boolean addAnswer(List<Object> student, Map<String, Object> v) {
        List<Object> inst = find("tests_instances", "idInstance", v.get("idInstance"));
        if (inst == null || !same(val("tests_instances", inst, "idClasa"), val("students", student, "classID")))
            return false;
        Object test = val("tests_instances", inst, "idTest");
        List<Object> q = find("tests_questions", "idIntrebare", v.get("idIntrebare"));
        if (q == null || !same(val("tests_questions", q, "idTest"), test))
            return false;
        Object me = val("students", student, "idstudents");
        for (List<Object> r : rows("tests_answers"))
            if (same(val("tests_answers", r, "idInstance"), v.get("idInstance"))
                    && same(val("tests_answers", r, "idIntrebare"), v.get("idIntrebare"))
                    && same(val("tests_answers", r, "idElev"), me))
                return true; // a repeat: the first answer stays
        v.put("idRaspuns", nextId("tests_answers", "idRaspuns"));
        v.put("idTest", test);
        v.put("idElev", me);
        rows("tests_answers").add(newRow("tests_answers", v));
        return true;
    }

    private boolean addMessage(List<Object> student, Map<String, Object> v) {
        Object school = val("students", student, "catalogID");
        List<Object> teacher = find("teacher", "idteacher", v.get("idTo"));
        if (teacher == null || !same(val("teacher", teacher, "catalogID"), school))
            return false;
        v.put("idmessage", nextId("message", "idmessage"));
        v.put("catalogID", school);
        v.put("idFrom", val("students", student, "idstudents"));
        v.put("idFromType", 0L);
        v.put("idToType", 1L);
        v.putIfAbsent("fromName", val("students", student, "StudentName"));
        v.putIfAbsent("toName", val("teacher", teacher, "TeacherName"));
        v.putIfAbsent("isMessageRead", 0L);
        rows("message").add(newRow("message", v));
        return true;
    }

    // ---- Row helpers ----

    private Object val(String table, List<Object> row, String column) {
        return row.get(index(table, column));
    }

    private void set(String table, List<Object> row, String column, Object value) {
        row.set(index(table, column), value);
    }

    private int index(String table, String column) {
        int i = columns(table).indexOf(column);
        if (i < 0)
            throw new IllegalStateException("Table " + table + " has no column " + column);
        return i;
    }

    private List<Object> find(String table, String column, Object value) {
        for (List<Object> r : rows.getOrDefault(table, List.of()))
            if (same(val(table, r, column), value))
                return r;
        return null;
    }

    private List<Object> newRow(String table, Map<String, Object> values) {
        List<Object> row = new ArrayList<>();
        for (String c : columns(table))
            row.add(values.get(c));
        return row;
    }

    private long nextId(String table, String column) {
        long max = 0;
        for (List<Object> r : rows(table)) {
            Long id = id(val(table, r, column));
            if (id != null && id > max)
                max = id;
        }
        return max + 1;
    }

    // ---- Values ----

    /** A JSON value as kept in memory: Long, Double, String or null. */
    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (!e.isJsonPrimitive())
            return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean() ? 1L : 0L;
        if (p.isString())
            return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException notWhole) {
            return d.doubleValue();
        }
    }

    private static JsonElement json(Object v) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof Number n)
            return new JsonPrimitive(n);
        if (v instanceof Boolean b)
            return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(v));
    }

    /** A whole number, from a number or numeric text; null otherwise. */
    static Long id(Object v) {
        if (v instanceof Number n)
            return n.doubleValue() == Math.rint(n.doubleValue()) ? Long.valueOf(n.longValue()) : null;
        if (v instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static int intOf(Object v) {
        Long l = id(v);
        return l == null ? 0 : l.intValue();
    }

    /** Comparison key: 7, 7L and "7" are the same id. */
    private static String key(Object v) {
        Long l = id(v);
        return l != null ? l.toString() : String.valueOf(v);
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && key(a).equals(key(b));
    }

    private static String str(Object v) {
        return v == null ? "" : v instanceof Number ? key(v) : String.valueOf(v);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement j ? j : json(kv[i + 1]));
        return o;
    }

    private static JsonObject notok(String message) {
        return obj("status", "notok", "message", message);
    }

    private String randomToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
