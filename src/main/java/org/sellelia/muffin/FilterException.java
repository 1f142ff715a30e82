package org.sellelia.muffin;

/**
 * Thrown by a filter that cannot handle a request.
 */
public class FilterException extends Exception
{
}
