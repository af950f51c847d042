package unnamed;

/**
 * Pairs a component store with a provider of components
 */
public final class ComponentHolder
{
	/**
	 * Supplies a component
	 */
	public interface Provider
	{
		<T extends Component> T get();
	}

	public final ComponentStore handler;
	/**
	 * Provide the component
	 */
	public final Provider provider;

	/**
	 * Both fields are fixed at construction and never reassigned.
	 */
	public ComponentHolder(final ComponentStore handler, final Provider provider)
	{
		this.provider = provider;
		this.handler = handler;
	}
}
