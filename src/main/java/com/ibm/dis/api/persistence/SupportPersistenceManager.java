package com.ibm.dis.api.persistence;

import com.ibm.dis.api.exception.DisException;
import com.ibm.dis.model.meta.ClassOperation;
import com.ibm.dis.model.meta.ObjectAttribute;
import com.ibm.dis.util.DbUtils;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;
import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.guid.GuidFormatException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists all the data related to classes supported by MSS. Two tables are updated:
 * <ul>
 * <li>MSS_SUPPORTED_CLASSES: contains the data related to the support of a class like operations on a class or the timestamps.
 * <li>MSS_SUPPORTED_ATTRIBUTES: contains the data related to the support of a class attributes.
 * </ul>
 * 
 */
public class SupportPersistenceManager {

    /**
     * Every method runs on this connection and none closes or commits it. The caller owns the
     * connection and its transaction.
     */
    private Connection conn;
    private Guid mssGuid;
    /*
     * this is the timestamp of creation time of the mss objects, the createTS
     * in MSS_SUPPORTED_CLASSES and MSS_SUPPORTED_ATTRIBUTES tables.
     * keep it constant for the entire operation so items that belong together
     * look like they're created at the same time!
     */
    private final Timestamp currentTS = DbUtils.currentTimeStamp();

    /**
     * Creates a {@link SupportPersistenceManager} instance.
     * 
     * @param conn
     *            the SQL connection
     * @param mssGuid
     *            the GUID of the MSS
     */
    public SupportPersistenceManager(Connection conn, Guid mssGuid) {
        this.conn = conn;
        this.mssGuid = mssGuid;
    }

    /**
     * Deletes the specified entries from the database
     * 
     * @param classGuids
     *            the class GUIDs to delete
     */
    public void deleteMssClassSupport(Collection<Guid> classGuids)
            throws NrsApiException, NrsDatabaseException, SQLException {

        Iterator<Guid> iter = classGuids.iterator();
        // Caps the number of GUIDs bound into one IN clause. For example, 120 GUIDs run as 50, 50
        // and 20 in three deletes. Exactly 50 takes the loop and runs one delete with no tail.
        final int maxLen = 50;

        // No GUID deletes nothing: an empty IN clause is not valid SQL.
        if (classGuids.isEmpty()) {
            return;
        }

        // Deleting only as many elements as we can in a single query.
        if (classGuids.size() < maxLen) {
            deleteMssClassSupportAtOnce(classGuids);
        } else {
            // This list is reused for each chunk. It is cleared only after
            // deleteMssClassSupportAtOnce has bound its elements.
            List<Guid> partialGuids = new ArrayList<>(maxLen);
            int batch = 0;

            while (iter.hasNext()) {
                partialGuids.add(iter.next());
                batch++;

                if (batch >= maxLen) {
                    deleteMssClassSupportAtOnce(partialGuids);
                    batch = 0;
                    partialGuids.clear();
                }
            }

            // Flushes the last partial chunk, for example the 20 left over from 120.
            if (batch > 0) {
                deleteMssClassSupportAtOnce(partialGuids);
            }
        }
    }

    /**
     * Deletes elements. The number of elements deleted is bounded by the
     * maximum number of allowed parameters in a query.
     * 
     * @param classGuids
     *            the class GUIDs to delete
     */
    private void deleteMssClassSupportAtOnce(Collection<Guid> classGuids)
            throws NrsApiException, NrsDatabaseException, SQLException {

        // Each query takes size + 1 parameters: the MSS GUID first, then one per class GUID.
        int size = classGuids.size();

        StringBuilder classDeleteQuery = new StringBuilder(
                "DELETE FROM MSS_SUPPORTED_CLASSES WHERE MSS_GUID = ? AND CLS_GUID IN ");
        StringBuilder attrDeleteQuery = new StringBuilder(
                "DELETE FROM MSS_SUPPORTED_ATTRIBUTES WHERE MSS_GUID = ? AND REGISTERING_CLS_GUID IN ");

        // Builds one placeholder per GUID, for example 3 GUIDs give "(?,?,?)".
        StringBuilder inClause = new StringBuilder("(");

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                inClause.append(",");
            }

            inClause.append("?");
        }

        inClause.append(")");

        // Both deletes get the same IN clause and the same parameter layout, so one loop below
        // binds both statements.
        classDeleteQuery.append(inClause);
        attrDeleteQuery.append(inClause);

        PreparedStatement classStmt = null;
        PreparedStatement attrStmt = null;

        try {
            classStmt = conn
                    .prepareStatement(classDeleteQuery.toString());
            attrStmt = conn.prepareStatement(attrDeleteQuery.toString());

            classStmt.setBytes(1, mssGuid.getBytes());
            attrStmt.setBytes(1, mssGuid.getBytes());

            // Starts at 2 because index 1 holds the MSS GUID.
            int i = 2;
            for (Guid classGuid : classGuids) {
                byte[] bytes = classGuid.getBytes();
                classStmt.setBytes(i, bytes);
                attrStmt.setBytes(i, bytes);
                i++;
            }

            // Class rows are deleted before attribute rows. If the second delete throws, the first
            // has already run, and only the connection's transaction can undo it.
            classStmt.execute();
            attrStmt.execute();
        } finally {
            DbUtils.closeStatements(new Statement[]{classStmt, attrStmt});
        }
    }

    /**
     * Tests if a class is already supported by the MSS identified by this
     * manager.
     * 
     * @param classGuid
     *            the GUID of the class
     * @return <tt>true</tt> if the class is already supported
     */
    public boolean supportsClass(Guid classGuid) throws SQLException {
        PreparedStatement dupStmt = null;

        try {
            dupStmt = conn
                    .prepareStatement("SELECT CLS_GUID FROM MSS_SUPPORTED_CLASSES WHERE MSS_GUID = ? AND CLS_GUID = ?");
            dupStmt.setBytes(1, mssGuid.getBytes());
            dupStmt.setBytes(2, classGuid.getBytes());
            ResultSet dup = dupStmt.executeQuery();

            // Only the existence of a matching row matters, not its content.
            return dup.next();
        } finally {
            DbUtils.closeStatements(new Statement[]{dupStmt});
        }
    }

    /**
     * Persists the operations supported by the MSS on a specific class.
     * 
     * @param classGuid
     *            the GUID of the class
     * @param operations
     *            the operations to persist
     */
    public void insertMssOperations(Guid classGuid,
            EnumSet<ClassOperation> operations) throws SQLException {
        // Inserts without checking for an existing row. For a class already supported,
        // updateMssOperations is the counterpart, and supportsClass tells which one applies.
        PreparedStatement clsStmt = null;

        try {
            clsStmt = conn
                    .prepareStatement("INSERT INTO MSS_SUPPORTED_CLASSES "
                            + "(MSS_GUID, CLS_GUID, MSC_SUPPORTS_CREATE, MSC_SUPPORTS_READ, "
                            + "MSC_SUPPORTS_UPDATE, MSC_SUPPORTS_DELETE, MSC_CREATE_TS) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?)");
            clsStmt.setBytes(1, mssGuid.getBytes());
            clsStmt.setBytes(2, classGuid.getBytes());
            // Only CREATE, READ, UPDATE and DELETE are read. An operation missing from the set is
            // stored as false.
            clsStmt.setBoolean(3, operations.contains(ClassOperation.CREATE));
            clsStmt.setBoolean(4, operations.contains(ClassOperation.READ));
            clsStmt.setBoolean(5, operations.contains(ClassOperation.UPDATE));
            clsStmt.setBoolean(6, operations.contains(ClassOperation.DELETE));
            // Uses the shared currentTS, so every row written by one manager carries the same
            // creation time.
            clsStmt.setTimestamp(7, currentTS);
            clsStmt.execute();
        } finally {
            DbUtils.closeStatements(new Statement[]{clsStmt});
        }
    }

    /**
     * Updates the supported operations of a given class.
     * 
     * @param classGuid
     *            the GUID of the class
     * @param operations
     *            the operations to persist
     */
    public void updateMssOperations(Guid classGuid,
            EnumSet<ClassOperation> operations) throws SQLException {
        PreparedStatement stmt = null;

        try {
            stmt = conn
                    .prepareStatement("UPDATE MSS_SUPPORTED_CLASSES "
                            + "SET MSC_SUPPORTS_CREATE = ?, MSC_SUPPORTS_READ = ?, "
                            + "MSC_SUPPORTS_UPDATE = ?, MSC_SUPPORTS_DELETE = ?, "
                            + "MSC_MODIFY_TS = ? WHERE MSS_GUID = ? AND CLS_GUID = ?");
            stmt.setBoolean(1, operations.contains(ClassOperation.CREATE));
            stmt.setBoolean(2, operations.contains(ClassOperation.READ));
            stmt.setBoolean(3, operations.contains(ClassOperation.UPDATE));
            stmt.setBoolean(4, operations.contains(ClassOperation.DELETE));
            // The modify time is also currentTS, so it records when this manager was built, not
            // when this call ran.
            stmt.setTimestamp(5, currentTS);
            stmt.setBytes(6, mssGuid.getBytes());
            stmt.setBytes(7, classGuid.getBytes());
            // The row count is not checked, so an update that matches no row passes silently.
            stmt.execute();
        } finally {
            DbUtils.closeStatements(new Statement[]{stmt});
        }
    }

    /**
     * Returns the timestamp common to all the objects created by this persistence manager.
     * 
     * @return the timestamp
     */
    public Timestamp getCurrentTS() {
        return currentTS;
    }

    /**
     * Visitor interface used by {@link #forEachTypeAttribute(DataIntegrationServices, String, Object, ObjectAttributeAction)}.
     * 
     * @param <E>
     *            used internally
     */
    public static interface ObjectAttributeAction<E> {
        /**
         * Returns the context for the next visit, so a value is threaded through all attributes.
         * Any Throwable it raises ends the visit and is wrapped by forEachTypeAttribute.
         */
        E execute(E context, ObjectAttribute attribute) throws Throwable;
    }

    /**
     * Visits each attribute of a given object type and context. This method
     * provides a convenient way to implement an action on all the attributes of
     * a type without directly exposing the loops and the way the attributes are
     * actually stored. The attribute provided to the
     * {@link ObjectAttributeAction} instance is a {@link ObjectAttribute}.
     * 
     * @param dis
     *            the version of the IBM Tivoli Data Integration toolkit to use
     * @param objType
     *            the type of the objects to visit
     * @param initial
     *            the initial context
     * @param action
     *            the (non-{@code null}) action to execute on every encountered
     *            attribute. If it throws an exception, it will stop the
     *            iteration and be immediately propagated.
     */
    @SuppressWarnings(
        {
            "unchecked",
            "rawtypes"
        })
    public static <E> E forEachTypeAttribute(DataIntegrationServices dis,
            String objType, E initial, ObjectAttributeAction<E> action)
                    throws DisException {
        try {
            // Looping over all the schemas on which an attribute should be
            // verified.
            Map<String, Map<String, Object>[]>[] allAttrs = dis
                    .getAttributeTypes(3, objType);

            E context = initial;

            // Walks three levels: one map per schema, its arrays, then one map per attribute.
            // Visit order follows the arrays and the maps' iteration order.
            for (Map<String, Map<String, Object>[]> typeAttrs : allAttrs) {
                for (Map<String, Object>[] attrs : typeAttrs.values()) {
                    for (Map<String, Object> attr : attrs) {
                        ObjectAttribute objAttr = new ObjectAttribute();
                        objAttr.setName((String) attr.get("Name"));
                        // Keeps only the text before the first ':', so "ns:suffix" becomes "ns",
                        // and text without ':' is kept whole. A null namespace throws
                        // NullPointerException, which the catch below wraps.
                        objAttr.setNamespace(((String) attr.get("Namespace"))
                                .split(":")[0]);
                        // The casts expect a String and a Guid. Any other type raises
                        // ClassCastException, which ends up as DisException.
                        objAttr.setGuid((Guid) attr.get("Guid"));

                        context = action.execute(context, objAttr);
                    }
                }
            }

            return context;

        } catch (Throwable e) {
            // Catches every Throwable, including Errors and SQLExceptions from the action, and
            // rethrows it as DisException with the original as cause. The partial context is
            // discarded.
            throw new DisException(e);
        }
    }

    /**
     * Registers the supported attributes of a class.
     * 
     * @param dis
     *            the version of the IBM Tivoli Data Integration toolkit to use
     * @param classGuid
     *            the GUID of the class
     * @param className
     *            the name of the class
     * @param attributes
     *            the names of the supported attributes
     */
    public void registerSupportedAttributes(DataIntegrationServices dis,
            final Guid classGuid, final String className,
            final List<String> attributes) throws SQLException,
                    GuidFormatException, DisException {

        PreparedStatement attrStmt = null;

        try {
            // Read once before the visit, so attributes already stored for this MSS and class are
            // not inserted again. The visit adds each inserted GUID, so an inherited attribute that
            // several subclasses list is inserted once.
            final Set<Guid> existingAttributes = fetchExistingClassAttributes(classGuid);

            attrStmt = conn
                    .prepareStatement("INSERT INTO MSS_SUPPORTED_ATTRIBUTES "
                            + "(MSS_GUID, AT_GUID, REGISTERING_CLS_GUID, MSA_CREATE_TS) "
                            + "values (?, ?, ?, ?)");

            /*
             * The inline class needs an effectively final reference to the
             * statement.
             */
            final PreparedStatement attrStmtRef = attrStmt;

            // The context counts rows added to the batch but not yet executed.
            ObjectAttributeAction<Integer> action = new ObjectAttributeAction<Integer>() {
                public Integer execute(Integer pendingBatches,
                        ObjectAttribute attr) throws SQLException {

                    // Compared against entries of the form "namespace:name", for example
                    // "ns:attr".
                    String fullName = attr.getNamespace() + ":" + attr.getName();
                    Guid attrGuid = attr.getGuid();

                    if (attributes.contains(fullName)
                            && existingAttributes.add(attrGuid))
                    {
                        attrStmtRef.setBytes(1, mssGuid.getBytes());
                        attrStmtRef.setBytes(2, attrGuid.getBytes());
                        attrStmtRef.setBytes(3, classGuid.getBytes());
                        attrStmtRef.setTimestamp(4, currentTS);
                        attrStmtRef.addBatch();
                        pendingBatches++;

                        // Flushes on the 51st queued row. For example, 120 matching rows flush at
                        // 51 and 102, and the last 18 run after the visit.
                        if (pendingBatches > 50) {
                            attrStmtRef.executeBatch();
                            pendingBatches = 0;
                        }
                    }

                    return pendingBatches;
                }
            };

            int pendingBatches = forEachTypeAttribute(dis, className, 0,
                    action);

            // Runs the rows left over after the last flush.
            if (pendingBatches > 0) {
                attrStmt.executeBatch();
            }

        } catch (SQLException e) {
            // An SQLException thrown inside the action arrives wrapped as DisException, so this
            // catch only sees failures from the fetch, the prepare or the final executeBatch.
            // Clearing drops rows still queued.
            if (attrStmt != null) {
                attrStmt.clearBatch();
            }

            throw e;
        } finally {
            DbUtils.closeStatements(new Statement[]{attrStmt});
        }
    }

    /**
     * Fetches the GUIDs of the class attributes, which are already stored in
     * the "MSS_SUPPORTED_ATTRIBUTES" table.
     * 
     * @param classGuid
     *            the GUID of the class
     * @return the set of GUIDs of the class attributes
     */
    public Set<Guid> fetchExistingClassAttributes(Guid classGuid)
            throws SQLException, GuidFormatException {

        PreparedStatement guidStmt = null;

        try {
            Set<Guid> existingAttributes = new HashSet<Guid>();

            guidStmt = conn
                    .prepareStatement("SELECT AT_GUID FROM MSS_SUPPORTED_ATTRIBUTES WHERE MSS_GUID = ? AND REGISTERING_CLS_GUID = ?");

            guidStmt.setBytes(1, mssGuid.getBytes());
            guidStmt.setBytes(2, classGuid.getBytes());

            ResultSet rs = guidStmt.executeQuery();

            while (rs.next()) {
                // An unreadable byte value throws GuidFormatException, which propagates to the
                // caller.
                Guid guid = new Guid(rs.getBytes(1));
                existingAttributes.add(guid);
            }

            return existingAttributes;

        } finally {
            DbUtils.closeStatements(new Statement[]{guidStmt});
        }
    }
}
