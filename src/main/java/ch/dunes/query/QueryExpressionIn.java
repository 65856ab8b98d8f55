package ch.dunes.query;

import java.util.List;

/**
 * Special implementation of QueryExpression that checks if a property is in a List of elements.
 * 
 * 
 */
public class QueryExpressionIn<T> extends QueryExpression
{
    private static final long serialVersionUID = 348789345987751844L;

    /**
     * Constructs a QueryExpressionIn object with the given propertyname and list of values.
     * 
     * @param aName
     *            name of the property
     * @param aValue
     *            collection of elements to match against
     */
    public QueryExpressionIn(final String aName, final List<T> aValue)
    {
        super(aName, aValue);
    }

    /**
     * Gets the list of elements.
     * 
     * @return Collection of elements of this IN-expression
     */
    public List<T> getElements()
    {
        // Unchecked cast. It holds while the value is the List<T> given to the constructor.
        return (List<T>) getValue();
    }

    /**
     * Gets the operand.
     * 
     * @return operand
     */
    @Override
    public String getOperand()
    {
        // Padded with spaces on both sides, so it can be placed between property name and value
        // without further spacing.
        return " in ";
    }
}
