package org.sellelia.muffin.filter;

import org.sellelia.muffin.Prefs;
import org.sellelia.muffin.RequestFilter;

/**
 * Creates the MelteRia filter and hands it its settings.
 */
public class MelteRia
{
	private Prefs prefs;

	public MelteRia(Prefs prefs)
	{
		this.prefs = prefs;
	}

	public RequestFilter createFilter()
	{
		RequestFilter filter = new MelteRiaFilter(this);
		filter.setPrefs(prefs);
		return filter;
	}
}
