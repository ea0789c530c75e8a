package com.ibm.tivoli.dataintegration.metadata;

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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside metadata service, written from its callers in this project
 * (DataIntegrationServices, and through it the registration client). It keeps these plain rules:
 * <ul>
 * <li>All data lives in the MD_ tables on the connection that init hands it (metadata.sql holds
 * their DDL and a small seed of the data model: a root class that is its own parent, classes under
 * it, their attributes in namespace {@code ibm-cdm}, enumerations, valid relationship types, the
 * model level and the time the metadata last changed). Nothing is kept between calls, and the
 * connection is never committed, closed or switched to auto-commit: the caller owns the
 * transaction. An SQLException is an NrsDatabaseException (2001) with it as the cause.</li>
 * <li>A class GUID is {@code NrsUtilities.getGuid(3, name)}; an attribute GUID is
 * {@code getGuid(4, "Class:Attribute")} of the class that defines it, also where it is inherited.</li>
 * <li>A class name is accepted with or without the {@code ibm-cdm:} prefix. An unknown class is an
 * NrsApiException (1002).</li>
 * <li>getClassTypes(name | Guid): the class, then all classes below it, level by level; each map
 * has {@code Name} and {@code Guid}.</li>
 * <li>getAttributeTypes(3, name): for the class and each class below it, one map from its name to
 * its attributes, own then inherited, each {@code Name}, {@code Namespace}, {@code Guid}. Another
 * type value is an NrsApiException.</li>
 * <li>getEnumerations("Class:Attribute"[]): each known name to the list of its values.</li>
 * <li>getValidRelationships(type, source, target): maps with {@code RelationshipType},
 * {@code SourceClass}, {@code TargetClass}; a null argument matches all.</li>
 * <li>getParentClasses(Guid | name): the ancestors from the parent up to the root (the root
 * answers itself).</li>
 * <li>registerFederatedAttributes(mss, "Class:Attribute"[], namespace), ...Classes(mss, names),
 * ...Relationships(mss, names) store without repeats (a name already stored for the source is
 * left as it is); getFederated...(mss, or null for all): a map from each source's GUID to a map
 * keyed by its federated names, whose values are the namespace for attributes and
 * {@code Boolean.TRUE} for classes and relationships.</li>
 * <li>setAttributePriorities(map of "Class:Attribute" to its property map, master source GUIDs)
 * replaces the properties of those names (values Boolean, Integer or String; another type is an
 * NrsApiException) and the whole master list. getAttributePriorities(names): each known name to
 * its property map, and under {@code MasterSources} the master sources in order, a Guid[].</li>
 * <li>hasMetadataChanged(date): whether the metadata (seed, federations, priorities) changed
 * after the date; null answers true. Each federation or priority write records the time.
 * getModelLevel(): the seeded level.</li>
 * </ul>
 */
public class MetadataService {

    private static final String PREFIX = "ibm-cdm:";
    private static final int CLASS_ATTRIBUTES = 3;
    private static final int INVALID_ARGUMENT = 1002;
    private static final int DATABASE_ERROR = 2001;
    private static final String MASTER_SOURCES = "MasterSources";
    private static final String ATTRIBUTE = "ATTRIBUTE";
    private static final String CLASS = "CLASS";
    private static final String RELATIONSHIP = "RELATIONSHIP";

    private Connection conn;

    /**
     * Keeps the connection; the other arguments are not used (the caller always hands one).
     */
    public void init(Connection connection, String jdbcDriver, String url, String user, String password) {
        this.conn = connection;
    }

    public String getModelLevel() throws NrsApiException, NrsDatabaseException {
        return (String) query("SELECT MD_LEVEL FROM MD_MODEL").get(0)[0];
    }

    public HashMap[] getClassTypes(String className) throws NrsApiException, NrsDatabaseException {
        Map<String, String> classes = classes();
        return classTypes(known(className, classes), classes);
    }

    public HashMap[] getClassTypes(Guid classGuid) throws NrsApiException, NrsDatabaseException {
        Map<String, String> classes = classes();
        return classTypes(named(classGuid, classes), classes);
    }

    public HashMap[] getAttributeTypes(int attrType, String name) throws NrsApiException, NrsDatabaseException {
        if (CLASS_ATTRIBUTES != attrType) {
            throw new NrsApiException(INVALID_ARGUMENT, "unsupported attribute type: " + attrType);
        }
        Map<String, String> classes = classes();
        String className = known(name, classes);
        // The attributes each class defines.
        Map<String, List<HashMap<String, Object>>> defined = new HashMap<>();
        for (Object[] row : query("SELECT CLS_NAME, AT_NAME, AT_NAMESPACE FROM MD_ATTRIBUTES ORDER BY CLS_NAME, AT_NAME")) {
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("Name", row[1]);
            attr.put("Namespace", row[2]);
            attr.put("Guid", NrsUtilities.getGuid(4, row[0] + ":" + row[1]));
            defined.computeIfAbsent((String) row[0], k -> new ArrayList<>()).add(attr);
        }
        List<HashMap<String, Object>> types = new ArrayList<>();
        for (String type : subtree(className, classes)) {
            List<HashMap<String, Object>> attrs = new ArrayList<>();
            for (String owner : lineage(type, classes)) {
                attrs.addAll(defined.getOrDefault(owner, Collections.<HashMap<String, Object>>emptyList()));
            }
            HashMap<String, Object> entry = new HashMap<>();
            entry.put(type, attrs.toArray(new HashMap[0]));
            types.add(entry);
        }
        return types.toArray(new HashMap[0]);
    }

    public HashMap<String, List<String>> getEnumerations(String[] enumNames) throws NrsApiException, NrsDatabaseException {
        HashMap<String, List<String>> enumerations = new HashMap<>();
        for (String name : enumNames) {
            List<String> values = new ArrayList<>();
            for (Object[] row : query("SELECT EN_VALUE FROM MD_ENUMERATIONS WHERE EN_NAME = ? ORDER BY EN_POSITION", name)) {
                values.add((String) row[0]);
            }
            if (!values.isEmpty()) {
                enumerations.put(name, values);
            }
        }
        return enumerations;
    }

    public HashMap[] getValidRelationships(String relationshipType, String sourceClassName, String targetClassName)
            throws NrsApiException, NrsDatabaseException {
        String[] columns = { "REL_TYPE", "SOURCE_CLS", "TARGET_CLS" };
        String[] filters = { relationshipType, strip(sourceClassName), strip(targetClassName) };
        StringBuilder sql = new StringBuilder("SELECT REL_TYPE, SOURCE_CLS, TARGET_CLS FROM MD_RELATIONSHIP_TYPES WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            if (null != filters[i]) {
                sql.append(" AND ").append(columns[i]).append(" = ?");
                args.add(filters[i]);
            }
        }
        sql.append(" ORDER BY REL_TYPE, SOURCE_CLS, TARGET_CLS");
        List<HashMap<String, Object>> relationships = new ArrayList<>();
        for (Object[] row : query(sql.toString(), args.toArray())) {
            HashMap<String, Object> relationship = new HashMap<>();
            relationship.put("RelationshipType", row[0]);
            relationship.put("SourceClass", row[1]);
            relationship.put("TargetClass", row[2]);
            relationships.add(relationship);
        }
        return relationships.toArray(new HashMap[0]);
    }

    public void registerFederatedAttributes(Guid mssGUID, String[] federatedAttributes, String namespace)
            throws NrsApiException, NrsDatabaseException {
        federate(mssGUID, ATTRIBUTE, federatedAttributes, namespace);
    }

    public void registerFederatedClasses(Guid mssGUID, String[] federatedClasses) throws NrsApiException, NrsDatabaseException {
        federate(mssGUID, CLASS, federatedClasses, null);
    }

    public void registerFederatedRelationships(Guid mssGUID, String[] relationships) throws NrsApiException, NrsDatabaseException {
        federate(mssGUID, RELATIONSHIP, relationships, null);
    }

    public HashMap<Guid, HashMap<String, Object>> getFederatedAttributes(Guid mssGUID) throws NrsApiException, NrsDatabaseException {
        return federated(mssGUID, ATTRIBUTE);
    }

    public HashMap<Guid, HashMap<String, Object>> getFederatedClasses(Guid mssGUID) throws NrsApiException, NrsDatabaseException {
        return federated(mssGUID, CLASS);
    }

    public HashMap<Guid, HashMap<String, Object>> getFederatedRelationships(Guid mssGUID) throws NrsApiException, NrsDatabaseException {
        return federated(mssGUID, RELATIONSHIP);
    }

    public void setAttributePriorities(HashMap<?, ?> attributePriorities, Guid[] mssMasterGuids)
            throws NrsApiException, NrsDatabaseException {
        for (Map.Entry<?, ?> entry : attributePriorities.entrySet()) {
            update("DELETE FROM MD_ATTRIBUTE_PRIORITIES WHERE AT_NAME = ?", entry.getKey());
            for (Map.Entry<?, ?> property : ((Map<?, ?>) entry.getValue()).entrySet()) {
                Object value = property.getValue();
                if (!(value instanceof Boolean || value instanceof Integer || value instanceof String)) {
                    throw new NrsApiException(INVALID_ARGUMENT, "unsupported value of " + entry.getKey() + "/" + property.getKey());
                }
                update("INSERT INTO MD_ATTRIBUTE_PRIORITIES (AT_NAME, PR_NAME, PR_TYPE, PR_VALUE) VALUES (?, ?, ?, ?)",
                        entry.getKey(), property.getKey(), value.getClass().getSimpleName(), value.toString());
            }
        }
        update("DELETE FROM MD_MASTER_SOURCES");
        for (int i = 0; i < mssMasterGuids.length; i++) {
            update("INSERT INTO MD_MASTER_SOURCES (MS_POSITION, MSS_GUID) VALUES (?, ?)", i, mssMasterGuids[i]);
        }
        touch();
    }

    public HashMap<String, Object> getAttributePriorities(String[] attributeNames) throws NrsApiException, NrsDatabaseException {
        HashMap<String, Object> priorities = new HashMap<>();
        for (String name : attributeNames) {
            HashMap<String, Object> properties = new HashMap<>();
            for (Object[] row : query("SELECT PR_NAME, PR_TYPE, PR_VALUE FROM MD_ATTRIBUTE_PRIORITIES WHERE AT_NAME = ?", name)) {
                String value = (String) row[2];
                properties.put((String) row[0], "Boolean".equals(row[1]) ? Boolean.valueOf(value)
                        : "Integer".equals(row[1]) ? (Object) Integer.valueOf(value) : value);
            }
            if (!properties.isEmpty()) {
                priorities.put(name, properties);
            }
        }
        List<Guid> masters = new ArrayList<>();
        for (Object[] row : query("SELECT MSS_GUID FROM MD_MASTER_SOURCES ORDER BY MS_POSITION")) {
            masters.add(guid(row[0]));
        }
        priorities.put(MASTER_SOURCES, masters.toArray(new Guid[0]));
        return priorities;
    }

    public Guid[] getParentClasses(Guid classGuid) throws NrsApiException, NrsDatabaseException {
        Map<String, String> classes = classes();
        List<Guid> parents = new ArrayList<>();
        for (String parent : parents(named(classGuid, classes), classes)) {
            parents.add(NrsUtilities.getGuid(3, parent));
        }
        return parents.toArray(new Guid[0]);
    }

    public String[] getParentClasses(String clsName) throws NrsApiException, NrsDatabaseException {
        Map<String, String> classes = classes();
        return parents(known(clsName, classes), classes).toArray(new String[0]);
    }

    public boolean hasMetadataChanged(Date date) throws NrsApiException, NrsDatabaseException {
        return null == date || !query("SELECT 1 FROM MD_MODEL WHERE MD_CHANGED_TS > ?", date).isEmpty();
    }

    private HashMap[] classTypes(String className, Map<String, String> classes) throws NrsApiException {
        List<HashMap<String, Object>> types = new ArrayList<>();
        for (String type : subtree(className, classes)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Name", type);
            map.put("Guid", NrsUtilities.getGuid(3, type));
            types.add(map);
        }
        return types.toArray(new HashMap[0]);
    }

    /**
     * Stores the names the source does not have yet, and records the change when there was one.
     */
    private void federate(Guid mss, String kind, String[] names, String namespace) throws NrsDatabaseException {
        boolean changed = false;
        for (String name : names) {
            if (query("SELECT 1 FROM MD_FEDERATIONS WHERE MSS_GUID = ? AND FED_KIND = ? AND FED_NAME = ?", mss, kind, name).isEmpty()) {
                update("INSERT INTO MD_FEDERATIONS (MSS_GUID, FED_KIND, FED_NAME, FED_NAMESPACE) VALUES (?, ?, ?, ?)",
                        mss, kind, name, namespace);
                changed = true;
            }
        }
        if (changed) {
            touch();
        }
    }

    private HashMap<Guid, HashMap<String, Object>> federated(Guid mss, String kind) throws NrsDatabaseException {
        String sql = "SELECT MSS_GUID, FED_NAME, FED_NAMESPACE FROM MD_FEDERATIONS WHERE FED_KIND = ?";
        List<Object[]> rows = null == mss ? query(sql, kind) : query(sql + " AND MSS_GUID = ?", kind, mss);
        HashMap<Guid, HashMap<String, Object>> federations = new HashMap<>();
        for (Object[] row : rows) {
            Guid source = guid(row[0]);
            federations.computeIfAbsent(source, k -> new HashMap<>()).put((String) row[1], ATTRIBUTE.equals(kind) ? row[2] : Boolean.TRUE);
        }
        return federations;
    }

    private void touch() throws NrsDatabaseException {
        update("UPDATE MD_MODEL SET MD_CHANGED_TS = ?", new Date());
    }

    /**
     * Each class name to its parent's, in name order; the root is its own parent.
     */
    private Map<String, String> classes() throws NrsDatabaseException {
        Map<String, String> classes = new LinkedHashMap<>();
        for (Object[] row : query("SELECT CLS_NAME, CLS_PARENT FROM MD_CLASSES ORDER BY CLS_NAME")) {
            classes.put((String) row[0], (String) row[1]);
        }
        return classes;
    }

    private static String strip(String className) {
        return null != className && className.startsWith(PREFIX) ? className.substring(PREFIX.length()) : className;
    }

    private static String known(String className, Map<String, String> classes) throws NrsApiException {
        String name = strip(className);
        if (!classes.containsKey(name)) {
            throw new NrsApiException(INVALID_ARGUMENT, "unknown class: " + className);
        }
        return name;
    }

    private static String named(Guid classGuid, Map<String, String> classes) throws NrsApiException {
        for (String name : classes.keySet()) {
            if (NrsUtilities.getGuid(3, name).equals(classGuid)) {
                return name;
            }
        }
        throw new NrsApiException(INVALID_ARGUMENT, "unknown class: " + classGuid);
    }

    /**
     * The class first, then all classes below it, level by level.
     */
    private static List<String> subtree(String className, Map<String, String> classes) {
        List<String> tree = new ArrayList<>();
        tree.add(className);
        for (int i = 0; i < tree.size(); i++) {
            for (Map.Entry<String, String> c : classes.entrySet()) {
                if (c.getValue().equals(tree.get(i)) && !c.getKey().equals(c.getValue())) {
                    tree.add(c.getKey());
                }
            }
        }
        return tree;
    }

    /**
     * The class, then its ancestors up to the root.
     */
    private static List<String> lineage(String className, Map<String, String> classes) {
        List<String> line = new ArrayList<>();
        line.add(className);
        for (String c = className; !classes.get(c).equals(c); c = classes.get(c)) {
            line.add(classes.get(c));
        }
        return line;
    }

    private static List<String> parents(String className, Map<String, String> classes) {
        List<String> line = lineage(className, classes);
        return 1 == line.size() ? line : line.subList(1, line.size());
    }

    private List<Object[]> query(String sql, Object... args) throws NrsDatabaseException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bind(stmt, args);
            try (ResultSet rs = stmt.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw databaseError(e);
        }
    }

    private void update(String sql, Object... args) throws NrsDatabaseException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bind(stmt, args);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw databaseError(e);
        }
    }

    /**
     * A GUID is bound as its 16 bytes, a date as a timestamp.
     */
    private static void bind(PreparedStatement stmt, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Guid) {
                stmt.setBytes(i + 1, ((Guid) args[i]).getBytes());
            } else if (args[i] instanceof Date) {
                stmt.setTimestamp(i + 1, new Timestamp(((Date) args[i]).getTime()));
            } else {
                stmt.setObject(i + 1, args[i]);
            }
        }
    }

    private static Guid guid(Object bytes) throws NrsDatabaseException {
        try {
            return new Guid((byte[]) bytes);
        } catch (GuidFormatException e) {
            throw databaseError(e);
        }
    }

    private static NrsDatabaseException databaseError(Exception cause) {
        NrsDatabaseException error = new NrsDatabaseException(DATABASE_ERROR);
        error.initCause(cause);
        return error;
    }
}
