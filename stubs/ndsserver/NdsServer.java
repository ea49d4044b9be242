package ndsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ndsserver.Store.Link;
import ndsserver.Store.Msg;
import ndsserver.Store.Node;
import ndsserver.Store.Space;
import ndsserver.Store.User;

/**
 * NdsServer: a small stand-in for the "NDS" cloud-disk server the app is a client of. It is not
 * that server: it was written from the app's own calls (jaltaDor.com.nds.JaltaDor, ShareLink and
 * their callers) and answers that protocol only, from real stored state. It listens on the
 * loopback address only (default port 18089) under the context /nds.
 *
 * Start:  java -cp <classes>:<gson jar> ndsserver.NdsServer <data folder> [port]
 * In-process: NdsServer s = NdsServer.start(18089, dataDir); ... s.stop();
 *
 * Data folder layout:
 *   state.json          all state: users, spaces, files (records), messages, links, feedback, SMS codes.
 *                       Read at start, rewritten after every change (edit it only while the server is down).
 *   blobs/<md5>         file contents, one per distinct MD5
 *   uploads/<s_name>    upload sessions in progress
 *   thumbs/             generated thumbnails (cache)
 *   outbox/*.eml        mails /link/release_email would have sent (no mail server exists)
 *   server.log          the server's log; SMS codes of /account/phone/validator are written here
 *   msg_template.txt    the text /link/template/msg hands out (two %s: user name, link); written if missing
 *   update/app.apk      the update package served at /nds/apk (optional)
 *   update/version.txt  "<versionName> <versionCode>" of that package (one line, e.g. "1.0.2 3")
 *
 * state.json, plainest form (every field but the ids may be left out; defaults are filled in at start):
 * {
 *   "users":  [ {"id":"101","name":"bob@example.com","password":"secret1","nickname":"bob",
 *                "mail":"bob@example.com"} ],
 *         "password" is plain and is turned into "pwd" (Base64, as the client sends it) on start;
 *         "space" (own space id) and "family" (family space id) are created when missing;
 *         "token" is made when missing; "mail" is the bound mailbox ("" = none).
 *   "spaces": [ {"id":"300","type":"family","name":"Family","owner":"101","members":["101","102"]} ],
 *         joining a family space = adding a user id to "members" (and setting the user's "family").
 *   "files":  [ {"id":"500","space":"<owner's space>","pid":"1","name":"Trip","dir":true,"owner":"101",
 *                "zone":"2","members":[]} ],
 *         zone "2" with pid "1" is a shared folder; "members" are the users who accepted it.
 *         Files of zone "1" with pid "1" sit at the root of "space". A file needs "md5" and "size"
 *         and its bytes in blobs/<md5>.
 *   "messages": [ {"id":"600","to":"102","sort":"1","accept":"0","sender":"101","file":"500",
 *                  "time":"2024-05-01 10:00:00"},
 *                 {"id":"601","to":"102","sort":"0","text":"System notice","time":"2024-05-01 11:00:00"} ]
 *         sort "1" = invitation to the shared folder "file" (accept "0" open, "1" accepted, "-1" declined);
 *         sort "0" = system message with "text".
 *   "nextId": next free id (computed when missing)
 * }
 */
public class NdsServer {

    static final String CTX = "/nds";
    static final String ROOT_NAME = "我的空间";
    static final String BAD_CHARS = "/?*,:\\\"<>|";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store;
    final File dir;
    final HttpServer http;
    final ExecutorService pool;
    final PrintStream log;
    final SecureRandom random = new SecureRandom();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Long> smsSent = new HashMap<>();

    /** An upload session made by a verify call. */
    static class Upload {
        String sName, user, space, pid, name, md5, zone;
        long size;
        File file;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: NdsServer <data folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18089;
        start(port, new File(args[0]));
        System.out.println("NdsServer listening on loopback port " + port + ", context " + CTX
                + ", data " + new File(args[0]).getAbsolutePath());
    }

    public static NdsServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        return new NdsServer(port, dataDir);
    }

    private NdsServer(int port, File dataDir) throws IOException {
        this.dir = dataDir;
        this.store = new Store(dataDir);
        this.log = new PrintStream(new FileOutputStream(new File(dataDir, "server.log"), true), true, "UTF-8");
        File tpl = new File(dataDir, "msg_template.txt");
        if (!tpl.exists()) {
            Files.write(tpl.toPath(), "%s 与您分享了文件，请打开链接查看：%s".getBytes(StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nds-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext(CTX, this::handle);
        http.start();
        log("started on port " + port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        log("stopped");
        log.close();
    }

    void log(String s) {
        String line = Store.now() + " " + s;
        synchronized (log) {
            log.println(line);
        }
        System.out.println("[nds] " + line);
    }

    // ------------------------------------------------------------------ request plumbing

    static class Req {
        HttpExchange ex;
        String path;
        Map<String, List<String>> p = new HashMap<>();
        User user;

        String get(String k) {
            List<String> v = p.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String get(String k, String def) {
            String v = get(k);
            return v == null ? def : v;
        }

        List<String> all(String k) {
            List<String> v = p.get(k);
            return v == null ? new ArrayList<>() : v;
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }
    }

    static class Reply extends RuntimeException {
        final int code;
        final String info;

        Reply(int code, String info) {
            super(info, null, false, false);
            this.code = code;
            this.info = info;
        }
    }

    static void parse(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            k = URLDecoder.decode(k, StandardCharsets.UTF_8);
            v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        try {
            String path = ex.getRequestURI().getPath().substring(CTX.length());
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            r.path = path;
            parse(ex.getRequestURI().getRawQuery(), r.p);
            String method = ex.getRequestMethod();
            if ("PUT".equals(method) && path.equals("/fm/upload/new")) {
                putChunk(r);
                return;
            }
            if ("POST".equals(method)) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.p);
            }
            if (path.startsWith("/thumb/")) { thumb(r); return; }
            if (path.startsWith("/l/")) { openLink(r); return; }
            switch (path) {
                case "/fm/download": download(r, false); return;
                case "/fm/download/preview": download(r, true); return;
                case "/version": version(r); return;
                case "/apk": apk(r); return;
                default: break;
            }
            Map<String, Object> out = api(r);
            if (out == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json(ex, out);
        } catch (Reply e) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", e.code);
            if (e.info != null) m.put("info", e.info);
            json(ex, m);
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(log);
            try {
                send(ex, 500, "text/plain; charset=UTF-8", "server error\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    static void json(HttpExchange ex, Map<String, Object> m) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", (GSON.toJson(m) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        return m;
    }

    /** Checks the usr_id/usr_token headers (getFileInfo sends the token only). */
    User auth(Req r, boolean tokenOnly) {
        String token = r.header("usr_token");
        User u = store.userByToken(token);
        if (u == null || (!tokenOnly && !u.id.equals(r.header("usr_id")))) {
            throw new Reply(20003, "invalid usr_id or usr_token");
        }
        r.user = u;
        return u;
    }

    Map<String, Object> api(Req r) throws IOException {
        switch (r.path) {
            case "/account/exist": synchronized (store) { return exist(r); }
            case "/account/register": synchronized (store) { return register(r); }
            case "/account/login": synchronized (store) { return login(r); }
            case "/account/phone/validator": synchronized (store) { return phoneValidator(r); }
            case "/fm/upload/new/commit": return commit(r);
            default: break;
        }
        synchronized (store) {
            auth(r, "/fm/getFileInfo".equals(r.path));
            switch (r.path) {
                case "/account/bindinfo": return bindinfo(r);
                case "/usr/profile": return profile(r);
                case "/usr/logout": return logout(r);
                case "/account/spaceinfo": return spaceInfo(r);
                case "/fm/open": return open(r);
                case "/fm/getFileInfo": return fileInfo(r);
                case "/fm/mkdir": return mkdir(r, "1");
                case "/share/mkdir": return mkdir(r, "2");
                case "/fm/rename": return rename(r, "1");
                case "/share/rename": return rename(r, "2");
                case "/fm/rm": return rm(r, "1");
                case "/share/rm": return rm(r, "2");
                case "/fm/cutpaste": return cutpaste(r);
                case "/share/cutpaste": return shareCutpaste(r);
                case "/fm/copypaste": return copypaste(r);
                case "/fm/cutTo": return cutTo(r);
                case "/fm/search": return search(r, false);
                case "/share/search": return search(r, true);
                case "/fm/category_dir": return categoryDir(r);
                case "/fm/category_file": return categoryFile(r);
                case "/fm/newpic": return newPic(r);
                case "/fm/timeline": return timeline(r);
                case "/fm/timeImage": return timeImage(r);
                case "/fm/upload/new/verify": return verify(r, false);
                case "/share/upload/new/verify": return verify(r, true);
                case "/share/open": return shareOpen(r);
                case "/share/auto_share": return autoShare(r);
                case "/share/invitation/add": return invitation(r, true);
                case "/share/invitation/remove": return invitation(r, false);
                case "/family/lists": return familyLists(r);
                case "/link/release_pub": return releasePub(r);
                case "/link/release_email": return releaseEmail(r);
                case "/link/template/msg": return template(r);
                case "/msgs": return msgs(r);
                case "/advice": return advice(r);
                default: return null;
            }
        }
    }

    // ------------------------------------------------------------------ accounts

    static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    static boolean isMail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    Map<String, Object> exist(Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", store.userByName(r.get("usr_name", "")) != null ? 1 : 0);
        return m;
    }

    Map<String, Object> loginAnswer(User u) {
        Map<String, Object> m = ok();
        m.put("usr_id", u.id);
        m.put("usr_token", u.token);
        m.put("home_id", u.family);
        m.put("space_id", u.space);
        return m;
    }

    Map<String, Object> register(Req r) {
        String name = r.get("usr_name", "").trim();
        String pwd = r.get("usr_pwd", "");
        if (store.userByName(name) != null) throw new Reply(2, "user exists");
        if (!isMail(name) && !isPhone(name) || name.length() > 32) throw new Reply(3, "bad user name");
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(pwd.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Reply(3, "bad password");
        }
        if (plain.length() < 6 || plain.length() > 16) throw new Reply(3, "bad password");
        if (isPhone(name)) {
            String code = store.st.phoneCodes.get(name);
            if (code == null || !code.equals(r.get("check_code", "").trim())) throw new Reply(4, "wrong check code");
            store.st.phoneCodes.remove(name);
        }
        User u = store.newUser(name, pwd.trim());
        store.save();
        log("registered user " + u.id + " " + name);
        return loginAnswer(u);
    }

    Map<String, Object> login(Req r) {
        User u = store.userByName(r.get("usr_name", "").trim());
        if (u == null || u.pwd == null || !u.pwd.equals(r.get("usr_pwd", "").trim())) {
            throw new Reply(20004, "wrong user name or password");
        }
        return loginAnswer(u);
    }

    Map<String, Object> phoneValidator(Req r) {
        String name = r.get("usr_name", "").trim();
        if (!isPhone(name)) throw new Reply(20010, "bad mobile number");
        long now = System.currentTimeMillis();
        Long last = smsSent.get(name);
        if (last != null && now - last < 30_000) throw new Reply(20017, "too frequent");
        smsSent.put(name, now);
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.st.phoneCodes.put(name, code);
        store.save();
        log("SMS code for " + name + ": " + code);
        return ok();
    }

    Map<String, Object> bindinfo(Req r) {
        Map<String, Object> m = ok();
        m.put("username", r.user.mail == null ? "" : r.user.mail);
        return m;
    }

    Map<String, Object> profile(Req r) {
        Map<String, Object> m = ok();
        m.put("nickname", r.user.nickname == null ? "" : r.user.nickname);
        return m;
    }

    /** Ends the user's token: it is refused from now on, and the next login hands out a new one. */
    Map<String, Object> logout(Req r) {
        r.user.token = Store.newToken();
        store.save();
        return ok();
    }

    /** Bytes used by the files of the user's own space, and its total (as /family/lists gives a space's). */
    Map<String, Object> spaceInfo(Req r) {
        Map<String, Object> m = ok();
        m.put("used", store.used(r.user.space));
        m.put("total", store.space(r.user.space).total);
        return m;
    }

    // ------------------------------------------------------------------ records

    static final String PIC = ",gif,jpg,jpeg,png,bmp,webp,";
    static final String VIDEO = ",mp4,3gp,rm,rmvb,avi,mkv,mov,flv,wmv,mpg,mpeg,m4v,";
    static final String MUSIC = ",mp3,wav,ra,ram,m4a,wma,mid,ogg,aac,amr,imy,flac,ape,";
    static final String DOC = ",pdf,doc,docx,xls,xlsx,ppt,pptx,txt,wps,rtf,csv,";

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase();
    }

    static String mime(Node n) {
        if (n.dir) return "directory";
        String e = ext(n.name);
        return e.isEmpty() ? "unknown" : e;
    }

    static boolean inCategory(Node n, String category) {
        if (n.dir) return false;
        String e = "," + ext(n.name) + ",";
        if (e.equals(",,")) return false;
        switch (category) {
            case "PIC": return PIC.contains(e);
            case "VIDEO": return VIDEO.contains(e);
            case "MUSIC": return MUSIC.contains(e);
            case "DOC": return DOC.contains(e);
            default: return false;
        }
    }

    static String size(long b) {
        if (b < 1024) return b + "B";
        String[] u = {"K", "M", "G", "T"};
        double v = b;
        int i = -1;
        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format("%.1f%s", v, u[i]);
    }

    /** A file record with the FileBean fields the app reads, plus the map-read extras. */
    Map<String, Object> rec(Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Node> anc = store.ancestors(n);
        // f_pids: the ids from the root "1" down to the parent, each bracketed ("[1],[5]"), as
        // f_pnames names them from the root down ("[我的空间,a]")
        StringBuilder pids = new StringBuilder("[1]");
        StringBuilder pnames = new StringBuilder("[" + ROOT_NAME);
        for (int i = 0; i < anc.size(); i++) {
            pids.append(",[").append(anc.get(i).id).append(']');
            pnames.append(',').append(anc.get(i).name);
        }
        pnames.append(']');
        User owner = store.user(n.owner);
        boolean shareRoot = "2".equals(n.zone) && "1".equals(n.pid);
        boolean pic = inCategory(n, "PIC") && n.md5 != null;
        m.put("f_id", n.id);
        m.put("f_pid", n.pid);
        m.put("f_pids", pids.toString());
        m.put("f_pnames", pnames.toString());
        m.put("f_name", n.name);
        m.put("f_size", String.valueOf(n.dir ? 0 : n.size));
        m.put("f_mime", mime(n));
        m.put("f_modify", n.modified);
        m.put("f_create", n.created);
        m.put("f_type", shareRoot ? "2" : n.dir ? "1" : "0");
        m.put("f_owner_name", owner == null ? "" : owner.name);
        m.put("f_owner_nickname", owner == null || owner.nickname == null ? "" : owner.nickname);
        m.put("f_owner_remark", "");
        m.put("iszone", n.zone);
        m.put("f_isshare", shareRoot ? "1" : "0");
        m.put("compressaddr", pic ? "/thumb/s/" + n.md5 + ".jpg" : "");
        m.put("thumbnailM_name", pic ? "/thumb/m/" + n.md5 + ".jpg" : "");
        m.put("space_id", n.space == null ? "" : n.space);
        if (shareRoot) m.put("isAutoShare", n.autoShare);
        return m;
    }

    /** The record of folder "1", the root of the user's own space; time is its f_modify and f_create. */
    static Map<String, Object> rootRec(User u, String time) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("f_id", "1");
        m.put("f_pid", "0");
        m.put("f_pids", "[]");
        m.put("f_pnames", "[]");
        m.put("f_name", ROOT_NAME);
        m.put("f_size", "0");
        m.put("f_mime", "directory");
        m.put("f_modify", time);
        m.put("f_create", time);
        m.put("f_type", "1");
        m.put("f_owner_name", u.name);
        m.put("f_owner_nickname", "");
        m.put("f_owner_remark", "");
        m.put("iszone", "1");
        m.put("f_isshare", "0");
        m.put("compressaddr", "");
        m.put("thumbnailM_name", "");
        m.put("space_id", u.space);
        return m;
    }

    /** Sorts newest first (the app asks for sort=f_modify, sort_direct=desc only), then pages with cursor/offset. */
    Map<String, Object> list(Req r, List<Node> nodes, String key) {
        nodes.sort(Comparator.comparing((Node n) -> n.modified).thenComparingLong(n -> Store.num(n.id)).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Node n : page(r, nodes)) out.add(rec(n));
        Map<String, Object> m = ok();
        m.put("total", nodes.size());
        m.put(key, out);
        return m;
    }

    static <T> List<T> page(Req r, List<T> all) {
        int cursor = toInt(r.get("cursor"), -1);
        int offset = toInt(r.get("offset"), -1);
        if (cursor < 0 || offset < 0) return all;
        if (cursor >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(cursor, Math.min(all.size(), cursor + offset)));
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ------------------------------------------------------------------ access

    boolean memberOf(User u, String spaceId) {
        Space s = store.space(spaceId);
        return s != null && s.members.contains(u.id);
    }

    boolean canSee(User u, Node n) {
        if ("2".equals(n.zone)) {
            Node root = store.shareRoot(n);
            return root != null && (u.id.equals(root.owner) || root.members.contains(u.id));
        }
        return memberOf(u, n.space);
    }

    /** The space a request's space_id names, when the user belongs to it; else the user's own space. */
    String spaceParam(Req r, String key) {
        String s = r.get(key);
        if (s != null && memberOf(r.user, s)) return s;
        if (s != null && store.space(s) != null) throw new Reply(3, "not a member of space " + s);
        return r.user.space;
    }

    Node visible(User u, String id) {
        Node n = store.node(id);
        return n != null && canSee(u, n) ? n : null;
    }

    // ------------------------------------------------------------------ files

    /** The entries of folder fid; "1" is the root of the space space_id names. */
    List<Node> children(Req r, String fid) {
        if ("1".equals(fid)) return store.children("1", spaceParam(r, "space_id"), "1");
        Node f = visible(r.user, fid);
        if (f == null || !f.dir) throw new Reply(2, "no such folder");
        return store.children(f.id, null, null);
    }

    Map<String, Object> open(Req r) {
        return list(r, children(r, r.get("f_id", "1")), "files");
    }

    Map<String, Object> fileInfo(Req r) {
        String fid = r.get("f_id", "");
        Map<String, Object> rec;
        if ("1".equals(fid)) {
            rec = rootRec(r.user, "");
        } else {
            Node n = visible(r.user, fid);
            if (n == null) throw new Reply(2, "no such file");
            rec = rec(n);
        }
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(rec);
        Map<String, Object> m = ok();
        m.put("files", files);
        return m;
    }

    static void checkName(String name) {
        if (name == null || name.trim().isEmpty()) throw new Reply(3, "empty name");
        for (char c : name.toCharArray()) {
            if (BAD_CHARS.indexOf(c) >= 0 || c < 32) throw new Reply(3, "illegal character");
        }
        if (name.length() > 100) throw new Reply(4, "name too long");
    }

    boolean nameTaken(String pid, String space, String zone, String name, Node except) {
        for (Node n : store.children(pid, space, zone)) {
            if (n != except && n.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** Parent folder for a new entry: [space, zone] checked for the user; "1" = space root. */
    String[] target(Req r, String pid, String zone, String spaceKey) {
        if ("1".equals(pid)) {
            if ("2".equals(zone)) return new String[] {r.user.space, "2"};
            return new String[] {spaceParam(r, spaceKey), "1"};
        }
        Node p = visible(r.user, pid);
        if (p == null || !p.dir) throw new Reply(5, "no such parent folder");
        if (!p.zone.equals(zone)) throw new Reply(12, "parent folder is in another zone");
        return new String[] {p.space, p.zone};
    }

    Map<String, Object> mkdir(Req r, String zone) {
        String name = r.get("f_name", "").trim();
        String pid = r.get("f_pid", "1");
        checkName(name);
        // /fm/mkdir under a visible folder makes the folder in that folder's zone: inside a share it stays in the share.
        Node p = "1".equals(zone) ? visible(r.user, pid) : null;
        String[] t = target(r, pid, p != null ? p.zone : zone, "space_id");
        if (nameTaken(pid, t[0], t[1], name, null)) throw new Reply(2, "name exists");
        Node n = newNode(r.user, t[0], pid, name, true, t[1]);
        store.save();
        Map<String, Object> m = ok();
        m.put("f_id", n.id);
        return m;
    }

    Node newNode(User u, String space, String pid, String name, boolean dir, String zone) {
        Node n = new Node();
        n.id = store.nextId();
        n.space = space;
        n.pid = pid;
        n.name = name;
        n.dir = dir;
        n.owner = u.id;
        n.created = Store.now();
        n.modified = n.created;
        n.zone = zone;
        n.autoShare = "0";
        store.add(n);
        touch(pid);
        return n;
    }

    void touch(String folderId) {
        Node p = store.node(folderId);
        if (p != null) p.modified = Store.now();
    }

    Map<String, Object> rename(Req r, String zone) {
        String name = r.get("f_name", "").trim();
        Node n = visible(r.user, r.get("f_id", ""));
        if (n == null || !n.zone.equals(zone)) throw new Reply(5, "no such file");
        try {
            checkName(name);
        } catch (Reply e) {
            throw new Reply(e.code == 4 ? 7 : 3, e.info);
        }
        // another member's entry of a family space: 11, which the family client reports as such
        if (!r.user.id.equals(n.owner)) throw new Reply("1".equals(zone) ? 11 : 6, "not your file");
        if (nameTaken(n.pid, n.space, n.zone, name, n)) throw new Reply(2, "name exists");
        n.name = name;
        store.save();
        return ok();
    }

    List<Node> nodes(Req r, String key, int missingCode) {
        List<Node> out = new ArrayList<>();
        for (String id : r.all(key)) {
            if ("1".equals(id)) throw new Reply(5, "the root cannot be changed");
            Node n = visible(r.user, id);
            if (n == null) throw new Reply(missingCode, "no such file " + id);
            if (!out.contains(n)) out.add(n);
        }
        if (out.isEmpty()) throw new Reply(3, "no files given");
        return out;
    }

    Map<String, Object> rm(Req r, String zone) {
        List<Node> list = nodes(r, "f_ids[]", "1".equals(zone) ? 6 : 3);
        for (Node n : list) {
            if (!n.zone.equals(zone)) throw new Reply(3, "wrong zone");
            // the owner of a shared folder may delete anything in it
            Node root = store.shareRoot(n);
            if (root != null && r.user.id.equals(root.owner)) continue;
            // otherwise every entry below must be the user's own
            for (Node s : store.subtree(n)) {
                if (!r.user.id.equals(s.owner)) {
                    if ("1".equals(zone)) throw new Reply(n.dir ? 11 : 2, "not your file");
                    throw new Reply(n.dir ? 9 : 2, "not your file");
                }
            }
        }
        for (Node n : list) {
            touch(n.pid);
            store.remove(n);
            if ("2".equals(n.zone) && "1".equals(n.pid)) {
                // invitations to a deleted shared folder lose their meaning
                store.st.messages.removeIf(m -> "1".equals(m.sort) && n.id.equals(m.file) && "0".equals(m.accept));
            }
        }
        store.save();
        return ok();
    }

    /** A free name in a folder: "a.txt", then "a(1).txt", "a(2).txt", ... */
    String freeName(String pid, String space, String zone, String name, Node except) {
        if (!nameTaken(pid, space, zone, name, except)) return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String c = base + "(" + i + ")" + ext;
            if (!nameTaken(pid, space, zone, c, except)) return c;
        }
    }

    /** A paste of list into folder dst of space: 3 when dst lies inside an entry, 9 when nothing would change. */
    void checkPaste(List<Node> list, String dst, String space) {
        Node d = store.node(dst);
        boolean same = true;
        for (Node n : list) {
            if (!n.pid.equals(dst) || !n.space.equals(space)) same = false;
            if (d != null && (d == n || store.isInside(d, n))) throw new Reply(3, "target inside source");
        }
        if (same) throw new Reply(9, "target is the source folder");
    }

    /** 602 when bytes more do not fit into the space's quota. */
    void checkRoom(String space, long bytes) {
        Space s = store.space(space);
        if (s != null && bytes > 0 && store.used(space) + bytes > s.total) throw new Reply(602, "space full");
    }

    /** The bytes of the files in n's subtree. */
    long bytes(Node n) {
        long sum = 0;
        for (Node s : store.subtree(n)) sum += s.dir ? 0 : s.size;
        return sum;
    }

    Map<String, Object> cutpaste(Req r) {
        String dst = r.get("f_pid", "1");
        List<Node> list = nodes(r, "f_ids[]", 2);
        String[] t = target(r, dst, "1", "f_pid_space_id");
        long moving = 0;
        for (Node n : list) {
            if (!"1".equals(n.zone)) throw new Reply(3, "not a space file");
            if (n.space.equals(t[0])) continue;
            for (Node s : store.subtree(n)) if (!r.user.id.equals(s.owner)) throw new Reply(3, "not your file");
            moving += bytes(n);
        }
        checkPaste(list, dst, t[0]);
        checkRoom(t[0], moving);
        move(list, dst, t[0], "1");
        return ok();
    }

    /** Moves the entries into folder dst of space, each under a free name. */
    void move(List<Node> list, String dst, String space, String zone) {
        for (Node n : list) {
            touch(n.pid);
            n.name = freeName(dst, space, zone, n.name, n);
            n.pid = dst;
            for (Node s : store.subtree(n)) s.space = space;
            n.modified = Store.now();
        }
        touch(dst);
        store.save();
    }

    Map<String, Object> copypaste(Req r) {
        String dst = r.get("f_pid", "1");
        List<Node> list = nodes(r, "f_ids[]", 2);
        String[] t = target(r, dst, "1", "f_pid_space_id");
        checkPaste(list, dst, t[0]);
        long adding = 0;
        for (Node n : list) adding += bytes(n);
        checkRoom(t[0], adding);
        for (Node n : list) copy(r.user, n, dst, t[0], freeName(dst, t[0], "1", n.name, null));
        store.save();
        return ok();
    }

    void copy(User u, Node src, String pid, String space, String name) {
        Node c = newNode(u, space, pid, name, src.dir, "1");
        c.size = src.size;
        c.md5 = src.md5;
        if (src.dir) {
            for (Node ch : store.children(src.id, null, null)) copy(u, ch, c.id, space, ch.name);
        }
    }

    Map<String, Object> cutTo(Req r) {
        String pid = r.get("pId", "1");
        List<String> moving = r.all("fIds[]");
        List<Node> nodes = new ArrayList<>();
        for (Node n : children(r, pid)) if (n.dir && !moving.contains(n.id)) nodes.add(n);
        return list(r, nodes, "files");
    }

    /**
     * Entries of a subtree whose name holds the query; for "1" of a whole space, or of the shares
     * of shareType ("O" mine, "M" received).
     */
    Map<String, Object> search(Req r, boolean share) {
        String q = r.get("f_queryparam", "").trim().toLowerCase();
        String pid = r.get("f_pid", "1");
        List<Node> scope = new ArrayList<>();
        if (!"1".equals(pid)) {
            Node f = visible(r.user, pid);
            if (f == null) throw new Reply(2, "no such folder");
            scope = store.subtree(f);
            scope.remove(f);
        } else if (share) {
            for (Node root : shareRoots(r.user, r.get("shareType", "O"))) scope.addAll(store.subtree(root));
        } else {
            String space = spaceParam(r, "space_id");
            for (Node n : store.st.files) if (space.equals(n.space) && "1".equals(n.zone)) scope.add(n);
        }
        List<Node> hits = new ArrayList<>();
        for (Node n : scope) if (!q.isEmpty() && n.name.toLowerCase().contains(q)) hits.add(n);
        return list(r, hits, "files");
    }

    List<Node> shareRoots(User u, String type) {
        List<Node> out = new ArrayList<>();
        for (Node n : store.st.files) {
            if (!"2".equals(n.zone) || !"1".equals(n.pid)) continue;
            if ("O".equalsIgnoreCase(type) ? u.id.equals(n.owner) : n.members.contains(u.id)) out.add(n);
        }
        return out;
    }

    Map<String, Object> categoryDir(Req r) {
        String space = spaceParam(r, "space_id");
        String cat = r.get("category", "PIC");
        List<Node> dirs = new ArrayList<>();
        boolean atRoot = false;
        String newest = "";
        for (Node n : store.st.files) {
            if (!space.equals(n.space) || !"1".equals(n.zone) || !inCategory(n, cat)) continue;
            if ("1".equals(n.pid)) {
                atRoot = true;
                if (n.modified.compareTo(newest) > 0) newest = n.modified;
            } else {
                Node p = store.node(n.pid);
                if (p != null && !dirs.contains(p)) dirs.add(p);
            }
        }
        Map<String, Object> m = list(r, dirs, "files");
        if (atRoot && space.equals(r.user.space)) {
            // files at the root of the user's own space are offered under the root folder "1"
            // (category_file sends no space_id, so "1" there means the user's own space);
            // the list reads the folder's size and time, as every folder record has them
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> files = (List<Map<String, Object>>) m.get("files");
            files.add(0, rootRec(r.user, newest));
            m.put("total", files.size());
        }
        return m;
    }

    Map<String, Object> categoryFile(Req r) {
        String cat = r.get("category", "PIC");
        List<Node> out = new ArrayList<>();
        for (Node n : children(r, r.get("f_id", "1"))) if (inCategory(n, cat)) out.add(n);
        return list(r, out, "files");
    }

    /** The pictures of folder f_pid ("1": the root of space_id), newest first: the first is the folder's cover. */
    Map<String, Object> newPic(Req r) {
        r.p.put("f_id", List.of(r.get("f_pid", "1")));
        r.p.put("category", List.of("PIC"));
        return categoryFile(r);
    }

    /** The day a picture belongs to: its upload day (the app sends img_createtime empty). */
    static String day(Node n) {
        return n.created.substring(0, 10);
    }

    List<Node> pictures(Req r) {
        String space = spaceParam(r, "space_id");
        List<Node> out = new ArrayList<>();
        for (Node n : store.st.files) if (space.equals(n.space) && "1".equals(n.zone) && inCategory(n, "PIC")) out.add(n);
        return out;
    }

    Map<String, Object> timeline(Req r) {
        TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
        for (Node n : pictures(r)) days.add(day(n));
        List<Map<String, Object>> data = new ArrayList<>();
        for (String day : days) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("tag", day);
            d.put("express", day.replace("-", ""));
            data.add(d);
        }
        Map<String, Object> m = ok();
        m.put("data", data);
        return m;
    }

    Map<String, Object> timeImage(Req r) {
        String express = r.get("express", "");
        List<Node> out = new ArrayList<>();
        for (Node n : pictures(r)) if (day(n).replace("-", "").equals(express)) out.add(n);
        return list(r, out, "data");
    }

    // ------------------------------------------------------------------ transfers

    Map<String, Object> verify(Req r, boolean share) {
        String name = r.get("f_name", "").trim();
        String pid = r.get("f_pid", "1");
        long size = Store.num(r.get("f_size"));
        String md5 = r.get("f_md5", "").trim().toLowerCase();
        try {
            checkName(name);
        } catch (Reply e) {
            throw new Reply(2, e.info);
        }
        String zone = share ? "2" : "1";
        if (share && "1".equals(pid)) throw new Reply(7, "cannot upload to the shared root");
        String[] t;
        try {
            t = target(r, pid, zone, "space_id");
        } catch (Reply e) {
            throw new Reply(7, e.info);
        }
        if (nameTaken(pid, t[0], t[1], name, null)) throw new Reply(5, "file exists");
        checkRoom(t[0], size);
        if (!md5.isEmpty() && store.blob(md5).isFile() && store.blob(md5).length() == size) {
            Node n = newNode(r.user, t[0], pid, name, false, t[1]);
            n.size = size;
            n.md5 = md5;
            store.save();
            log("instant upload " + name + " -> " + n.id);
            Map<String, Object> m = ok();
            m.put("f_id", n.id);
            return m;
        }
        Upload u = new Upload();
        u.sName = UUID.randomUUID().toString().replace("-", "");
        u.user = r.user.id;
        u.space = t[0];
        u.zone = t[1];
        u.pid = pid;
        u.name = name;
        u.size = size;
        u.md5 = md5;
        u.file = new File(new File(dir, "uploads"), u.sName);
        synchronized (uploads) {
            uploads.put(u.sName, u);
        }
        Map<String, Object> m = ok();
        m.put("s_name", u.sName);
        return m;
    }

    Upload session(Req r, String sName) {
        User u;
        synchronized (store) {
            u = auth(r, false);
        }
        Upload up;
        synchronized (uploads) {
            up = uploads.get(sName);
        }
        if (up == null || !up.user.equals(u.id)) throw new Reply(1, "no such upload session");
        return up;
    }

    /** PUT /fm/upload/new: writes the body at the Range start of the session's file. */
    void putChunk(Req r) throws IOException {
        Upload up = session(r, r.header("s_name"));
        long start = 0;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String s = range.substring(6);
            int dash = s.indexOf('-');
            start = Store.num(dash < 0 ? s : s.substring(0, dash));
        }
        byte[] body = r.ex.getRequestBody().readAllBytes();
        synchronized (up) {
            try (RandomAccessFile f = new RandomAccessFile(up.file, "rw")) {
                f.seek(start);
                f.write(body);
            }
        }
        json(r.ex, ok());
    }

    Map<String, Object> commit(Req r) throws IOException {
        Upload up = session(r, r.get("s_name", ""));
        synchronized (up) {
            if (!up.file.isFile() && up.size > 0) throw new Reply(1, "nothing uploaded");
            if (!up.file.isFile()) up.file.createNewFile();
            if (up.file.length() != up.size) throw new Reply(1, "size differs: " + up.file.length() + " of " + up.size);
            String md5 = md5(up.file);
            String want = r.get("f_md5", up.md5);
            if (want != null && !want.isEmpty() && !want.equalsIgnoreCase(md5)) throw new Reply(1, "md5 differs");
            File blob = store.blob(md5);
            if (blob.isFile()) {
                up.file.delete();
            } else {
                Files.move(up.file.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (uploads) {
                uploads.remove(up.sName);
            }
            synchronized (store) {
                User u = store.user(up.user);
                Node p = store.node(up.pid);
                if (!"1".equals(up.pid) && p == null) {
                    store.dropBlobIfUnused(md5);
                    throw new Reply(7, "target folder is gone");
                }
                Node n = newNode(u, up.space, up.pid, freeName(up.pid, up.space, up.zone, up.name, null), false, up.zone);
                n.size = up.size;
                n.md5 = md5;
                store.save();
                log("uploaded " + n.name + " (" + n.size + " bytes) -> " + n.id);
                Map<String, Object> m = ok();
                m.put("fid", n.id);
                return m;
            }
        }
    }

    static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : d.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** GET /fm/download/?f_id&f_skip and /fm/download/preview/?target=<Base64 f_id>. */
    void download(Req r, boolean preview) throws IOException {
        Node n;
        File blob;
        try {
            synchronized (store) {
                User u = auth(r, false);
                String fid = r.get("f_id", "");
                if (preview) {
                    String t = r.get("target", "").trim();
                    try {
                        fid = new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8).trim();
                    } catch (IllegalArgumentException e) {
                        fid = "";
                    }
                }
                n = visible(u, fid);
                blob = n == null || n.dir || n.md5 == null ? null : store.blob(n.md5);
            }
        } catch (Reply e) {
            send(r.ex, 401, "text/plain", new byte[0]);
            return;
        }
        if (blob == null || !blob.isFile()) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        long skip = Math.max(0, Math.min(Store.num(r.get("f_skip", "0")), blob.length()));
        sendFile(r.ex, blob, skip, "application/octet-stream");
    }

    static void sendFile(HttpExchange ex, File f, long skip, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        long len = f.length() - skip;
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        if (len == 0) return;
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream o = ex.getResponseBody()) {
            in.skipNBytes(skip);
            in.transferTo(o);
        }
    }

    /** Thumbnails: /thumb/s/<md5>.jpg (small) and /thumb/m/<md5>.jpg (medium), made on first use. */
    void thumb(Req r) throws IOException {
        String[] parts = r.path.split("/");
        if (parts.length != 4) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        String kind = parts[2];
        String md5 = parts[3].replace(".jpg", "");
        if (!md5.matches("[0-9a-f]{32}") || !(kind.equals("s") || kind.equals("m"))) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        File blob = store.blob(md5);
        if (!blob.isFile()) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        File t = new File(new File(dir, "thumbs"), md5 + "-" + kind + ".jpg");
        synchronized (this) {
            if (!t.isFile()) Thumbs.make(blob, t, kind.equals("s") ? 200 : 800);
        }
        sendFile(r.ex, t.isFile() ? t : blob, 0, "image/jpeg");
    }

    // ------------------------------------------------------------------ shares

    Map<String, Object> shareOpen(Req r) {
        String fid = r.get("f_id", "1");
        if ("1".equals(fid)) return list(r, shareRoots(r.user, r.get("shareType", "O")), "files");
        Node f = visible(r.user, fid);
        if (f == null || !f.dir || !"2".equals(f.zone)) throw new Reply(2, "no such shared folder");
        return list(r, store.children(f.id, null, null), "files");
    }

    Map<String, Object> shareCutpaste(Req r) {
        String dst = r.get("f_pid", "1");
        if ("1".equals(dst)) throw new Reply(5, "the shared root cannot take files");
        List<Node> list = nodes(r, "f_ids[]", 2);
        Node d = visible(r.user, dst);
        if (d == null || !"2".equals(d.zone)) throw new Reply(2, "no such folder");
        if (!d.dir) throw new Reply(3, "target is not a folder");
        Node dRoot = store.shareRoot(d);
        boolean same = true;
        for (Node n : list) {
            if (!"2".equals(n.zone)) throw new Reply(8, "not a shared file");
            if ("1".equals(n.pid)) throw new Reply(1, "a shared folder cannot be moved");
            if (!r.user.id.equals(n.owner)) throw new Reply(8, "not your file");
            if (store.shareRoot(n) != dRoot) throw new Reply(10, "target outside the share");
            if (d == n || store.isInside(d, n)) throw new Reply(9, "target inside source");
            if (!n.pid.equals(dst)) same = false;
        }
        if (same) throw new Reply(7, "target is the source folder");
        move(list, dst, d.space, "2");
        return ok();
    }

    Map<String, Object> autoShare(Req r) {
        String flag = "1".equals(r.get("isAutoShare")) ? "1" : "0";
        for (String id : r.all("f_ids[]")) {
            Node n = visible(r.user, id);
            if (n != null && "2".equals(n.zone) && "1".equals(n.pid)) n.autoShare = flag;
        }
        store.save();
        return ok();
    }

    /** Accepts (add) or declines (remove) the invitation message from friend_id for f_id. */
    Map<String, Object> invitation(Req r, boolean accept) {
        String friend = r.get("friend_id", "");
        String fid = r.get("f_id", "");
        Msg found = null;
        for (Msg m : store.st.messages) {
            if (r.user.id.equals(m.to) && "1".equals(m.sort) && fid.equals(m.file) && friend.equals(m.sender)) found = m;
        }
        if (found == null) throw new Reply(2, "no such invitation");
        Node share = store.node(fid);
        if (accept) {
            if (share == null || !"2".equals(share.zone)) throw new Reply(3, "the shared folder is gone");
            if (!share.members.contains(r.user.id)) share.members.add(r.user.id);
            found.accept = "1";
        } else {
            if (share != null) share.members.remove(r.user.id);
            found.accept = "-1";
        }
        store.save();
        return ok();
    }

    Map<String, Object> familyLists(Req r) {
        List<Map<String, Object>> spaces = new ArrayList<>();
        for (Space s : store.st.spaces) {
            if (!"family".equals(s.type) || !s.members.contains(r.user.id)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("space_id", s.id);
            m.put("space_comment", s.name);
            m.put("occupation_size", size(store.used(s.id)));
            m.put("total_size", size(s.total));
            spaces.add(m);
        }
        Map<String, Object> m = ok();
        m.put("spaces", spaces);
        return m;
    }

    // ------------------------------------------------------------------ links and mail

    Link newLink(Req r, String pwd) {
        List<String> ids = r.all("f_ids[]");
        if (ids.isEmpty()) throw new Reply(2, "没有选择文件");
        for (String id : ids) {
            if (visible(r.user, id) == null) throw new Reply(2, "文件不存在");
        }
        Link l = new Link();
        do {
            l.code = Long.toString(Math.abs(random.nextLong()), 36);
        } while (findLink(l.code) != null);
        l.files.addAll(ids);
        l.pwd = pwd;
        store.st.links.add(l);
        return l;
    }

    Link findLink(String code) {
        for (Link l : store.st.links) if (l.code.equals(code)) return l;
        return null;
    }

    String linkUrl(Req r, Link l) {
        return "http://" + r.header("Host") + CTX + "/l/" + l.code;
    }

    Map<String, Object> releasePub(Req r) {
        Link l = newLink(r, "");
        store.save();
        Map<String, Object> m = ok();
        m.put("l_url", linkUrl(r, l));
        return m;
    }

    Map<String, Object> releaseEmail(Req r) throws IOException {
        List<String> to = new ArrayList<>();
        for (String s : r.all("receiver[]")) if (!s.trim().isEmpty()) to.add(s.trim());
        if (to.isEmpty()) throw new Reply(3, "请输入收件人地址");
        for (String s : to) if (!isMail(s)) throw new Reply(4, "收件人地址不正确: " + s);
        String pwd = r.get("l_pwd", "");
        Link l;
        try {
            l = newLink(r, pwd);
        } catch (Reply e) {
            throw new Reply(5, e.info);
        }
        store.save();
        StringBuilder names = new StringBuilder();
        for (String id : l.files) names.append(names.length() > 0 ? ", " : "").append(store.node(id).name);
        String when = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File out = new File(new File(dir, "outbox"), when + "-" + l.code + ".eml");
        String mail = "From: " + r.user.name + "\r\n"
                + "To: " + String.join(", ", to) + "\r\n"
                + "Date: " + Store.now() + "\r\n"
                + "Subject: " + r.user.nickname + " shared " + names + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + r.user.name + " shared: " + names + "\r\n"
                + "Link: " + linkUrl(r, l) + "\r\n"
                + (pwd.isEmpty() ? "" : "Password: " + pwd + "\r\n");
        Files.write(out.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        log("mail for " + to + " written to " + out.getName());
        return ok();
    }

    /**
     * GET /l/<code>[/<f_id>][?pwd=]: the link's one file (or the one f_id names) as its bytes and
     * name; several as plain lines "name TAB address". A link sent by mail needs its password.
     */
    void openLink(Req r) throws IOException {
        String[] parts = r.path.split("/");
        Link l;
        List<Node> files = new ArrayList<>();
        synchronized (store) {
            l = findLink(parts.length > 2 ? parts[2] : "");
            if (l != null) for (String id : l.files) {
                if (store.node(id) != null && (parts.length < 4 || id.equals(parts[3]))) files.add(store.node(id));
            }
        }
        String pwd = l == null || l.pwd == null ? "" : l.pwd;
        if (files.isEmpty() || !pwd.isEmpty() && !pwd.equals(r.get("pwd"))) {
            send(r.ex, files.isEmpty() ? 404 : 403, "text/plain", new byte[0]);
            return;
        }
        if (files.size() == 1) {
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                    + java.net.URLEncoder.encode(files.get(0).name, StandardCharsets.UTF_8).replace("+", "%20"));
            sendFile(r.ex, store.blob(files.get(0).md5), 0, "application/octet-stream");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (Node n : files) {
            list.append(n.name).append('\t').append(linkUrl(r, l)).append('/').append(n.id)
                    .append(pwd.isEmpty() ? "" : "?pwd=" + java.net.URLEncoder.encode(pwd, StandardCharsets.UTF_8)).append('\n');
        }
        send(r.ex, 200, "text/plain; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    Map<String, Object> template(Req r) throws IOException {
        Map<String, Object> m = ok();
        m.put("msg_template", new String(Files.readAllBytes(new File(dir, "msg_template.txt").toPath()),
                StandardCharsets.UTF_8).trim());
        return m;
    }

    // ------------------------------------------------------------------ messages, feedback

    Map<String, Object> msgs(Req r) {
        List<Msg> mine = new ArrayList<>();
        for (Msg m : store.st.messages) if (r.user.id.equals(m.to)) mine.add(m);
        mine.sort(Comparator.comparing((Msg m) -> m.time).thenComparingLong(m -> Store.num(m.id)).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Msg m : page(r, mine)) {
            User from = store.user(m.sender);
            Node file = store.node(m.file);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("msg_sort", m.sort);
            e.put("is_accept", m.accept);
            e.put("msg_sendtime", m.time);
            e.put("msg_sender_id", m.sender == null ? "" : m.sender);
            e.put("msg_sender_name", from == null ? "" : from.name);
            e.put("file_id", m.file == null ? "" : m.file);
            e.put("file_name", file == null ? "" : file.name);
            e.put("msg_content", m.text == null ? "" : m.text);
            out.add(e);
        }
        Map<String, Object> res = ok();
        res.put("total", mine.size());
        res.put("msgs", out);
        return res;
    }

    Map<String, Object> advice(Req r) {
        String text = r.get("advice", "").trim();
        if (text.isEmpty()) throw new Reply(1, "empty advice");
        Store.Feedback f = new Store.Feedback();
        f.user = r.user.id;
        f.text = text;
        f.time = Store.now();
        store.st.feedback.add(f);
        store.save();
        return ok();
    }

    // ------------------------------------------------------------------ version and update

    void version(Req r) throws IOException {
        File apk = new File(dir, "update/app.apk");
        File ver = new File(dir, "update/version.txt");
        if (!apk.isFile() || !ver.isFile()) {
            send(r.ex, 404, "text/plain; charset=UTF-8", "no update package\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] v = new String(Files.readAllBytes(ver.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", v[0]);
        m.put("md5", md5(apk));
        m.put("size", String.valueOf(apk.length()));
        m.put("upcode", v.length > 1 ? v[1] : "0");
        json(r.ex, m);
    }

    void apk(Req r) throws IOException {
        File apk = new File(dir, "update/app.apk");
        if (!apk.isFile()) {
            send(r.ex, 404, "text/plain", new byte[0]);
            return;
        }
        sendFile(r.ex, apk, 0, "application/vnd.android.package-archive");
    }
}
