/*
 * Keeps the current forum's Server in a private preferences file. The constructor fills the Server
 * from the stored keys, and callers change the returned Server's fields in place. updateServer
 * then writes all ten fields back. Until it runs, edits live only in memory, and a new Session on
 * the same file reads the old values.
 */
package com.pelvivia.fiendcore;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
    private SharedPreferences prefs;
    private Server server = new Server();

    public Session(Context context) {
        prefs = context.getSharedPreferences("forum_prefs", Context.MODE_PRIVATE);

        // A key that was never stored falls back to a string resource for address, tagline, chat
        // id, chat forum and chat thread, and to "0" for the rest. A fresh install therefore
        // starts at the resource address with name, colour, icon, user and avatar all "0".
        server.serverAddress = prefs.getString("serverAddress", context.getString(R.string.server_address));
        server.serverName = prefs.getString("serverName", "0");
        server.serverTagline = prefs.getString("serverTagline", context.getString(R.string.server_tagline));
        server.serverColor = prefs.getString("serverColor", "0");
        server.serverIcon = prefs.getString("serverIcon", "0");
        server.serverUserName = prefs.getString("serverUserName", "0");
        server.serverAvatar = prefs.getString("serverAvatar", "0");
        server.ffChatId = prefs.getString("ffChatId", context.getString(R.string.ff_chat_id));
        server.chatForum = prefs.getString("chatForum", context.getString(R.string.chat_forum));
        server.chatThread = prefs.getString("chatThread", context.getString(R.string.chat_thread));
    }

    public Server getServer() {
        return server;
    }

    public void updateServer() {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString("serverAddress", server.serverAddress);
        spe.putString("serverName", server.serverName);
        spe.putString("serverTagline", server.serverTagline);
        spe.putString("serverColor", server.serverColor);
        spe.putString("serverIcon", server.serverIcon);
        spe.putString("serverUserName", server.serverUserName);
        spe.putString("serverAvatar", server.serverAvatar);
        spe.putString("ffChatId", server.ffChatId);
        spe.putString("chatForum", server.chatForum);
        spe.putString("chatThread", server.chatThread);
        // apply() updates the shared in-memory preferences at once and writes the file afterwards,
        // so a Session built right after this reads the new values.
        spe.apply();
    }
}
