/*
 * Holds one key/value pair for a request and turns numbers into decimal strings; the value is
 * stored raw and percent-encoded only when read.
 */
package it.rockit.android.helper;

import android.net.Uri;

public class param
{
	private String key="", value="";
	public param(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	public param(String key, int value)
	{
		this.key = key;
		this.value = Integer.toString(value);
	}
	public param(String key, float value)
	{
		this.key = key;
		this.value = Float.toString(value).replace(",", ".");
	}
	public param(String key, double value)
	{
		this.key = key;
		this.value = Double.toString(value).replace(",", ".");
	}
	
	public String getKey()
	{ 
		return this.key; 
	}
	
	/**
	 * The key is returned unencoded; for example, the value "a b" comes back as "a%20b".
	 */
	public String getValue()
	{
		return Uri.encode(this.value);		
	}

}
