package com.ibm.dis.model.meta;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a CDM naming rule.
 */
public class NamingRule implements Comparable<NamingRule> {
	/** The name of the rule; currently not set. */
	private String name;
	
	/**
	 * The attribute entries for this naming rule.
	 */
	private Set<NamingRuleAttribute> namingRuleEntries;
	
	/**
	 * The priority of this rule.
	 */
	private int priority;
	
	
	/** The namespace of the rule; currently not set. */
	private String namespace;
	
	/** Constructor.
	 * @param priority the priority for this entry. Rules are tried in this order.
	 * @param namingRuleEntries Set of NamingRuleAttribute entries that make up this rule.
	 */
	public NamingRule(int priority, Set<NamingRuleAttribute> namingRuleEntries){
		setPriority(priority);
		// The set is stored as given, not copied. Later changes by the caller show in this rule,
		// and a null set fails only when first used.
		setNamingRuleEntries(namingRuleEntries);
	}
	
	
	/** Constructor.
	 * @param priority the priority for this entry. Rules are tried in this order.
	 * @param namingRuleEntries the NamingRuleAttribute entries that make up this rule.
	 */
	public NamingRule(int priority, NamingRuleAttribute... namingRuleEntries){
		setPriority(priority);
		
		// The varargs are copied into a new set. Because NamingRuleAttribute uses identity
		// equality, only the same instance passed twice collapses.
		this.namingRuleEntries = new HashSet<NamingRuleAttribute>(namingRuleEntries.length);
		for (NamingRuleAttribute e : namingRuleEntries){
			this.namingRuleEntries.add(e);
		}
	}
	
	public int getPriority() {
		return priority;
	}
	/**
	 * Sets the priority of this naming rule.
	 * @param priority The priority to set.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public Set<NamingRuleAttribute> getNamingRuleEntries() {
		// Returns a defensive copy of this.namingRuleEntries.
		return new HashSet<NamingRuleAttribute>(this.namingRuleEntries);
	}
	public void addNamingRuleEntries(NamingRuleAttribute namingRuleEntry) {
		// This adds to the stored set, which may be the caller's set from the Set constructor.
		this.namingRuleEntries.add(namingRuleEntry);
	}
	public void setNamingRuleEntries(Set<NamingRuleAttribute> namingRuleEntries) {
		this.namingRuleEntries = namingRuleEntries;
	}
	
	/** Compare using comparison of the 'priority' value. */
	public int compareTo(NamingRule o) {
		// Lower priority values sort first. Equal priorities compare as 0, so a TreeSet keeps only
		// one of two rules with the same priority.
		return Integer.valueOf(this.getPriority()).compareTo(Integer.valueOf(o.getPriority()));
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is object identity, so two rules with the same priority and entries are not
		// equal.
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
