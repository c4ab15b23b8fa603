//Base class for sprite behaviors; BehaviorList runs the active ones
public abstract class Behavior {
	public boolean active;
	/**
	 * Set by BehaviorList.add to the list that holds this behavior.
	 */
	public BehaviorList container;

	public abstract void update();
	
	public void setContainer(BehaviorList container)
	{
		this.container = container;
	}
}
