// Stand-in for the Android Support Library's ArraySet, which no reachable registry serves;
// a small Set that keeps its elements in the Android framework's android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> elements = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }
}
