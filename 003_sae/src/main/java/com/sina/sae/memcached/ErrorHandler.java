package com.sina.sae.memcached;

/**
 * Error handler that is used internally by <code>SaeMemcache</code>.
 */
public interface ErrorHandler {

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during initialization.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 		    An exception to handle.
	 */
	void handleErrorOnInit(SaeMemcache memCache, Throwable err);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during <code>get</code>.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 * @param key
	 * 			A key being used to retrieve a value while this error occured.
	 */
	void handleErrorOnGet(SaeMemcache memCache, Throwable err, String key);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during <code>get</code> for multiple keys.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 * @param keys
	 * 			The keys being used to retrieve data while this error occured.
	 */
	void handleErrorOnGet(SaeMemcache memCache, Throwable err, String[] keys);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured while storing data.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 * @param key
	 * 			A key being used to store data while this error occured.
	 */
	void handleErrorOnSet(SaeMemcache memCache, Throwable err, String key);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during <code>delete</code>.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 * @param key
	 * 			Key name being deleted while this error occured.
	 */
	void handleErrorOnDelete(SaeMemcache memCache, Throwable err, String key);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during a flush.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 */
	void handleErrorOnFlush(SaeMemcache memCache, Throwable err);

	/**
	 * A <code>SaeMemcache</code> object calls this method to handle an exception
	 * that occured during <code>stats</code>.
	 * @param memCache
	 * 			The cache client in which this error occured.
	 * @param err
	 * 			An exception to handle.
	 */
	void handleErrorOnStats(SaeMemcache memCache, Throwable err);
}
