package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base for operators with two operands. Equality and hash code ignore operand order.
 */
public abstract class QueryBinaryOperator extends QueryOperator
{
    /** Left hand side of this operator */
    private QueryElement leftElement;

    /** Right hand side of this operator */
    private QueryElement rightElement;

    /**
     * Constructor for QueryBinaryOperator with left hand and right hand side.
     * 
     * @param aLeftElt
     * @param aRightElt
     */
    public QueryBinaryOperator(final QueryElement aLeftElt, final QueryElement aRightElt)
    {
        super();
        leftElement = aLeftElt;
        rightElement = aRightElt;
    }

    /**
     * Get the left hand side of this operator.
     * 
     * @return left hand side of this operator
     */
    public QueryElement getLeftQueryElement()
    {
        return leftElement;
    }

    /**
     * Set the left hand side of this operator.
     * 
     * @param aQueryElement
     *            left hand side of this operator
     */
    public void setLeftQueryElement(final QueryElement aQueryElement)
    {
        leftElement = aQueryElement;
    }

    /**
     * Get the right hand side of this operator.
     * 
     * @return right hand side of this operator
     */
    public QueryElement getRightQueryElement()
    {
        return rightElement;
    }

    /**
     * Set the right hand side of this operator.
     * 
     * @param aQueryElement
     *            right hand side of this operator
     */
    public void setRightQueryElement(final QueryElement aQueryElement)
    {
        rightElement = aQueryElement;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Each level is wrapped in parentheses, so nested operators show their grouping. Both
        // operands must be non-null here.
        return "(" + leftElement.toString() + " " + getOperator() + " " + rightElement.toString() + ")";
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (!super.equals(obj))
            return false;

        // The cast relies on super.equals having already returned false for objects of another
        // kind. Otherwise it throws ClassCastException.
        final QueryBinaryOperator rhs = (QueryBinaryOperator) obj;
        // Operands are compared in order first, then swapped, so (a op b) equals (b op a).
        return !new EqualsBuilder().append(leftElement, rhs.leftElement).append(rightElement, rhs.rightElement)
                .isEquals() ? new EqualsBuilder().append(rightElement, rhs.leftElement).append(leftElement,
                rhs.rightElement).isEquals() : true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // The operand hashes are built separately and added, so swapping the operands gives the
        // same hash, as equals requires.
        return new HashCodeBuilder().append(leftElement).toHashCode()
                + new HashCodeBuilder().append(rightElement).toHashCode();
    }
}
