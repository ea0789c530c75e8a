package com.ibm.dis.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A representation of an object in the DIS model.
 * 
 * 
 */
public class ModelObject implements IModelObjectRef{
	
	/** The DIS class name of this object */
	private String className;
	
	/** The source domain token for this object */
	private String sourceToken;
	
	/** A set of attributes of the object as untyped values */
	private Map<String, Object> attributes;
	
	/** A set of relationship attributes of the object */
	private HashMap<String, List<IModelObjectRef>> relationshipAttributes;	
	
	/** The identifiers of this object */
	private Set<ObjectId> ids;
	
	/** An empty constructor. */
	public ModelObject() {
		
		// The name and source token stay null here; the three collections always start empty,
		// never null.
		ids = new HashSet<ObjectId>();
		
		attributes = new HashMap<String, Object>();
		relationshipAttributes = new HashMap<String, List<IModelObjectRef>>();
	}
	
	/**
	 * Creates the object with the supplied data.
	 * 
	 * @param className
	 *            The DIS class name of the object
	 * @param sourceToken
	 * 			  The source domain token of the object 
	 * @param attributes
	 *            The attributes of the object. Must be data values
	 */
	public ModelObject(String className, String sourceToken, 
			Map<String, Object> attributes) {
		
		ids = new HashSet<ObjectId>();
		
		this.className = className;
		this.sourceToken = sourceToken;
		// The map is copied, so later changes to the caller's map do not reach this object. A null
		// map throws NullPointerException.
		this.setAttributes(attributes);
		this.relationshipAttributes = new HashMap<String, List<IModelObjectRef>>();
	}
	
	public ModelObject(String className, String sourceToken, 
			Map<String, Object> attributes,
			Map<String, List<IModelObjectRef>> relationshipAttributes) {
		
		this(className, sourceToken, attributes);
		
		// This runs after the three-argument constructor and replaces its empty relationship map
		// with a copy of the supplied one. The lists inside are not copied.
		this.setRelationshipAttributes(relationshipAttributes);
	}
	
	public String getClassName() {
		return className;
	}
	
	public String getSourceToken() {
		return sourceToken;
	}

	public Map<String, Object> getAttributes() {
		return new HashMap<String, Object>(attributes);
	}
	
	public Object getAttributeValue(String attributeName) {
		return attributes.get(attributeName);
	}

	public Map<String, List<IModelObjectRef>> getRelationshipAttributes() {
		// Only the map is copied. The lists are shared, so adding to a returned list changes this
		// object.
		return new HashMap<String, List<IModelObjectRef>>(relationshipAttributes);
	}
	
	public List<IModelObjectRef> getRelationshipAttributeValue(String attributeName) {
		// Returns the stored list itself, or null when the name has no values yet.
		return relationshipAttributes.get(attributeName);
	}

	public List<ObjectId> getObjectIds()
	{
		// The order follows the HashSet, not the order of addObjectId calls.
		return new ArrayList<ObjectId>(ids);
	}
	public void setClassName(String className) {
		this.className = className;
	}
	
	public void setSourceToken(String sourceToken) {
		this.sourceToken = sourceToken;
	}
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = new HashMap<String, Object>(attributes);
	}
	
	public void setAttributeValue(String attributeName, Object value) {
		attributes.put(attributeName, value);
	}
	
	public void setRelationshipAttributes(Map<String, List<IModelObjectRef>> relationshipAttributes) {
		this.relationshipAttributes = new HashMap<String, List<IModelObjectRef>>(relationshipAttributes);
	}

	public void addRelationshipAttributeValue(String relationshipAttributeName, IModelObjectRef value) {
		// This appends to the stored list, which may be one the caller supplied through
		// setRelationshipAttributes. An unmodifiable list makes this throw. Duplicate values are
		// kept.
		if (this.relationshipAttributes.containsKey(relationshipAttributeName)) {
			List<IModelObjectRef> values = this.relationshipAttributes.get(relationshipAttributeName);
			values.add(value);
		}
		else {
			List<IModelObjectRef> values = new ArrayList<IModelObjectRef>(1);
			values.add(value);
			this.relationshipAttributes.put(relationshipAttributeName, values);
		}
	}
	
	public void addObjectId(ObjectId id)
	{
		// ObjectId does not override equals, so two ids built from the same GUID are both kept.
		ids.add(id);
	}
}
