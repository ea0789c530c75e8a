package com.ibm.dis.model.meta;

import com.ibm.dis.model.Task;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Represents an object class (entity type) in the DIS model.
 * 
 * 
 */
public class ObjectClass {

	/**
	 * Creates a new object class. The supplied values are not stored.
	 *
	 * @param newClassName The name of the object class
	 * @param superClassName The name of the super class from which the new class derives
	 * @param newAttributes The set of new attributes the collection adds
	 * @param namingRules the naming rules in this object class
	 */
	public ObjectClass(String newClassName, String superClassName, 
			Set<ObjectAttribute> newAttributes,
			SortedSet<NamingRule> namingRules) {
		
	}
	
	public String getName() {
		return null;
	}
	public String getSuperClassName() {
		return null;
	}
	public Set<ObjectAttribute> getNewAttributes() {
		return null;
	}
	public SortedSet<NamingRule> getNamingRules() {
		return null;
	}
	
	public void setSuperClassName(String name) {
	}
	
	public void setName(String name) {
	}
	
	public void setNewAttributes(Set<ObjectAttribute> newAttributes) {
	}
	
	public void setNamingRules(SortedSet<NamingRule> namingRules) {
		
	}

	public List<Task> getSupportedTasks() {
		return null;
	}
	public void setSupportedTasks(List<Task> tasks) {
	}
}
