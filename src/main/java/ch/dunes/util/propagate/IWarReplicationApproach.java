/*
 * Groups the selection and rewrite strategies used when packing and deploying.
 */
package ch.dunes.util.propagate;

public interface IWarReplicationApproach {

	public IPropertyReplacer getDeployPropertyReplacer();

	public IPropagateSelector getPropagateSelector();

	public IFileSelector getWarSelector();
}
