/*
 * Produces random hex strings from one shared SecureRandom, two characters per requested byte.
 */
package nl.garririo.backplanepublic.common.utils;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;

public class Generator {
    private final static Random secureRandom = new SecureRandom();

    public static String generateSecureRandomString(int size) {
        byte[] buf = new byte[size];
        secureRandom.nextBytes(buf);
        return Hex.encodeHexString(buf);
    }
}
