package org.appp.messenger;

import java.security.SecureRandom;

/**
 * Shared helpers of background jobs.
 */
public class Utilities {

    public static final SecureRandom random = new SecureRandom();
}
