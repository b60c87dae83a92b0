import java.util.Vector;

/**
 * A list of objects; removing one moves the later ones down a place.
 */
public final class ObjectList
{
    private Vector items = new Vector();

    public int size()
    {
        return items.size();
    }

    public Object get(int i)
    {
        return items.elementAt(i);
    }

    public void add(Object o)
    {
        items.addElement(o);
    }

    public void remove(Object o)
    {
        // Removes the first equal element; later indexes drop by one, so index loops must not step
        // past it.
        items.removeElement(o);
    }
}
