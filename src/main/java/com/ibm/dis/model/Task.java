package com.ibm.dis.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates the definition of a Task.
 * A task consists of a required name and optional properties and parameters.
 * 
 * 
 */
public class Task {

	/** The name of the task - required */
	private String name;
	
	/**
	 * The set of name/value pair properties. Both the name and values are
	 * Strings.
	 */
	private Map<String, String> properties;
	
	/**
	 * The set of name/value pair parameters. Both the name and values are
	 * Strings.
	 */
	private Map<String, String> parameters;

	/**
	 * Creates a new Task with the supplied name
	 * 
	 * @param name
	 *            The name of the task, stored trimmed
	 */
	public Task(String name) {
		
		// The maps are created before the name check, so they are never null.
		properties = new HashMap<String, String>(1);
		parameters = new HashMap<String, String>(1);
				
		// A name of only whitespace counts as empty. The stored name is trimmed, so " scan "
		// becomes "scan".
		if ((null == name) || (0 == name.trim().length()))
			throw new IllegalArgumentException("The task name cannot be empty or null.");
		
		this.name = name.trim();
	}
	
	public Map<String, String> getProperties() {
		// This is a read-only view, not a copy, so later setter calls show through it.
		return Collections.unmodifiableMap(properties);
	}
	
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}
	
	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}
	
	public String getParameter(String parameterName) {
		return parameters.get(parameterName);
	}
	
	public void setProperties(Map<String, String> properties) {
		
		// This replaces every entry. Passing null clears the map instead of throwing.
		this.properties.clear();
		if (null != properties)
			this.properties.putAll(properties);
	}
	
	public void setParameters(Map<String, String> parameters) {
		
		this.parameters.clear();
		if (null != parameters)
			this.parameters.putAll(parameters);
	}
	
	public void setProperty(String propertyName, String propertyValue) {
		
		this.properties.put(propertyName, propertyValue);
	}
	
	public void setParameter(String parameterName, String parameterValue) {
		
		this.parameters.put(parameterName, parameterValue);
	}
	
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object thatObj) {
		
		// The name, parameters and properties must all match.
		if (thatObj instanceof Task) {
			Task that = (Task) thatObj;
			return (this.name.equals(that.name) &&
					this.parameters.equals(that.parameters) &&
					this.properties.equals(that.properties));
		}
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal tasks land in the same hash bucket.
		return (name.hashCode() * 31 + parameters.hashCode()) * 31 + properties.hashCode();
	}

	@Override
	public String toString() {
		// For example: "Task scan: properties={}, parameters={depth=2}".
		return "Task " + this.name + ": properties=" + this.properties + ", parameters=" + this.parameters;
	}
}
