/*
 * Stores entries in a doubly linked list in insertion order, with head, tail and count kept in
 * step by addNode and removeNode. Lookup walks from head comparing keys with equals, and put never
 * replaces a value already present. Each iterator handed out registers as a removal listener, so
 * removeNode can tell it about a node before unlinking it and it can step past that node. equals,
 * hashCode and toString run over the forward iterator.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

/**
 * 有序的Map，按插入的顺序遍历结果
 */
public class LinkedMap<K,V> implements Iterable<Entry<K,V>> {

	public interface RemovalListener <K, V> {
		void onRemove(Node<K, V> node);
	}

	/**
	 * Key and value are final and setValue throws, so only prev and next change; hashCode is key
	 * hash XOR value hash.
	 */
	public static class Node<K,V> implements Map.Entry<K, V> {

		public Node<K, V> prev;

		public Node<K, V> next;

		public final K key;

		public final V value;

		public Node(K key, V value) {
			this.key = key;
			this.value = value;
		}


		public boolean equals (Object o) {
			if (o == this) return true;
			if(!(o instanceof Node)) return false;

			Node other = (Node) o;

			return key.equals(other.key) && value.equals(other.value);
		}


		public K getKey() {
			return key;
		}


		public V getValue() {
			return value;
		}


		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}


		public V setValue(V v) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}


		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	public Node<K, V> head;

	public Node<K, V> tail;

	/**
	 * Listeners are weak keys, so an iterator its caller drops can be collected and stops getting
	 * notices; the Boolean value is not read.
	 */
	public WeakHashMap<LinkedMap.RemovalListener<K,V>, Boolean> removalListeners = new WeakHashMap<LinkedMap.RemovalListener<K,V>, Boolean>();

	public int count = 0;

	/**
	 * Walks from current toward bound, which is the last node to return, with stepNext choosing
	 * the direction.
	 */
	public abstract static class NodeIterator<K, V> implements Iterator<Entry<K, V>>, RemovalListener<K, V> {

		public Node<K, V> bound;

		public Node<K, V> current;

		public NodeIterator(Node<K, V> current, Node<K, V> bound) {
			super();
			this.bound = bound;
			this.current = current;
		}


		/**
		 * A removed node that is both current and bound clears both and ends the walk. Otherwise a
		 * removed bound steps one node back with stepBound, and a removed current is advanced
		 * through its links, which still hold because removeNode notifies first.
		 */
		public void onRemove(Node<K, V> node) {
			if (bound == node && node == current) {
			  bound = null;
			  current = null;
			}
			if (bound == node) bound = stepBound(bound);
			if (current == node) current = advanceCurrent();
		}


		public Entry<K, V> next() {
			Node<K, V> result = current;
			current = advanceCurrent();

			return result;
		}


		public final Node<K, V> advanceCurrent() {
			// Null once bound has been handed out; e.g. with current at bound, next returns bound
			// and leaves current null, so hasNext turns false.
			if (current == bound || bound == null) return null;

			return stepNext(current);
		}


		public boolean hasNext() {
			return current != null;
		}


		abstract public Node<K, V> stepBound(Node<K, V> node);


		abstract public Node<K, V> stepNext(Node<K, V> node);

	}

	public static class ForwardNodeIterator<K, V> extends NodeIterator<K, V> {

		public ForwardNodeIterator(Node<K, V> current, Node<K, V> bound) {
			super(current, bound);
		}

		@Override
		public Node<K, V> stepBound(Node<K, V> node) {
			return node.prev;
		}

		@Override
		public Node<K, V> stepNext(Node<K, V> node) {
			return node.next;
		}

	}

	public static class ReverseNodeIterator<K, V> extends NodeIterator<K, V> {

		public ReverseNodeIterator(Node<K, V> current, Node<K, V> bound) {
			super(current, bound);
		}

		@Override
		public Node<K, V> stepBound(Node<K, V> node) {
			return node.next;
		}

		@Override
		public Node<K, V> stepNext(Node<K, V> node) {
			return node.prev;
		}

	}

	/**
	 * atStart means next has not yet read head. If nextNode is removed, it falls back to its
	 * predecessor so the following next moves to the node after it, or restarts at head when there
	 * is none.
	 */
	public class ForwardIterator implements Iterator<Entry<K, V>>, RemovalListener <K, V> {

		public boolean atStart = true;

		public Node<K, V> nextNode;

		public void onRemove(LinkedMap.Node<K, V> node) {
			if (node == nextNode) {
				nextNode = nextNode.prev;
				atStart = nextNode == null;
			}
		}


		public Entry<K, V> next() {
			if (atStart) {
				atStart = false;
				nextNode = head;
			}
			else
				nextNode = nextNode != null ? nextNode.next : null;

			return nextNode;
		}


		public boolean hasNext() {
			if (atStart)
				return head != null;
			else
				return nextNode != null && nextNode.next != null;
		}
	}

	public LinkedMap<K, V>.ForwardIterator forwardIterator() {
		LinkedMap<K,V>.ForwardIterator iterator = new ForwardIterator();
		removalListeners.put(iterator, false);
		return iterator;
	}

	public Iterator<Entry<K, V>> reverseIterator() {
		ReverseNodeIterator<K, V> iterator = new ReverseNodeIterator<K, V>(tail, head);
		removalListeners.put(iterator, false);
		return iterator;
	}

	public Entry<K, V> getHead() {
		return head;
	}

	public Entry<K, V> getTail() {
		return tail;
	}

	public Node<K, V> findNode(K key) {
		Node<K, V> node = head;

		while (node != null) {
			if (node.key.equals(key)) break;
			node = node.next;
		}

		return node;
	}

	public Node<K, V> addNode(K key, V value) {
		Node<K, V> node = new Node<K, V>(key, value);
		count++;

		if (tail == null) {
			head = tail = node;
		}
		else {
			node.prev = tail;
			tail.next = node;
			tail = node;
		}

		return node;
	}

	/** 添加元素 */
	public V put(K key, V value) {
		Node<K, V> node = findNode(key);

		// 已经存在
		if (node != null) return node.value;

		addNode(key, value);
		return null;
	}

	/**
	 * Notifies every listener while the node's links still point into the list, then patches its
	 * neighbours, or head and tail at either end, and clears the node's own links.
	 */
	public V removeNode(K key) {
		Node<K, V> node = findNode(key);

		if (node == null) return null;

		count--;

		if (!removalListeners.isEmpty()) {
			for (RemovalListener <K, V> x : removalListeners.keySet()) {
				x.onRemove(node);
			}
		}

		if (node.prev != null)
			node.prev.next = node.next;
		else
			head = node.next;

		if (node.next != null)
			node.next.prev = node.prev;
		else
			tail = node.prev;

		node.next = node.prev = null;

		return node.value;
	}


	public int hashCode() {
		int h = 0;

		for (Entry<K, V> node : this) {
			h += node.hashCode();
		}

		return h;
	}


	public Iterator<Entry<K, V>> iterator() {
		ForwardNodeIterator<K, V> iterator = new ForwardNodeIterator<K, V>(head, tail);
		removalListeners.put(iterator, false);
		return iterator;
	}

	public int size() {
		return count;
	}

	/**
	 * Sizes are compared first, then entries pairwise in order; the final line fails if one side
	 * still has entries.
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof LinkedMap)) return false;

		@SuppressWarnings("unchecked")
		LinkedMap<K, V> other = (LinkedMap<K, V>)obj;

		if (size() != other.size()) return false;

		Iterator<Entry<K, V>> e1 = this.iterator();
		Iterator<Entry<K, V>> e2 = other.iterator();

		while (e1.hasNext() && e2.hasNext()) {
			Entry<K, V> o1 = e1.next();
			Object o2 = e2.next();

			if (!(o1 == null ? o2 == null : o1.equals(o2)))
				return false;
		}

		return !(e1.hasNext() || e2.hasNext());
	}


	/**
	 * E.g. entries a=1 then b=2 give "[a=1, b=2]"; an empty map gives "[]".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[");

		Iterator<Map.Entry<K, V>> iterator = this.iterator();

		while (iterator.hasNext()) {
			sb.append(iterator.next().toString());
			if (iterator.hasNext()) sb.append(", ");
		}

		sb.append("]");

		return sb.toString();
	}
}
