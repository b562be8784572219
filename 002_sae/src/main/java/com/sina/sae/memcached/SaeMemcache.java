/*
 * Client for the memcached text protocol. Each public operation checks that init() was called,
 * URL-encodes the key, takes the connector the shared ConnectorPool maps that key to, writes one
 * command line, reads and parses the reply, and hands the connector back in a finally block. Store
 * commands also send a data block after the command line. Values pass through TransformUtil: it
 * picks a type flag, turns the value into bytes, and gzips payloads over 1024 bytes. The get path
 * reverses this using the flag the server sends back. getMulti, stats and flushAll fan out to
 * several servers at once through a temporary fixed thread pool and merge the per-server results.
 */
package com.sina.sae.memcached;

import com.sina.sae.exception.NotInitializeException;
import com.sina.sae.memcached.ConnectorPool.Connector;
import com.sina.sae.memcached.ConnectorPool.ConnectorFuture;
import com.sina.sae.memcached.ConnectorPool.FlushFuture;
import com.sina.sae.memcached.ConnectorPool.StatsFuture;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * sae memcache implements.
 *
 */
public class SaeMemcache {

	/**
	 * Reply words are matched with equals, so a reply only matches if readLine returns the line
	 * without its CRLF.
	 */
	private static final String STORED = "STORED";
	private static final String NOTSTORED = "NOT_STORED";
	private static final String ERROR = "ERROR";
	private static final String CLIENT_ERROR = "CLIENT_ERROR";
	private static final String VALUE = "VALUE";
	private static final String END = "END";
	private static final String DELETED = "DELETED";
	private static final String NOTFOUND = "NOT_FOUND";
	/**
	 * Ends every command line and also the data block of a store command.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Serialized payloads longer than this many bytes are gzipped and marked with the compressed
	 * flag bit; a 1024-byte payload is sent as is, and one of 1025 bytes is compressed.
	 */
	private static final int COMPRESS_THRESHOLD = 1024;

	private static final Logger logger = Logger.getLogger(SaeMemcache.class
			.getName());

	/**
	 * Every instance gets its pool from the static ConnectorPool.getInstance(), and the pool picks
	 * a server connector from each encoded key.
	 */
	private ConnectorPool pool;

	// 是否已执行init方法
	private boolean initialized = false;

	/**
	 * default to localhost 11211 port.
	 */
	public SaeMemcache() {
		// With no arguments, uses a single server on the local machine at the standard memcached
		// port.
		this(new String[] { "localhost:11211" });
	}

	/**
	 * specify ip and port.
	 * 
	 * @param ip
	 * @param port
	 */
	public SaeMemcache(String ip, int port) {
		// Joins host and port into the single "ip:port" entry that the array constructor expects.
		this(new String[] { ip + ":" + port });

	}

	/**
	 *
	 * @param ips
	 *            servers in "ip:port" form.
	 */
	public SaeMemcache(String[] ips) {
		// Each constructor call runs initialize on the pool it got with its own server list;
		// operations are still refused until init() is called.
		this.pool = ConnectorPool.getInstance();
		pool.initialize(ips);
	}

	/**
	 * Must be called before any operation; each public operation throws NotInitializeException
	 * while this flag is false.
	 */
	public synchronized void init() {
		this.initialized = true;
	}

	/**
	 * key not exists set key.
	 * 
	 * @param key
	 * @param value
	 * @return false if not stored; else return true
	 */
	public boolean add(String key, Object value) {
		// An expiry of 0 means the item has no time limit.
		return add(key, value, 0);
	}

	/**
	 * key not exists set key.
	 * 
	 * @param key
	 * @param value
	 * @return false if not stored; else return true
	 */
	public boolean add(String key, Object value, long expiry) {
		// The server stores only when it holds no item for the key; otherwise it replies
		// NOT_STORED and the result is false.
		return storeValue("add", key, value, expiry);
	}

	/**
	 * key exists replace key and value.
	 * 
	 * @param key
	 * @param value
	 * @return false if not stored; else return true
	 */
	public boolean replace(String key, Object value) {
		return replace(key, value, 0);
	}

	/**
	 * key exists replace key and value.
	 * 
	 * @param key
	 * @param value
	 * @return false if not stored; else return true
	 */
	public boolean replace(String key, Object value, long expiry) {
		// The server stores only when the key already exists; otherwise the reply is NOT_STORED
		// and the result is false.
		return storeValue("replace", key, value, expiry);
	}

	/**
	 * set key value if server return STORED.
	 * 
	 * @param key
	 * @param value
	 * @return true store success; false store failure.
	 */
	public boolean set(String key, Object value) {
		return set(key, value, 0);
	}

	/**
	 * set key value if server return STORED.
	 * 
	 * @param key
	 * @param value
	 * @return true store success; false store failure
	 */
	public boolean set(String key, Object value, long expiry) {
		// Stores the value whether or not the key exists; true only for a STORED reply.
		return storeValue("set", key, value, expiry);
	}

	/**
	 * delete key.
	 * 
	 * @param key
	 * @return true delete success;false delete failure.
	 */
	public boolean delete(String key) {
		return delete(key, 0);
	}

	/**
	 * delete key.
	 * 
	 * @param key
	 * @return true delete success;false delete failure.
	 */
	public boolean delete(String key, long expiry) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		// A null key is logged and reported as a failed delete rather than thrown.
		if (key == null) {
			logger.error("key is null.");
			return false;
		}

		// Keys are URL-encoded so spaces and control characters cannot split the protocol line.
		// The encoded form is also what the pool uses to choose the server.
		try {
			// 编码key，处理key中异常字符。
			key = TransformUtil.encodeKey(key);
		} catch (UnsupportedEncodingException e) {
			logger.error("encode key failure.", e);
			return false;
		}
		String command = "delete " + key;
		// Any non-negative expiry, including the default 0, is appended, so delete("a") sends
		// "delete a 0"; only a negative expiry gives the bare form.
		if (expiry >= 0) {
			command += " " + expiry;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("command :" + command);
		}
		command += CRLF;
		// The connector must go back to the pool, which the finally block does on every path after
		// this point.
		Connector conn = pool.getConnector(key);
		try {
			conn.send(command.getBytes());
			try {
				String line = conn.readLine();
				// Only DELETED counts as success; NOT_FOUND, ERROR and any other reply all give
				// false and differ only in what is logged.
				if (DELETED.equals(line)) {
					if (logger.isInfoEnabled()) {
						logger.info("delete key success.");
					}
					return true;
				} else if (NOTFOUND.equals(line)) {
					if (logger.isInfoEnabled()) {
						logger.info("not found key.");
					}
					return false;
				} else if (ERROR.equals(line)) {
					logger.warn("execute delete failure.");
					return false;
				} else {
					return false;
				}
			} catch (IOException e) {
				logger.error("execute delete failure.", e);
				return false;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		} finally {
			// 返回连接到连接池中。
			pool.RecoveryConnector(conn);
		}
	}

	/**
	 * Shared body of set, add and replace. The command name goes verbatim into the header "cmd key
	 * flags expiry bytes", which is followed by the payload and CRLF; only a STORED reply gives
	 * true.
	 */
	private boolean storeValue(String command, String key, Object value,
			long expiry) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		if (command == null || command.trim().equals("") || key == null) {
			logger.error("key is null or cmd is null/empty");
			return false;
		} else if (value == null) {
			logger.error("value is null");
			return false;
		}

		try {
			// 编码key，处理key中异常字符。
			key = TransformUtil.encodeKey(key);
		} catch (UnsupportedEncodingException e) {
			logger.error("encode key failure.", e);
			return false;
		}
		// expiry只处理0或者UNIX等秒数
		if (expiry <= 0) {
			// Negative expiries are clamped to 0 (no time limit) instead of being sent.
			expiry = 0;
		}
		// The flag records the Java type so get can rebuild the value; it is set before
		// serialization, and compression may add one more bit.
		int flag = 0;
		byte[] content = null;

		// 得到对象类型
		flag = TransformUtil.getFlag(value);

		try {

			// 得到对象类型对应的字节
			content = TransformUtil.toBytes(value);
		} catch (IOException ex) {
			logger.error("transformat type error.", ex);
			return false;

		}
		if (content == null) {
			logger.error("value is null");
			return false;
		}
		// Example: a 5000-byte String with flag 9 is gzipped and sent with flag 9 | 16 = 25. The
		// byte count in the header is then the compressed size.
		if (content.length > COMPRESS_THRESHOLD) {
			try {
				content = TransformUtil.compress(content);
				flag = TransformUtil.setCompressFlag(flag);
			} catch (IOException e) {
				logger.error("compress failure.", e);
				return false;
			}
		}
		// Example: set("k", 42) sends "set k 5 0 2", then "42", then CRLF, because an Integer has
		// flag 5 and is sent as its decimal text.
		String cmd = String.format("%s %s %d %d %d", command, key, flag, expiry,
				content.length);
		if (logger.isDebugEnabled()) {
			logger.debug(command + ":" + cmd);
			logger.debug("content:" + Arrays.toString(content));
		}
		cmd += CRLF;

		// 获取连接。
		Connector connector = pool.getConnector(key);
		// Header, payload and trailing CRLF are three sends on the same connector and must stay in
		// this order; the server takes exactly the announced byte count before the CRLF.
		try {
			connector.send(cmd.getBytes());
			connector.send(content);
			connector.send(CRLF.getBytes());
			String line = null;
			try {
				line = connector.readLine();
			} catch (IOException e) {
				logger.error("read return content failure.", e);
				return false;
			}

			// 解析返回的信息。正常格式为STORED\r\n
			if (STORED.equals(line)) {
				if (logger.isInfoEnabled()) {
					logger.info("key " + key + " stored success.");
				}
				return true;
			} else if (NOTSTORED.equals(line)) {
				if (logger.isInfoEnabled()) {
					logger.info("key " + key + " not stored.");
				}
				return false;
			} else if (ERROR.equals(line)) {
				logger.warn("command " + command + " execute failure.");
				return false;
			} else if (line.startsWith(CLIENT_ERROR)) {
				logger.warn("client send data format error.");
				return false;
			}
			// Any other reply counts as not stored.
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			// 返回连接到连接池中。
			pool.RecoveryConnector(connector);
		}
	}

	/**
	 * sae support Native Type.
	 * boolean,byte,short,char,int,long,float,double,String,Object;
	 * 
	 * @param key
	 * @return if get key value success return value,else return null.
	 */
	public <T> T get(String key) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		if (key == null) {
			logger.error("key is null.");
			return null;
		}

		try {
			// 编码key，处理key中异常字符。
			key = TransformUtil.encodeKey(key);
		} catch (UnsupportedEncodingException e) {
			logger.error("encode key failure.", e);
			return null;
		}
		String command = "get " + key;
		if (logger.isInfoEnabled()) {
			logger.info("get command :" + command);
		}
		command += CRLF;

		// 获取连接
		Connector conn = pool.getConnector(key);
		try {
			conn.send(command.getBytes());
			String line = conn.readLine();
			// A hit starts with "VALUE <key> <flags> <bytes>"; a miss is only END.
			if (line.startsWith(VALUE)) {
				if (logger.isDebugEnabled()) {
					logger.debug("receive line:" + line);
				}

				// VALUE key flags contentLength 开头
				String[] info = line.split(" ");
				// info[2] is the flag that storeValue stored and info[3] the payload length; for
				// example, "VALUE k 25 830" is a compressed String with 830 bytes on the wire.
				int flag = Integer.parseInt(info[2]);
				int length = Integer.parseInt(info[3]);
				if (logger.isDebugEnabled()) {
					logger.debug("flag:" + flag);
					logger.debug("data length:" + length);
				}
				// The buffer is sized from the header. The data block is read first, then readEOF
				// takes the CRLF that follows it.
				byte[] buf = new byte[length];
				// 此处使用阻塞IO读取。
				conn.read(buf);
				// 读取\r\n
				conn.readEOF();
				// The END line is consumed so the connection is positioned for the next reply; the
				// value is returned whatever this line says.
				line = conn.readLine();
				if (END.equals(line)) {
					logger.info("execute get command success.");
				}
				// 判断是否 使用了压缩。
				if (TransformUtil.isUseDecompress(flag)) {

					// 去掉压缩标识。
					flag = TransformUtil.setDeCompressFlag(flag);
					buf = TransformUtil.deCompress(buf);
				}
				// 将bytes类型转换为java类型。例如flag->byte等。
				return TransformUtil.toConcreteType(buf, flag);
			} else if (END.equals(line)) {
				if (logger.isInfoEnabled()) {
					logger.info("no key found.");
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// 返回连接到连接池中。
			pool.RecoveryConnector(conn);
		}
		return null;
	}

	/**
	 * increase key'value.
	 * 
	 * @param key
	 * @param value
	 *            increase number of key's value.
	 * @return new value;-1 if not found key or on failure
	 */
	public int incr(String key, long value) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		// -1 is the result for a null key, an encoding failure, NOT_FOUND, ERROR and I/O failures
		// alike.
		int number = -1;
		if (key == null) {
			logger.error("key is null.");
			return number;
		}
		try {
			// 编码key，处理key中异常字符。
			key = TransformUtil.encodeKey(key);
		} catch (UnsupportedEncodingException e) {
			logger.error("encode key failure.", e);
			return number;
		}
		// The delta is sent as given; for example, "incr k 5" on a stored "10" makes the server
		// reply 15.
		String command = "incr " + key + " " + value;
		if (logger.isInfoEnabled()) {
			logger.info("get command :" + command);
		}
		command += CRLF;

		// 获取连接。
		Connector conn = pool.getConnector(key);
		try {
			conn.send(command.getBytes());
			String line = conn.readLine();

			// 解析返回的信息。正常格式为数值或NOT_FOUND
			try {
				// A numeric reply is the new value; a reply that is not a number, or is beyond int
				// range, lands in the catch and leaves -1.
				number = Integer.parseInt(line);
			} catch (NumberFormatException e) {
				if (NOTFOUND.equals(line)) {
					if (logger.isInfoEnabled()) {
						logger.info("not found " + key);
					}
				} else if (ERROR.equals(line)) {
					logger.warn("execute incr failure.");
				}
			}
			return number;
		} catch (IOException e) {
			logger.error("execute incr failure.", e);
			return number;
		} finally {
			// 返回连接到连接池中。
			pool.RecoveryConnector(conn);
		}
	}

	/**
	 * decrease key'value.
	 * 
	 * @param key
	 * @param value
	 *            decrease number of key'value.
	 * @return new value;-1 if not found key or on failure
	 */
	public int decr(String key, long value) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		int number = -1;
		if (key == null) {
			logger.error("key is null.");
			return number;
		}
		try {
			key = TransformUtil.encodeKey(key);
		} catch (UnsupportedEncodingException e) {
			logger.error("encode key failure.", e);
			return number;
		}

		// Same flow as incr, with the decr command.
		String command = "decr " + key + " " + value;
		if (logger.isInfoEnabled()) {
			logger.info("get command :" + command);
		}
		command += CRLF;

		// 获取连接。
		Connector conn = pool.getConnector(key);
		try {
			conn.send(command.getBytes());
			String line = conn.readLine();
			// 解析返回的信息。正常格式为数值或NOT_FOUND
			try {
				// A numeric reply is the new value; anything else leaves -1 and is only logged.
				number = Integer.parseInt(line);
			} catch (NumberFormatException e) {
				if (NOTFOUND.equals(line)) {
					if (logger.isInfoEnabled()) {
						logger.info("not found " + key);
					}
				} else if (ERROR.equals(line)) {
					logger.warn("execute decr failure.");
				}
			}
			return number;
		} catch (IOException e) {
			logger.error("execute decr failure.", e);
			return number;
		} finally {
			// 返回连接到连接池中。
			pool.RecoveryConnector(conn);
		}
	}

	/**
	 * get multi keys one time.
	 * 
	 * @param keys
	 * @return key,value pairs.
	 */
	public Map<String, Object> getMulti(String[] keys) {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		// Null or empty input gives an empty map, while a key that fails to encode makes the whole
		// call return null.
		if (keys == null) {
			logger.error("keys is null.");
			return new HashMap<>();
		} else if (keys.length == 0) {
			return new HashMap<>();
		}

		// 服务器连接到key列表的映射。
		Map<Connector, List<String>> keysMapping = new HashMap<>();
		// Each key's pool connector is used only to learn the server's address and is recovered
		// right away. The key is then grouped under a fresh Connector for that ip and port.
		for (String k : keys) {
			try {
				// 编码key，处理key中异常字符。
				k = TransformUtil.encodeKey(k);
			} catch (UnsupportedEncodingException e) {
				logger.error("encode key failure.", e);
				return null;
			}

			// 拿到本地连接，获得连接的ip、端口
			Connector conn = pool.getConnector(k);
			Connector newConnector = null;
			try {
				String ip = conn.getRemoteIp();
				int port = conn.getRemotePort();
				// 为了对Connector中的异常字段进行处理，重新生成。
				newConnector = new Connector(ip, Integer.toString(port));
			} finally {
				// 将获取的连接，回收到连接池中。
				pool.RecoveryConnector(conn);
			}

			// 对每个ip地址下的key进行分组，没有下发服务器。
			if (null == keysMapping.get(newConnector)) {

				// 第一次key
				List<String> list = new ArrayList<>();
				list.add(k);
				keysMapping.put(newConnector, list);
			} else {

				// 非第一个key
				List<String> list = keysMapping.get(newConnector);
				list.add(k);
				keysMapping.put(newConnector, list);
			}
		}

		// 使用线程池，减去每次new线程的开销。首先获取连接数，然后根据设定的最大连接数得到线程个数。
		int maxConnector = keysMapping.keySet().size();
		if (maxConnector > ConnectorPool.MAX_SLOT_NUM) {
			maxConnector = ConnectorPool.MAX_SLOT_NUM;
		} else if (maxConnector <= 0) {
			maxConnector = ConnectorPool.MAX_SLOT_NUM;
		}
		ExecutorService service = Executors.newFixedThreadPool(maxConnector);
		List<ConnectorFuture> futures = new ArrayList<>();
		Iterator<Connector> iter = keysMapping.keySet().iterator();
		while (iter.hasNext()) {

			// 通过用connector的Ip地址、端口来获取缓存池中的Connector。
			Connector connector = iter.next();
			List<String> list = keysMapping.get(connector);
			// get k1 k2 k3
			StringBuilder getKeysCommand = new StringBuilder();
			getKeysCommand.append("get").append(" ");
			for (String k : list) {
				getKeysCommand.append(k).append(" ");
			}
			// 去掉最后一个空格。
			getKeysCommand = getKeysCommand.deleteCharAt(getKeysCommand.length() - 1);
			if (logger.isDebugEnabled()) {
				logger.debug("multi get :" + getKeysCommand.toString());
			}
			getKeysCommand.append(CRLF);

			// 为每台服务器创建get任务。
			ConnectorFuture cf = new ConnectorFuture(connector,
					getKeysCommand.toString());
			futures.add(cf);
		}

		// 异步处理multi get，hash映射到固定的机器上operate，采用固定数量的线程池模式。提前获取get命令拼接前的connect，重新生成connect以避免异常处理。
		Map<String, Object> result = new HashMap<>();
		try {
			// invokeAll blocks until every task has finished. If any task fails, the
			// ExecutionException path returns an empty map and the other servers' results are
			// dropped.
			List<Future<Map<String, Object>>> list = service.invokeAll(futures);
			for (Future<Map<String, Object>> f : list) {
				Map<String, Object> map = f.get();
				result.putAll(map);

				f.cancel(true);
			}
		} catch (InterruptedException e) {
			logger.error("interrput", e);
			Thread.currentThread().interrupt();
			return new HashMap<>();
		} catch (ExecutionException e) {
			logger.error("future get failure", e);
			return new HashMap<>();
		} finally {
			// The temporary thread pool is shut down on every exit path.
			service.shutdown();
		}
		return result;
	}

	/**
	 * get all servers stats info.
	 *
	 * @return stats merged over all servers.
	 */
	public Map<String, String> stats() {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		// One connector per server. Each is used only for its address, recovered and cleared from
		// the array, and a fresh Connector for the same address goes to a StatsFuture.
		Connector[] connectors = pool.getAllConnector();

		// 重新生成connect以避免异常处理。
		Connector[] newConnectors = new Connector[connectors.length];
		for (int i = 0; i < newConnectors.length; i++) {
			try {
				String ip = connectors[i].getRemoteIp();
				int port = connectors[i].getRemotePort();
				newConnectors[i] = new Connector(ip, Integer.toString(port));
			} finally {
				// 将获取的连接，回收到连接池中。
				pool.RecoveryConnector(connectors[i]);
				connectors[i] = null;
			}
		}
		List<Future<Map<String, Object>>> list = new ArrayList<>();
		// The thread count is always MAX_SLOT_NUM, whatever the number of servers; results are
		// read in submission order.
		int maxConnector = ConnectorPool.MAX_SLOT_NUM;
		// 使用线程池,减去每次new线程的开销。
		ExecutorService service = Executors.newFixedThreadPool(maxConnector);
		for (int i = 0; i < newConnectors.length; i++) {
			StatsFuture sf = new StatsFuture(newConnectors[i]);
			Future<Map<String, Object>> f = service.submit(sf);
			list.add(f);
		}
		Map<String, String> result = new HashMap<>();
		for (Future<Map<String, Object>> f : list) {
			try {
				Map<String, Object> m = f.get();
				Iterator<Entry<String, Object>> iter = m.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					Object obj = entry.getValue();
					// Long and Double stats are summed across servers and stored as strings; a
					// Long 3 from one server and 4 from another give "7". A String value is
					// overwritten, so the last server read wins.
					if (obj instanceof Long) {
						if (result.get(key) != null) {
							long newV = (Long) obj;
							long oldV = Long.parseLong(result.get(key));
							result.put(key, Long.toString(newV + oldV));
						} else {
							result.put(key, obj.toString());
						}
					} else if (obj instanceof Double) {
						if (result.get(key) != null) {
							double newV = (Double) obj;
							double oldV = Double.parseDouble(result.get(key));
							result.put(key, Double.toString(newV + oldV));
						} else {
							result.put(key, obj.toString());
						}
					} else if (obj instanceof String) {
						result.put(key, obj.toString());
					}
				}
			} catch (InterruptedException e) {
				logger.error("interrupt.", e);
				// 恢复中断标识
				Thread.currentThread().interrupt();
				service.shutdown();
				return new HashMap<>();
			} catch (ExecutionException e) {
				logger.error("execution exeption", e);
				service.shutdown();
				return new HashMap<>();
			}
		}

		// 关闭线程池
		service.shutdown();
		return result;
	}

	/**
	 * flush_all.
	 *
	 * @return true if success,false if failure.
	 */
	public boolean flushAll() {
		// 用户没有执行SaeMemcache的init方法。
		if (!this.initialized) {
			throw new NotInitializeException("please invoke init()");
		}

		// 重新生成connect以避免异常处理。
		Connector[] connectors = pool.getAllConnector();
		Connector[] newConnectors = new Connector[connectors.length];
		for (int i = 0; i < newConnectors.length; i++) {
			try {
				String ip = connectors[i].getRemoteIp();
				int port = connectors[i].getRemotePort();
				newConnectors[i] = new Connector(ip, Integer.toString(port));
			} finally {
				// 将获取的连接，回收到连接池中。
				pool.RecoveryConnector(connectors[i]);
			}
		}

		int maxConnector = ConnectorPool.MAX_SLOT_NUM;
		List<Future<Boolean>> list = new ArrayList<>();
		// 使用线程池,减去每次new线程的开销。
		ExecutorService service = Executors.newFixedThreadPool(maxConnector);
		// One FlushFuture per server. The result is true only if every task returns true; an
		// exception or interrupt ends the loop early with false.
		for (int i = 0; i < newConnectors.length; i++) {
			FlushFuture ff = new FlushFuture(newConnectors[i]);
			Future<Boolean> f = service.submit(ff);
			list.add(f);
		}
		boolean isSuccess = true;
		for (Future<Boolean> f : list) {
			try {
				Boolean b = f.get();
				if (!b) {
					logger.warn("flush_all failure.");
					isSuccess = false;
				}
			} catch (InterruptedException e) {
				logger.error("interrupt.", e);
				Thread.currentThread().interrupt();
				service.shutdown();
				return false;
			} catch (ExecutionException e) {
				logger.error("execution exeption", e);
				service.shutdown();
				return false;
			}
		}
		service.shutdown();
		return isSuccess;
	}
}
