/*
 * Builds display names for users from trimmed first and last names.
 */
package org.melriria.messenger;

import org.melriria.tgnet.TLRPC;

/** Names of contacts. */
public class ContactsController {

    /**
     * A null user gives an empty string, and a user with no usable names falls back to the
     * username.
     */
    public static String formatName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = formatName(user.first_name, user.last_name);
        if (name.isEmpty() && user.username != null) {
            return user.username;
        }
        return name;
    }

    /** First and last name joined by a space, skipping the empty ones. */
    public static String formatName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        // Example: (" Ann ", null) gives "Ann", ("Ann", "Lee") gives "Ann Lee", and two empty
        // names give an empty string.
        if (first.isEmpty()) {
            return last;
        }
        if (last.isEmpty()) {
            return first;
        }
        return first + " " + last;
    }
}
