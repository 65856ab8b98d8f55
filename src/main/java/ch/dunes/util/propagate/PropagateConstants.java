/*
 * Property keys and seed file paths shared by the packer and the deployer; the paths are relative
 * to the war root.
 */
package ch.dunes.util.propagate;

public class PropagateConstants {
	public static final String VCO_PROPAGATE_KEY = "vco.propagation.id";

	public static final String VCO_PROPAGATE_MODE = "vco.propagation.mode";

	public static final String PROPAGATE_ZIP_LOCATION = "seed/deploy.zip";

	public static final String PROPAGATE_PROPERTY_LOCATION = "seed/deploy.properties";

}
