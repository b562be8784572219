package com.sina.sae.memcached;

import java.security.MessageDigest;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 一致性hash: each node is placed on a ring at several points, hashed from its toString, and a
 * key belongs to the first node point at or after the key's own hash.
 */
public class ConsistentHash {

	// 每个节点在环上的虚拟点数
	private static final int REPLICAS = 160;

	private final TreeMap<Long, Object> circle = new TreeMap<Long, Object>();

	public ConsistentHash(List<?> nodes) {
		for (Object node : nodes) {
			// 160 points per node spread keys evenly; changing REPLICAS or the "-i" suffix moves
			// keys between nodes.
			for (int i = 0; i < REPLICAS; i++) {
				// Two nodes with equal toString land on the same points, and the later one takes
				// them.
				circle.put(hash(node.toString() + "-" + i), node);
			}
		}
	}

	/**
	 * @return the node that holds the key, typed as the caller's nodes are.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getPrimary(String key) {
		// With no nodes, every key gives null.
		if (circle.isEmpty()) {
			return null;
		}
		SortedMap<Long, Object> tail = circle.tailMap(hash(key));
		// Past the ring's last point, the key wraps round to the first one.
		return (T) (tail.isEmpty() ? circle.get(circle.firstKey()) : tail.get(tail.firstKey()));
	}

	private static long hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// The first four digest bytes read little-endian as an unsigned 32-bit value, so the
			// long is never negative.
			return ((long) (d[3] & 0xFF) << 24) | ((long) (d[2] & 0xFF) << 16)
					| ((long) (d[1] & 0xFF) << 8) | (d[0] & 0xFF);
		} catch (Exception e) {
			// MD5 and UTF-8 are always present in Java, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
