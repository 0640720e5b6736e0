/*
 * Key-value cache whose entries are removed by ping once their age exceeds expireTime. The
 * constructor creates and starts a Ping with this cache and three quarters of expireTime. put, get
 * and ping are all synchronized on the cache.
 */
package net.obmevia.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class Cacheable<K, V> implements Pingable {
	private static final Logger log = Logger.getLogger(Cacheable.class);

	private long expireTime;
	private Ping cleaner;
	private HashMap<K, TimeWrapper<V>> map;

	public Cacheable(long expireTime) {
		map = new HashMap<K, TimeWrapper<V>>();
		this.expireTime = expireTime;
		// For example, expireTime 60000 gives 45000; the cast drops any fraction.
		cleaner = new Ping(this, (long) (this.expireTime * 0.75));
		cleaner.start();
	}

	public synchronized void put(K key, V value) {
		TimeWrapper<V> val = new TimeWrapper<V>(value);
		map.put(key, val);
		log.debug("put key=" + key);
		System.out.println("put key=" + key);
	}

	/**
	 * get does not check age, so an expired entry is still returned until ping removes it.
	 */
	public synchronized V get(K key) {
		log.debug("get key=" + key);
		System.out.println("get key=" + key);
		if (map.get(key) == null)
			return null;

		return map.get(key).getValue();
	}

	@Override
	public synchronized void ping() {
		// Iterates over a copy of the keys, so map.remove does not disturb the iteration.
		Set<K> keySet = new HashSet<K>();
		keySet.addAll(map.keySet());
		Iterator<K> it = keySet.iterator();
		while (it.hasNext()) {
			K key = it.next();
			TimeWrapper<V> w = map.get(key);
			if (w != null)
				if (w.getAge() > expireTime) {
					map.remove(key);
					System.out.println("remove key=" + key);
					log.debug("remove key=" + key);
				}
		}

		System.gc();
	}
}
