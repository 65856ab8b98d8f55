package ch.dunes.query;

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
}
