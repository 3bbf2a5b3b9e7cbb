/*
 * Immutable wrapper for one country number.
 */
package com.selvilia.selvilia;

public class Country
{
	private final int country;

	public Country(int country)
	{
		this.country = country;
	}

	public int getCountry()
	{
		return country;
	}

}
