package com.ibm.dis.model.meta;

public class NamingRuleAttribute {

	/**
	 * A para-arg constructor.
	 * 
	 * @param attributeName is not stored
	 * @param isAllowed is not stored
	 */
	public NamingRuleAttribute(String attributeName, boolean isAllowed) {
		
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is object identity: two attributes built from the same arguments stay distinct
		// in a Set.
		return super.equals(o);
	}
}
