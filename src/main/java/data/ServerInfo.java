/*
 * Mutable record for one group: id, name, registration date, members and a selection flag.
 */
package data;

public final class ServerInfo {
    public boolean selected;
    public String groupName;
    public int groupId;
    public String dateRegister;
    public String listMembers;
    public String numberMembers;
}
