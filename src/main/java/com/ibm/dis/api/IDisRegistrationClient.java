package com.ibm.dis.api;

import com.ibm.dis.api.exception.DisException;
import com.ibm.dis.api.exception.DisRegistrationException;
import com.ibm.dis.model.ModelObject;
import com.ibm.dis.model.ObjectId;
import com.ibm.dis.model.Relationship;
import com.ibm.dis.model.Task;
import com.ibm.dis.model.meta.ClassOperation;
import com.ibm.dis.model.meta.ObjectAttribute;
import com.ibm.dis.model.meta.ObjectClass;
import com.ibm.dis.model.process.ManagementSoftwareSystem;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface manages registrations of management software systems, classes, attributes, instances,
 * relationships and tasks.
 */
public interface IDisRegistrationClient {

    /**
     * The maximum length in characters of a task name, parameter name, parameter value,
     *  property name, and property value.
     */
    public static final int TASK_MAX_LENGTH = 250;

    /**
     * The IBM Common Data Model namespace, provided as a convenience.
     */
    
    public static final String IBM_CDM_NAMESPACE = "ibm-cdm";

    /**
     * Registers a new management software system.
     * @param mss the MSS to register
     * @return the ObjectId of the registered MSS
     * @throws DisRegistrationException if registration fails
     */
    ObjectId registerMss(ManagementSoftwareSystem mss) throws DisRegistrationException;

    /**
     * Specifies that an MSS supports the specified CDM class.
     * @param mssId the object ID of the MSS
     * @param classQualifiedName the qualified class name, e.g. "dis:Host"
     * @param supported the set of attributes supported by this MSS for this class
     * @param operations the set of operations supported by this MSS for this class
     * @throws DisRegistrationException if registration fails
     */
    void registerClassSupport(ObjectId mssId, String classQualifiedName, Set<String> supported, EnumSet<ClassOperation> operations) throws DisRegistrationException;

    /**
     * Registers a new class in the schema repository.
     * @param objectClass the new ObjectClass
     * @throws DisRegistrationException if registration fails
     */
    void registerNewClass(ObjectClass objectClass) throws DisRegistrationException;
    
    /**
     * Registers a new attribute for an existing class in the schema repository.
     * @param className the qualified name of the class
     * @param attributes the attributes to register
     * @throws DisRegistrationException if registration fails
     */
    void registerNewAttributes(String className, Set<ObjectAttribute> attributes) throws DisRegistrationException;

    /**
     * Remove the MSS relationship to the specified classes.
     * @param classesToRemove the set of qualified class names, e.g. "dis:Host"
     * @param mssId the id of the MSS from which to remove the class relationships
     * @throws DisRegistrationException if registration failed
     */
    void unregisterClassSupport(ObjectId mssId, Set<String> classesToRemove) throws DisRegistrationException;
    
    /**
     * Removes all attribute mappings for the given classes from all MSSes that
     * support them, lastly removes all instances of all MSSes for the given
     * classes and therefore ALL instances of these classes from the CDM store.
     * This method will also remove class/attribute from the schema repository.
     *      
     * <p>
     * USE WITH CAUTION, best used at adapter install/uninstall time!
     * 
     * @param classesToRemove the set of qualified class names, e.g. "dis:Host"
     * @throws DisRegistrationException if registration failed
     */
    void unregisterClasses(Set<String> classesToRemove) throws DisRegistrationException;
    
    /**
     * Removes attributes from all MSSes associated with the given class. All 
     * instances of the given class will have all associations of removed 
     * attributes to the supporting MSSes removed.
     * This method will also remove class attribute relationship from the schema
     * repository.
     * <p>
     * USE WITH CAUTION best used at adapter install/uninstall time!
     * 
     * @param className the class name from which attributes will be removed
     * @param nonManagedAttributes the set of attributes to remove from this class, also removes
     * them from any of the MSSes that supports this class 
     * @throws DisRegistrationException if registration failed
     */
    void unregisterAttributes(String className, Set<String> nonManagedAttributes) throws DisRegistrationException;
    
    /**
     * Registers a new instance of a given class under the current MSS.
     * @param classId the ObjectId of the class
     * @param managedObject the object to register
     * @return the ID of the registered instance
     * @throws DisRegistrationException if registration failed
     */
    ObjectId registerInstance(ObjectId classId, ModelObject managedObject) throws DisRegistrationException;

    /**
     * Registers a set of new instances of a given class under the current MSS.
     * @param classId the ObjectId of the class
     * @param managedObjects the list of objects to register
     * @return a list of the registered objects' IDs, in the same order as the objects
     * @throws DisRegistrationException if registration failed
     */
    List<ObjectId> registerInstances(ObjectId classId, List<ModelObject> managedObjects) throws DisRegistrationException;

    /**
     * Registers a set (list) of new AbstractResources (duplicates will be ignored) under the current MSS.
     * 
     * @param srcClientId the ObjectId of the source client class
     * @param instanceSet the ASE contents to add to the source class (empty sets are allowed)
     * @return a list of the objectIDs of either the registered instances or existing ASE, and null if an instance was empty
     * @throws DisRegistrationException unable to add or register instance set
     */
	List<ObjectId> registerAbstractResources(ObjectId srcClientId, List<ModelObject> instanceSet) throws DisRegistrationException;

    /**
     * Unregister a set of instances by their IDs; implicitly removes all relationships associated
     * with those instances.
	 * 
	 * @param mssClassId the ObjectId of the class whose instances are to be removed
     * @param instanceIds the IDs of the instances to be removed
     * @throws DisRegistrationException if unregistration failed
     */
    void unregisterInstances(ObjectId mssClassId, List<ObjectId> instanceIds) throws DisRegistrationException;
    
    /**
     * Un-register a single instance of a given class under the current MSS by the instance objects natural key
     * @param classId the ObjectId of the class
     * @param managedObject the object to unregister
     * @throws DisRegistrationException if registration failed
     */
    void unregisterInstances(ObjectId classId, ModelObject managedObject) throws DisRegistrationException;

    /**
     * Registers a new relationship between two instances under the current MSS.
     * @param fromId the from-side of the relationship
     * @param relationship the relationship to register
	 * @return the ObjectId of the new relationship
     * @throws DisRegistrationException if registration failed
     */
	ObjectId registerRelationship(ObjectId fromId, Relationship relationship) throws DisRegistrationException;
    
 	/**
 	 * Registers a new relationship where the nature is defined within the server as an AssignmentDefinition
 	 *  
 	 * @param parentMgmtSystemId the Management System associated with the client who is registering this information
	 * @param assignmentName the Assignment definition that explicitly defines the 'from' and 'to' related classes within the server
	 * @param fromInstanceName the name of the 'source/from' instance 
	 * @param toInstanceName the name of the 'target/to' instance
     * @return objectID of relationship instance or null
	 * @throws DisRegistrationException 
 	 */
 	ObjectId registerRelationship(ObjectId parentMgmtSystemId, String assignmentName, String fromInstanceName, String toInstanceName) throws DisRegistrationException;
    
	/**
	 * Registers a set of new relationships with the current MSS.
	 * This method will rollback the operation on any exception.
     * @param parentMgmtSystemId the Management Software system id (i.e. Guid of the current MSS)
	 * @param relationships the list of {@link Relationship}s to register
	 * @return a list of ObjectIds of the registered objects.
     * @throws DisRegistrationException 
	 */
	List<ObjectId> registerRelationships(ObjectId parentMgmtSystemId, List<Relationship> relationships) throws DisRegistrationException;
    
    /**
     * Unregisters a relationship by the OID of the relationship instance.
     * @param mgmtSystemId ID of the MSS service
     * @param objectId OID of the relationship
     * @throws DisRegistrationException if registration failed
     */
    void unregisterRelationship(ObjectId mgmtSystemId, ObjectId objectId) throws DisRegistrationException;

	/**
	 * Unregisters a relationship using the from and to instances.
     * @param mgmtSystemId ID of the MSS service
	 * @param relationship
	 * @throws DisRegistrationException if registration failed
	 */
	void unregisterRelationship(ObjectId mgmtSystemId, Relationship relationship) throws DisRegistrationException;
    
    /**
     * Adds a new task to the specified management software system.
     * The task name must be registered for the given class of the current MSS.
     * @param mssClassId objectId for the MSS class
     * @param className the qualified name of the class
     * @param task the task definition to register
     * @throws DisRegistrationException  if registration failed
     */
    void registerTask(ObjectId mssClassId, String className, Task task) throws DisRegistrationException;

    /**
     * Removes a task from the specified management software system.
     * The task name must be registered for the given class of the current MSS.
     * @param mssClassId objectId for the MSS class
     * @param className the qualified name of the class
     * @param taskName name of the task to remove
     * @throws DisRegistrationException if registration failed
     */
    void unregisterTask(ObjectId mssClassId, String className, String taskName) throws DisRegistrationException;

    /**
     * Updates a managed object for the specified instance and class.
     * @param classId the ObjectId of the class
     * @param instanceId the ObjectId of the instance
     * @param attributes the attributes to update
     * @throws DisRegistrationException if the instance could not be updated
     */
    void updateInstance(ObjectId classId, ObjectId instanceId, Map<String, Object> attributes) throws DisRegistrationException;
    
    /**
     * Commits the registration. Any objects registered with the {@link #registerInstance(ObjectId, ModelObject)}
     * method are not added into the SDE until this method is called.
     * @throws DisException if the commit fails, an exception is thrown
     */
    void commit() throws DisException;

    /**
     * Rolls back the registration. Any objects registered with the {@link #registerInstance(ObjectId, ModelObject)}
     * method are not added into the SDE.
     * @throws DisException if the rollback fails, an exception is thrown
     */
    void rollback() throws DisException;
}
