/*
 * Tests the insertion-ordered LinkedMap and its indexed subclass HashLinkedMap. fill builds maps
 * from one-letter keys valued by their 1-based position. walk drives an iterator to its end while
 * removing a chosen key through the map, so that removal during iteration can be checked. The
 * tests cover put on existing keys, removal, forward and reverse iteration, order-sensitive
 * equality and HashLinkedMap's getEntry, which gives a key's predecessor.
 */
package linkedmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LinkedMapTest {

    /**
     * For "cab" this puts c=1, a=2, b=3, in that order.
     */
    static <M extends LinkedMap<String, Integer>> M fill(M map, String keys) {
        for (int i = 0; i < keys.length(); i++) map.put(keys.substring(i, i + 1), i + 1);
        return map;
    }

    /**
     * Keys visited by the iterator, removing key remove when it is reached.
     */
    static String walk(Iterator<Map.Entry<String, Integer>> it, LinkedMap<String, Integer> map, String remove) {
        StringBuilder seen = new StringBuilder();
        while (it.hasNext()) {
            String key = it.next().getKey();
            seen.append(key);
            // The removal goes through the map, not the iterator, so the iterator has to cope with
            // losing its node.
            if (key.equals(remove)) map.removeNode(key);
        }
        return seen.toString();
    }

    @Test
    public void keepsInsertionOrderAndFirstValue() {
        LinkedMap<String, Integer> map = fill(new LinkedMap<>(), "cab");
        // Putting an existing key keeps its old value 2 and its place, and returns 2; only a new
        // key goes to the tail.
        assertEquals(Integer.valueOf(2), map.put("a", 9));
        assertNull(map.put("d", 4));
        assertEquals("[c=1, a=2, b=3, d=4]", map.toString());
        assertEquals(4, map.size());
        assertEquals("c", map.getHead().getKey());
        assertEquals("d", map.getTail().getKey());
        // removeNode returns the removed value, and null once the key is gone.
        assertEquals(Integer.valueOf(2), map.removeNode("a"));
        assertNull(map.removeNode("a"));
        assertEquals("[c=1, b=3, d=4]", map.toString());
    }

    @Test
    public void iteratorsSurviveRemoval() {
        // the node after the one just returned, and the tail
        LinkedMap<String, Integer> map = fill(new LinkedMap<>(), "abcd");
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        it.next();
        // After next() returned a, removing b, the node after it, leaves c and d to visit.
        map.removeNode("b");
        assertEquals("cd", walk(it, map, ""));
        map = fill(new LinkedMap<>(), "abcd");
        it = map.iterator();
        it.next();
        // Removing the tail d leaves b and c.
        map.removeNode("d");
        assertEquals("bc", walk(it, map, ""));

        map = fill(new LinkedMap<>(), "abcd");
        // Going backwards and removing c when it is reached still visits b and a.
        assertEquals("dcba", walk(map.reverseIterator(), map, "c"));
        assertEquals("[a=1, b=2, d=4]", map.toString());
        map = fill(new LinkedMap<>(), "abcd");
        it = map.reverseIterator();
        it.next();
        // a is the last node backwards, so after d only c and b remain.
        map.removeNode("a");
        assertEquals("cb", walk(it, map, ""));

        // ForwardIterator goes on from the removed node's successor, also after removing the head
        map = fill(new LinkedMap<>(), "abcd");
        assertEquals("abcd", walk(map.forwardIterator(), map, "a"));
        assertEquals("[b=2, c=3, d=4]", map.toString());
        // The head is now b, so the walk starts there and removes c on the way.
        assertEquals("bcd", walk(map.forwardIterator(), map, "c"));
        assertEquals("[b=2, d=4]", map.toString());
        assertFalse(new LinkedMap<String, Integer>().forwardIterator().hasNext());
    }

    @Test
    public void equalityFollowsOrder() {
        LinkedMap<String, Integer> ab = fill(new LinkedMap<>(), "ab");
        LinkedMap<String, Integer> alsoAb = fill(new HashLinkedMap<>(), "ab");
        LinkedMap<String, Integer> ba = new LinkedMap<>();
        ba.put("b", 2);
        ba.put("a", 1);
        // Equality compares entries in order across the two classes, while hashCode ignores order:
        // ab and ba have equal hashes but are not equal.
        assertEquals(ab, alsoAb);
        assertEquals(ab.hashCode(), alsoAb.hashCode());
        assertNotEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        assertNotEquals(ab, fill(new LinkedMap<>(), "abc"));
        assertEquals("[]", new LinkedMap<String, Integer>().toString());
    }

    @Test
    public void hashLinkedMapIndexesItsNodes() {
        HashLinkedMap<String, Integer> map = fill(new HashLinkedMap<>(), "abc");
        // The repeated key keeps its value 1, which the iteration below shows as a1.
        assertEquals(Integer.valueOf(1), map.put("a", 7));
        // getEntry gives the node before the key: a before b, b before c, and null for the head a
        // or a missing key.
        assertEquals("a", map.getEntry("b").getKey());
        assertEquals("b", map.getEntry("c").getKey());
        assertNull(map.getEntry("a"));
        assertNull(map.getEntry("z"));
        map.removeNode("b");
        assertFalse(map.contains("b"));
        // After b is removed, c's predecessor becomes a, so the index follows the relinking.
        assertEquals("a", map.getEntry("c").getKey());
        assertTrue(map.contains("c"));
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Integer> e : map) keys.add(e.getKey() + e.getValue());
        assertEquals("[a1, c3]", keys.toString());
    }
}
