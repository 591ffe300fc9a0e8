/*
 * Keeps a HashMap from key to list node beside the inherited linked list, so a key lookup takes
 * one hash probe instead of a walk from head.
 */
package linkedmap;

import java.util.HashMap;
import java.util.Map;

public class HashLinkedMap<K,V> extends LinkedMap<K,V> {

	public HashMap<K, Node<K, V>> map = new 	HashMap<K, Node<K, V>>();


	@Override
	public Node<K, V> findNode(K key) {
		return map.get(key);
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		Node<K, V> node = findNode(key);

		if (node != null) return node.value;

		map.put(key, addNode(key, value));
		return null;
	}

	@Override
    public V removeNode(K key) {
		V v = super.removeNode(key);
		// Removed from the map only after the parent unlinks, because super.removeNode finds the
		// node through the overridden findNode, which reads this map.
		map.remove(key);
		return v;
	}

	/**
	 * 获取指定key的前一个结点
	 */
	public Map.Entry<K, V> getEntry(K key) {
		if (contains(key)) {
			return map.get(key).prev;
		}
		return null;
	}
}
