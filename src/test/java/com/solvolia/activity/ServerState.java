package com.solvolia.activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;

import ndsserver.NdsServer;
import ndsserver.Store;

import org.junit.rules.TemporaryFolder;

/**
 * The server replacement of one test, as a rule: started on a new data folder (getRoot()) before
 * the test, stopped after it. What only another person could do (a second user, a folder shared
 * with an invitation, family spaces, system messages) is set up with edit: it stops the server,
 * lets the caller change the stored state and starts it again on the same data folder.
 */
public class ServerState extends TemporaryFolder {
	public interface Edit {
		void apply(Store.State st) throws Exception;
	}

	private final String initial;
	private NdsServer server;

	public ServerState() {
		this(null);
	}

	/** A server whose state file starts as the given JSON. */
	public ServerState(String state) {
		initial = state;
	}

	@Override
	protected void before() throws Throwable {
		super.before();
		if (initial != null) {
			Files.write(new File(getRoot(), "state.json").toPath(), initial.getBytes(StandardCharsets.UTF_8));
		}
		start();
	}

	@Override
	protected void after() {
		stop();
		super.after();
	}

	private void start() throws IOException {
		server = AppLauncher.startServer(getRoot());
		if (server == null) {
			throw new IllegalStateException("port " + AppLauncher.PORT + " taken");
		}
	}

	/** Stops the server: it can no longer be reached. */
	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public void edit(Edit edit) throws Exception {
		stop();
		Store.State st = state();
		edit.apply(st);
		Files.write(new File(getRoot(), "state.json").toPath(), new Gson().toJson(st).getBytes(StandardCharsets.UTF_8));
		start();
	}

	/** The state the server last stored. */
	public Store.State state() throws IOException {
		return new Gson().fromJson(new String(Files.readAllBytes(new File(getRoot(), "state.json").toPath()),
				StandardCharsets.UTF_8), Store.State.class);
	}

	/** The stored file or folder of that id, or null. */
	public Store.Node node(String id) throws IOException {
		for (Store.Node n : state().files) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	public static Store.User user(String id, String name, String space) {
		Store.User u = new Store.User();
		u.id = id;
		u.name = name;
		u.password = "secret1";
		u.space = space;
		return u;
	}

	public static Store.Space space(String id, String type, String name, String owner) {
		Store.Space s = new Store.Space();
		s.id = id;
		s.type = type;
		s.name = name;
		s.owner = owner;
		return s;
	}

	/** A folder shared by owner: zone "2" at the root of the shares. */
	public static Store.Node sharedFolder(String id, String space, String name, String owner) {
		Store.Node n = new Store.Node();
		n.id = id;
		n.space = space;
		n.pid = "1";
		n.name = name;
		n.dir = true;
		n.owner = owner;
		n.zone = "2";
		return n;
	}

	public static Store.Msg msg(String id, String to, String sort, String sender, String file, String text,
			String time) {
		Store.Msg m = new Store.Msg();
		m.id = id;
		m.to = to;
		m.sort = sort;
		m.sender = sender;
		m.file = file;
		m.text = text;
		m.time = time;
		return m;
	}
}
