package ch.dunes.query;

public abstract class QueryOperator extends QueryElement
{
    private static final long serialVersionUID = 1L;

    /**
     * @return the operator written between the operands
     */
    public abstract String getOperator();
}
