/*
 * Wraps a DataIntegrationServices instance and one JDBC connection to register, update and remove
 * model objects, relationships, MSS entries, tasks and per-MSS class support. Model data is turned
 * into HashMaps by DataTypeConverter and passed to dis together with the MSS Guid, and returned
 * Guids are wrapped as ObjectIds. Checked NrsException, SQLException and similar failures are
 * rethrown as DisRegistrationException. Tasks and class support go through persistence managers
 * built on the same connection, and fetchInstanceType queries the ALIASES table directly. The
 * providedConn flag decides whether close() closes the connection and whether the class-support
 * methods commit on their own.
 */
package com.ibm.dis.api;

import com.ibm.dis.api.exception.DisException;
import com.ibm.dis.api.exception.DisInitializationException;
import com.ibm.dis.api.exception.DisRegistrationException;
import com.ibm.dis.api.exception.DuplicateTaskException;
import com.ibm.dis.api.persistence.SupportPersistenceManager;
import com.ibm.dis.api.persistence.TaskPersistenceManager;
import com.ibm.dis.model.ModelObject;
import com.ibm.dis.model.ObjectId;
import com.ibm.dis.model.Relationship;
import com.ibm.dis.model.Task;
import com.ibm.dis.model.meta.ClassOperation;
import com.ibm.dis.model.meta.ObjectAttribute;
import com.ibm.dis.model.meta.ObjectClass;
import com.ibm.dis.model.process.ManagementSoftwareSystem;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;
import com.ibm.tivoli.namereconciliation.common.NrsException;
import com.ibm.tivoli.namereconciliation.common.NrsUtilities;
import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.guid.GuidFormatException;
import com.ibm.tivoli.namereconciliation.service.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DisRegistrationClient implements IDisRegistrationClient, IDisWrapper {

    /**
     * Replaced by the wrapper's instance in the wrapper constructor. The JDBC-info constructor
     * keeps this new instance and initializes it on the chosen connection.
     */
    protected DataIntegrationServices  dis      = new DataIntegrationServices();

    /**
     * True when the connection came from outside. In that case close() leaves it open and the
     * class-support methods skip their own commit.
     */
    private boolean                    providedConn;
    /**
     * Shared by dis, the persistence managers and fetchInstanceType, so their statements run in
     * one transaction when auto-commit is off.
     */
    private Connection                 conn;

    /**
     * Shares the wrapper's DIS instance and its JDBC connection, which is treated as provided: this
     * client neither closes it nor commits it on its own.
     */
    public DisRegistrationClient(IDisWrapper wrapper) {
        // setDisInstance changes only dis, so the connection is read from the shared instance
        // right after. dis.init is not called again here.
        setDisInstance(wrapper.getDisInstance());
        this.conn = this.dis.getConnection();
        this.providedConn = true;
    }

    /**
     * Uses the connection from info if it has one; otherwise opens a new one from the driver, URL,
     * schema and credentials, and this client owns it. Any failure, including from dis.init, is
     * rethrown as DisInitializationException, after a connection opened here is closed again.
     */
    public DisRegistrationClient(JdbcConnectionInfo info) throws DisInitializationException {
        Connection connection = info.getConnection();
        try {
            if (null == connection) {
                String jdbcDriver = info.getDriver();
                String databaseUrl = info.getUrl();
                String userId = info.getUser();
                String userPassword = info.getPassword();
                String schema = info.getSchema();
                this.providedConn = false;
                // providedConn is set to false before opening, so the catch below can close this
                // connection if dis.init fails. If createConnection itself throws, conn stays null
                // and nothing is closed.
                this.conn = Utils.createConnection(jdbcDriver, databaseUrl, schema, userId, userPassword);
            } else {
                this.providedConn = true;
                this.conn = connection;
            }
            // Initializes the DIS instance with the chosen connection before any registration call
            // uses it. Any exception from this block is wrapped by the catch below.
            this.dis.init(this.conn, null, null, null, null);
        } catch (Exception e) {
            // close() does nothing for a provided connection, so only a connection opened in this
            // constructor is closed before the exception is rethrown.
            if (null != this.conn) {
                close();
            }
            throw new DisInitializationException(e);
        }
    }

    /**
     * Register a list of objects that serve as reference objects (proxy instances) for
     * attribute values inside complex key attribute definitions.
     * 
     * @param mssId owner Management Software System
     * @param instances List of objects to be registered or updated
     * 
     * @return List of ObjectId objects of the registered reference objects.
     * 
     * @throws DisRegistrationException                            In case of instance registration failures.
     */
    public List<ObjectId> registerAbstractResources(ObjectId mssId, List<ModelObject> instances) throws DisRegistrationException {
        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register from a null MSS.");
        }

        if (null == instances) {
            throw new IllegalArgumentException("Cannot register from a null list of references.");
        }

        // Unlike registerInstances, an empty list passes the checks above and is converted and
        // sent to DIS as it stands.
        HashMap[] map = DataTypeConverter.modelObjectListToMap(instances);

        Guid mssGuid = mssId.getDisGuid();

        Guid[] guids;
        try {
            // The two IllegalArgumentExceptions above are not wrapped. Only an NrsException raised
            // in this block becomes a DisRegistrationException.
            guids = this.dis.registerAbstractResources(mssGuid, map);
            return DataTypeConverter.guidArrayToObjectIdList(guids);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    /**
     * Wraps the instance in a one-element list and delegates to registerInstances, so it gets the
     * same conversion and error wrapping. The first ObjectId returned is the one for this
     * instance's own map.
     */
    public ObjectId registerInstance(ObjectId mssId, ModelObject instance) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register on a null MSS.");
        }

        if (null == instance) {
            throw new IllegalArgumentException("Cannot register a null model object.");
        }

        List<ModelObject> list = new ArrayList<ModelObject>(1);
        list.add(instance);

        List<ObjectId> oids = registerInstances(mssId, list);
        return oids.get(0);
    }

    /**
     * Flattens all instances into one map array and registers it in a single dis.register call. It
     * returns only the ObjectIds of the given instances, in input order, and leaves out Guids of
     * any extra maps the converter added.
     */
    public List<ObjectId> registerInstances(ObjectId mssId, List<ModelObject> instances) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register on a null MSS.");
        }

        if (null == instances || 0 == instances.size()) {
            throw new IllegalArgumentException("Cannot register a null or empty set of model objects.");
        }

        int size = instances.size();
        // Maps from all instances accumulate in this one list, so each index the converter returns
        // is a position in the final array.
        List<HashMap> maps = new ArrayList<HashMap>();
        // position of each given instance inside the flattened map array
        List<Integer> positions = new ArrayList<Integer>(size);

        for (ModelObject instance : instances) {
            // The converter may append more than one map per instance, and returns the index of
            // the instance's own map. For example, if the first instance adds maps 0 to 2 with its
            // own at 2 and the second adds map 3, positions is [2, 3].
            int ref = DataTypeConverter.modelObjectToMapArray(maps, instance);
            positions.add(ref);
        }

        // Copied into an array because dis.register takes HashMap[]. The order is kept so the
        // recorded positions stay valid.
        int mapCount = maps.size();
        HashMap[] entries = new HashMap[mapCount];
        for (int i = 0; i < mapCount; i++) {
            entries[i] = maps.get(i);
        }

        Guid mssGuid = mssId.getDisGuid();
        try {
            // The lookup below relies on the returned Guids being indexed like entries. With
            // positions [2, 3], the result holds guids[2] then guids[3].
            Guid[] guids = this.dis.register(mssGuid, entries);
            List<ObjectId> oids = new ArrayList<ObjectId>(size);
            for (int position : positions) {
                ObjectId oid = new ObjectId(guids[position]);
                oids.add(oid);
            }

            return oids;
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    /**
     * Converts the MSS into an attribute map and registers it. The returned Guid is wrapped as an
     * ObjectId, the form the other methods take as mssId.
     */
    public ObjectId registerMss(ManagementSoftwareSystem mss) throws DisRegistrationException {

        if (null == mss) {
            throw new IllegalArgumentException("Cannot register a null MSS.");
        }

        HashMap<String, Object> attributes = DataTypeConverter.mssToMap(mss);
        Guid guid;
        try {
            guid = this.dis.registerMSS(attributes);
            return new ObjectId(guid);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    /**
     * Delegates to registerRelationships with a one-element list and returns its first ObjectId.
     */
    public ObjectId registerRelationship(ObjectId mssId, Relationship relationship) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register from a null MSS.");
        }

        if (null == relationship) {
            throw new IllegalArgumentException("Cannot register from a null relationship.");
        }

        ArrayList<Relationship> relationList = new ArrayList<Relationship>(1);
        relationList.add(relationship);
        List<ObjectId> result = registerRelationships(mssId, relationList);

        return result.get(0);
    }

    public List<ObjectId> registerRelationships(ObjectId mssId, List<Relationship> relationships) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register from a null MSS.");
        }

        if (null == relationships) {
            throw new IllegalArgumentException("Cannot register from a null list of relationships.");
        }

        // Only null is rejected, so an empty list is converted and passed to DIS as it stands.
        HashMap[] relationHash = DataTypeConverter.relationshipListToMap(relationships);
        List<ObjectId> objList = null;
        try {
            Guid[] guids = this.dis.registerRelationships(mssId.getDisGuid(), relationHash);
            // Each returned Guid is wrapped in the order DIS returns them.
            objList = new ArrayList<ObjectId>(guids.length);
            for (Guid currentGuid : guids) {
                objList.add(new ObjectId(currentGuid));
            }
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }

        return objList;
    }

    public ObjectId registerRelationship(ObjectId mssId, String relationshipType, String sourceSourceToken, String targetSourceToken) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register from a null MSS.");
        }
        ObjectId result = null;

        try {
            // look up the GUIDs of the source and target from their source tokens
            Guid sourceGuid = this.dis.getGuid(mssId.getDisGuid(), sourceSourceToken);
            Guid targetGuid = this.dis.getGuid(mssId.getDisGuid(), targetSourceToken);

            Relationship relation = new Relationship(relationshipType, new ObjectId(sourceGuid), new ObjectId(targetGuid));
            // registerRelationship already turns its own NrsException into
            // DisRegistrationException, which passes through this method unchanged.
            result = registerRelationship(mssId, relation);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }

        return result;
    }

    /**
     * Deletes by ObjectId: each id's Guid is copied into an array in list order, and all of them
     * are removed in one dis.delete call.
     */
    public void unregisterInstances(ObjectId mssId, List<ObjectId> instanceIds) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot unregister from a null MSS.");
        }

        if (null == instanceIds || 0 == instanceIds.size()) {
            throw new IllegalArgumentException("Cannot unregister a null or empty set of instances.");
        }

        Guid mssGuid = mssId.getDisGuid();
        int size = instanceIds.size();
        Guid[] guids = new Guid[size];

        int i = 0;
        // A null element in the list fails here with NullPointerException, not
        // IllegalArgumentException.
        for (ObjectId oid : instanceIds) {
            guids[i++] = oid.getDisGuid();
        }
        try {
            this.dis.delete(mssGuid, guids);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }

    }

    /**
     * Deletes by query: the filter object becomes a map, dis.get returns the matching records, and
     * their Guids are deleted together under the same MSS.
     */
    public void unregisterInstances(ObjectId mssId, ModelObject objectFilter) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot unregister from a null MSS.");
        }

        if (null == objectFilter) {
            throw new IllegalArgumentException("Cannot use a null model object as filter.");
        }

        @SuppressWarnings("unchecked")
        HashMap resourceFilter = DataTypeConverter.modelObjectToMap(objectFilter);

        Guid mssGuid = mssId.getDisGuid();

        HashMap[] results;
        try {
            // query dis using the specified object as filter
            results = this.dis.get(mssGuid, resourceFilter, 0);
            // extract guids from the query results
            Guid[] guids = DataTypeConverter.extractGuidsFromHashMaps(results);
            // When nothing matches, no delete call is made, so an empty query result ends the
            // method without error.
            if (guids.length > 0) {
                this.dis.delete(mssGuid, guids);
            }
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    public void unregisterRelationship(ObjectId mssId, ObjectId relationshipId) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot unregister from a null MSS.");
        }

        if (null == relationshipId) {
            throw new IllegalArgumentException("Cannot unregister from a null relationship.");
        }

        HashMap relationMap = new HashMap();
        // Deletes one relationship identified by its Guid alone, under the key RelationshipGuid.
        relationMap.put("RelationshipGuid", relationshipId.getDisGuid());
        try {
            this.dis.deleteRelationships(mssId.getDisGuid(), relationMap);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    public void unregisterRelationship(ObjectId mssId, Relationship relationshipFilter) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot unregister from a null MSS.");
        }

        if (null == relationshipFilter) {
            throw new IllegalArgumentException("Cannot unregister from a null relationship.");
        }

        HashMap relationMap = new HashMap();
        ObjectId sourceId = relationshipFilter.getSourceInstance();
        ObjectId targetId = relationshipFilter.getTargetInstance();

        // RelationshipType is always put, even when it is null. SourceGuid and TargetGuid are
        // added only when those ends are set, so the keys sent depend on which parts of the filter
        // are filled.
        relationMap.put("RelationshipType", relationshipFilter.getRelationshipType());

        if (sourceId != null) {
            relationMap.put("SourceGuid", sourceId.getDisGuid());
        }

        if (targetId != null) {
            relationMap.put("TargetGuid", targetId.getDisGuid());
        }

        try {
            this.dis.deleteRelationships(mssId.getDisGuid(), relationMap);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    public void updateInstance(ObjectId mssId, final ObjectId instanceId, final Map<String, Object> updatedAttributes) throws DisRegistrationException {

        if (null == instanceId) {
            throw new IllegalArgumentException("Cannot update a null instance.");
        }

        if (null == updatedAttributes || 0 == updatedAttributes.size()) {
            throw new IllegalArgumentException("The updated attributes map cannot be null or empty");
        }

        HashMap[] attributeMaps = new HashMap[1];
        // A copy, so adding ClassType and Guid below does not change the caller's map. If the
        // caller's map already has either key, the values set below replace them.
        final HashMap map = new HashMap(updatedAttributes);
        attributeMaps[0] = map;

        // The class type is read from the database before the update. The call fails with
        // DisRegistrationException if no alias row exists for the instance.
        String classType = fetchInstanceType(instanceId);
        final Guid guid = instanceId.getDisGuid();

        map.put("ClassType", classType);
        map.put("Guid", guid);

        try {
            this.dis.update(mssId.getDisGuid(), attributeMaps);
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        }
    }

    /**
     * Return the class type of the specified instance.
     * The type is needed because DIS update API needs it to be
     * passed along other information about the instance being
     * updated.
     * 
     * @param instanceId instance whose class type is to be determined
     * @return the name of the class to which the specified instance belongs
     * @throws DisRegistrationException
     */
    protected String fetchInstanceType(final ObjectId instanceId) throws DisRegistrationException {
        final Guid guid = instanceId.getDisGuid();

        PreparedStatement stmt = null;
        try {

            // Reads the class type straight from the ALIASES table on this client's connection,
            // matching the Guid's raw bytes.
            stmt = this.conn.prepareStatement("SELECT AL_CLS_TYPE FROM ALIASES WHERE AL_GUID = ?");
            stmt.setBytes(1, guid.getBytes());
            String classType = null;
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read. A missing row and a null AL_CLS_TYPE both end in the
            // exception below.
            if (rs.next()) {
                classType = rs.getString(1);
            }
            if (null == classType) {
                // Thrown inside the try, but only SQLException is caught, so this exception
                // reaches the caller unchanged.
                throw new DisRegistrationException("Instance's class could not be determined.");
            }

            return classType;

        } catch (SQLException e) {
            throw new DisRegistrationException(e);
        } finally {
            // The statement is closed on every path, which under JDBC also closes its result set.
            // A failure to close is ignored so it cannot replace the method's own outcome.
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Validates the class name with DIS, resolves the MSS name and the task Guid, and registers
     * the task only when no task with that Guid exists yet. Being final, it cannot be overridden.
     */
    public final void registerTask(ObjectId mssId, String className, Task unregisteredTask) throws DisRegistrationException {
        if (null == mssId) {
            throw new IllegalArgumentException("The mssId cannot be null.");
        }

        // className is trimmed in place, so the trimmed name is used for every later lookup and
        // message.
        if (null == className || 0 == (className = className.trim()).length()) {
            throw new IllegalArgumentException("The class name cannot be empty or null.");
        }
        Guid classGuid;
        try {
            // first - check for valid class name by querying DIS for all
            // class types
            this.dis.getClassTypes(className);

            // if class name is valid, get its classGuid
            try {
                // The inner catch turns this failure into an internal error before the outer
                // catch, which would report an invalid class name, can see it.
                classGuid = NrsUtilities.getGuid(3, className);
            } catch (NrsApiException e) {
                throw new DisRegistrationException("internal error when registering task", e);
            }

        } catch (NrsApiException e) {
            throw new DisRegistrationException("Invalid class name: " + className, e);
        } catch (NrsDatabaseException e) {
            throw new DisRegistrationException("Internal error when validating the class name " + className, e);
        }

        TaskPersistenceManager tpm = new TaskPersistenceManager(this.conn);

        // first, get all relevant guids for Task
        Guid mssGuid = mssId.getDisGuid();
        String mssName = tpm.getMSSName(mssGuid);
        if (mssName == null) {
            throw new DisRegistrationException("Invalid MSS guid: " + mssId.getDisGuid());
        }

        // The task Guid is looked up from the trimmed class name, the task name and the MSS name.
        // The existence check below uses it to detect a duplicate.
        Guid taskGuid = tpm.getTaskGuid(className, unregisteredTask.getName(), mssName);

        // second, register the task unless it already exists
        if (tpm.getTask(taskGuid) != null) {
            // A second registration of the same task for the same MSS and class stops here instead
            // of reaching tpm.registerTask.
            throw new DuplicateTaskException("Task " + unregisteredTask.getName() + " is already registered for MSS " + mssName + " and class " + className);
        } else {
            // This method calls no commit itself, unlike registerClassSupport, so the caller's
            // commit() or the connection's auto-commit decides when the task is stored.
            tpm.registerTask(mssGuid, classGuid, taskGuid, unregisteredTask);
        }
    }

    /**
     * Trims and checks the names and rejects over-long names as not registered. It then checks
     * that the MSS Guid resolves to a name and leaves the removal to TaskPersistenceManager.
     */
    public void unregisterTask(ObjectId mssId, String className, String taskName) throws DisRegistrationException {
        if (mssId == null) {
            throw new IllegalArgumentException("The mssId cannot be null.");
        }

        if (className == null || 0 == (className = className.trim()).length()) {
            throw new IllegalArgumentException("The class name cannot be empty or null.");
        }

        if (taskName == null || 0 == (taskName = taskName.trim()).length()) {
            throw new IllegalArgumentException("The task name cannot be empty or null.");
        }

        // A name longer than TASK_MAX_LENGTH characters is reported as not registered without
        // querying the database. The same applies to the class name below.
        if (taskName.length() > TASK_MAX_LENGTH) {
            // The same message is used as for a task that is absent, so callers cannot tell the
            // length case apart.
            throw new DisRegistrationException("task " + taskName + " is not registered for class " + className);
        }

        if (className.length() > TASK_MAX_LENGTH) {
            throw new DisRegistrationException("task " + taskName + " is not registered for class " + className);
        }

        TaskPersistenceManager tpm = new TaskPersistenceManager(this.conn);

        // first, get all relevant guids for Task
        Guid mssGuid = mssId.getDisGuid();
        String mssName = tpm.getMSSName(mssGuid);

        if (mssName == null) {
            throw new DisRegistrationException("Invalid MSS guid: " + mssId.getDisGuid());
        }

        // Uses the trimmed names. How a task that does not exist is reported is left to
        // TaskPersistenceManager.
        tpm.unregisterTask(mssGuid, className, taskName);
    }

    public DataIntegrationServices getDisInstance() {
        return this.dis;
    }

    /**
     * Replaces only the DIS instance. conn and providedConn keep their values, so a caller
     * swapping instances has to keep the connection consistent itself.
     */
    public void setDisInstance(DataIntegrationServices disInstance) {
        this.dis = disInstance;
    }

    /**
     * Commits only when auto-commit is off; with auto-commit on, each statement is already
     * committed. A direct call commits a provided connection too.
     */
    public void commit() throws DisException {
        try {
            if (!this.conn.getAutoCommit()) {
                this.conn.commit();
            }

        } catch (SQLException e) {
            throw new DisException(e);
        }
    }

    /**
     * Uses the same auto-commit check as commit(). With auto-commit on there is nothing to roll
     * back, so nothing happens.
     */
    public void rollback() throws DisException {

        try {
            if (!this.conn.getAutoCommit()) {
                this.conn.rollback();
            }
        } catch (SQLException e) {
            throw new DisException(e);
        }
    }

    /**
     * Closes only a connection this client opened. A provided connection stays open for its owner,
     * and any close failure is ignored.
     */
    public void close() {
        if (!providedConn) {
            try {
                this.conn.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Validates and splits the class name and normalizes each attribute name. It then records the
     * MSS's supported operations and attributes for the class through SupportPersistenceManager,
     * committing only an owned connection.
     */
    public void registerClassSupport(ObjectId mssId, String unvalidatedClassName, Set<String> attributeNames, EnumSet<ClassOperation> operations) throws DisRegistrationException {
        if (null == mssId) {
            throw new IllegalArgumentException("Cannot register in a null MSS.");
        }

        if (null == unvalidatedClassName) {
            throw new IllegalArgumentException("Cannot register a null or empty class.");
        }

        String classNamespace = null;
        String className = unvalidatedClassName.trim();
        if (className.length() == 0) {
            throw new IllegalArgumentException("Cannot register a null or empty class.");
        }

        // A name with no colon takes IBM_CDM_NAMESPACE, one colon gives namespace and class, and
        // two or more are rejected. String.split drops trailing empty parts, so "x:" counts as the
        // short name x, while ":x" has an empty namespace and is rejected.
        String[] parts = className.split(":");
        if (parts.length == 1) {
            // no namespace
            classNamespace = IBM_CDM_NAMESPACE;
            className = parts[0];
        } else if (parts.length == 2) {
            // namespace provided
            classNamespace = parts[0];
            if (!IBM_CDM_NAMESPACE.equals(classNamespace)) {
                throw new IllegalArgumentException("Only the 'ibm-cdm' namespace is supported in DIS 1.1.0.2");
            }
            className = parts[1];
        } else {
            throw new IllegalArgumentException("Invalid class name format.");
        }

        if (null == attributeNames || 0 == attributeNames.size()) {
            throw new IllegalArgumentException("Cannot register a null or empty list of attributes.");
        }

        if (null == operations) {
            throw new IllegalArgumentException("Cannot register set of operations from a null reference.");
        }

        // Each attribute name is trimmed and normalized before storage. A null or blank name stops
        // the whole call before anything is written.
        ArrayList<String> attributes = new ArrayList<String>(attributeNames.size());
        for (String unvalidatedAttributeName : attributeNames) {
            if (null == unvalidatedAttributeName) {
                throw new IllegalArgumentException("Cannot have a null or empty attribute name.");
            }

            String attributeName = unvalidatedAttributeName.trim();
            if (attributeName.length() == 0) {
                throw new IllegalArgumentException("Cannot have a null or empty attribute name.");
            }

            String normAttr = DataTypeConverter.normalizeAttribute(attributeName);

            attributes.add(normAttr);
        }

        if (!IBM_CDM_NAMESPACE.equals(classNamespace)) {
            throw new IllegalArgumentException("Only the 'ibm-cdm' namespace is supported in DIS 1.1.0.2");
        }

        Guid mssGuid;
        try {
            // The 'ibm-cdm' namespace is the default one.
            mssGuid = mssId.getDisGuid();
            // Takes the Guid of the first class-type entry DIS returns for the short class name.
            Guid classGuid = getClassGuid(className);
            SupportPersistenceManager spm = new SupportPersistenceManager(this.conn, mssGuid);
            // register the supported operations
            if (spm.supportsClass(classGuid)) {
                spm.updateMssOperations(classGuid, operations);
            } else {
                spm.insertMssOperations(classGuid, operations);
            }
            // register the attributes
            spm.registerSupportedAttributes(this.dis, classGuid, className, attributes);
            // An owned connection is committed here so the changes persist. A provided connection
            // is left for its owner to commit or roll back.
            if (!providedConn) {
                this.commit();
            }
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        } catch (SQLException e) {
            throw new DisRegistrationException(e);
        } catch (GuidFormatException e) {
            throw new DisRegistrationException(e);
        } catch (DisException e) {
            throw new DisRegistrationException(e);
        }
    }

    private Guid getClassGuid(final String className) throws NrsDatabaseException, NrsApiException {
        Map<String, Guid>[] classMeta = this.dis.getClassTypes(className);
        // Only the first element of the returned array is used. An empty array would throw
        // ArrayIndexOutOfBoundsException, and a missing Guid key yields null.
        return classMeta[0].get("Guid");
    }

    private Collection<Guid> getClassGuids(Collection<String> classNames) throws NrsApiException, NrsDatabaseException {
        // Resolves names in iteration order. The first lookup failure stops the loop and
        // propagates to the caller.
        List<Guid> guids = new ArrayList<Guid>(classNames.size());
        for (final String className : classNames) {
            final Guid guid = getClassGuid(className);
            guids.add(guid);
        }
        return guids;
    }

    public void registerNewAttributes(String className, Set<ObjectAttribute> attributeNames) {
        // Always throws UnsupportedOperationException. registerNewClass, unregisterAttributes and
        // unregisterClasses below behave the same way.
        throw new UnsupportedOperationException("Operation not implemented in DIS 1.1.0.2");
    }

    public void registerNewClass(ObjectClass newClass) {
        throw new UnsupportedOperationException("Operation not implemented in DIS 1.1.0.2");
    }

    public void unregisterAttributes(String className, Set<String> attributeNames) {
        throw new UnsupportedOperationException("Operation not implemented in DIS 1.1.0.2");
    }

    /**
     * Reduces each class name to its short form, as registerClassSupport does. It resolves all
     * Guids, then deletes the MSS's support for them in one call, committing only an owned
     * connection.
     */
    public void unregisterClassSupport(ObjectId mssId, Set<String> classNames) throws DisRegistrationException {

        if (null == mssId) {
            throw new IllegalArgumentException("Cannot unregister from a null MSS.");
        }

        if (null == classNames || 0 == classNames.size()) {
            throw new IllegalArgumentException("Cannot unregister a null or empty set of classes.");
        }

        Guid mssGuid = mssId.getDisGuid();
        int size = classNames.size();
        Collection<String> names = new ArrayList<String>(size);
        // Every name is validated before any lookup, so one bad name rejects the whole set without
        // touching the database.
        for (final String className : classNames) {
            if (null == className) {
                throw new IllegalArgumentException("Cannot unregister support of a class with a null or empty name.");
            }

            String trimmedClassName = className.trim();
            if (trimmedClassName.length() == 0) {
                throw new IllegalArgumentException("Cannot unregister support of a class with a null or empty name.");
            }

            String[] parts = trimmedClassName.split(":");
            if (parts.length == 1) {
                // short name
                names.add(parts[0]);
            } else if (parts.length == 2) {
                // qualified name
                if (!IBM_CDM_NAMESPACE.equals(parts[0])) {
                    throw new IllegalArgumentException("Only the 'ibm-cdm' namespace is supported in DIS 1.1.0.2");
                }
                names.add(parts[1]);
            } else {
                throw new IllegalArgumentException("Invalid class name format.");
            }

        }

        try {
            // All Guids are resolved before deleteMssClassSupport is called, so a failed lookup
            // ends the method before any deletion.
            Collection<Guid> classGuids = getClassGuids(names);
            SupportPersistenceManager spm = new SupportPersistenceManager(this.conn, mssGuid);
            spm.deleteMssClassSupport(classGuids);
            if (!providedConn) {
                this.commit();
            }
        } catch (NrsException e) {
            throw new DisRegistrationException(e);
        } catch (SQLException e) {
            throw new DisRegistrationException(e);
        } catch (DisException e) {
            throw new DisRegistrationException(e);
        }
    }

    public void unregisterClasses(Set<String> classNames) {
        // Always throws UnsupportedOperationException regardless of the set passed in.
        throw new UnsupportedOperationException("Operation not implemented in DIS 1.1.0.2");
    }

}
