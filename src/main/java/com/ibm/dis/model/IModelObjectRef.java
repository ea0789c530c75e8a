package com.ibm.dis.model;

/**
 * Marker interface to allow either ObjectId or ModelObject to be used in
 * similar ways.
 * 
 */
public interface IModelObjectRef {
	
}
