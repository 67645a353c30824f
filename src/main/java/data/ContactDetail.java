/*
 * Contact profile passed as a Serializable extra when callNumber starts the calling screen; every
 * field is public except note.
 */
package data;

import java.io.Serializable;

public final class ContactDetail implements Serializable {

    public String avatar;
    public String phoneNumber;
    public String employeeId;
    public String birthday;
    public String emailAddress;
    public String address;
    public String numberRegistered;
    public String ipPhone;
    public String userName;
    public String department;
    public String lastAccess;
    public long timeNow;

    private String note;
    public String companyName;

    /**
     * Every field starts null except timeNow, which starts at 0; these are the same values Java
     * would give by default.
     */
    public ContactDetail() {
        avatar = null;
        phoneNumber = null;
        employeeId = null;
        department = null;
        birthday = null;
        address = null;
        numberRegistered = null;
        ipPhone = null;
        userName = null;
        emailAddress = null;
        note = null;
        companyName = null;
        lastAccess=null;
        timeNow = 0;
    }


}
