package com.ibm.tivoli.dataintegration;

import com.ibm.logging.icl.Level;
import com.ibm.logging.icl.Logger;
import com.ibm.logging.icl.LoggerFactory;
import com.ibm.logging.icl.TraceType;
import com.ibm.tivoli.dataintegration.metadata.MetadataService;
import com.ibm.tivoli.namereconciliation.api.INrsApi;
import com.ibm.tivoli.namereconciliation.api.NrsApiFactory;
import com.ibm.tivoli.namereconciliation.api.NrsDuplicateInfo;
import com.ibm.tivoli.namereconciliation.api.NrsMasterAliasInfo;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsDatabaseException;
import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.service.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class is used to access
 * Data Integration Services.
 */
public final class DataIntegrationServices
{
    private static final String COPYRIGHT =
        "\n\n"+
        "Licensed Materials - Property of Example Vendor\n"+
        "Example Data Inegration Service\n"+
        "Copyright Example Vendor 2007 - 2010 All Rights Reserved\n"+
        "US Government Users Restricted Rights - Use duplication or\n"+
        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    private static final Logger LOG = LoggerFactory.getLogger (DataIntegrationServices.class.getName());

    /**
     * True when the caller passed the connection in. This class then never commits it and never
     * closes it, not even in shutdown. False when the connection was built here, so commit() and
     * shutdown own it.
     */
    private boolean providedConn;

    /**
     * The single connection handed to both the metadata service and the name reconciliation API.
     * Their work therefore lands in the same transaction, and one commit covers both.
     */
    private Connection conn;

    /**
     * Null until init and again after shutdown. Every metadata delegate below dereferences it
     * without a check, so calling one outside that window ends in a NullPointerException.
     */
    private MetadataService mds;

    /**
     * Same lifetime as mds: set by init, cleared by shutdown, and used unchecked by every name
     * reconciliation delegate below.
     */
    private INrsApi nrs;

    /**
     * Creates a connection to a database with the provided JDBC driver,
     * URL, user and password.
     *
     * @param jdbcDriver the JDBC driver name.
     * @param url the URL for the database which connection is required.
     * @param user database user ID.
     * @param password password for the database user ID.
     * @param schema the database schema, can be <code>null</code>.
     * @return The created datbase connection.
     * @throws NrsApiException if the JDBC driver, database url, user or password is <code>null</code>.
     */
    private static Connection getConnection (String jdbcDriver, String url, String user,
            String password, String schema)
            throws NrsApiException, NrsDatabaseException
    {
        // Each required argument is checked in turn. The first null one raises NrsApiException
        // with code 1006 before Utils.createConnection is reached. Schema is the only argument
        // allowed to be null.
        if (jdbcDriver == null)
            throw new NrsApiException (1006,
                "jdbcDriver is null");

        if (url == null)
            throw new NrsApiException (1006,
                "database URL is null");

        if (user == null)
            throw new NrsApiException (1006,
                "user is null");

        if (password == null)
            throw new NrsApiException (1006,
                "password is null");

        // The argument order differs from this method's own signature: schema comes before user
        // and password here. Keep that order when editing either call.
        return Utils.createConnection (jdbcDriver, url, schema, user, password);
    }

    /**
     * Initializes the instance of this class with the provided JDBC
     * connection or data used to construct the connection. If the
     * connection was provided it will not be closed by the call to
     * the shutdown method, and will not be committed. If the
     * connection was not provided initialization will construct the
     * connection using the provided connection data subject to the
     * same semantics as for the initConnection method. The shutdown
     * method will close any constructed connection.
     *
     * @param connection a provided connection, or <code>null</code>.
     * @param jdbcDriver  the string with JDBC driver name.
     * @param databaseUrl the string with the database URL.
     * @param userId database ID that the connection will be established with.
     * @param userPassword password for the database userId.
     *
     * @throws Exception if the connection cannot be created.
     */
    public void init (Connection connection, String jdbcDriver, String databaseUrl, String userId,
                      String userPassword)
        throws Exception
    {
        // A null connection selects the build-it-here path. The driver, URL, user and password
        // must then all be non-null, or getConnection throws code 1006. When a connection is
        // given, those four arguments are ignored.
        if (connection == null)
        {
            providedConn = false;
            // This path never passes a schema. Use initConnection when one is needed.
            conn = getConnection (jdbcDriver, databaseUrl, userId, userPassword, null);
        }
        else
        {
            // The caller keeps ownership here. commit() becomes a no-op and shutdown leaves the
            // connection open, so the caller must commit and close this connection itself.
            providedConn = true;
            conn = connection;
        }

        // Both public entry points must set conn and providedConn before this call, since init()
        // uses conn at once.
        init();
    }

    /**
     * Shared setup for both entry points. Auto-commit is turned off first, then the metadata
     * service is bound, then the name reconciliation API. If a step throws, the fields set by
     * later steps keep their previous values, which are null on a fresh instance, and a
     * connection built here is closed, since the caller has no handle to release it.
     */
    private void init()
        throws NrsDatabaseException, NrsApiException, Exception
    {
        try
        {
            // This runs before either service is given the connection, so every statement they
            // issue runs in a transaction that only commit() or the caller ends. It is applied to a
            // provided connection as well, which changes the caller's connection mode and leaves
            // every commit on that connection to the caller.
            noAutoCommit();

            mds = new MetadataService();
            mds.init (conn, null, null, null, null);

            // The API object from the factory is bound to the same connection as mds, so its
            // writes share one transaction with the metadata writes.
            nrs = NrsApiFactory.getApi();
            nrs.init (conn, null, null, null, null);
        }
        catch (Exception e)
        {
            if (!providedConn)
                conn.close();
            throw e;
        }
    }

    /**
     * This method must be invoked to initialize the instance of this class with a database
     * connection. The initialization will fail if any problem is encountered. The
     * database connection is committed and closed when the shutdown method is invoked.
     *
     * @param jdbcDriver  the string with JDBC driver name.
     * @param databaseUrl the string with the database URL.
     * @param schema the database schema
     * @param userId database ID that the connection will be established with.
     * @param userPassword password for the database userId.
     * @throws Exception any problem encountered.
     */
    public void initConnection (String jdbcDriver, String databaseUrl,
        String schema, String userId, String userPassword)
        throws Exception
    {
        // Unlike init with a connection, this path always builds its own connection. This instance
        // therefore commits after each write, and shutdown commits and closes the connection.
        providedConn = false;
        // The schema is handed on to Utils.createConnection and may be null.
        conn = getConnection (jdbcDriver, databaseUrl, userId, userPassword, schema);

        init();
    }

    /**
     * Returns the connection that both services work on, so that a component sharing this
     * instance works in the same transaction.
     *
     * @return the connection set by init or initConnection.
     */
    public Connection getConnection()
    {
        return conn;
    }

    /**
     * This method must be invoked to close the database connection, when the instance
     * of this class will no longer be used.
     *
     * @throws NrsDatabaseException any problem encountered.
     */
    public void shutdown()
        throws NrsDatabaseException
    {
        // Clear the object references to any other services
        mds = null;
        nrs = null;

        // A caller-owned connection is neither committed nor closed: it stays open for the caller.
        // mds and nrs were already cleared just above, so the instance cannot be used either way.
        if (providedConn)
            return;

        // Commit comes before close so that work still pending on the connection is kept. What
        // JDBC close does with an open transaction depends on the driver.
        try
        {
            try
            {
                conn.commit();
            }
            finally
            {
                // Also run when commit throws, so a commit failure does not leave it open.
                conn.close();
            }
        }
        catch (SQLException e)
        {
            // The SQLException is only written to the log. The NrsDatabaseException thrown below
            // carries just the code 2004, not the cause.
            logError ("shutdown", "error closing connection", e);
            throw new NrsDatabaseException (2004);
        }
    }

    /**
     * Retrieves the version of the metadata model.
     *
     * @return The version of the metadata mode.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public String getModelLevel()
        throws NrsDatabaseException, NrsApiException
    {
        // Read-only, so no commit follows. With an owned connection the read runs inside whatever
        // transaction is open on it.
        return mds.getModelLevel();
    }

    /**
     * This method gets the class types given a class name or an
     * array of classes given an array of names. If a given supertype
     * class is present in the array of names, then this method will
     * also return subtypes of that class in the inheritance tree.
     *
     * <p> Each entry in the map has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> attrType = new <font color = "Fuchsia">{@link HashMap}</font>(); {<font color = "Black">
     * <br>    attrType.get(</font><font color = "Red"><u>COM_LABEL</u></font><font color = "Black">)                         //
     * <br>    attrType.get(</font><font color = "Red"><u>COM_GUID</u></font><font color = "Black">)                          // 16 byte GUID string
     * <br>    attrType.get(</font><font color = "Red"><u>COM_CREATETIME</u></font><font color = "Black">)                    // </tt>(<tt><font color = "Fuchsia">java.lang.Long</font></tt>) int milliseconds since 1970
     * <tt><font color = "Black">
     * <br>    attrType.get(</font><font color = "Red"><u>COM_DELETIME</u></font><font color = "Black">)                     // </tt>(<tt><font color = "Fuchsia">java.lang.Long</font></tt>) int milliseconds since 1970
     * </font></tt>
     * <br> <tt><font color = "Black">    attrType.get(</font><font color = "Red"><u>COM_SOURCETYPE</u></font><font color = "Black"><tt>)                  // </tt>(<tt><font color = "Fuchsia">java.lang.Integer</font></tt>) int AS_IS|MDI_CORE}
     * </font ></tt>
     * <br> <tt><font color = "Black">    attrType.get(</font><font color = "Red"><u>DSO_ALIASROLE</u></font><font color = "Black"><tt>)                  // </tt>(<tt><font color = "Fuchsia">java.lang.Integer</font></tt>) int{
     * </font ></tt>
     * <br> <tt><font color = "Black">}
     * </font ></tt>
     *
     * <p>The returned array of hash maps will contain the the class types that
     * are part of the key name space (see MessageUtil.DSO_CLASS_TYPES_ATTR_NAME).
     * Note that by default the DSO_CLASS_TYPES_ATTR_NAME has all the class types from
     * the metadata that are not filtered out.
     *
     * @param className the name of a class.
     * @return The class types associated with a given type.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getClassTypes (String className)
        throws NrsDatabaseException, NrsApiException
    {
        // Lookup by name. The Guid overload below goes to a separate MetadataService method;
        // neither one commits.
        return mds.getClassTypes (className);
    }

    /**
     * This method gets the class types given a class GUID.
     * See the method getClassTypes with String parameters
     * for information about the details of what is returned.
     *
     * @param classGuid class GUID.
     * @return The class types of a given type specified by its class GUID.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getClassTypes (Guid classGuid)
        throws NrsDatabaseException, NrsApiException
    {
        return mds.getClassTypes (classGuid);
    }

    /**
     * This method gets the attribute types for a given attribute type and type name.
     * The attType can be DSO_CLASS_ATTRIBUTES or DSO_RST_ATTRIBUTES. In the case
     * of DSO_CLASS_ATTRIBUTES, the given class name will be used to get the class
     * attributes for this class and all of its subclasses.
     *
     * <p> Each entry in the map has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>(); {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_LOCALIZATION}</u></font><font color = "Black">)       // attribute class (as long as it has not been combined).
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)         // attribute name
     * <br>    (<font color = "Fuchsia">{@link Integer}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTR_TYPE_VALUE}</u></font><font color = "Black">)      // attribute type value
     * <br>    (<font color = "Fuchsia">{@link Boolean}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_CASE_SENSITIVE}</u></font><font color = "Black">)    // case sensitive (AttrNameType only)
     * <br>    (<font color = "Fuchsia">{@link Integer}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTR_SIZE}</u></font><font color = "Black">)
     * </font></tt>
     *
     * @param attrType the attribute type, DSO_CLASS_ATTRIBUTES or DSO_RST_ATTRIBUTES.
     * @param name the given class name in the case of the class attributes.
     * @return The attribute types.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getAttributeTypes (int attrType, String name)
        throws NrsApiException, NrsDatabaseException
    {
        // attrType is passed on unchecked. Whether values other than DSO_CLASS_ATTRIBUTES or
        // DSO_RST_ATTRIBUTES are accepted is left to MetadataService.
        return mds.getAttributeTypes (attrType, name);
    }

    /**
     * Gets the enumeration values for a list of enumeration attribute
     * types. The provided enumNames array identifies the attributes and
     * is for example parsed from xml elements of the "attrlist" Array,
     * which is results from {@link #getAttributeTypes(int,String) getAttributeTypes()}
     * filtered for a specified source type. (see {@link MessageUtil#DSO_ATTR_TYPE_VALUE})
     *
     * <p> Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();   {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#LOCALIZATION}</u></font><font color = "Black">)    // attribute class
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#ATTRIBUTE}</u></font><font color = "Black">)      // attribute name
     * <br>}<font color = "Black">
     * </font></tt>
     *
     * @param enumNames an array of attributes for which enumNames are wanted. Each entry in the <font color = "Fuchsia">{@link HashMap}</font>
     * has the same format as the entry in the returned value of {@link #getAttributeTypes(int,String) getAttributeTypes()}.
     * @return A hash map. The key is attribute name with format class:attribute and the value is a
     * list of allowed enumerations values for the attribute.
     *
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap getEnumerations (String [] enumNames)
        throws NrsApiException, NrsDatabaseException
    {
        // Read-only, no commit. A null or empty enumNames array is passed on as it is.
        return mds.getEnumerations (enumNames);
    }

    /**
     * Returns valid relationship types for the given relationship
     * type or source and target class names. For information about
     * the validity of all relationships types, the relationship
     * type can be set to null. Similarly, the source or target class
     * names can be set to null to obtain valid relationship types
     * for all classes.
     *
     * @param relationshipType relationship type, can be null.
     * @param sourceClassName source class name, can be null.
     * @param targetClassName target class name, can be null.
     *
     * @return The <tt><font color = "Fuchsia">{@link HashMap}</font>[]</tt> of the relationship types.
     * <p>Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();   {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#SRC_CLASS}</u></font><font color = "Black">)     // source class name
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#TGT_CLASS}</u></font><font color = "Black">)     // target class name
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#RELATIONSHIP}</u></font><font color = "Black">)  // relationship type
     * <br>}<font color = "Black">
     * </font></tt>
     *
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getValidRelationships (String relationshipType,
            String sourceClassName, String targetClassName)
            throws NrsApiException, NrsDatabaseException
    {
        // Each of the three arguments may be null, and each is passed on unchanged. The widening
        // described above is left to MetadataService.
        return mds.getValidRelationships (relationshipType, sourceClassName,
                targetClassName);
    }

    /**
     * Registers the federated attributes of a MSS with the namespace.
     *
     * @param mssGUID GUID of the <tt>MSS</tt> which will federate some attributes.
     * @param federatedAttributes The <tt><font color = "Fuchsia">{@link String}</font>[]</tt> of the "Class:Attribute"
     *              type attribute names.
     * @param namespace The namespace where this MSS holds the attributes.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void registerFederatedAttributes (Guid mssGUID, String [] federatedAttributes, String namespace)
        throws NrsApiException, NrsDatabaseException
    {
        // Commit follows the registration, so with an owned connection each registration call is
        // its own transaction. If the registration throws, commit is skipped. Nothing here rolls
        // back, so whatever the call left pending stays on the connection until the next
        // successful commit, including the one in shutdown.
        mds.registerFederatedAttributes (mssGUID, federatedAttributes, namespace);
        commit();
    }

    /**
     * Registers the federated classes of a <tt>MSS</tt> with the namespace.
     *
     * @param mssGUID GUID of the <tt>MSS</tt> which will federate some classes.
     * @param federatedClasses The <tt><font color = "Fuchsia">{@link String}</font>[]</tt> of the Class names which
     *              are federated.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void registerFederatedClasses (Guid mssGUID, String [] federatedClasses)
        throws NrsApiException, NrsDatabaseException
    {
        // Same pattern as registerFederatedAttributes: the write first, then commit. If the write
        // throws, the commit is skipped.
        mds.registerFederatedClasses (mssGUID, federatedClasses);
        commit();
    }

    /**
     * Registers the federated relationships of a <tt>MSS</tt> with the namespace.
     *
     * @param mssGUID GUID of the <tt>MSS</tt> that will federate some relationships.
     * @param relationships The <tt><font color = "Fuchsia">{@link String}</font>[]</tt> of relationships which
     *              are federated.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void registerFederatedRelationships (Guid mssGUID, String [] relationships)
        throws NrsApiException, NrsDatabaseException
    {
        // Same pattern as the other federated registrations: commit only after the write returns.
        mds.registerFederatedRelationships (mssGUID, relationships);
        commit();
    }

    /**
     * Gets the federated attributes that have registered with the namespace.
     *
     * @param mssGUID GUID of the MSS that federated some attributes.
     *        Can be set to null to obtain federated attributes for all sources. See
     *        {@link #registerFederatedAttributes(Guid, String[], String) registerFederatedAttributes()}
     *        for the key to this hash map returned.
     * @return A hash map of the federated attributes from the different <tt>MSS</tt>'s.
     *         For each source a <font color = "Fuchsia">{@link HashMap}</font> is packed with the federated attributes.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap getFederatedAttributes (Guid mssGUID)
        throws NrsApiException, NrsDatabaseException
    {
        // Read-only. A null mssGUID is passed straight through to ask for every source.
        return mds.getFederatedAttributes (mssGUID);
    }

    /**
     * Gets the federated classes that have registered with the namespace.
     *
     * @param mssGUID GUID of the MSS that federated some classes.
     *        Can be set to null to obtain federated classes for all sources. See
     *        {@link #registerFederatedClasses(Guid, String[]) registerFederatedClasses()}
     *        for the key to this hash map returned.
     * @return A hash map of the federated classes from the different <tt>MSS</tt>'s.
     *         For each source a <font color = "Fuchsia">{@link HashMap}</font> is packed with the federated classes.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @see #registerFederatedClasses(Guid, String[]) registerFederatedClasses()
     */
    public HashMap getFederatedClasses (Guid mssGUID)
        throws NrsApiException, NrsDatabaseException
    {
        return mds.getFederatedClasses (mssGUID);
    }

    /**
     * Gets the federated relationships that have registered with the namespace.
     *
     * @param mssGUID GUID of the MSS that federated some relationships.
     *        Can be set to null to obtain federated relationships for all sources. See
     *        {@link #registerFederatedRelationships(Guid, String[]) registerFederatedRelationships()}
     *        for the key to this hash map returned.
     * @return A hash map of the federated relationships from the different <tt>MSS</tt>'s.
     *         For each source a <font color = "Fuchsia">{@link HashMap}</font> is packed with the federated relationships.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @see #registerFederatedRelationships(Guid, String[]) registerFederatedRelationships()
     */
    public HashMap getFederatedRelationships (Guid mssGUID)
        throws NrsApiException, NrsDatabaseException
    {
        return mds.getFederatedRelationships (mssGUID);
    }

    /**
     * Sets the attribute properties for the given attributes and source list.
     *
     * <p> Each entry in the hash map has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();   {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_LOCALIZATION}</u></font><font color = "Black">)   // attribute (attribute class name as long as it is not combined)
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)     // attribute name
     * <br>    (<font color = "Fuchsia">{@link Boolean}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_CASE_SENSITIVE}</u></font><font color = "Black">)// case sensitive
     * <br>    (<font color = "Fuchsia">{@link Boolean}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_INCONTEXT}</u></font><font color = "Black">)    // wildcard flag optional
     * <br>    (<font color = "Fuchsia">{@link Boolean}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_PRIORITY}</u></font><font color = "Black">)     // priority optional
     * <br>    (<font color = "Fuchsia">{@link Integer}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_IS_MULTIVALUED}</u></font><font color = "Black">)   // multivalued optional
     * <br>}
     * </font></tt>
     *
     * @param attributePriorities The array of attribute priorities.
     * @param mssMasterGuids The array of master source GUIDs.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void setAttributePriorities(HashMap attributePriorities, Guid [] mssMasterGuids)
      throws NrsApiException, NrsDatabaseException
    {
        // The attribute properties and the master source GUIDs are written in one call and
        // committed together. With an owned connection both become visible at the same time.
        mds.setAttributePriorities(attributePriorities, mssMasterGuids);
        commit();
    }

    /**
     * Gets the attribute priority, multivalued attribute and the case sensitive
     * for the given attribute names.
     *
     * <p>Each entry in the returned hash map has the following format:<tt><font color = "Fuchsia">{@link HashMap}</font></tt>                 entry = new <font color = "Fuchsia">{@link HashMap}</font>();</font   ></tt>
     * <tt><font color = "Black">
     * <br>(<font color = "Fuchsia">{@link String}</font>) entry.get(</font><font color = "Red"><u>{@link MessageUtil#DSO_LOCALIZATION}</u></font><font color = "Black">)        // attribute class name
     * <br>(<font color = "Fuchsia">{@link String}</font>) entry.get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)          // attribute <tt>name</tt>
     * <br>(<font color = "Fuchsia">{@link Boolean}</font>) entry.get(</font><font color = "Red"><u>{@link MessageUtil#DSO_CASE_SENSITIVE}</u></font><font color = "Black">) // case sensitive
     * <br>(<font color = "Fuchsia">{@link Boolean}</font>)</font> entry.get(</font><font color = "Red"><u>{@link MessageUtil#DSO_PRIORITY}</u></font><font color = "Black">)         // attribute priority (optional)
     * <br>(<font color = "Fuchsia">{@link Integer}</font>)</font> entry.get(</font><font color = "Red"><u>{@link MessageUtil#DSO_IS_MULTIVALUED}</u></font><font color = "Black">) // multivalued (optional)
     * </font></tt>
     *
     * @param attributeNames The <tt><font color = "Fuchsia">{@link String}</font>[]</tt> of "Class:Attribute" type attribute names.
     * @return The hash map.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap getAttributePriorities(String [] attributeNames)
      throws NrsApiException, NrsDatabaseException
    {
        // Read-only, no commit.
        return mds.getAttributePriorities(attributeNames);
    }

    /**
     * Returns the parent classes for the specified class.
     * DSO_ENTITY is the root class (e.g it's parent is itself)
     *
     * @param classGuid class GUID
     * @return Parent classes <tt><font color = "Fuchsia">{@link Guid}</font>[]</tt>.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] getParentClasses (Guid classGuid)
      throws NrsApiException, NrsDatabaseException
    {
      // The Guid and String overloads return different element types (Guid[] versus String[]).
      // Neither one commits.
      return mds.getParentClasses (classGuid);
    }

    /**
     * Returns the parent classes for the specified class.
     * DSO_ENTITY is the root class (e.g it's parent is itself)
     *
     * @param clsName the class name
     * @return Parent classes <tt><font color = "Fuchsia">{@link String}</font>[]</tt>.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public String [] getParentClasses (String clsName)
      throws NrsApiException, NrsDatabaseException
    {
      return mds.getParentClasses (clsName);
    }

    /**
    * Returns a boolean that tells whether (true) or not (false) the metadata has changed
    * since the provided date.
    *
    * @param date model update date time.
    * @return Boolean, whether the metadata a has changed since the provided date or not.
    * @throws NrsDatabaseException database error encountered.
    * @throws NrsApiException API error encountered.
    */
    public boolean hasMetadataChanged (Date date)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The date is passed on unchecked, null included.
      return mds.hasMetadataChanged (date);
    }

    /**
     * This performs a register given an array of attribute name/value pairs where each entry
     * has been filled with all values for all source specific attributes for a particular
     * attribute name. The Universal Class Identity is filled in for the RST class as well.
     *
     * <p>Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();   {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)     // attribute name
     * <br>    (<font color = "Fuchsia">{@link Object}</font>_ .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_VALUE}</u></font><font color = "Black">)         // <font color = "Fuchsia">{@link String}</font>, <font color = "Fuchsia">{@link Integer}</font>, <font color = "Fuchsia">{@link Double}</font>, <font color = "Fuchsia">{@link Boolean}</font> or <font color = "Fuchsia">{@link java.util.Date}</font>
     * <br>}<font color = "Black">
     * </font></tt>
     *
     * @param mssGuid the resolving  source id.
     * @param entries the given entries.
     * @return Guid[] the Guids array.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] register (Guid mssGuid, HashMap [] entries)
      throws NrsApiException, NrsDatabaseException
    {
      // The result is captured before commit. A commit failure then throws NrsDatabaseException
      // rather than returning GUIDs whose rows were never committed.
      Guid [] result = nrs.register(mssGuid, entries);
      commit();

      return result;
    }

    /**
     * Resolves two Alias <tt>GUID</tt>s into a single Master <tt>GUID</tt>.
     *
     * @param firstGuid first Alias GUID.
     * @param secondGuid second Alias GUID.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void convergeMasters (Guid firstGuid, Guid secondGuid)
      throws NrsApiException, NrsDatabaseException
    {
      // The merge of the two masters is committed as one unit when this instance owns the
      // connection.
      nrs.convergeMasters (firstGuid, secondGuid);
      commit();
    }

    /**
     * This method returns whether an entry in the table
     * INDEX_ALIASGUID_USID contains the input "universal source ID".
     *
     * @param  uriName the "universal source ID".
     * @return  the Boolean that indicates whether the table
     *  INDEX_ALIASGUID_USID contains "universal source ID".
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public boolean isMatch (String uriName)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only lookup by universal source ID. The Guid pair overload below is also read-only.
      return nrs.isMatch (uriName);
    }

    /**
     * Will check if two resource ids represent the same entity.
     * The Guid argument are typically alias guids.
     *
     * @param resourceId1 first guid.
     * @param resourceId2 second guid.
     * @return true if they represent the same entity.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public boolean isMatch (Guid resourceId1, Guid resourceId2)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.isMatch (resourceId1, resourceId2);
    }

    /**
     * Returns all the Aliases of the specified Master Guid.
     * Note that the <tt>Guid</tt> of the Master itself is not one of the <tt>Guid</tt>'s
     * returned. However, the Master <tt>Guid</tt> is the input parameter.
     *
     * @param masterGuid The <tt>Guid</tt> for which its Aliases are needed.
     * The master <tt>Guid</tt> itself will not be returned as one of the Aliases.
     * @return Alias <tt>Guid</tt>s.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] getAliases (Guid masterGuid)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The single-master, array and URI overloads each go to their own NRS method.
      return nrs.getAliases (masterGuid);
    }

    /**
     * Gets the alias resource IDs for the master resources which
     * guids are provided.
     *
     * @param guids array of master resource guids for which the alias resource IDs are needed.
     * @return a map of master guids - alias resourceIDs (Guid).
     * @throws NrsApiException api error encountered.
     * @throws NrsDatabaseException database error encountered.
     */
    public Map <Guid, List <Guid > > getAliases (Guid [] guids)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.getAliases (guids);
    }

    /**
     * Returns all the Aliases of the specified Master.
     * Note that the <tt>Guid</tt> of the Master itself is not one of the <tt>Guid</tt>'s
     * returned.
     *
     * @param masterNameUri The name is universal URI.
     * @return Alias <tt>Guid</tt>s.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] getAliases (String masterNameUri)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.getAliases (masterNameUri);
    }

    /**
     * Gets the Master Guid that contains the Alias Guid.
     *
     * @param aliasGuid Input Alias Guid
     * @return Output Associated Master Guid, null if none was found.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid getMaster (Guid aliasGuid)
      throws NrsApiException, NrsDatabaseException
    {
      // No commit. A null return means no master was found, so callers must test for it.
      return nrs.getMaster (aliasGuid);
    }

    /**
     * Gets the Master Guid that contains the Alias "universal source ID".
     *
     * @param uriName the UriName
     * @return Output Associated Master Alias Guid
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid getMaster (String uriName)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.getMaster (uriName);
    }

    /**
     * Returns the Master <tt>GUID</tt> and all associated aliases of the specified
     * Entity or alias <tt>Guid</tt>.
     *
     * @param guid the Entity or alias <tt>Guid</tt>.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @return <font color = "Fuchsia">{@link Guid}</font>[] Master GUID and alias <tt>GUID</tt>s
     */
    public Guid [] getMasterAndAliases (Guid guid)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The Guid and URI overloads differ only in how the entity is named.
      return nrs.getMasterAndAliases (guid);
    }

    /**
     * Returns the Master <tt>GUID</tt> and all associated aliases of the specified
     * Entity or Alias <tt>Guid</tt>.
     *
     * @param masterNameUri The name is universal URI.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @return <font color = "Fuchsia">{@link Guid}</font>[] Master <tt>GUID</tt> and Alias <tt>GUID</tt>s.
     */
    public Guid [] getMasterAndAliases (String masterNameUri)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.getMasterAndAliases (masterNameUri);
    }

    /**
     * Gets the Master and Alias Names for the <tt>Guid</tt>'s that were provided.
     *
     * <p>The Master Alias Guid and Alias Guid's are returned along with information
     * about their source type, source, and attribute and attribute value. For example,
     * the caller can determine which of the logical names (from which source) belong to
     * a specific Master or Alias entity.
     *
     * @param guids input the array of Guids for which the Master Alias Guid and Alias Guid's
     *              are being requested.
     * @return <font color = "Fuchsia">{@link NrsMasterAliasInfo}</font>[]
     *
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public NrsMasterAliasInfo [] getNames (Guid [] guids)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The guids array is passed on unchanged.
      return nrs.getNames (guids);
    }

    /**
     * Will return all duplicate aliases since the provided date. First call with
     * <code>date = null</code> will return all aliases that are possible duplicates.
     * To be sure that you process all aliases that was flagged as duplicates
     * since you last invoked this method you must store the "current" date before you invoke the
     * method and then use this date next time, instead of the date is returned by this method.
     *
     * @param classType class
     * @param date date
     * @return <font color = "Fuchsia">{@link NrsDuplicateInfo}</font>[]
     * @throws NrsApiException API error encountered.
     * @throws NrsDatabaseException database error encountered.
     */
    public NrsDuplicateInfo [] getDuplicates (String classType, Date date)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. It pairs with deleteDuplicates, which removes the rows this method reports and
      // commits.
      return nrs.getDuplicates (classType, date);
    }

    /**
     * Deletes the potential duplicate rows in the file index_aliasguid_usid table.
     *
     * @param classType class
     * @param date date. All rows whose inserttime are older than this date are deleted.
     * @throws NrsApiException API error encountered.
     * @throws NrsDatabaseException database error encountered.
     */
    public void deleteDuplicates (String classType, Date date)
      throws NrsDatabaseException, NrsApiException
    {
      // Committed at once when this instance owns the connection, so the removed rows stay gone
      // even if a later call on this instance fails.
      nrs.deleteDuplicates (classType, date);
      commit();
    }

    /**
     * Registers a <tt>MSS</tt> with the namespace.
     *
     * <p>Each entry in the map has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>(); {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_MSS_LABEL}</u></font><font color = "Black">)         // mss name (key)
     * <br>    (<font color = "Fuchsia">{@link Date}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_MSS_DATE}</u></font><font color = "Black">)          // date
     * <br>    (<font color = "Fuchsia">{@link Integer}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_MSS_TYPE}</u></font><font color = "Black">)        // mss type
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_MSS_ENC_PASSWORD}</u></font><font color = "Black">)// encrypted password
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_MSS_BASEDN}</u></font><font color = "Black">)      // directory server base DN
     * <br>}
     * </font></tt>
     *
     * @param mss the map of the <tt>MSS</tt> attributes used to create a <tt>MSS</tt>.
     * @return the <font color = "Fuchsia">{@link Guid}</font> of the registered <tt>MSS</tt>.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid registerMSS (HashMap mss)
      throws NrsApiException, NrsDatabaseException
    {
      // The same capture-then-commit order as register. The new MSS GUID is handed back only after
      // the commit, when the connection is owned.
      Guid result = nrs.registerMSS (mss);
      commit();

      return result;
    }

    /**
     * Adds relationships between already existing entities in the passed <font color = "Fuchsia">{@link HashMap}</font> array.
     *
     * <p>The format for the relationship maps is:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();       {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#SRC_UNIQUEIDENTIFIER}</u></font><font color = "Black">)  // Source unique id
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DST_UNIQUEIDENTIFIER}</u></font><font color = "Black">)  // Target unique id
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#SRC_CLASS}</u></font><font color = "Black">)             // Source class
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#TGT_CLASS}</u></font><font color = "Black">)             // Target class
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#RELATIONSHIP}</u></font><font color = "Black">)          // Relationship TYPE
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#RELATIONSHIP_LABEL}</u></font><font color = "Black">)    // Relationship Label
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#RELATIONSHIP_ROLE_ID}</u></font><font color = "Black">)  // Relationship Role Id {1,2}
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#RELATIONSHIP_RIGHTS}</u></font><font color = "Black">)   // Relationship rights
     * </font></tt>
     *
     * @param mssGuid GUID of the <tt>MSS</tt> providing the relationships or <code>null</code> for back references.
     * @param relHashMap <font color = "Fuchsia">{@link HashMap}</font>[] relationships and their associated attributes
     *        Source and target class names must be specified.
     *        The matchable attributes of the source and target classes are provided in the relationship attributes.
     *        For instance Source:Organization/Name -> Target:Organization/FullName
     *        Output <font color = "Fuchsia">{@link HashMap}</font>[] relationships and their associated attributes
     *        including relationship <tt>GUID</tt>s
     * @return int[] indicating the status (0 = OK(SUCCESS), others failed) of the relationship registration.
     *               The relationship status codes are defined in <tt>RelStatus</tt>.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public int [] addRelationships (Guid mssGuid, HashMap [] relHashMap)
      throws NrsApiException, NrsDatabaseException
    {
      // Per-entry failures come back in the returned status array rather than as exceptions.
      // Commit therefore runs even when some entries carry a non-zero status.
      int [] result = nrs.addRelationships (mssGuid, relHashMap);
      commit();

      return result;
    }

    /**
     * Registers relationships between entities in the passed <font color = "Fuchsia">{@link HashMap}</font> array.
     *
     * <p>If some attributes of the resource are missing, this methods will use
     * the missing source attributes (MDI_MISSING_SRC_ATTRS) and missing target attributes
     * (MDI_MISSING_TGT_ATTRS) keys to identify the missing attribute list for both the
     * source and the target entity. To allow the <tt>MSS</tt>s to identify table entries that
     * can be registered in this call, the attribute key "MDI_ATTR_NONNULL_CNT" is
     * also maintained which represents the count of non-null attributes present in the
     * attributes and their values of the resource attribute/value <font color = "Fuchsia">{@link HashMap}</font>.It checks
     * that the table entry has pass the nullable attribute test and hence it can be
     * registered.
     *
     * <p>Thus, the user can show the progressive build up of resource and their relationships.
     * Otherwise, if the user prefers the entities and their relationships to be created
     * simultaneously, then he should construct a <font color = "Fuchsia">{@link HashMap}</font> array where entities and their
     * relationships are all contained within <font color = "Fuchsia">{@link HashMap}</font>'s.
     *
     * <p>The format for the relationship maps is:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();       {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.SRC_CLASS</u></font><font color = "Black">)             // source class type
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.TGT_CLASS</u></font><font color = "Black">)             // target class type
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.RELATIONSHIP</u></font><font color = "Black">)          // relationship type
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.RELATIONSHIP_LABEL</u></font><font color = "Black">)    // relationship label
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.RELATIONSHIP_RIGHTS</u></font><font color = "Black">)   // relationship rights
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.RELATIONSHIP_ROLE_ID</u></font><font color = "Black">)  // relationship role id
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.SRC_UNIQUEIDENTIFIER</u></font><font color = "Black">)  // source unique identifier
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.SRC_ATTR1_NAME</u></font><font color = "Black">) ..      // source attr1 name(s)
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.SRC_ATTR1_VALUE</u></font><font color = "Black">)..     // source attr1 value(s)
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.DST_UNIQUEIDENTIFIER</u></font><font color = "Black">)  // target unique identifier
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.DST_ATTR1_NAME</u></font><font color = "Black">)        // target attr1 name(s)
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>MessageUtil.DST_ATTR1_VALUE</u></font><font color = "Black">)       // target attr1 value(s)
     * <br>    (<font color = "Fuchsia">{@link Integer}</font>) .get(</font><font color = "Red"><u>MessageUtil.MDI_ATTR_NONNULL_CNT</u></font><font color = "Black">)         // count of non-null attributes
     * <br>}
     * </font></tt>
     *
     * <p>Note: wildcard values must be specified as @@wildcard@@<wildcard string>
     *
     * <p>Note: the srcStatus is returned in the SRC_RELATIONSHIP_MASK, dstStatus is returned in
     * DST_RELATIONSHIP_MASK. The callers should OR them to get overall relationship status
     * in RELATIONSHIP_MASK.
     *
     * @param mssGuid GUID of the <tt>MSS</tt> providing the relationships.
     * @param relHashMap the passed <font color = "Fuchsia">{@link HashMap}</font>[], see above
     *        the returned <font color = "Fuchsia">{@link HashMap}</font> will have "MDI_DIAGNOSTIC_CODE" key with its value
     *        specified in <tt>RelStatus</tt>. If the result is SRC_STATUS_RESOLVED
     *        or DST_STATUS_RESOLVED it means that the relationship has been
     *        "resolved". The rest of the codes means the relationship failed to be resolved.
     * @return Guid[] of the relationships in the resolved form. Note, the return Guid[] could be in the following format:
     *        <li>Type 1: { &lt;aliasGuid, &lt;aliasGuid, aliasGuid, aliasGuid, masterGuid, aliasGuid, masterGuid, aliasGuid, aliasGuid, complex0, complex1&gt; }
     *        <br>with masterGuid all the way to the end.
     *        <li>Type 2: { &lt;aliasGuid, &lt;aliasGuid, aliasGuid, aliasGuid, aliasGuid, aliasGuid, aliasGuid, complex0, complex1&gt; }
     *        <br>without any masterGuid
     *        <li>null - for the case where there are only back reference relationships
     *
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] registerRelationships (Guid mssGuid, HashMap [] relHashMap)
      throws NrsApiException, NrsDatabaseException
    {
      // Failures here also come back as diagnostic codes inside the maps, and the result may be
      // null when there are only back references. Commit runs in every case that returns normally.
      Guid [] result = nrs.registerRelationships (mssGuid, relHashMap);
      commit();

      return result;
    }

    /**
     * Performs a lookup inside the Index_resolution table where the AliasGuid is and returns the MDI-Guid
     * if one is found.  If mutliple entries are found,
     * it will return the alias guid with the most recent insertTime.  If none is found, a null is
     * returned.
     *
     * @param mssGuid the source Guid.
     * @param rid String the source token to search for.
     * @return Guid output the master guid found match for the given source token.
     * @throws NrsDatabaseException database error encountered.
     */
    public Guid getGuid (Guid mssGuid, String rid)
      throws NrsDatabaseException
    {
      // Unlike the other delegates, only NrsDatabaseException is declared. There is no commit, and
      // a null result means nothing matched.
      return nrs.getGuid (mssGuid, rid);
    }

    /**
     * Return all of the source system info after some date via
     *      a HashMap that has MSS attribute names.
     *
     *      The format of the entry is:
     *      entry.get(DS0_MSS_LABEL)     // Source system Name
     *      entry.get(DS0_MSS_DATE)      // Date
     *      entry.get(DS0_MSS_TYPE)      // Source System TYPE
     *      entry.get(DS0_MSS_URI_PREFIX)// Source System URI Prefix
     *      entry.get(DS0_MSS_ENC_PASSWORD) // Source System encrypted password
     *      entry.get(DS0_MSS_BASEDN)   // Source B System ldap base DN
     *
     * @param  date : the reference date.
     * @return an array of HashMap for the MSS/Sources
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getMSS (Date date)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The date is passed on unchecked.
      return nrs.getMSS (date);
    }

    /**
     * Returns all the class type statement that exactly match
     * or are a parent of the requested attributes
     * @param mssName String the source name.
     * @param searchMap HashMap for the search attributes
     * @param formatType int indicates what format the response attribute will have.
     * @return an array of HashMap for the Class type
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] get (String mssName, HashMap searchMap, int formatType)
      throws NrsApiException, NrsDatabaseException
    {
      // Single search map, looked up by source name. The Guid overload below differs only in how
      // the source is identified.
      return nrs.get (mssName, searchMap, formatType);
    }

    /**
     * Returns all the class type statement that exactly match
     * or are a parent of the requested attributes
     * @param mssGuid Guid the source guid.
     * @param searchMap HashMap for the search attributes
     * @param formatType int indicates what format the response attribute will have.
     * @return an array of HashMap for the Class type
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] get (Guid mssGuid, HashMap searchMap, int formatType)
      throws NrsApiException, NrsDatabaseException
    {
      return nrs.get (mssGuid, searchMap, formatType);
    }



    /**
     * Returns all the class type statement that exactly match
     * or are a parent of the requested class types
     * @param mssName String the source name.
     * @param list HashMap[] the array of search requests.
     * @param formatType int indicates what format the response attributes will have.
     * @return a 2xn array of search results
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] [] get (String mssName, HashMap [] list, int formatType)
      throws NrsApiException, NrsDatabaseException
    {
      // Array form: one search request per element. The two-dimensional result is returned as the
      // NRS API built it.
      return nrs.get (mssName, list, formatType);
    }

    /**
     * Returns all the class type statement that exactly match
     * or are a parent of the provided attributes
     * @param mssGuid Guid the source guid.
     * @param list HashMap[] the array of search requests.
     * @param formatType int indicates what format the response attributes will have.
     * @return a 2xn array of search results
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] [] get (Guid mssGuid, HashMap [] list, int formatType)
      throws NrsApiException, NrsDatabaseException
    {
      // Same as the name-based array form, with the source identified by GUID.
      return nrs.get (mssGuid, list, formatType);
    }


    /**
     * Return all of the Managed Element info after some date via
     *      a HashMap that has MDI_RESOURCE attribute names.
     *
     *
     * @param  name : the class name
     * @param  dt : the reference date.
     * @return an array of HashMap for the MEs
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getManagedElements (String name, Date dt)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. The class name and the date are passed on unchecked.
      return nrs.getManagedElements (name, dt);
    }

    /**
     * Return all of the source token info for a particular
     *   source GUID for ALIAS Rows inserted after the provided date specified via
     *      a HashMap that has MDI_RESOURCE attribute names for SRC_TOKEN
     *
     * @param  sid the source GUID
     * @param  dt the reference date.
     * @return an array of HashMap for the Source Tokens
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getSourceTokens (Guid sid, Date dt)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only; nothing here filters the rows.
      return nrs.getSourceTokens (sid, dt);
    }

    /**
     * Return the source token for a particular Master/Alias GUID.
     * If a single Master/Alias GUID has been registered twice in the same source system,
     * it will return the last added version
     *
     * @param  sid the source GUID
     * @param  mdid the MDI_GUID GUID
     * @return the String for SRC_TOKEN
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public String getSourceToken (Guid sid, Guid mdid)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. Which token is returned for a GUID registered twice is decided by the NRS API.
      return nrs.getSourceToken (sid, mdid);
    }
    /**
     * Return all of the Relationship types AFTER the reference date.
     * as a HashMap that has MDI_RESOURCE attribute names.
     *
     * @param rname relationship
     * @param sClass source class
     * @param tClass target class
     * @param dt reference date.
     * @return an array of HashMap for the Class type
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public HashMap [] getRelationships (String rname, String sClass, String tClass, Date dt)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. All four filters are passed on unchanged.
      return nrs.getRelationships (rname, sClass, tClass, dt);
    }

    /**
     * Deletes all of the supplied alias guids along with the rows in the alias table that refer to them.
     * The deleted aliases are copied to index_resolution_removed table.  All the stale source_token etc
     * information are also removed (along with the source_remap table information if necessary).
     * After the deletion, the master guid that does not any associated alias guids is also removed (along
     * with the stale source info).
     * Relationship table is also modified accordingly.
     *
     * @param mssGuid the source GUID
     * @param aliasGuids the aliasGuids that are to be deleted
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void delete (Guid mssGuid, Guid [] aliasGuids)
      throws NrsApiException, NrsDatabaseException
    {
      // The cascade described above runs inside one call and is committed here as a single
      // transaction when the connection is owned. The alias rows, the copies and the relationship
      // changes therefore become visible together.
      nrs.delete (mssGuid, aliasGuids);
      commit();
    }

    /**
     *  Will delete the source from the table mdi_ds_registry.  Also, it will delete it from attribute_source,
     *  mdi_mssutil, the tables associated with source specific attribute (MessageUtil.DELETE_ATT_SOURCE_ATTRIBUTES)
     *  and delete (flag) the source from dfadb_obj and propagate the flag flagging to other to dfadb tables.
     *
     * @param mssGuid the source GUID.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void deleteMSS (Guid mssGuid)
      throws NrsApiException, NrsDatabaseException
    {
      // The source removal and its cascade are committed together after the call returns. If the
      // call throws, none of it is committed here.
      nrs.deleteMSS (mssGuid);
      commit();
    }

    /**
     * This method finds all Guids for entities of classType
     * that were deleted after the reference date. Note, if
     * a reference date of null is used, all deleted entities
     * will be returned.
     *
     * @param classType class type.
     * @param date the reference date.
     * @return array of deleted Guids.
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Guid [] getDeleted (String classType, Date date)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only. A null date is passed straight through to ask for every deleted entity.
      return nrs.getDeleted (classType, date);
    }

    /**
     * A version of removeStale which takes source GUID
     * instead of source name.
     *
     * @param mssGuid   Guid
     * @param date reference date
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void removeStale (Guid mssGuid, Date date)
      throws NrsApiException, NrsDatabaseException
    {
      // Committed right after the removal returns, when the connection is owned.
      nrs.removeStale (mssGuid, date);
      commit();
    }

    /**
     * Will update ONLY ONE attribute_source entry.
     *
     * See the class MessageUtil for more information about the entries in the parallel arrays.
     *
     * <p>Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     *             <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();  {<font color = "Black">
     * <br>        (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#ATTRIBUTE}</u></font><font color = "Black">)    // ATT {not an array}
     * <br>        (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#LOCALIZATION}</u></font><font color = "Black">) // LOC {}
     * <br>        (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DATAVALUE}</u></font><font color = "Black">)    // VAL
     * <br>        (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#SRC_ATTR}</u></font><font color = "Black">)     // SRC_ATTR
     * <br>        (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#SRC_VAL}</u></font><font color = "Black">)      // SRC_VAL
     * <br>    }
     * </font></tt>
     *
     * @param sguid the source id.
     * @param entries  the given entries
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void update (Guid sguid, HashMap [] entries)
      throws NrsApiException, NrsDatabaseException
    {
      // The update is committed after the call returns. Pending work from earlier failed calls on
      // the same connection is committed with it.
      nrs.update (sguid, entries);
      commit();
    }

    /*
     * Utility function for logging.
     * This method provides a wrapper around a Logger facility.
     *
     * @param sourceMethod
     * @param msg
     * @param throwable
     */
    static public void logError (String sourceMethod, String msg, Throwable throwable)
    {
        // Static and public, so shutdown, commit and noAutoCommit can all use it. The throwable
        // goes only to this trace record, because the exceptions thrown after each call keep just
        // a numeric code.
        LOG.trace (TraceType.EXIT, Level.FINE, DataIntegrationServices.class, sourceMethod, msg, throwable);
    }

    /**
     * Updates an existing MSS with the provided attributes.
     *
     * @param mss the hash maps with all the mss attributes.
     * @throws NrsApiException API error encountered.
     * @throws NrsDatabaseException database error encountered
     */
    public void updateMSS (HashMap mss)
      throws NrsApiException, NrsDatabaseException
    {
      // Committed after the MSS update returns, when the connection is owned.
      nrs.updateMSS (mss);
      commit();
    }

    /** Deletes the relationships between the source resources given
     * the provided filter. The filter should be a key array of resource attributes.
     * The format is the same as the resource maps in the <font color = "Fuchsia">{@link HashMap}</font> array
     * of the add relationship method, but no relationships should be associated.
     *
     * @param mssGuid   Guid
     * @param filter  HashMap
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void deleteRelationships (Guid mssGuid, HashMap filter)
      throws NrsApiException, NrsDatabaseException
    {
      // The filter form and the list form below both commit after the delete returns.
      nrs.deleteRelationships (mssGuid, filter);
      commit();
    }

    /** Deletes the relationships that matches one of the provided relationships.
     * The relationship array should be in the form of the return from the "getRelationships"
     * method.
     *
     * @param mssGuid Guid
     * @param relList HashMap[]
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public void deleteRelationships (Guid mssGuid, HashMap [] relList)
      throws NrsApiException, NrsDatabaseException
    {
      // Committed when the connection is owned. relList is passed on unchanged.
      nrs.deleteRelationships (mssGuid, relList);
      commit();
    }

    /**
     * Will return all the associated names from the different alias
     * the purpose of this is to know all of the different names that a Master
     * has even if they come from the same source.
     *
     * @param uids  Guid[]
     * @return Map output
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Map <Guid, Map <Guid, String >  > getAllNames (Guid [] uids)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only, no commit.
      return nrs.getAllNames (uids);
    }

    /**
     * From a master/alias GUID, get all of the possible alias GUIDs.
     *
     * @param sguids  Guid[]
     * @return Map output
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     */
    public Map <Guid, Set <Guid >  > getAllGuids (Guid [] sguids)
      throws NrsApiException, NrsDatabaseException
    {
      // Read-only, no commit.
      return nrs.getAllGuids (sguids);
    }

    /**
     * Provides a simpler signature than the NRS register.
     *
     * The register performs the processing for a array of create, update,detect and delete attribute change as indicated by the
     * value of the mdi_rst attribute of each entity of entries array.
     *
     *
     * <p>Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>();   {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)     // attribute name
     * <br>    (<font color = "Fuchsia">{@link Object}</font>_ .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_VALUE}</u></font><font color = "Black">)         // <font color = "Fuchsia">{@link String}</font>, <font color = "Fuchsia">{@link Integer}</font>, <font color = "Fuchsia">{@link Double}</font>, <font color = "Fuchsia">{@link Boolean}</font> or <font color = "Fuchsia">{@link java.util.Date}</font>
     * <br>}<font color = "Black">
     * </font></tt>
     *
     * @param sourceName  String
     * @param entries Map[]
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @return Guid[] output the registered Guids
     */
    public Guid [] registerAbstractResources (String sourceName, Map<String ,Object> [] entries)
      throws NrsApiException, NrsDatabaseException
    {
      // Result captured before commit, so the GUIDs are returned only when the commit succeeds or
      // is skipped for a provided connection.
      Guid [] result = nrs.registerAbstractResources (sourceName, entries);
      commit();

      return result;
    }

    /**
     * Provides a simpler signature than the NRS register.
     *
     * The register performs the processing for a array of create, update,detect and delete attribute change as indicated by the
     * value of the mdi_rst attribute of each entity of entries array.
     *
     * <p>Each entry in the <font color = "Fuchsia">{@link HashMap}</font> has the following format:
     * <ul>
     * <tt><font color = "Fuchsia">{@link HashMap}</font> entry = new <font color = "Fuchsia">{@link HashMap}</font>(); {<font color = "Black">
     * <br>    (<font color = "Fuchsia">{@link String}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_ATTRIBUTE}</u></font><font color = "Black">)     // attribute name
     * <br>    (<font color = "Fuchsia">{@link Object}</font>) .get(</font><font color = "Red"><u>{@link MessageUtil#DSO_VALUE}</u></font><font color = "Black">)         // <font color = "Fuchsia">{@link String}</font>, <font color = "Fuchsia">{@link Integer}</font>, <font color = "Fuchsia">{@link Double}</font>, <font color = "Fuchsia">{@link Boolean}</font> or <font color = "Fuchsia">{@link java.util.Date}</font>
     * <br>}
     * </font></tt>
     * The DSO_GUID  attribute in creates will be null
     * DSO_RST attibute is filled in.
     *
     * @param mssGuid Guid
     * @param attributes Map[]
     * @throws NrsDatabaseException database error encountered.
     * @throws NrsApiException API error encountered.
     * @return Guid[] output the registered Guids
     */
    public Guid [] registerAbstractResources (Guid mssGuid, Map<String ,Object> [] attributes)
      throws NrsApiException, NrsDatabaseException
    {
      // Same capture-then-commit order as the name-based overload above.
      Guid [] result = nrs.registerAbstractResources (mssGuid, attributes);
      commit();

      return result;
    }

    /**
     * Turns off auto-commit mode on the connection.
     *
     * @throws NrsDatabaseException database error encountered.
     */
    private void noAutoCommit()
        throws NrsDatabaseException
    {

        try {

            // A failure here is logged and rethrown with code 2003, the same code commit() uses.
            // The code alone does not tell the two apart; the log's method name does.
            conn.setAutoCommit(false);

        } catch (SQLException e) {
            logError("noAutoCommit", "error setting auto-commit mode", e);
            throw new NrsDatabaseException(2003);
        }
    }

    /*
     * Commits a transaction, unless the connection was provided by the caller.
     */
    private void commit()
            throws NrsDatabaseException
    {
        // This early return keeps a provided connection's transaction under the caller's control.
        // Nothing done through this instance is committed until the caller commits.
        if (providedConn) return;

        try
        {
            // Commits everything pending on the shared connection. That includes work from both
            // services and from any earlier call that failed before reaching its own commit.
            conn.commit();
        }
        catch (SQLException e)
        {
            logError ("commit", "error committing transaction", e);
            // The cause is dropped from the thrown exception; only the log keeps the SQLException.
            throw new NrsDatabaseException (2003);
        }
    }
}
