package com.solvolia.activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;

import ndsserver.NdsServer;
import ndsserver.Store;

/**
 * Sets up, in the server replacement's state file, what only another person could do (a second
 * user, a folder shared with an invitation, family spaces, system messages): stops the server,
 * lets the caller change the stored state and starts it again on the same data folder.
 */
public final class ServerState {
	public interface Edit {
		void apply(Store.State st);
	}



	public static NdsServer edit(NdsServer server, File data, Edit edit) throws IOException {
		if (server != null) {
			server.stop();
		}
		File f = new File(data, "state.json");
		Gson gson = new Gson();
		Store.State st = gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
				Store.State.class);
		edit.apply(st);
		Files.write(f.toPath(), gson.toJson(st).getBytes(StandardCharsets.UTF_8));
		return NdsServer.start(AppLauncher.PORT, data);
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
