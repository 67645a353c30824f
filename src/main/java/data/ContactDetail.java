package data;

import java.io.Serializable;

public final class ContactDetail implements Serializable {

    public String imageUrl;
    public String displayName;
    public String jobTitle;
    public String email;
    public String homePhone;
    public String address;
    public String fax;
    public String department;
    public String gender;
    public String company;
    public String lastName;
    public long timestamp;

    private String note;
    public String birthday;

    public ContactDetail() {
        imageUrl = null;
        displayName = null;
        jobTitle = null;
        company = null;
        email = null;
        address = null;
        fax = null;
        department = null;
        gender = null;
        homePhone = null;
        note = null;
        birthday = null;
        lastName=null;
        timestamp = 0;
    }


}
