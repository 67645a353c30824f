/*
 * Validates local phone numbers and parses comma-separated integer lists.
 */
package util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class PhoneNumbers {

    /**
     * Accepts only digits, 10 or 11 long, starting with 0: "0912345678" passes, "912345678" fails
     * on length.
     */
    public static final boolean isValidPhoneNumber(CharSequence phoneNumber) {

        if (TextUtils.isEmpty(phoneNumber))
            return false;

        if (!phoneNumber.toString().matches("^[0-9]+$"))
            return false;

        if (phoneNumber.length() < 10)
            return false;

        if (phoneNumber.length() > 11)
            return false;

        if (phoneNumber.charAt(0) != '0')
            return false;

        return true;
    }

    /**
     * Entries are trimmed and non-numbers dropped: " 1, x,3" gives [1, 3], and an empty string
     * gives an empty list.
     */
    public static ArrayList<Integer> parseIntList(String str) {
        ArrayList<String> strList = new ArrayList<>(Arrays.asList(str.split(",")));
        ArrayList<Integer> intList = new ArrayList<>();
        for (String string : strList) {
            try {
                Integer intElement = Integer.parseInt(string.trim());
                intList.add(intElement);
            } catch (NumberFormatException nfe) {

            }
        }
        return intList;
    }
}
