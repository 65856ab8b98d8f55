package ch.dunes.util.security;

/**
 * Define which kind of access point is invoked on the system.
 * 
 */
public enum AccessPointType {

    /**
     * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
     */
    rest, soap, internal, client, web, server, other;
}
