package com.ibm.tivoli.namereconciliation.api;

import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.util.Date;

/**
 * Stand-in for the name reconciliation service's duplicate record: an alias flagged as a
 * possible duplicate, because its source already had an alias on the same master.
 */
public class NrsDuplicateInfo {

    private final Guid aliasGuid;
    private final Guid masterGuid;
    private final String classType;
    private final Date date;

    public NrsDuplicateInfo(Guid aliasGuid, Guid masterGuid, String classType, Date date) {
        this.aliasGuid = aliasGuid;
        this.masterGuid = masterGuid;
        this.classType = classType;
        this.date = date;
    }

    public Guid getAliasGuid() {
        return aliasGuid;
    }

    public Guid getMasterGuid() {
        return masterGuid;
    }

    public String getClassType() {
        return classType;
    }

    /** When the alias was flagged. */
    public Date getDate() {
        return date;
    }
}
