/*
 * Holds elements in a list that is re-sorted ascending after every push, so index 0 is always the
 * smallest and top, pop and cmpAndPop all work on it. Every method except toString locks on the
 * instance, so a single call is atomic, but a top followed by a later pop is not; cmpAndPop covers
 * that gap.
 */
package kd.bos.pigeon.core.sch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Sorted by natural order, the smallest element is on top
 * @param <T> type
 */
final class ComparableStack<T extends Comparable<T>> {
    private final List<T> list = new ArrayList<>(10);

    public synchronized void push(T o) {
        list.add(o);
        // The whole list is re-sorted on each push; List.sort is stable, so equal elements stay in
        // the order they were pushed.
        list.sort(Comparator.naturalOrder());
    }

    public synchronized T[] toArray(T[] a) {
        return list.toArray(a);
    }

    public synchronized boolean remove(T o) {
        return list.remove(o);
    }
    public synchronized boolean removeIf(Predicate<? super T> filter) {
        return list.removeIf(filter);
    }

    public synchronized T pop() {
        // An empty stack gives null instead of throwing.
        return list.isEmpty() ? null : list.remove(0);
    }

    public synchronized int size() {
        return list.size();
    }

    // 检查并彈出数据
    public synchronized T cmpAndPop(T o) {
        if(list.isEmpty()) return null;

        T i = list.get(0);
        // This compares identity, not equals, so the head is removed only if it is the very object
        // the caller saw earlier.
        if(i == o) return list.remove(0);

        return null;
    }


    public synchronized T top() {
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return "SortedList{" +
                "list=" + list +
                '}';
    }
}
