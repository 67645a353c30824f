/*
 * Phone and password pair that CallUtils stores in shared preferences under ID_KEY and
 * PASSWORD_KEY and reads back.
 */
package data;

public final class Account {
    public static String ID_KEY = "id";
    public static String PASSWORD_KEY = "pass";

    public String phone;
    public String password;

    public Account() {
        this.phone = "";
        this.password = "";
    }

    public Account(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }
}
