/*
 * Maps each name to a Vector of string values; getItem returns the first value, or null when the
 * name is absent.
 */
package com.obrenor.cert;

import java.util.Hashtable;
import java.util.Vector;

public class Names extends Hashtable {
	private static final long serialVersionUID = -2549915124576453042L;
	public String getItem(String name){
		Vector v = (Vector)get(name);
		if(v==null)return null;
		return (String)v.firstElement();
	}
	
	public Vector getItems(String name){
		return (Vector)get(name);
	}
}
