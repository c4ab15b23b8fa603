/*
 * Ordered list of sprites backed by a Vector, with count kept by hand beside it; insert places a
 * sprite at an index and shifts later ones up.
 */
import java.util.Vector;

public class EntityList
{
	private int count;
	private Vector items;

	public EntityList()
	{
		items = new Vector ();
		count = 0;
	}

	public void add(Sprite item)
	{
		items.addElement(item);
		count++ ;
	}
	public int size()
	{
		return count;
	}

	public Sprite get(int index)
	{
		return (Sprite) items.elementAt(index);
	}

	public void insert(Sprite object, int id)
	{
		items.insertElementAt(object, id);
		count++ ;
	}

    /**
     * Later sprites shift down by one, so a loop removing while it scans must not advance its
     * index past the gap.
     */
    public void removeAt(int index) {
        items.removeElementAt(index);
        count--;
    }

	public void remove(Sprite item)
	{
		items.removeElement(item);
		count-- ;
	}

	public void clear()
	{
		items.removeAllElements();
		count = 0;
	}
}
