package ch.dunes.login;

import java.io.Serializable;

/**
 * Credentials of a user: who the user is and what proves it.
 */
public abstract class AbstractUserToken implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPrincipal();

    public abstract Object getCredentials();
}
