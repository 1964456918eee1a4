/*
 * Counts how many times each object was added, storing an IntCounter per key in a HashMap. add
 * returns true only for an object's first addition. remove returns true only when the count
 * reaches zero and the key is removed. Each changed counter is put back into the map, because an
 * IntCounter step may return a different object.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.HashMap;
import java.util.Map;

class HashCountCollection extends MapCollection implements CountCollection {
    protected Map makeMap() {
        return new HashMap();
    }

    public boolean add(Object obj) {
        Map map = getMap();
        IntCounter counter = (IntCounter)map.get(obj);
        boolean isFirst = counter == null ? true : false;
        counter = isFirst ? IntCounter.ONE : IntCounter.increment(counter);
        map.put(obj, counter);
        return isFirst;
    }

    public boolean remove(Object obj) {
        Map map = getMap();
        IntCounter counter = (IntCounter)map.get(obj);
        // The object must be present; removing one that was never added fails this assertion.
        VDom.assertThat(counter != null);
        counter = IntCounter.decrement(counter);
        // Identity comparison works because IntCounter.decrement returns the shared ZERO instance
        // when it steps down from one.
        boolean result = counter == IntCounter.ZERO ? true : false;
        if (result) {
            map.remove(obj);
        } else {
            map.put(obj, counter);
        }
        return result;
    }

    public int getCount(Object obj) {
        IntCounter counter = (IntCounter)getMap().get(obj);
        return counter == null ? 0 : counter.getCount();
    }
}
