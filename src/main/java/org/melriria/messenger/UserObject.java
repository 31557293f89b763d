/*
 * Returns a user's username, or null when no user is given.
 */
package org.melriria.messenger;

import org.melriria.tgnet.TLRPC;

/** Questions about a user. */
public class UserObject {

    public static String getPublicUsername(TLRPC.User user) {
        return user == null ? null : user.username;
    }
}
