/*
 * Wraps a raw query expression string as a query element: toString returns the string exactly as
 * given, and two instances are equal when the superclass check passes and their strings match,
 * with null strings comparing equal to each other.
 */
package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class QueryTelkel extends QueryElement
{
    private static final long serialVersionUID = 1L;

    private String expression;

    public QueryTelkel(final String expression)
    {
        super();
        this.expression = expression;
    }

    @Override
    public String toString()
    {
        return expression;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (!super.equals(obj))
            return false;

        final QueryTelkel rhs = (QueryTelkel) obj;
        return new EqualsBuilder().append(expression, rhs.expression).isEquals();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // The hash depends only on the expression string, so any two objects that equals accepts
        // produce the same hash.
        return new HashCodeBuilder().append(expression).toHashCode();
    }
}
