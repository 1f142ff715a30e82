package org.sellelia.muffin;

/**
 * The settings handed to a filter.
 */
public class Prefs
{
}
