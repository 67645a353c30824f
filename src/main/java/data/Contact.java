package data;

/**
 * A group member: the subscriber's email and registered number.
 */
public final class Contact {
    public String email;
    public String numberRegister;
    public boolean selected;
}
