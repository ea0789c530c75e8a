package com.ibm.tivoli.namereconciliation.common;

import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.guid.GuidFormatException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the name reconciliation service's utilities: name-based GUIDs.
 */
public class NrsUtilities {

    /**
     * The same GUID for the same type and name, always: the MD5 digest of "type:name".
     */
    public static Guid getGuid(int type, String name) throws NrsApiException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((type + ":" + name).getBytes(StandardCharsets.UTF_8));
            return new Guid(digest);
        } catch (NoSuchAlgorithmException | GuidFormatException e) {
            throw new NrsApiException(1001, "cannot derive a GUID: " + e);
        }
    }
}
