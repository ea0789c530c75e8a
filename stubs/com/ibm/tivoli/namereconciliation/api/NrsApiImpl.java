package com.ibm.tivoli.namereconciliation.api;

import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;
import com.ibm.tivoli.namereconciliation.common.NrsUtilities;
import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.guid.GuidFormatException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the outside name reconciliation service, written from its callers in this project.
 * All its data lives in the tables of nrs.sql (beside this file) on the connection that init hands
 * it; it never commits, closes or changes that connection: DataIntegrationServices owns the
 * transaction. The rules it keeps:
 * <ul>
 * <li>A source (MSS) is named by MSSName, else by Hostname/ManufacturerName/ProductName (with
 * /Subcomponent/SubcomponentInstanceName when set). Its GUID is name-based, so registering it again
 * answers the same GUID and refreshes its stored map and time. updateMSS replaces the stored map of
 * a known source; deleteMSS removes the source with its aliases and relationships; getMSS answers
 * the stored maps, each with Guid.
 * <li>An alias is one resource as one source registered it: one per entry, in order. A
 * NamingContext maps a role to the Guid of a registered resource, or to the Integer index of
 * another entry, which is registered first. The same source registering the same ClassType and
 * SourceToken again (with no token: the same naming key) gets the same alias back, its attributes
 * replaced and its time renewed. registerAbstractResources answers null for an entry with no
 * attributes.
 * <li>A master is the reconciled resource: aliases with the same naming key (ClassType, attribute
 * values, and the masters of the naming context) share one master, whichever source registered
 * them. convergeMasters(a, b) moves the aliases of b's master to a's master. A source's second
 * alias on a master that already has one of its aliases is flagged a possible duplicate.
 * <li>The universal source ID of an alias is its source's name, ':', its SourceToken.
 * <li>get answers the source's aliases that hold every entry of the search among their attributes,
 * Guid, ClassType and SourceToken; there is one format, so formatType is not read.
 * <li>A date selects the rows written at or after it, and null selects all; removeStale and
 * deleteDuplicates remove the rows older than the date. A null class type matches all classes.
 * <li>delete removes the source's given aliases with their attributes, flags and relationships,
 * and a master left without aliases; each removed alias and master is recorded for getDeleted.
 * <li>A relationship's GUID is name-based on its source, type and ends; both ends must be aliases.
 * addRelationships answers per entry 0 when stored, 1 for an unknown source end, 2 for an unknown
 * target end, 3 for both.
 * </ul>
 */
public class NrsApiImpl implements INrsApi {

    private static final int MSS_GUID_TYPE = 1;
    private static final int KEY_GUID_TYPE = 20;
    private static final int RELATIONSHIP_GUID_TYPE = 21;
    private static final int NEW_GUID_TYPE = 22;

    /** Keys of an entry that are not attributes of the resource. */
    private static final List<String> NOT_ATTRIBUTES = Arrays.asList("ClassType", "SourceToken", "NamingContext", "Guid");
    private static final String ALIAS_COLUMNS = "AL_GUID, AL_CLS_TYPE, AL_SRC_TOKEN";
    private static final String[] UNKNOWN_ENDS = {"", "unknown source end", "unknown target end", "unknown source and target ends"};

    private Connection conn;

    public void init(Connection connection, String jdbcDriver, String databaseUrl, String userId, String userPassword) {
        this.conn = connection;
    }

    // ---- sources

    public Guid registerMSS(HashMap mss) throws NrsApiException, NrsDatabaseException {
        String name = mssName(mss);
        Guid guid = NrsUtilities.getGuid(MSS_GUID_TYPE, name);
        if (0 == execute("UPDATE MSS SET MSS_TS = ? WHERE MSS_GUID = ?", now(), guid)) {
            execute("INSERT INTO MSS (MSS_GUID, MSS_NAME, MSS_TS) VALUES (?, ?, ?)", guid, name, now());
        }
        writeAttributes(guid, mss, true);
        return guid;
    }

    public void updateMSS(HashMap mss) throws NrsApiException, NrsDatabaseException {
        String name = mssName(mss);
        Guid guid = NrsUtilities.getGuid(MSS_GUID_TYPE, name);
        if (0 == execute("UPDATE MSS SET MSS_TS = ? WHERE MSS_GUID = ?", now(), guid)) {
            throw new NrsApiException(1010, "unknown source: " + name);
        }
        writeAttributes(guid, mss, true);
    }

    public void deleteMSS(Guid mssGuid) throws NrsApiException, NrsDatabaseException {
        sourceName(mssGuid);
        delete(mssGuid, guids(query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ?", mssGuid)));
        execute("DELETE FROM RELATIONSHIPS WHERE MSS_GUID = ?", mssGuid);
        execute("DELETE FROM ATTRIBUTES WHERE OWNER_GUID = ?", mssGuid);
        execute("DELETE FROM MSS WHERE MSS_GUID = ?", mssGuid);
    }

    public HashMap[] getMSS(Date date) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT MSS_GUID FROM MSS WHERE (? IS NULL OR MSS_TS >= ?) ORDER BY MSS_TS", date, date);
        HashMap[] sources = new HashMap[rows.size()];
        for (int i = 0; i < sources.length; i++) {
            Guid guid = (Guid) rows.get(i)[0];
            sources[i] = readAttributes(guid);
            sources[i].put("Guid", guid);
        }
        return sources;
    }

    private static String mssName(Map mss) throws NrsApiException {
        if (null != mss.get("MSSName")) {
            return (String) mss.get("MSSName");
        }
        if (null == mss.get("Hostname") || null == mss.get("ManufacturerName") || null == mss.get("ProductName")) {
            throw new NrsApiException(1011, "A source needs MSSName, or Hostname, ManufacturerName and ProductName.");
        }
        String name = mss.get("Hostname") + "/" + mss.get("ManufacturerName") + "/" + mss.get("ProductName");
        if (null != mss.get("Subcomponent")) {
            name += "/" + mss.get("Subcomponent") + "/" + mss.get("SubcomponentInstanceName");
        }
        return name;
    }

    private String sourceName(Guid mssGuid) throws NrsApiException, NrsDatabaseException {
        List<Object[]> rows = query("SELECT MSS_NAME FROM MSS WHERE MSS_GUID = ?", mssGuid);
        if (rows.isEmpty()) {
            throw new NrsApiException(1010, "unknown source: " + mssGuid);
        }
        return (String) rows.get(0)[0];
    }

    private Guid sourceGuid(String sourceName) throws NrsApiException, NrsDatabaseException {
        List<Object[]> rows = query("SELECT MSS_GUID FROM MSS WHERE MSS_NAME = ?", sourceName);
        if (rows.isEmpty()) {
            throw new NrsApiException(1010, "unknown source: " + sourceName);
        }
        return (Guid) rows.get(0)[0];
    }

    // ---- resources

    public Guid[] register(Guid mssGuid, HashMap[] entries) throws NrsApiException, NrsDatabaseException {
        return register(mssGuid, entries, false);
    }

    public Guid[] registerAbstractResources(String sourceName, Map<String, Object>[] entries) throws NrsApiException, NrsDatabaseException {
        return register(sourceGuid(sourceName), entries, true);
    }

    public Guid[] registerAbstractResources(Guid mssGuid, Map<String, Object>[] entries) throws NrsApiException, NrsDatabaseException {
        return register(mssGuid, entries, true);
    }

    private Guid[] register(Guid mssGuid, Map[] entries, boolean skipEmpty) throws NrsApiException, NrsDatabaseException {
        sourceName(mssGuid);
        Guid[] aliases = new Guid[entries.length];
        int[] state = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            registerEntry(mssGuid, entries, i, aliases, state, skipEmpty);
        }
        return aliases;
    }

    /**
     * Registers entry i, after the entries that its naming context points to. state[i] is 0 before,
     * 1 during and 2 after the registration of entry i.
     */
    private Guid registerEntry(Guid mssGuid, Map[] entries, int i, Guid[] aliases, int[] state, boolean skipEmpty)
            throws NrsApiException, NrsDatabaseException {
        if (1 == state[i]) {
            throw new NrsApiException(1012, "The naming context of entry " + i + " refers back to it.");
        }
        if (2 == state[i]) {
            return aliases[i];
        }
        state[i] = 1;
        Map entry = entries[i];
        Map<String, Object> attributes = attributes(entry);
        if (!(skipEmpty && attributes.isEmpty())) {
            String classType = (String) entry.get("ClassType");
            String token = (String) entry.get("SourceToken");
            TreeMap<String, Object> key = new TreeMap<String, Object>(attributes);
            Map context = (Map) entry.get("NamingContext");
            if (null != context) {
                for (Object role : context.keySet()) {
                    Object ref = context.get(role);
                    Guid refGuid = ref instanceof Integer ? registerEntry(mssGuid, entries, (Integer) ref, aliases, state, skipEmpty) : (Guid) ref;
                    Guid master = masterOf(refGuid);
                    key.put("NamingContext:" + role, null == master ? refGuid : master);
                }
            }
            Guid keyGuid = NrsUtilities.getGuid(KEY_GUID_TYPE, classType + key);
            List<Object[]> found = null == token
                ? query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ? AND AL_CLS_TYPE = ? AND AL_SRC_TOKEN IS NULL AND KEY_GUID = ?", mssGuid, classType, keyGuid)
                : query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ? AND AL_CLS_TYPE = ? AND AL_SRC_TOKEN = ?", mssGuid, classType, token);
            if (found.isEmpty()) {
                aliases[i] = NrsUtilities.getGuid(NEW_GUID_TYPE, UUID.randomUUID().toString());
                Guid master = masterOfKey(keyGuid);
                boolean duplicate = !query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ? AND MA_GUID = ?", mssGuid, master).isEmpty();
                execute("INSERT INTO ALIASES (AL_GUID, MSS_GUID, MA_GUID, AL_CLS_TYPE, AL_SRC_TOKEN, KEY_GUID, AL_TS) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        aliases[i], mssGuid, master, classType, token, keyGuid, now());
                if (duplicate) {
                    flagDuplicate(aliases[i], classType);
                }
            } else {
                aliases[i] = (Guid) found.get(0)[0];
                execute("UPDATE ALIASES SET AL_TS = ? WHERE AL_GUID = ?", now(), aliases[i]);
            }
            writeAttributes(aliases[i], attributes, true);
        }
        state[i] = 2;
        return aliases[i];
    }

    /** The master of a naming key; a new master for a new key. */
    private Guid masterOfKey(Guid keyGuid) throws NrsApiException, NrsDatabaseException {
        List<Object[]> rows = query("SELECT MA_GUID FROM MASTER_KEYS WHERE KEY_GUID = ?", keyGuid);
        if (!rows.isEmpty()) {
            return (Guid) rows.get(0)[0];
        }
        Guid master = NrsUtilities.getGuid(NEW_GUID_TYPE, UUID.randomUUID().toString());
        execute("INSERT INTO MASTER_KEYS (KEY_GUID, MA_GUID) VALUES (?, ?)", keyGuid, master);
        return master;
    }

    public void update(Guid mssGuid, HashMap[] entries) throws NrsApiException, NrsDatabaseException {
        for (HashMap entry : entries) {
            Guid alias = (Guid) entry.get("Guid");
            if (0 == execute("UPDATE ALIASES SET AL_TS = ? WHERE AL_GUID = ? AND MSS_GUID = ?", now(), alias, mssGuid)) {
                throw new NrsApiException(1013, "unknown resource: " + alias);
            }
            writeAttributes(alias, entry, false);
        }
    }

    public void delete(Guid mssGuid, Guid[] aliasGuids) throws NrsApiException, NrsDatabaseException {
        for (Guid alias : aliasGuids) {
            List<Object[]> rows = query("SELECT MA_GUID, AL_CLS_TYPE FROM ALIASES WHERE AL_GUID = ? AND MSS_GUID = ?", alias, mssGuid);
            if (rows.isEmpty()) {
                continue;
            }
            Guid master = (Guid) rows.get(0)[0];
            Object classType = rows.get(0)[1];
            execute("DELETE FROM ALIASES WHERE AL_GUID = ?", alias);
            execute("DELETE FROM ATTRIBUTES WHERE OWNER_GUID = ?", alias);
            execute("DELETE FROM DUPLICATES WHERE AL_GUID = ?", alias);
            execute("DELETE FROM RELATIONSHIPS WHERE SRC_GUID = ? OR TGT_GUID = ?", alias, alias);
            execute("INSERT INTO DELETED (DEL_GUID, DEL_CLS_TYPE, DEL_TS) VALUES (?, ?, ?)", alias, classType, now());
            if (query("SELECT AL_GUID FROM ALIASES WHERE MA_GUID = ?", master).isEmpty()) {
                execute("DELETE FROM MASTER_KEYS WHERE MA_GUID = ?", master);
                execute("INSERT INTO DELETED (DEL_GUID, DEL_CLS_TYPE, DEL_TS) VALUES (?, ?, ?)", master, classType, now());
            }
        }
    }

    public void removeStale(Guid mssGuid, Date date) throws NrsApiException, NrsDatabaseException {
        delete(mssGuid, guids(query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ? AND AL_TS < ?", mssGuid, date)));
    }

    public Guid[] getDeleted(String classType, Date date) throws NrsDatabaseException {
        return guids(query("SELECT DEL_GUID FROM DELETED WHERE (? IS NULL OR DEL_CLS_TYPE = ?) AND (? IS NULL OR DEL_TS >= ?) ORDER BY DEL_TS",
                classType, classType, date, date));
    }

    public HashMap[] get(String mssName, HashMap searchMap, int formatType) throws NrsApiException, NrsDatabaseException {
        return get(sourceGuid(mssName), searchMap, formatType);
    }

    public HashMap[] get(Guid mssGuid, HashMap searchMap, int formatType) throws NrsDatabaseException {
        List<HashMap> found = new ArrayList<HashMap>();
        for (Object[] row : query("SELECT " + ALIAS_COLUMNS + " FROM ALIASES WHERE MSS_GUID = ? ORDER BY AL_TS", mssGuid)) {
            HashMap resource = resource(row);
            if (resource.entrySet().containsAll(searchMap.entrySet())) {
                found.add(resource);
            }
        }
        return found.toArray(new HashMap[found.size()]);
    }

    public HashMap[][] get(String mssName, HashMap[] list, int formatType) throws NrsApiException, NrsDatabaseException {
        return get(sourceGuid(mssName), list, formatType);
    }

    public HashMap[][] get(Guid mssGuid, HashMap[] list, int formatType) throws NrsDatabaseException {
        HashMap[][] results = new HashMap[list.length][];
        for (int i = 0; i < list.length; i++) {
            results[i] = get(mssGuid, list[i], formatType);
        }
        return results;
    }

    public Guid getGuid(Guid mssGuid, String sourceToken) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT AL_GUID FROM ALIASES WHERE MSS_GUID = ? AND AL_SRC_TOKEN = ? ORDER BY AL_TS DESC", mssGuid, sourceToken);
        return rows.isEmpty() ? null : (Guid) rows.get(0)[0];
    }

    public HashMap[] getManagedElements(String classType, Date date) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT " + ALIAS_COLUMNS + " FROM ALIASES WHERE (? IS NULL OR AL_CLS_TYPE = ?) AND (? IS NULL OR AL_TS >= ?) ORDER BY AL_TS",
                classType, classType, date, date);
        HashMap[] resources = new HashMap[rows.size()];
        for (int i = 0; i < resources.length; i++) {
            resources[i] = resource(rows.get(i));
        }
        return resources;
    }

    public HashMap[] getSourceTokens(Guid mssGuid, Date date) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT " + ALIAS_COLUMNS + " FROM ALIASES WHERE MSS_GUID = ? AND AL_SRC_TOKEN IS NOT NULL AND (? IS NULL OR AL_TS >= ?) ORDER BY AL_TS",
                mssGuid, date, date);
        HashMap[] tokens = new HashMap[rows.size()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = alias(rows.get(i));
        }
        return tokens;
    }

    public String getSourceToken(Guid mssGuid, Guid guid) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT AL_SRC_TOKEN FROM ALIASES WHERE MSS_GUID = ? AND (AL_GUID = ? OR MA_GUID = ?) ORDER BY AL_TS DESC", mssGuid, guid, guid);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** Guid, ClassType and SourceToken (when set) of an alias row of ALIAS_COLUMNS. */
    private static HashMap alias(Object[] row) {
        HashMap<String, Object> alias = new HashMap<String, Object>();
        alias.put("Guid", row[0]);
        alias.put("ClassType", row[1]);
        if (null != row[2]) {
            alias.put("SourceToken", row[2]);
        }
        return alias;
    }

    /** The alias with its attributes. */
    private HashMap resource(Object[] row) throws NrsDatabaseException {
        HashMap resource = readAttributes((Guid) row[0]);
        resource.putAll(alias(row));
        return resource;
    }

    // ---- masters and aliases

    /** The master of an alias, or the GUID itself when it is a master; null when it is neither. */
    private Guid masterOf(Guid guid) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT MA_GUID FROM ALIASES WHERE AL_GUID = ? OR MA_GUID = ?", guid, guid);
        return rows.isEmpty() ? null : (Guid) rows.get(0)[0];
    }

    /** The master of the alias with that universal source ID; null when there is none. */
    private Guid masterOf(String universalSourceId) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT A.MA_GUID FROM ALIASES A JOIN MSS M ON A.MSS_GUID = M.MSS_GUID "
                + "WHERE M.MSS_NAME || ':' || A.AL_SRC_TOKEN = ? ORDER BY A.AL_TS DESC", universalSourceId);
        return rows.isEmpty() ? null : (Guid) rows.get(0)[0];
    }

    /** The aliases of a master: AL_GUID, MSS_GUID, AL_CLS_TYPE and the universal source ID. */
    private List<Object[]> aliasesOf(Guid master) throws NrsDatabaseException {
        return query("SELECT A.AL_GUID, A.MSS_GUID, A.AL_CLS_TYPE, M.MSS_NAME || ':' || A.AL_SRC_TOKEN "
                + "FROM ALIASES A JOIN MSS M ON A.MSS_GUID = M.MSS_GUID WHERE A.MA_GUID = ? ORDER BY A.AL_TS", master);
    }

    public void convergeMasters(Guid firstGuid, Guid secondGuid) throws NrsApiException, NrsDatabaseException {
        Guid first = masterOf(firstGuid);
        Guid second = masterOf(secondGuid);
        if (null == first || null == second) {
            throw new NrsApiException(1013, "unknown resource: " + (null == first ? firstGuid : secondGuid));
        }
        if (first.equals(second)) {
            return;
        }
        for (Object[] row : query("SELECT B.AL_GUID, B.AL_CLS_TYPE FROM ALIASES B WHERE B.MA_GUID = ? AND EXISTS "
                + "(SELECT A.AL_GUID FROM ALIASES A WHERE A.MA_GUID = ? AND A.MSS_GUID = B.MSS_GUID)", second, first)) {
            flagDuplicate(row[0], row[1]);
        }
        execute("UPDATE ALIASES SET MA_GUID = ? WHERE MA_GUID = ?", first, second);
        execute("UPDATE MASTER_KEYS SET MA_GUID = ? WHERE MA_GUID = ?", first, second);
    }

    public boolean isMatch(String universalSourceId) throws NrsDatabaseException {
        return null != masterOf(universalSourceId);
    }

    public boolean isMatch(Guid firstGuid, Guid secondGuid) throws NrsDatabaseException {
        Guid first = masterOf(firstGuid);
        return null != first && first.equals(masterOf(secondGuid));
    }

    public Guid[] getAliases(Guid masterGuid) throws NrsDatabaseException {
        return guids(aliasesOf(masterOf(masterGuid)));
    }

    public Map<Guid, List<Guid>> getAliases(Guid[] masterGuids) throws NrsDatabaseException {
        Map<Guid, List<Guid>> aliases = new LinkedHashMap<Guid, List<Guid>>();
        for (Guid guid : masterGuids) {
            aliases.put(guid, Arrays.asList(getAliases(guid)));
        }
        return aliases;
    }

    public Guid[] getAliases(String universalSourceId) throws NrsDatabaseException {
        return guids(aliasesOf(masterOf(universalSourceId)));
    }

    public Guid getMaster(Guid aliasGuid) throws NrsDatabaseException {
        return masterOf(aliasGuid);
    }

    public Guid getMaster(String universalSourceId) throws NrsDatabaseException {
        return masterOf(universalSourceId);
    }

    public Guid[] getMasterAndAliases(Guid guid) throws NrsDatabaseException {
        return masterAndAliases(masterOf(guid));
    }

    public Guid[] getMasterAndAliases(String universalSourceId) throws NrsDatabaseException {
        return masterAndAliases(masterOf(universalSourceId));
    }

    private Guid[] masterAndAliases(Guid master) throws NrsDatabaseException {
        if (null == master) {
            return new Guid[0];
        }
        List<Guid> guids = new ArrayList<Guid>();
        guids.add(master);
        guids.addAll(Arrays.asList(guids(aliasesOf(master))));
        return guids.toArray(new Guid[guids.size()]);
    }

    public NrsMasterAliasInfo[] getNames(Guid[] guids) throws NrsDatabaseException {
        NrsMasterAliasInfo[] names = new NrsMasterAliasInfo[guids.length];
        for (int i = 0; i < guids.length; i++) {
            Guid master = masterOf(guids[i]);
            List<Object[]> rows = aliasesOf(master);
            HashMap[] aliases = new HashMap[rows.size()];
            for (int j = 0; j < aliases.length; j++) {
                aliases[j] = new HashMap<String, Object>();
                aliases[j].put("Guid", rows.get(j)[0]);
                aliases[j].put("MSSGuid", rows.get(j)[1]);
                aliases[j].put("ClassType", rows.get(j)[2]);
                aliases[j].put("UniversalSourceID", rows.get(j)[3]);
            }
            names[i] = new NrsMasterAliasInfo(master, aliases);
        }
        return names;
    }

    public Map<Guid, Map<Guid, String>> getAllNames(Guid[] guids) throws NrsDatabaseException {
        Map<Guid, Map<Guid, String>> names = new LinkedHashMap<Guid, Map<Guid, String>>();
        for (Guid guid : guids) {
            Map<Guid, String> aliasNames = new LinkedHashMap<Guid, String>();
            for (Object[] row : aliasesOf(masterOf(guid))) {
                aliasNames.put((Guid) row[0], (String) row[3]);
            }
            names.put(guid, aliasNames);
        }
        return names;
    }

    public Map<Guid, Set<Guid>> getAllGuids(Guid[] guids) throws NrsDatabaseException {
        Map<Guid, Set<Guid>> all = new LinkedHashMap<Guid, Set<Guid>>();
        for (Guid guid : guids) {
            all.put(guid, new LinkedHashSet<Guid>(Arrays.asList(getAliases(guid))));
        }
        return all;
    }

    // ---- duplicates

    private void flagDuplicate(Object aliasGuid, Object classType) throws NrsDatabaseException {
        execute("INSERT INTO DUPLICATES (AL_GUID, DUP_CLS_TYPE, DUP_TS) VALUES (?, ?, ?)", aliasGuid, classType, now());
    }

    public NrsDuplicateInfo[] getDuplicates(String classType, Date date) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT D.AL_GUID, A.MA_GUID, D.DUP_CLS_TYPE, D.DUP_TS FROM DUPLICATES D JOIN ALIASES A ON A.AL_GUID = D.AL_GUID "
                + "WHERE (? IS NULL OR D.DUP_CLS_TYPE = ?) AND (? IS NULL OR D.DUP_TS >= ?) ORDER BY D.DUP_TS", classType, classType, date, date);
        NrsDuplicateInfo[] duplicates = new NrsDuplicateInfo[rows.size()];
        for (int i = 0; i < duplicates.length; i++) {
            Object[] row = rows.get(i);
            duplicates[i] = new NrsDuplicateInfo((Guid) row[0], (Guid) row[1], (String) row[2], (Date) row[3]);
        }
        return duplicates;
    }

    public void deleteDuplicates(String classType, Date date) throws NrsDatabaseException {
        execute("DELETE FROM DUPLICATES WHERE (? IS NULL OR DUP_CLS_TYPE = ?) AND DUP_TS < ?", classType, classType, date);
    }

    // ---- relationships

    public int[] addRelationships(Guid mssGuid, HashMap[] relationships) throws NrsApiException, NrsDatabaseException {
        int[] status = new int[relationships.length];
        for (int i = 0; i < relationships.length; i++) {
            status[i] = relate(mssGuid, relationships[i]);
        }
        return status;
    }

    public Guid[] registerRelationships(Guid mssGuid, HashMap[] relationships) throws NrsApiException, NrsDatabaseException {
        Guid[] guids = new Guid[relationships.length];
        for (int i = 0; i < relationships.length; i++) {
            int status = relate(mssGuid, relationships[i]);
            if (0 != status) {
                throw new NrsApiException(1014, "relationship " + i + ": " + UNKNOWN_ENDS[status]);
            }
            guids[i] = relationshipGuid(mssGuid, relationships[i]);
        }
        return guids;
    }

    /** Stores one relationship unless an end is unknown; answers its status. */
    private int relate(Guid mssGuid, Map relationship) throws NrsApiException, NrsDatabaseException {
        Object source = relationship.get("Source");
        Object target = relationship.get("Target");
        List<Object[]> sourceClass = query("SELECT AL_CLS_TYPE FROM ALIASES WHERE AL_GUID = ?", source);
        List<Object[]> targetClass = query("SELECT AL_CLS_TYPE FROM ALIASES WHERE AL_GUID = ?", target);
        int status = (sourceClass.isEmpty() ? 1 : 0) | (targetClass.isEmpty() ? 2 : 0);
        if (0 == status) {
            Guid guid = relationshipGuid(mssGuid, relationship);
            if (0 == execute("UPDATE RELATIONSHIPS SET REL_TS = ? WHERE REL_GUID = ?", now(), guid)) {
                execute("INSERT INTO RELATIONSHIPS (REL_GUID, MSS_GUID, REL_TYPE, SRC_GUID, SRC_CLS_TYPE, TGT_GUID, TGT_CLS_TYPE, REL_TS) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", guid, mssGuid, relationship.get("RelationshipType"),
                        source, sourceClass.get(0)[0], target, targetClass.get(0)[0], now());
            }
        }
        return status;
    }

    private static Guid relationshipGuid(Guid mssGuid, Map relationship) throws NrsApiException {
        return NrsUtilities.getGuid(RELATIONSHIP_GUID_TYPE, mssGuid + "/" + relationship.get("RelationshipType")
                + "/" + relationship.get("Source") + "/" + relationship.get("Target"));
    }

    public HashMap[] getRelationships(String relationshipType, String sourceClass, String targetClass, Date date) throws NrsDatabaseException {
        List<Object[]> rows = query("SELECT REL_GUID, REL_TYPE, SRC_GUID, TGT_GUID FROM RELATIONSHIPS WHERE (? IS NULL OR REL_TYPE = ?) "
                + "AND (? IS NULL OR SRC_CLS_TYPE = ?) AND (? IS NULL OR TGT_CLS_TYPE = ?) AND (? IS NULL OR REL_TS >= ?) ORDER BY REL_TS",
                relationshipType, relationshipType, sourceClass, sourceClass, targetClass, targetClass, date, date);
        HashMap[] relationships = new HashMap[rows.size()];
        for (int i = 0; i < relationships.length; i++) {
            Object[] row = rows.get(i);
            relationships[i] = new HashMap<String, Object>();
            relationships[i].put("RelationshipGuid", row[0]);
            relationships[i].put("RelationshipType", row[1]);
            relationships[i].put("SourceGuid", row[2]);
            relationships[i].put("TargetGuid", row[3]);
        }
        return relationships;
    }

    public void deleteRelationships(Guid mssGuid, HashMap filter) throws NrsDatabaseException {
        Object guid = filter.get("RelationshipGuid");
        if (null != guid) {
            execute("DELETE FROM RELATIONSHIPS WHERE MSS_GUID = ? AND REL_GUID = ?", mssGuid, guid);
        } else {
            Object type = filter.get("RelationshipType");
            Object source = filter.get("SourceGuid");
            Object target = filter.get("TargetGuid");
            execute("DELETE FROM RELATIONSHIPS WHERE MSS_GUID = ? AND (? IS NULL OR REL_TYPE = ?) AND (? IS NULL OR SRC_GUID = ?) "
                    + "AND (? IS NULL OR TGT_GUID = ?)", mssGuid, type, type, source, source, target, target);
        }
    }

    public void deleteRelationships(Guid mssGuid, HashMap[] relationships) throws NrsDatabaseException {
        for (HashMap relationship : relationships) {
            deleteRelationships(mssGuid, relationship);
        }
    }

    // ---- attributes

    /** The entries of a map that are attributes of the resource. */
    private static Map<String, Object> attributes(Map<?, ?> entry) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (Map.Entry<?, ?> attribute : entry.entrySet()) {
            if (!NOT_ATTRIBUTES.contains(attribute.getKey())) {
                attributes.put((String) attribute.getKey(), attribute.getValue());
            }
        }
        return attributes;
    }

    /** Stores the attributes of an entry; replaceAll first removes the owner's other attributes. */
    private void writeAttributes(Guid owner, Map<?, ?> entry, boolean replaceAll) throws NrsDatabaseException {
        if (replaceAll) {
            execute("DELETE FROM ATTRIBUTES WHERE OWNER_GUID = ?", owner);
        }
        for (Map.Entry<String, Object> attribute : attributes(entry).entrySet()) {
            Object value = attribute.getValue();
            String type = value instanceof Date ? "Date" : null == value ? "String" : value.getClass().getSimpleName();
            String text = value instanceof Date ? String.valueOf(((Date) value).getTime()) : null == value ? null : value.toString();
            if (!replaceAll) {
                execute("DELETE FROM ATTRIBUTES WHERE OWNER_GUID = ? AND ATTR_NAME = ?", owner, attribute.getKey());
            }
            execute("INSERT INTO ATTRIBUTES (OWNER_GUID, ATTR_NAME, ATTR_TYPE, ATTR_VALUE) VALUES (?, ?, ?, ?)", owner, attribute.getKey(), type, text);
        }
    }

    /** The owner's attributes, each value back in its Java type. */
    private HashMap readAttributes(Guid owner) throws NrsDatabaseException {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        for (Object[] row : query("SELECT ATTR_NAME, ATTR_TYPE, ATTR_VALUE FROM ATTRIBUTES WHERE OWNER_GUID = ?", owner)) {
            String text = (String) row[2];
            Object value = text;
            if (null == text) {
                value = null;
            } else if ("Integer".equals(row[1])) {
                value = Integer.valueOf(text);
            } else if ("Long".equals(row[1])) {
                value = Long.valueOf(text);
            } else if ("Double".equals(row[1])) {
                value = Double.valueOf(text);
            } else if ("Boolean".equals(row[1])) {
                value = Boolean.valueOf(text);
            } else if ("Date".equals(row[1])) {
                value = new Date(Long.parseLong(text));
            }
            attributes.put((String) row[0], value);
        }
        return attributes;
    }

    // ---- JDBC

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static Guid[] guids(List<Object[]> rows) {
        Guid[] guids = new Guid[rows.size()];
        for (int i = 0; i < guids.length; i++) {
            guids[i] = (Guid) rows.get(i)[0];
        }
        return guids;
    }

    /** Runs a query; GUID columns come back as Guid. */
    private List<Object[]> query(String sql, Object... params) throws NrsDatabaseException {
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value instanceof byte[] ? new Guid((byte[]) value) : value;
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException | GuidFormatException e) {
            throw databaseError(e);
        }
    }

    /** Runs an update; answers the number of rows it changed. */
    private int execute(String sql, Object... params) throws NrsDatabaseException {
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw databaseError(e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Guid) {
                stmt.setBytes(i + 1, ((Guid) param).getBytes());
            } else if (param instanceof Date) {
                stmt.setTimestamp(i + 1, new Timestamp(((Date) param).getTime()));
            } else {
                stmt.setObject(i + 1, param);
            }
        }
        return stmt;
    }

    private static NrsDatabaseException databaseError(Exception cause) {
        NrsDatabaseException error = new NrsDatabaseException(2001);
        error.initCause(cause);
        return error;
    }
}
