package ch.dunes.query;

import java.io.Serializable;

/**
 * Part of a query. Two elements can only be equal when they are of the same class: subclasses call
 * super.equals before comparing their fields.
 */
public abstract class QueryElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        return obj != null && obj.getClass() == getClass();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return getClass().hashCode();
    }
}
