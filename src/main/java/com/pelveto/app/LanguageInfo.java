/*
 * Holds one language entry as three public strings, a key, a domain and a label.
 */
package com.pelveto.app;

public class LanguageInfo
{
	public String key;
	public String domain;
	public String label;

	public LanguageInfo(String _key, String _domain, String _label)
	{
		this.key = _key;
		this.domain = _domain;
		this.label = _label;
	}
}
