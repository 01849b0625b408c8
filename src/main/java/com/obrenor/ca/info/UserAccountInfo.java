/*
 * Declares an empty account type with no fields and only a no-argument constructor.
 */
package com.obrenor.ca.info;

public class UserAccountInfo
{
	public UserAccountInfo()
	{
	}
}
