/*
 * Keeps a fixed set of socket connections to memcached-style servers and hands them out by key.
 * initialize opens MAX_SLOT_NUM connectors for each "host:port" entry, puts them in one Slot per
 * entry, and builds the ConsistentHash over those slots. It must run before getConnector,
 * getAllConnector or RecoveryConnector, which read the slots and hash it sets. Callers take a
 * Connector from the slot chosen for a key, talk through send and the read methods, and hand it
 * back with RecoveryConnector, which finds the slot from the connector's stored index. The
 * Callable classes each run one get, stats or flush_all exchange over a connector and then close
 * it.
 */
package com.sina.sae.memcached;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ConnectorPool {

	private final static Logger logger = Logger.getLogger(ConnectorPool.class.getName());
	/**
	 * The one shared pool; the private constructor allows no other, and getInstance always returns
	 * this object.
	 */
	private final static ConnectorPool INSTANCE = new ConnectorPool();
	private static final String FLUSH_ALL = "flush_all\r\n";
	private static final String OK = "OK";
	private static final String END = "END";
	private static final String VALUE = "VALUE";
	private static final String ERROR = "ERROR";
	private static final String STATS_CRLF = "stats\r\n";
	private static final String STAT = "STAT";
	/**
	 * Connectors opened per server; Slot's array is sized to this.
	 */
	final static int MAX_SLOT_NUM = 4;

	private ConsistentHash consistentHash;
	// 数组下标从0开始
	private Slot[] slots;
	private boolean initialized = false;

	private ConnectorPool() {
	}

	public static final ConnectorPool getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs until one call succeeds; later calls return at once. Each entry must look like "host:port", or split
	 * leaves no port and indexing fails.
	 */
	public synchronized void initialize(String[] ips) {
		if (initialized)
			return;
		// Slot i serves ips[i], and each connector records ipNum, so RecoveryConnector can send it
		// back to the same slot.
		slots = new Slot[ips.length];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot(i);
		}
		for (int ipNum = 0; ipNum < ips.length; ipNum++) {
			String[] nodes = ips[ipNum].split(":");
			String remoteIp = nodes[0];
			String remotePort = nodes[1];
			// 生成4个Connector放入slot中管理
			for (int j = 0; j < MAX_SLOT_NUM; j++) {
				Connector conn;
				try {
					conn = new Connector(remoteIp, remotePort, ipNum);
				} catch (CreateConnectorException e) {
					// The connectors opened so far are closed, and a later call starts again.
					for (Slot s : slots) {
						for (Connector c : s.slot) {
							try {
								if (c != null)
									c.close();
							} catch (IOException e1) {
							}
						}
					}
					throw e;
				}
				try {
					slots[ipNum].put(conn);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.error("interrput", e);
				}
			}
		}
		// The ConsistentHash gets the slots in the same order as ips.
		List<Slot> slotList = new ArrayList<Slot>();
		for(Slot s : slots){
			slotList.add(s);
		}
		consistentHash = new ConsistentHash(slotList);
		// Set once every server is connected, so a call that throws partway is not counted as done.
		initialized = true;
	}

	/**
	 * Blocks while the key's slot has no free connector. An interrupt restores the thread's flag
	 * and is rethrown as GetConnectorException.
	 */
	public Connector getConnector(String key) {
		Slot slot = consistentHash.getPrimary(key);
		try {
			return slot.take();
		} catch (InterruptedException e) {
			logger.error("interrupt", e);
			Thread.currentThread().interrupt();
			throw new GetConnectorException(e.getMessage());
		}
	}

	/**
	 * Takes one connector from every slot in turn, so one busy slot holds up the whole call.
	 */
	public Connector[] getAllConnector() {
		int len = slots.length;
		Connector[] connectors = new Connector[len];
		for (int i = 0; i < len; i++) {
			try {
				connectors[i] = slots[i].take();
			} catch (InterruptedException e) {
				logger.error("interrupt", e);
				Thread.currentThread().interrupt();
				throw new GetConnectorException(e.getMessage());
			}
		}
		return connectors;
	}

	/**
	 * Returns false only for null. The slot comes from getRelationSlot, so a connector made with
	 * the two-argument constructor goes to slot 0.
	 */
	public boolean RecoveryConnector(Connector conn) {
		if (conn == null)
			return false;
		int index = conn.getRelationSlot();
		try {
			slots[index].put(conn);
		} catch (InterruptedException e) {
			logger.error("interrput", e);
			Thread.currentThread().interrupt();
			throw new RecoveryConnectorException(e.getMessage());
		}
		return true;
	}

	// 储存Conn的类
	public static class Slot {
		private Connector[] slot = new Connector[MAX_SLOT_NUM];
		private int index = 0;

		private final Lock LOCK = new ReentrantLock();
		private final Condition EMPTY = LOCK.newCondition();
		private final Condition FULL = LOCK.newCondition();
		/**
		 * Puts minus takes; it drops below zero while take calls are waiting for a connector.
		 */
		private int bufferNumber = 0;

		/**
		 * Count of connectors held in the array. doInsert and doExtract use it as a stack top, so
		 * the last connector put back is the next one handed out.
		 */
		private int pos = 0;

		public Slot(int index) {
			this.index = index;
		}

		public String getName() {
			return "slot-" + index;
		}

		public int getSlotNumber() {
			return index;
		}

		public void put(Connector x) throws InterruptedException {
			LOCK.lock();
			try {
				bufferNumber++;
				// A put beyond capacity while the array is full discards the connector. With four
				// held, a fifth put makes bufferNumber 5 and pos 4, so that connector is closed
				// and the count drops back to 4. If close throws, the put goes on and waits for
				// space.
				if (bufferNumber > MAX_SLOT_NUM && pos > MAX_SLOT_NUM - 1) {
					try {
						x.close();
						bufferNumber--;
						return;
					} catch (IOException e) {
						logger.error("connector is full,close current connector.", e);
					}
				}
				if (bufferNumber > MAX_SLOT_NUM) {
					FULL.await();
				}
				doInsert(x);
				EMPTY.signalAll();
			} finally {
				LOCK.unlock();
			}
		}

		public Connector take() throws InterruptedException {
			LOCK.lock();
			try {
				// A negative count means no connector is free for this caller, so it waits until a
				// put raises pos above zero.
				bufferNumber--;
				if (bufferNumber < 0) {
					while (pos <= 0) {
						EMPTY.await();
					}
				}
				Connector item = doExtract();
				FULL.signal();
				return item;
			} finally {
				LOCK.unlock();
			}
		}

		private synchronized void doInsert(Connector x) {
			slot[pos++] = x;
		}

		private synchronized Connector doExtract() {
			// Clears the cell it takes from, so the array keeps no reference to a connector that
			// is handed out.
			Connector x = slot[--pos];
			slot[pos] = null;
			return x;
		}

		public String toString() {
			return "slot-" + index;
		}
	}
	
	public static class Connector{
		private int index;
		private Socket socket;
		private OutputStream output;
		private InputStream input;

		/**
		 * The index names the slot this connector belongs to. Host and I/O failures are logged and
		 * rethrown as CreateConnectorException, and a port that is not a number makes parseInt
		 * throw NumberFormatException.
		 */
		public Connector(String ip, String port, int index) {
			this.index = index;
			try {
				socket = new Socket(ip, Integer.parseInt(port));
				output = socket.getOutputStream();
				input = socket.getInputStream();
			} catch (UnknownHostException e) {
				logger.error("unknown host.", e);
				throw new CreateConnectorException(e.getMessage());
			} catch (IOException e) {
				logger.error("execute create connector failure.", e);
				throw new CreateConnectorException(e.getMessage());
			}
		}

		public Connector(String ip, String port) {
			try {
				socket = new Socket(ip, Integer.parseInt(port));
				output = socket.getOutputStream();
				input = socket.getInputStream();
			} catch (UnknownHostException e) {
				logger.error("unknown host.", e);
				throw new CreateConnectorException(e.getMessage());
			} catch (IOException e) {
				logger.error("execute create connector failure.", e);
				throw new CreateConnectorException(e.getMessage());
			}
		}

		/**
		 * Write failures are only logged, so the caller learns of a broken socket only from a
		 * later read.
		 */
		public void send(byte[] buf) {
			try {
				output.write(buf);
			} catch (IOException e) {
				logger.error("send data failure.", e);
			}
		}

		/**
		 * Reads one byte at a time up to a CR LF pair. The CR goes into the buffer and the LF does
		 * not, and trim drops the CR, so "END\r\n" gives "END". A bare CR LF gives an empty
		 * string, and end of stream with nothing read throws IOException.
		 */
		public String readLine() throws IOException {
			byte[] b = new byte[1];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			boolean eol = false;
			while (input.read(b) != -1) {
				if (b[0] == 13) {
					eol = true;
				} else {
					if (eol) {
						if (b[0] == 10)
							break;
						eol = false;
					}
				}
				bos.write(b, 0, 1);
			}
			if (bos != null && bos.size() > 0) {
				return bos.toString().trim();
			} else {
				throw new IOException("++++ Stream appears to be dead, so closing it down");
			}
		}

		public void read(byte[] buf) throws IOException {
			// keep reading until the buffer is filled or the stream ends
			int off = 0;
			while (off < buf.length) {
				int n = input.read(buf, off, buf.length - off);
				if (n == -1)
					break;
				off += n;
			}
		}

		/**
		 * Discards bytes through the next CR LF; after a VALUE data block, this consumes the line
		 * end that follows the data.
		 */
		public void readEOF() throws IOException {
			byte[] b = new byte[1];
			boolean eol = false;
			while (input.read(b) != -1) {
				if (b[0] == 13) {// \r
					eol = true;
					continue;
				}
				if (eol) {
					if (b[0] == 10)// \n
						break;
					eol = false;
				}
			}
		}

		public int getRelationSlot() {
			return index;
		}

		public int getRemotePort() {
			return socket.getPort();
		}

		/**
		 * Host name of the connected address, taken from InetSocketAddress.getHostName.
		 */
		public String getRemoteIp() {
			InetSocketAddress ia = (InetSocketAddress) socket
					.getRemoteSocketAddress();
			return ia.getHostName();
		}

		/**
		 * Sends quit before closing. The finally closes the socket even when that write throws,
		 * and the exception still reaches the caller.
		 */
		public void close() throws IOException {
			try {
				output.write("quit\r\n".getBytes());
			} finally {
				socket.close();
			}
		}

		public String toString() {
			return "local:" + socket.getLocalAddress() + ":"
					+ socket.getLocalPort() + "\tremote:"
					+ socket.getRemoteSocketAddress();
		}
		
		/**
		 * Closes the socket if it is still open when the connector is collected.
		 */
		protected void finalize() throws Throwable {
			if (!socket.isClosed()) {
				socket.close();
			}
		}
	}
	
	/**
	 * keys is a complete command line. For "VALUE foo 0 3", key is foo, flag 0, and 3 data bytes
	 * follow, then CRLF. Lines other than VALUE, END and the error replies are skipped.
	 */
	public final static class ConnectorFuture implements Callable<Map<String,Object>> {
		private final Connector connector;
		private final String keys;

		ConnectorFuture(Connector connector, String keys) {
			this.connector = connector;
			this.keys = keys;
		}

		/**
		 * Sends the command once, then reads lines until END or an error reply. For each VALUE
		 * line the header gives the key, flag and length, and the data is read in full.
		 * TransformUtil then uses the flag to decide whether to decompress and which type to
		 * build. A later VALUE for the same key replaces the earlier map entry.
		 */
		public Map<String,Object> call() throws Exception {
			Map<String,Object> map = new HashMap<String,Object>();
			connector.send(keys.getBytes());
			while (true) {
				String line = connector.readLine();
				if (line.startsWith(VALUE))
				{
					if (logger.isDebugEnabled())
						logger.debug("receive line:" + line);
					String[] info = line.split(" ");
					String key = info[1];
					int flag = Integer.parseInt(info[2]);
					int length = Integer.parseInt(info[3]);
					if (logger.isDebugEnabled()) {
						logger.debug("flag:" + flag);
						logger.debug("data length:" + length);
					}
					byte[] buf = new byte[length];
					connector.read(buf);
					connector.readEOF();
					if (TransformUtil.isUseDecompress(flag)) {
						flag = TransformUtil.setDeCompressFlag(flag);
						buf = TransformUtil.deCompress(buf);
					}
					Object value = TransformUtil.toConcreteType(buf, flag);
					map.put(key, value);
				} else if (END.equals(line)) {
					break;
				} else if (ERROR.equals(line) || line.startsWith("CLIENT_" + ERROR)
						|| line.startsWith("SERVER_" + ERROR)) {
					logger.error("get multi error,");
					break;
				}
			} // while
			// Once the reply is read, the connector is closed rather than put back in its slot.
			connector.close();
			return map;
		}
	}

	public static class StatsFuture implements
			Callable<Map<String, Object>> {

		private final Connector connector;

		StatsFuture(Connector connector) {
			this.connector = connector;
		}

		// stats
		public Map<String, Object> call() throws Exception {
			connector.send(STATS_CRLF.getBytes());
			Map<String, Object> map = new HashMap<String, Object>();
			while (true) {
				String line = connector.readLine();
				// Each "STAT name value" line is stored as a Long, else a Double, else the raw
				// string. So "STAT pid 12" gives 12L, "STAT x 0.5" gives 0.5, and "STAT x abc"
				// gives "abc". Lines other than STAT and END are skipped.
				if (line.startsWith(STAT)) {
					String[] info = line.split(" ");
					String key = info[1];
					String value = info[2];
					Object obj = null;
					try {
						obj = Long.valueOf(value);
					} catch (NumberFormatException e1) {
						try {
							obj = Double.valueOf(value);
						} catch (NumberFormatException e2) {
							obj = value;
						}
					}
					map.put(key, obj);
				} else if (END.equals(line))
					break;
			} // while
			connector.close();
			return map;
		}
	}

	public static class FlushFuture implements Callable<Boolean> {
		private final Connector connector;

		FlushFuture(
				Connector connector) {
			this.connector = connector;
		}

		// flush
		public Boolean call() throws Exception {
			connector.send(FLUSH_ALL.getBytes());
			String line = connector.readLine();
			// The connector is closed either way.
			connector.close();
			// Only an exact "OK" reply counts as success; any other line returns false.
			if (OK.equals(line))
				return true;
			return false;
		}
	}
}
