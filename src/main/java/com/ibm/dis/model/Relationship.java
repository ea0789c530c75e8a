package com.ibm.dis.model;

/**
 * Instances of this class represent a relationship instance between two objects
 * in the domain model, or between an object in the model and a 'dangling'
 * endpoint represented by an ObjectId.
 *
 *
 */
public class Relationship {

	/** The relationship type */
	String relationshipType;

	/** The 'source' object for the relationship */
	ObjectId source;

	/** The 'target' object for the relationship */
	ObjectId target;

	/** An empty constructor. */
	public Relationship() {
	}
	
	/**
	 * Creates the relationship with the supplied data.
	 * 
	 * @param relationshipType
	 * @param sourceId
	 * @param targetId
	 */
	public Relationship(
			String relationshipType,
			ObjectId sourceId,
			ObjectId targetId) {
		
		// No argument is checked, so any field may be null. The no-argument constructor leaves all
		// three null until the setters run.
		this.relationshipType = relationshipType;
		this.source = sourceId;
		this.target = targetId;
	}
	
	public String getRelationshipType() {
		return relationshipType;
	}

	public ObjectId getSourceInstance() {
		return source;
	}
	
	public ObjectId getTargetInstance() {
		return target;
	}
	
	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}
	
	public void setSourceInstance(ObjectId sourceId) {
		this.source = sourceId;
	}
	
	public void setTargetInstance(ObjectId targetId) {
		this.target = targetId;
	}
}
