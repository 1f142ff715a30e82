package org.sellelia.muffin;

/**
 * A filter that every request passes before the proxy forwards it.
 */
public interface RequestFilter
{
	void setPrefs(Prefs prefs);

	void filter(Request request) throws FilterException;
}
