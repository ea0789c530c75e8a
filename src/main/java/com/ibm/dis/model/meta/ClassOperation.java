package com.ibm.dis.model.meta;

/**
 * Enumeration representing the supported model operations.
 * 
 *
 */
public enum ClassOperation {

	/**
	 * Declaration order fixes ordinal() and compareTo: CREATE is 0 and DELETE is 3.
	 */
	CREATE, READ, UPDATE, DELETE;
}
