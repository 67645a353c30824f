package data;

public final class ServerInfo {
    public boolean secure;
    public String host;
    public int port;
    public String username;
    public String token;
    public String protocol;
}
