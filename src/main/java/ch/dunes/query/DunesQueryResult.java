package ch.dunes.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The DunesQueryResult is a object that contains a HQL-Query's result and the number of results that the query
 * would have had if no restrictions on the result set had been specified.
 * 
 */
public class DunesQueryResult implements Serializable
{
    private static final long serialVersionUID = 2L;

    private long totalCount;

    /**
     * Stays -1 until setMaxResultCount is called. Nothing in this class reads it.
     */
    private int maxResultCount = -1;

    /**
     * Every change made here locks on this list. getElements hands out the live list, so callers
     * who iterate over it or change it do so without that lock.
     */
    private final List elements = new ArrayList();

    /** Creates a new instance of DunesQueryResult. */
    public DunesQueryResult()
    {
        super();
    }

    /**
     * Creates a new instance of DunesQueryResult and initializes the contained elements as well as the total count.
     * 
     * @param anElements
     *            List containing the result elements.
     * @param aTotalCount
     *            total number of elements that the query without any restrictions (e.g. maxrows) would have had as
     *            result
     */
    public DunesQueryResult(final List anElements, final long aTotalCount)
    {
        setElements(anElements);
        setTotalCount(aTotalCount);
    }

    /**
     * Adds a result element to the list.
     * 
     * @param anElement
     *            to be added to the result list.
     */
    public void addElement(final Serializable anElement)
    {
        synchronized(elements) 
        {
            elements.add(anElement);
        }    
    }

    /**
     * Removes a result element from the list.
     * 
     * @param anElement
     *            to be removed.
     */
    public void removeElement(final Serializable anElement)
    {
        synchronized(elements) 
        {
            elements.remove(anElement);
        }    
    }

    /**
     * Gets the total number of elements that the query without any restrictions (e.g. maxrows) would have had as result.
     * 
     * @return total count
     */
    public long getTotalCount()
    {
        return totalCount;
    }

    /**
     * Sets the total number of elements that the query without any restrictions (e.g. maxrows) would have had as result.
     * 
     * @param aTotalCount
     *            number of contained elements
     */
    public void setTotalCount(final long aTotalCount)
    {
        totalCount = aTotalCount;
    }

    public void setMaxResultCount(final int aMaxCount)
    {
        maxResultCount = aMaxCount;
    }

    public int getMaxResultCount()
    {
        return maxResultCount;
    }

    /**
     * Gets the query result elements.
     * 
     * @return List containing the query result elements
     */
    public List getElements()
    {
        return elements;
    }

    /**
     * Sets the elements.
     * 
     * @param list
     */
    public void setElements(final List list)
    {
        synchronized(elements) 
        {
            // Passing this object's own list (or an equal one) returns early. Without the check,
            // setElements(getElements()) would clear the list and then copy from the now empty
            // list, losing every element.
            if (elements.equals(list))
                return;
            elements.clear();
            // A null list leaves the result empty.
            if (list != null)
                elements.addAll(list);
        }    
    }

    /**
     * Checks if this object contains all elements neccessary to fulfill the search query. This is equivalent to asking
     * if the totalCount is larger than the number of contained elements.
     * 
     * @return true if this object contains only a part of the search results.
     */
    public boolean isPartialResult()
    {
        // A total count of -1 means the total is unknown, and the result is then always treated as
        // partial. Example: total 50 with 20 elements is partial, while total 20 with 20 elements
        // is not.
        if (totalCount == -1)
            return true;
        int listSize = elements.size();
        return totalCount > listSize;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<DunesQueryResult ");
        sb.append("results='");
        // Each element is followed by ", ", the last one included. The loop does not lock the
        // list.
        for (Object e : elements)
        {
            sb.append(e.toString() + ", ");
        }
        sb.append("' >");
        return sb.toString();
    }
}
