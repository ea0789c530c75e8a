package com.ibm.tivoli.namereconciliation.api;

import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the name reconciliation service's API: the members that DataIntegrationServices
 * calls. {@link NrsApiFactory} creates the one implementation, {@link NrsApiImpl}.
 */
public interface INrsApi {

    void init(Connection connection, String jdbcDriver, String databaseUrl, String userId, String userPassword)
            throws NrsApiException, NrsDatabaseException;

    Guid registerMSS(HashMap mss) throws NrsApiException, NrsDatabaseException;

    void updateMSS(HashMap mss) throws NrsApiException, NrsDatabaseException;

    void deleteMSS(Guid mssGuid) throws NrsApiException, NrsDatabaseException;

    HashMap[] getMSS(Date date) throws NrsApiException, NrsDatabaseException;

    Guid[] register(Guid mssGuid, HashMap[] entries) throws NrsApiException, NrsDatabaseException;

    Guid[] registerAbstractResources(String sourceName, Map<String, Object>[] entries) throws NrsApiException, NrsDatabaseException;

    Guid[] registerAbstractResources(Guid mssGuid, Map<String, Object>[] entries) throws NrsApiException, NrsDatabaseException;

    void update(Guid mssGuid, HashMap[] entries) throws NrsApiException, NrsDatabaseException;

    void delete(Guid mssGuid, Guid[] aliasGuids) throws NrsApiException, NrsDatabaseException;

    void removeStale(Guid mssGuid, Date date) throws NrsApiException, NrsDatabaseException;

    Guid[] getDeleted(String classType, Date date) throws NrsApiException, NrsDatabaseException;

    HashMap[] get(String mssName, HashMap searchMap, int formatType) throws NrsApiException, NrsDatabaseException;

    HashMap[] get(Guid mssGuid, HashMap searchMap, int formatType) throws NrsApiException, NrsDatabaseException;

    HashMap[][] get(String mssName, HashMap[] list, int formatType) throws NrsApiException, NrsDatabaseException;

    HashMap[][] get(Guid mssGuid, HashMap[] list, int formatType) throws NrsApiException, NrsDatabaseException;

    Guid getGuid(Guid mssGuid, String sourceToken) throws NrsDatabaseException;

    HashMap[] getManagedElements(String classType, Date date) throws NrsApiException, NrsDatabaseException;

    HashMap[] getSourceTokens(Guid mssGuid, Date date) throws NrsApiException, NrsDatabaseException;

    String getSourceToken(Guid mssGuid, Guid guid) throws NrsApiException, NrsDatabaseException;

    void convergeMasters(Guid firstGuid, Guid secondGuid) throws NrsApiException, NrsDatabaseException;

    boolean isMatch(String universalSourceId) throws NrsApiException, NrsDatabaseException;

    boolean isMatch(Guid firstGuid, Guid secondGuid) throws NrsApiException, NrsDatabaseException;

    Guid[] getAliases(Guid masterGuid) throws NrsApiException, NrsDatabaseException;

    Map<Guid, List<Guid>> getAliases(Guid[] masterGuids) throws NrsApiException, NrsDatabaseException;

    Guid[] getAliases(String universalSourceId) throws NrsApiException, NrsDatabaseException;

    Guid getMaster(Guid aliasGuid) throws NrsApiException, NrsDatabaseException;

    Guid getMaster(String universalSourceId) throws NrsApiException, NrsDatabaseException;

    Guid[] getMasterAndAliases(Guid guid) throws NrsApiException, NrsDatabaseException;

    Guid[] getMasterAndAliases(String universalSourceId) throws NrsApiException, NrsDatabaseException;

    NrsMasterAliasInfo[] getNames(Guid[] guids) throws NrsApiException, NrsDatabaseException;

    Map<Guid, Map<Guid, String>> getAllNames(Guid[] guids) throws NrsApiException, NrsDatabaseException;

    Map<Guid, Set<Guid>> getAllGuids(Guid[] guids) throws NrsApiException, NrsDatabaseException;

    NrsDuplicateInfo[] getDuplicates(String classType, Date date) throws NrsApiException, NrsDatabaseException;

    void deleteDuplicates(String classType, Date date) throws NrsApiException, NrsDatabaseException;

    int[] addRelationships(Guid mssGuid, HashMap[] relationships) throws NrsApiException, NrsDatabaseException;

    Guid[] registerRelationships(Guid mssGuid, HashMap[] relationships) throws NrsApiException, NrsDatabaseException;

    HashMap[] getRelationships(String relationshipType, String sourceClass, String targetClass, Date date)
            throws NrsApiException, NrsDatabaseException;

    void deleteRelationships(Guid mssGuid, HashMap filter) throws NrsApiException, NrsDatabaseException;

    void deleteRelationships(Guid mssGuid, HashMap[] relationships) throws NrsApiException, NrsDatabaseException;
}
