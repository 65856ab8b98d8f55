package ch.dunes.vso.sdk.api;

/**
 * A token holding a password.
 */
public interface IUsernamePasswordToken {

    char[] getPassword();
}
