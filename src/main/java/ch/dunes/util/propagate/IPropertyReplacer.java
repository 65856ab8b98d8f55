/*
 * Rewrites values of a property set in place and returns true if any changed.
 */
package ch.dunes.util.propagate;

import ch.dunes.util.LinkedProperties;

public interface IPropertyReplacer {
	public boolean replaceProperties(LinkedProperties props);
}
