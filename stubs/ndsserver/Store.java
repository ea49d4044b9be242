package ndsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's whole state, kept in memory and written to <data>/state.json after every change.
 * Callers hold the Store's monitor (synchronized (store)) while they read or change it.
 * The file format is described at the top of NdsServer.
 */
public class Store {

    public static class User {
        public String id;
        public String name;       // login name: e-mail or mobile number
        public String pwd;        // Base64 of the password, as the client sends it
        public String password;   // plain password (hand-written states only; turned into pwd on load)
        public String token;
        public String nickname;
        public String mail;       // bound mailbox ("" when none)
        public String space;      // own space id (space_id at login)
        public String family;     // current family space id (home_id at login)
    }

    public static class Space {
        public String id;
        public String type;       // "home" (own space) or "family"
        public String name;
        public String owner;
        public List<String> members = new ArrayList<>();
        public long total;        // quota in bytes
    }

    /** A file or folder. Folder "1" is the root of every space and is not stored. */
    public static class Node {
        public String id;
        public String space;
        public String pid;
        public String name;
        public boolean dir;
        public long size;
        public String md5;
        public String owner;
        public String created;    // yyyy-MM-dd HH:mm:ss
        public String modified;
        public String zone;       // "1" space file, "2" file of a shared folder (pid "1" = the shared folder)
        public String autoShare;  // "0"/"1", shared folders only
        public List<String> members = new ArrayList<>(); // shared folders: users who accepted
    }

    public static class Msg {
        public String id;
        public String to;
        public String sort;       // "1" share invitation, "0" system message
        public String accept;     // invitations: "0" open, "1" accepted, "-1" declined
        public String time;
        public String sender;
        public String file;       // shared folder id for invitations
        public String text;
    }

    public static class Link {
        public String code;
        public List<String> files = new ArrayList<>();
        public String pwd;
    }

    public static class Feedback {
        public String user;
        public String text;
        public String time;
    }

    public static class State {
        public List<User> users = new ArrayList<>();
        public List<Space> spaces = new ArrayList<>();
        public List<Node> files = new ArrayList<>();
        public List<Msg> messages = new ArrayList<>();
        public List<Link> links = new ArrayList<>();
        public List<Feedback> feedback = new ArrayList<>();
        public Map<String, String> phoneCodes = new LinkedHashMap<>();
        public long nextId;
    }

    static final long DEFAULT_QUOTA = 10L * 1024 * 1024 * 1024;

    final File dir;
    final File stateFile;
    final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    State st;
    // lookups rebuilt on load, kept in step by the helpers below
    private final Map<String, Node> byId = new HashMap<>();

    Store(File dir) throws IOException {
        this.dir = dir;
        this.stateFile = new File(dir, "state.json");
        for (String sub : new String[] {"blobs", "uploads", "thumbs", "outbox", "update"}) {
            new File(dir, sub).mkdirs();
        }
        load();
    }

    private void load() throws IOException {
        if (stateFile.isFile()) {
            try (Reader r = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
                st = gson.fromJson(r, State.class);
            }
        }
        if (st == null) st = new State();
        long max = 100;
        String now = now();
        for (User u : st.users) {
            max = Math.max(max, num(u.id));
            if (u.pwd == null && u.password != null) {
                u.pwd = Base64.getEncoder().encodeToString(u.password.getBytes(StandardCharsets.UTF_8));
            }
            u.password = null;
            if (u.token == null || u.token.isEmpty()) u.token = newToken();
            if (u.mail == null) u.mail = u.name != null && u.name.contains("@") ? u.name : "";
            if (u.nickname == null) u.nickname = nickOf(u.name);
        }
        for (Space s : st.spaces) {
            max = Math.max(max, num(s.id));
            if (s.owner != null && !s.members.contains(s.owner)) s.members.add(0, s.owner);
            if (s.total <= 0) s.total = DEFAULT_QUOTA;
            if (s.type == null) s.type = "family";
            if (s.name == null) s.name = "";
        }
        for (Node n : st.files) {
            max = Math.max(max, num(n.id));
            if (n.pid == null) n.pid = "1";
            if (n.zone == null) n.zone = "1";
            if (n.created == null) n.created = now;
            if (n.modified == null) n.modified = n.created;
            if (n.autoShare == null) n.autoShare = "0";
            byId.put(n.id, n);
        }
        for (Msg m : st.messages) {
            max = Math.max(max, num(m.id));
            if (m.sort == null) m.sort = "0";
            if (m.accept == null) m.accept = "0";
            if (m.time == null) m.time = now;
        }
        st.nextId = Math.max(st.nextId, max + 1);
        // users get their own space and a family space when the state names none
        for (User u : st.users) {
            if (u.space == null || space(u.space) == null) u.space = newSpace("home", "我的空间", u.id).id;
            if (u.family == null || space(u.family) == null) {
                Space f = familyOf(u.id);
                u.family = (f != null ? f : newSpace("family", "家庭空间", u.id)).id;
            }
        }
        save();
    }

    static long num(String id) {
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            return 0;
        }
    }

    static String nickOf(String name) {
        if (name == null) return "";
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : name;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    String nextId() {
        return String.valueOf(st.nextId++);
    }

    /** Writes state.json through a temporary file, so a crash never leaves half a file. */
    void save() {
        File tmp = new File(dir, "state.json.tmp");
        try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(st, w);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- users and spaces ----

    User userByName(String name) {
        for (User u : st.users) if (u.name != null && u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    User user(String id) {
        for (User u : st.users) if (u.id.equals(id)) return u;
        return null;
    }

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : st.users) if (token.equals(u.token)) return u;
        return null;
    }

    Space space(String id) {
        if (id == null) return null;
        for (Space s : st.spaces) if (s.id.equals(id)) return s;
        return null;
    }

    Space familyOf(String uid) {
        for (Space s : st.spaces) if ("family".equals(s.type) && s.members.contains(uid)) return s;
        return null;
    }

    Space newSpace(String type, String name, String owner) {
        Space s = new Space();
        s.id = nextId();
        s.type = type;
        s.name = name;
        s.owner = owner;
        s.members.add(owner);
        s.total = DEFAULT_QUOTA;
        st.spaces.add(s);
        return s;
    }

    User newUser(String name, String pwd) {
        User u = new User();
        u.id = nextId();
        u.name = name;
        u.pwd = pwd;
        u.token = newToken();
        u.nickname = nickOf(name);
        u.mail = name.contains("@") ? name : "";
        st.users.add(u);
        u.space = newSpace("home", "我的空间", u.id).id;
        u.family = newSpace("family", "家庭空间", u.id).id;
        return u;
    }

    long used(String spaceId) {
        long sum = 0;
        for (Node n : st.files) if (spaceId.equals(n.space) && !n.dir) sum += n.size;
        return sum;
    }

    // ---- files ----

    Node node(String id) {
        return id == null ? null : byId.get(id);
    }

    void add(Node n) {
        st.files.add(n);
        byId.put(n.id, n);
    }

    /** Children of a folder; for "1" the root entries of the given space and zone. */
    List<Node> children(String pid, String space, String zone) {
        List<Node> out = new ArrayList<>();
        for (Node n : st.files) {
            if (!n.pid.equals(pid)) continue;
            if ("1".equals(pid) && (!n.zone.equals(zone) || (space != null && !space.equals(n.space)))) continue;
            out.add(n);
        }
        return out;
    }

    /** The node and everything below it. */
    List<Node> subtree(Node top) {
        List<Node> out = new ArrayList<>();
        out.add(top);
        for (int i = 0; i < out.size(); i++) {
            Node cur = out.get(i);
            if (!cur.dir) continue;
            for (Node n : st.files) if (n.pid.equals(cur.id) && !"1".equals(n.pid)) out.add(n);
        }
        return out;
    }

    /** Ancestors from the top down, not counting root "1" nor the node itself. */
    List<Node> ancestors(Node n) {
        List<Node> out = new ArrayList<>();
        Node cur = node(n.pid);
        while (cur != null && out.size() < 1000) {
            out.add(0, cur);
            cur = node(cur.pid);
        }
        return out;
    }

    boolean isInside(Node n, Node folder) {
        for (Node a : ancestors(n)) if (a == folder) return true;
        return false;
    }

    /** The shared folder a zone "2" node belongs to (itself for the shared folder). */
    Node shareRoot(Node n) {
        if (!"2".equals(n.zone)) return null;
        List<Node> anc = ancestors(n);
        return anc.isEmpty() ? n : anc.get(0);
    }

    void remove(Node top) {
        List<Node> gone = subtree(top);
        st.files.removeAll(gone);
        for (Node n : gone) {
            byId.remove(n.id);
            if (n.md5 != null && !n.dir) dropBlobIfUnused(n.md5);
        }
    }

    void dropBlobIfUnused(String md5) {
        for (Node n : st.files) if (md5.equals(n.md5)) return;
        new File(new File(dir, "blobs"), md5).delete();
        new File(new File(dir, "thumbs"), md5 + "-s.jpg").delete();
        new File(new File(dir, "thumbs"), md5 + "-m.jpg").delete();
    }

    File blob(String md5) {
        return new File(new File(dir, "blobs"), md5);
    }
}
