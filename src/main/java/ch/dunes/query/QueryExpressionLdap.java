package ch.dunes.query;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class QueryExpressionLdap extends QueryElement
{
    private static final long serialVersionUID = 2L;

    /** Do not restrict search results with a search mask */
    public static final int NONE = 0;

    /**
     * The search mask values are bit flags. Combined masks are sums of single flags.
     */
    public static final int GROUP = 1;

    public static final int USER = 2;

    public static final int OU = 4;

    public static final int USERWITHOUTCOMPUTER = 5;

    public static final int DOMAIN = 8;

    /**
     * GROUP plus USER: 1 | 2 = 3.
     */
    public static final int USER_AND_GROUP = 3;

    /**
     * OU plus DOMAIN: 4 | 8 = 12. CONTAINER adds GROUP: 12 | 1 = 13.
     */
    public static final int DOMAIN_AND_OU = 12;
    
    public static final int CONTAINER = 13;

    // The LDAP query string
    private String ldapQuery;

    // Only the visible part of the query
    private String inputText = "";

    // The mask for the LDAP query
    private int mask;

    /**
     * Creates a new instance of QueryExpressionLdap
     * 
     * @param q
     *            the LDAP query
     */
    public QueryExpressionLdap(final String q)
    {
        // Leaves mask at 0 (NONE) and inputText empty.
        ldapQuery = q;
    }

    /**
     * Constructs QueryExpressionLdap with a search type mask and a filter string.
     * 
     * @param type
     *            allowedObjectsMask
     * @param input
     *            filter string (search)
     * @see NONE
     * @see GROUP
     * @see USER
     * @see OU
     * @see DOMAIN
     * @see USER_AND_GROUP
     */
    public QueryExpressionLdap(final int type, final String input)
    {
        // ldapQuery stays null here, so toString returns null for objects built this way.
        mask = type;
        inputText = input;
    }

    /**
     * @return bit mask
     */
    public int getMask()
    {
        return mask;
    }

    /**
     * @return filterString
     */
    public String getInputText()
    {
        return inputText;
    }

    @Override
    public String toString()
    {
        return ldapQuery;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (!super.equals(obj))
            return false;

        final QueryExpressionLdap rhs = (QueryExpressionLdap) obj;
        // The same cast as in QueryBinaryOperator relies on super.equals. All three fields must
        // match, and hashCode uses the same three.
        return new EqualsBuilder().append(ldapQuery, rhs.ldapQuery).append(inputText, rhs.inputText).append(mask,
                rhs.mask).isEquals();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(ldapQuery).append(inputText).append(mask).toHashCode();
    }
}
