/*
 * Holds one forum's settings as public strings, each starting at "0", which Session fills from
 * storage and writes back.
 */
package com.pelvivia.fiendcore;

public class Server {
    public String serverAddress = "0";
    public String serverName = "0";
    public String serverTagline = "0";
    public String serverColor = "0";
    public String serverIcon = "0";
    public String serverUserName = "0";
    public String serverAvatar = "0";
    public String ffChatId = "0";
    public String chatForum = "0";
    public String chatThread = "0";
}
