package com.ibm.dis.api.persistence;

import static com.ibm.dis.api.IDisRegistrationClient.TASK_MAX_LENGTH;

import com.ibm.dis.api.exception.DisRegistrationException;
import com.ibm.dis.model.Task;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsUtilities;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Class to manage task persistence.
 */
public class TaskPersistenceManager {

    /**
     * Stored in TASK_ATTRIBUTES.ATTR_TYPE. getTask reads 0 as a parameter and any other value as a
     * property, so existing rows depend on these numbers.
     */
    private static final int TYPE_PARAMETER = 0;
    private static final int TYPE_PROPERTY = 1;
    /**
     * Number of attribute rows sent per executeBatch.
     */
    private static final int BATCH_SIZE = 50;

    /**
     * Never closed or committed here. The caller owns the connection and its transaction.
     */
    private Connection conn;

    /**
     * Create an instance of the task persistence manager
     */
    public TaskPersistenceManager(Connection conn) {
        this.conn = conn;
    }

    /**
     * Adds a new task to the specified management software system. The task name must be registered for the
     * given class of the current MSS.
     * 
     * @param mssGuid the GUID of the MSS
     * @param classGuid the GUID of the class
     * @param taskGuid the GUID of the task
     * @param task the task definition
     * @throws DisRegistrationException if the task could not be registered
     */
    public void registerTask(Guid mssGuid, Guid classGuid, Guid taskGuid, Task task) throws DisRegistrationException {
        // Validation runs before any insert, so a bad key or value never leaves a task row behind.
        // It throws IllegalArgumentException, not DisRegistrationException.
        validate(task.getParameters(), TYPE_PARAMETER);
        validate(task.getProperties(), TYPE_PROPERTY);
    	
    	PreparedStatement stmt = null;
    	// A null task name throws NullPointerException here. Unlike keys and values, the name is
    	// not trimmed before the length check.
    	if (task.getName().length() > TASK_MAX_LENGTH) {
    		throw new IllegalArgumentException("Task name " + task.getName() + " has more than " + TASK_MAX_LENGTH + " characters.");	
    	}
    	try {
    		String insert = "INSERT INTO TASKS(TASK_GUID, MSS_GUID, CLS_GUID, TASK_NAME) VALUES (?, ?, ?, ?)";
    		stmt = conn.prepareStatement(insert);
    		stmt.setBytes(1, taskGuid.getBytes());
    		stmt.setBytes(2, mssGuid.getBytes());
    		stmt.setBytes(3, classGuid.getBytes());
    		stmt.setString(4, task.getName());
    		// The task row is written before its attributes. If an attribute insert fails, the row
    		// stays unless the caller rolls back.
    		stmt.executeUpdate();
    	} catch (SQLException e) {
    		throw new DisRegistrationException(e);
    	} finally {
    		close(stmt);
    	}

    	registerTaskAttributes(taskGuid, TYPE_PARAMETER, task.getParameters());
    	registerTaskAttributes(taskGuid, TYPE_PROPERTY, task.getProperties());
    }

    /**
     * Swallows the close failure so it cannot replace an exception already thrown in the try.
     */
    private void close(PreparedStatement stmt) {
    	if (null != stmt) {
    		try {
    			stmt.close();
    		} catch (SQLException e) {
    			// this method is used to close statements, if cannot close then nothing we can do.
    		}
    	}
    }
    
    /**
     * Checks use the trimmed text, but the map entries are left unchanged and stored as given.
     */
    private void validate(Map<String, String> map, int type) {
    	for (Entry<String, String> entry : map.entrySet()) {
    		String typeStr = (type == TYPE_PARAMETER) ? "parameter" : "property";
    		String key = entry.getKey();
    		if (key == null || (key = key.trim()).length() == 0) {
    			throw new IllegalArgumentException(typeStr + " name cannot be empty or null.");
    		}
    		if (key.length() > TASK_MAX_LENGTH) {
        		throw new IllegalArgumentException(typeStr + " name " + key + " has more than " + TASK_MAX_LENGTH + " characters.");
    		} 
    		String value = entry.getValue();
    		if (value == null || (value = value.trim()).length() == 0) {
    			throw new IllegalArgumentException(typeStr + " value cannot be empty or null.");
    		}
    		if (value.length() > TASK_MAX_LENGTH) {
        		throw new IllegalArgumentException("value of " + typeStr + " " + key + " has more than " + TASK_MAX_LENGTH + " characters.");
    		} 
    	}
    }
    
    private void registerTaskAttributes(Guid taskId, int type, Map<String, String> attributes) throws DisRegistrationException {
    	// An empty map returns before any statement is prepared.
    	int size = attributes.entrySet().size();
    	if (size == 0) {
    		return;
    	}
    	PreparedStatement stmt = null;
    	try {
    		String insert = "INSERT INTO TASK_ATTRIBUTES(TASK_GUID, ATTR_TYPE, ATTR_NAME, ATTR_VALUE) VALUES (?, ?, ?, ?)";
    		stmt = conn.prepareStatement(insert);
    		// The entries are copied into a list so the chunks below can use indexed access.
    		List<Entry<String, String>> list = new ArrayList<Entry<String,String>>(size);
    		list.addAll(attributes.entrySet());
    		int row = 0;
    		// One executeBatch per chunk of BATCH_SIZE. For example, 120 entries run as 50, 50 and
    		// 20.
    		while (row < list.size()) {
    			int i = 0;
	    		while (i < BATCH_SIZE && row < list.size()) {
	    			Entry<String, String> entry = list.get(row);
	    			String key = entry.getKey();
	    			String value = entry.getValue();
		    		stmt.setBytes(1, taskId.getBytes());
		    		stmt.setInt(2, type);
		    		stmt.setString(3, key);
		    		stmt.setString(4, value);
		    		stmt.addBatch();
		    		row++;
		    		i++;
	    		}
	    		stmt.executeBatch();
    		}
    	} catch (SQLException e) {
    		// Drops queued rows. A failure here is ignored so that the original SQLException is
    		// the one reported.
    		try {
				if (stmt != null)
					stmt.clearBatch();
			} catch (SQLException e1) {
				// ignore execution if trying to clear batch
			}
    		
    		throw new DisRegistrationException(e);
    	} finally {
    		close(stmt);
    	}
    }
    
    /**
     * Removes a task from the specified management software system. The task name must be registered for the
     * given class of the current MSS.
     * 
     * @param mssGuid the GUID of the MSS
     * @param className the name of the class
     * @param taskName the task name
     * @throws DisRegistrationException if the task cannot be removed
     */
    public void unregisterTask(Guid mssGuid, String className, String taskName) throws DisRegistrationException {
    	PreparedStatement stmt = null;
    	Guid classGuid = null;
        try {
        	// get the guid for the registered class name
            classGuid = NrsUtilities.getGuid(3, className);
        } catch (NrsApiException apiExp) {
            throw new DisRegistrationException("internal error when registering task", apiExp);
        }
    	
    	try {
    		String delete = "DELETE FROM TASKS WHERE MSS_GUID = ? AND CLS_GUID = ? AND TASK_NAME = ? ";
    		stmt = conn.prepareStatement(delete);
    		stmt.setBytes(1, mssGuid.getBytes());
    		stmt.setBytes(2, classGuid.getBytes());
    		stmt.setString(3, taskName);
    		// This DisRegistrationException is not an SQLException, so it passes through the catch
    		// below unchanged.
    		int rows = stmt.executeUpdate();
    		if (rows == 0) {
    			throw new DisRegistrationException("task " + taskName + " is not registered for class " + className);
    		}
    	} catch (SQLException e) {
    		throw new DisRegistrationException(e);
    	} finally {
    		close(stmt);
    	}

    }
    
    /**
     * Returns the MSS name for the given guid
     * 
     * @param mssGuid the GUID of the MSS
     * @return the name of the MSS
     * @throws DisRegistrationException if the mss name cannot be obtained
     */
    public String getMSSName(Guid mssGuid) throws DisRegistrationException {
    	PreparedStatement stmt = null;
    	String mssName = null;
    	try {
    		stmt = conn.prepareStatement("SELECT MSS_NAME FROM MSS WHERE MSS_GUID = ? ");
    		stmt.setBytes(1, mssGuid.getBytes());
    		ResultSet rs = stmt.executeQuery();
    		// An unknown GUID returns null and does not throw.
    		if (rs.next()) {
    			mssName = rs.getString("MSS_NAME");
    		}
    	} catch (SQLException e) {
    		throw new DisRegistrationException(e);
    	} finally {
    		close(stmt);
    	}
    	return mssName;
    }
 
    /**
     * Returns the GUID for the given task.
     * 
     * @param className the name of the class
     * @param taskName the name of the task
     * @param mssName the name of the MSS
     * @return the GUID
     * @throws DisRegistrationException if the GUID cannot be obtained
     */
    public Guid getTaskGuid (String className, String taskName, String mssName) throws DisRegistrationException {
    	try {
			// The key is "mss/class/task". A null mssName, as getMSSName returns for an unknown
			// MSS, is concatenated as the text "null".
			return NrsUtilities.getGuid(13, mssName + "/" + className + "/" + taskName);
		} catch (NrsApiException apiExp) {
            throw new DisRegistrationException("internal error when registering task", apiExp);
		}
    }
    
    /**
     * Returns the tasks for the given task GUID.
     * 
     * @param taskGuid the GUID of the task
     * @return the task definition
     * @throws DisRegistrationException if the task definition cannot be retrieved
     */
    public Task getTask(Guid taskGuid) throws DisRegistrationException {
    	PreparedStatement stmt = null;
    	Task task = null;
    	try {
    		// The LEFT JOIN still returns one row, with null attribute columns, for a task that
    		// has no attributes.
    		stmt = conn.prepareStatement("SELECT TASK_NAME, ATTR_TYPE, ATTR_NAME, ATTR_VALUE " 
    				+ "FROM TASKS LEFT JOIN TASK_ATTRIBUTES ON TASKS.TASK_GUID = TASK_ATTRIBUTES.TASK_GUID " 
    					+ "WHERE TASKS.TASK_GUID = ?");
    		stmt.setBytes(1, taskGuid.getBytes());
    		ResultSet rs = stmt.executeQuery();
    		while (rs.next()) {
    			String taskName = rs.getString("TASK_NAME");
    			if (task == null) {
    				task = new Task(taskName);
    			}
    			String name = rs.getString("ATTR_NAME");
    			// A null ATTR_NAME marks the attribute-less row from the LEFT JOIN, so no entry is
    			// added for it.
    			if (!rs.wasNull()) {
    				int type = rs.getInt("ATTR_TYPE");
    				String value = rs.getString("ATTR_VALUE");
    				if (type == TYPE_PARAMETER) {
    					task.setParameter(name, value);
    				} else {
    					task.setProperty(name, value);
    				}
    			}
    		}
    	} catch (SQLException e) {
    		throw new DisRegistrationException(e);
    	} finally {
    		close(stmt);
    	}
    	// Returns null when no task row matches the GUID.
    	return task;
    }
}
