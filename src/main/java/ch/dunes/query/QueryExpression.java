/*
 * An equality condition of a property name and a value; getOperand supplies the operator text.
 * toString joins name, operand and value, so name "cn" with value "x" gives "cn = x".
 */
package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Compares a named property with a value.
 */
public class QueryExpression extends QueryElement
{
    private static final long serialVersionUID = 1L;

    private final String name;

    private final Object value;

    public QueryExpression(final String aName, final Object aValue)
    {
        name = aName;
        value = aValue;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Gets the operand.
     * 
     * @return operand
     */
    public String getOperand()
    {
        return " = ";
    }

    @Override
    public String toString()
    {
        return name + getOperand() + value;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        // super.equals requires exactly the same class, so the cast below cannot fail and a
        // subclass instance never equals a QueryExpression.
        if (!super.equals(obj))
            return false;

        final QueryExpression rhs = (QueryExpression) obj;
        return new EqualsBuilder().append(name, rhs.name).append(value, rhs.value).isEquals();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Hashes name and value, the same fields equals compares.
        return new HashCodeBuilder().append(name).append(value).toHashCode();
    }
}
