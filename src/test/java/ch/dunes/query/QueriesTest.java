/*
 * Checks that the query classes keep equals and hashCode in step. The checks cover two instances
 * of one class, instances of different classes with the same text, and a binary operator whose
 * operands are swapped. And is a minimal QueryBinaryOperator that only supplies "&".
 */
package ch.dunes.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class QueriesTest {

    @Test
    void equalsAndHashCodeAgree() {
        assertEquals(new QueryTelkel("a"), new QueryTelkel("a"));
        assertEquals(new QueryTelkel("a").hashCode(), new QueryTelkel("a").hashCode());
        assertNotEquals(new QueryTelkel("a"), new QueryTelkel("b"));

        QueryExpressionLdap users = new QueryExpressionLdap(QueryExpressionLdap.USER, "al*");
        assertEquals(users, new QueryExpressionLdap(QueryExpressionLdap.USER, "al*"));
        assertEquals(users.hashCode(), new QueryExpressionLdap(QueryExpressionLdap.USER, "al*").hashCode());
        assertNotEquals(users, new QueryExpressionLdap(QueryExpressionLdap.GROUP, "al*"));

        // The same text in two query classes must not be equal, and the check runs both ways so
        // that equals stays symmetric.
        assertNotEquals(new QueryTelkel("(uid=x)"), new QueryExpressionLdap("(uid=x)"));
        assertNotEquals(new QueryExpressionLdap("(uid=x)"), new QueryTelkel("(uid=x)"));

        QueryExpression jdoe = new QueryExpression("uid", "jdoe");
        assertEquals(jdoe, new QueryExpression("uid", "jdoe"));
        assertEquals(jdoe.hashCode(), new QueryExpression("uid", "jdoe").hashCode());
        assertNotEquals(jdoe, new QueryExpression("uid", "msmith"));
        assertNotEquals(jdoe, new QueryExpression("mail", "jdoe"));
        // Lists with different values make the expressions differ.
        assertNotEquals(new QueryExpressionIn<>("uid", List.of("a")), new QueryExpressionIn<>("uid", List.of("b")));

        // QueryBinaryOperator treats swapped operands as equal and gives them the same hash code,
        // so a hash-based set holds only one of the two.
        assertEquals(new And(jdoe, users), new And(users, jdoe));
        assertEquals(new And(jdoe, users).hashCode(), new And(users, jdoe).hashCode());
    }

    /**
     * Only the operator symbol is supplied here; equality and hashing come from
     * QueryBinaryOperator.
     */
    private static class And extends QueryBinaryOperator {
        And(QueryElement left, QueryElement right) {
            super(left, right);
        }

        @Override
        public String getOperator() {
            return "&";
        }
    }
}
