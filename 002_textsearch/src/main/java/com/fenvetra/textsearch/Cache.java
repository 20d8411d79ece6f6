package com.fenvetra.textsearch;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.util.NamedThreadFactory;

/**
 * Simple object cache that has both an LRU eviction as well as time-based expiration
 * 
 *
 */
class Cache<K, T> {
	static final int MAX_CACHE_SIZE = 16;
	private final Map<K, T> cache = new LRUCache();
	private final Map<K, ScheduledFuture<?>> futures = new HashMap<>();
	/**
	 * Shared by every Cache instance, so all expirations run on one pool of daemon threads. On
	 * Java 8 one core thread is kept; on later versions the pool keeps no core thread.
	 */
	private static final ScheduledExecutorService executor =
		new ScheduledThreadPoolExecutor(Util.getJavaVersion() > 8 ? 0 : 1,
		                                new DaemonThreadFactory());
	
	private final int expiration;
	
	private static class DaemonThreadFactory implements ThreadFactory {
		private final ThreadFactory threadFactory = new NamedThreadFactory("cache");
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = threadFactory.newThread(r);
			thread.setDaemon(true); // so that we don't prevent the JVM from exiting
			return thread;
		}
	}
	
	/**
	 * Cache with expiration.
	 * @param expiration time in milliseconds to keep object for since last use
	 */
	Cache(int expiration) {
		this.expiration = expiration;
	}
	
	/** Cache with default 2 minute expiration. */
	Cache() {
		this(1000*60*2);
	}
	
	synchronized T get(K tag) {
		T value = cache.get(tag);
		// Even a miss restarts the timer, so expiration counts from the last get or put of a tag.
		scheduleRemoval(tag);
		return value;
	}
	
	/**
	 * Callers must hold this cache's lock, since futures is a plain HashMap touched by get, put
	 * and eviction.
	 */
	private void scheduleRemoval(K tag) {
		ScheduledFuture<?> f = futures.remove(tag);
		if (f != null) {
			f.cancel(false);
		}
		// The task takes the cache lock itself, so it waits for any get or put in progress.
		f = executor.schedule(() -> remove(tag), expiration, TimeUnit.MILLISECONDS);
		futures.put(tag, f);
	}

	private synchronized void remove(K tag) {
		T value = cache.remove(tag);
		if (value instanceof Closeable) {
			try {
				((Closeable) value).close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	synchronized void put(K tag, T object) {
		cache.put(tag, object);
		scheduleRemoval(tag);
	}
	
	/**
	 * Flushes the contents of the cache.  Any object that implement {@link Closeable} will have
	 * its <code>close</code> method invoked.  Scheduled expirations are performed immediately.
	 */
	synchronized void close() {
		// Only entries whose futures cancel successfully are removed, so an expiration that already
		// ran is not repeated. A cancelled future would not run, so the removal is called directly.
		for (Map.Entry<K, ScheduledFuture<?>> e : futures.entrySet()) {
			if (e.getValue().cancel(false)) {
				remove(e.getKey()); // do the work immediately
			}
		}
	}
	
	/**
	 * A LinkedHashMap using least-recently-used iteration order, and which
	 * expels the eldest entry whenever a maximum size limit is exceeded.
	 */
	private final class LRUCache extends LinkedHashMap<K, T> {
		private static final long serialVersionUID = 1L;

		LRUCache() {
			// Access order makes get move an entry to the end, so the eldest entry is always the
			// least recently used.
			super(MAX_CACHE_SIZE / 2, 0.75f, true); // true == use access ordering
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
			// Runs after each put. When the 17th entry arrives, the eldest is closed and its timer
			// cancelled before the map drops it.
			boolean r = size() > MAX_CACHE_SIZE;
			if (r) {
				T value = eldest.getValue();
				if (value instanceof Closeable) {
					try {
						((Closeable) value).close();
					} catch (IOException e) {
						// ignore
					}
				}
				ScheduledFuture<?> f = futures.get(eldest.getKey());
				if (f != null) {
					f.cancel(false);
				}
			}
			return r;
		}
	}
}
