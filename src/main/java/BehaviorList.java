/*
 * Holds a sprite's behaviors in insertion order, tells each its container on add, and keeps count
 * beside the Vector for updateAll.
 */
import java.util.Vector;

public class BehaviorList
{
	int count;
	
	Vector items = new Vector();
	public BehaviorList()
	{count=0;}
	
	public void add(Behavior behavior)
	{
		items.addElement(behavior);
		behavior.setContainer(this);
		count++;
	}
	
	/**
	 * A paused behavior stays in the list and keeps its index.
	 */
	public void setActive(boolean set,int index)
	{
		get(index).active=set;
	}
	
	public Behavior get(int index)
	{
		return (Behavior) items.elementAt(index);
	}
	
	public void remove(Behavior behavior)
	{items.removeElement(behavior); count--;}
	
	public void clear()
	{items.removeAllElements();
	count=0;
	}
	
	//updates the active behaviors, last added first
	public void updateAll()
	{
	for(int i=count-1;i>-1;i--)
	{
	if(this.get(i).active)
	this.get(i).update();
	}
	}
}
