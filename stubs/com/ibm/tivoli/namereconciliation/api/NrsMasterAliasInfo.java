package com.ibm.tivoli.namereconciliation.api;

import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.util.HashMap;

/**
 * Stand-in for the name reconciliation service's names of one GUID: its master and, per alias,
 * a map with "Guid", "MSSGuid", "ClassType" and "UniversalSourceID".
 */
public class NrsMasterAliasInfo {

    private final Guid masterGuid;
    private final HashMap[] aliases;

    public NrsMasterAliasInfo(Guid masterGuid, HashMap[] aliases) {
        this.masterGuid = masterGuid;
        this.aliases = aliases;
    }

    /** Null when the GUID has no master. */
    public Guid getMasterGuid() {
        return masterGuid;
    }

    public HashMap[] getAliases() {
        return aliases;
    }
}
