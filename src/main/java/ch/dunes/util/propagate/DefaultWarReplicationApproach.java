/*
 * Supplies the standard property replacer and propagate selector, plus a war selector that leaves
 * out only licensing-provider entries.
 */
package ch.dunes.util.propagate;

public class DefaultWarReplicationApproach implements IWarReplicationApproach {

	@Override
	public IPropertyReplacer getDeployPropertyReplacer() {
		return new SimpleDeployPropertyReplacer();
	}

	@Override
	public IPropagateSelector getPropagateSelector() {
		return new SimplePropagateSelector();
	}

	@Override
	public IFileSelector getWarSelector() {
		return new SimpleWarSelector();
	}

}
