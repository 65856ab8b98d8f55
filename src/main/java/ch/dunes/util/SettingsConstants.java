/*
 * Holds shared string constants for reading settings: two dotted property names, then three
 * lowercase provider identifiers (ldap, sso and cafe).
 */
package ch.dunes.util;

/**
 * Constants used in multiple places when retrieving settings/
 */
public class SettingsConstants {
	public final static String PROP_AUTH_PROVIDER = "ch.dunes.authentication.provider";

	public final static String PROP_CAFE_COMPONENT_REGISTRY = "vco.cafe.component-registry.url";

	public final static String AUTH_PROVIDER_LDAP = "ldap";

	public final static String AUTH_PROVIDER_SSO = "sso";

	public final static String AUTH_PROVIDER_CAFE = "cafe";
}
