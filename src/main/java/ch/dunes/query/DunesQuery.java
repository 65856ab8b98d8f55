/*
 * Pairs a query element with a limit on the number of results, and is what the LDAP factory's
 * search methods take.
 */
package ch.dunes.query;

import java.io.Serializable;

/**
 * A query element with the fetch limit of its results (0 or less means no limit).
 */
public class DunesQuery implements Serializable
{
    private static final long serialVersionUID = 1L;

    private QueryElement queryElement;

    /**
     * Starts at -1, meaning no limit, when a constructor without a count is used.
     */
    private long queryMaxCount = -1;

    public DunesQuery()
    {
        super();
    }

    public DunesQuery(final QueryElement aQueryElement)
    {
        queryElement = aQueryElement;
    }

    public DunesQuery(final QueryElement aQueryElement, final long aMaxCount)
    {
        queryElement = aQueryElement;
        queryMaxCount = aMaxCount;
    }

    public QueryElement getQueryElement()
    {
        return queryElement;
    }

    public void setQueryElement(final QueryElement aQueryElement)
    {
        queryElement = aQueryElement;
    }

    public long getQueryMaxCount()
    {
        return queryMaxCount;
    }

    public void setQueryMaxCount(final long aMaxCount)
    {
        queryMaxCount = aMaxCount;
    }
}
