/*
 * A single shared pool that routes memcached keys to servers and speaks the memcached text
 * protocol over plain sockets. initialize must run first: it stores the "ip:port" server list and
 * builds the ConsistentHash that getConnector asks for a key's server. getConnector reuses one
 * Connector per server per thread from a ThreadLocal map, while getAllConnector opens a new
 * Connector to every server. Each of the three Callable classes sends one command on a given
 * Connector, parses the reply with readLine, read and readEOF, and closes that Connector once the
 * reply is done.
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
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * 连接池管理(单例).
 * 
 * 每个线程持有各个连接,并与某个slot建立关联.(根据一致性hash算法)
 * 
 */
public class ConnectorPool
{
    private static final Logger logger =
        Logger.getLogger(ConnectorPool.class.getName());

    /**
     * Built eagerly at class load, and getInstance always hands out this same object.
     */
    private final static ConnectorPool INSTANCE = new ConnectorPool();

    /** memcache server数组 */
    private static String[] SERVER_LIST;

    private static final String FLUSH_ALL = "flush_all\r\n";

    private static final String OK = "OK";

    private static final String END = "END";

    private static final String VALUE = "VALUE";

    private static final String ERROR = "ERROR";

    private static final String STATS_CRLF = "stats\r\n";

    private static final String STAT = "STAT";

    /**
     * 实际可用的Slot
     * 
     */
    static final int MAX_SLOT_NUM = 4;

    /** 一致性hash */
    private ConsistentHash consistentHash;
    
    /**
     * Set by the first initialize call and never reset, so later calls with a different server
     * list are ignored.
     */
    private boolean initialized = false;

    /** 每个线程持有的连接, 以server地址(ip:port)为key */
    private static final ThreadLocal<TreeMap<String, Connector>> LOCAL =
        new ThreadLocal<TreeMap<String, Connector>>()
        {
            // Each thread starts with its own empty map, so connections cached here are never
            // shared between threads.
            @Override
            protected TreeMap<String, Connector> initialValue()
            {
                return new TreeMap<String, Connector>();
            }
        };

    /**
     * Private so that INSTANCE stays the only pool.
     */
    private ConnectorPool()
    {
    }

    public static final ConnectorPool getInstance()
    {
        return INSTANCE;
    }

    /**
     * 初始化连接池
     */
    public synchronized void initialize(String[] ips)
    {
    	
    	// The check and the set both run under the pool lock, so two threads calling at once still
    	// build the hash only once.
    	if(initialized)
    		return;
    	
    	initialized = true;

        // The array is kept as given and is read again by getAllConnector.
        SERVER_LIST = ips;
        
        // ConsistentHash takes a List, so the array is copied element by element. ips must not be
        // null: that throws at ips.length after initialized is already true.
        List<String> ipList = new ArrayList<String>();
        for(int i=0;i<ips.length;i++){
        	ipList.add(ips[i]);
        }
        
        consistentHash = new ConsistentHash(ipList);
    }
    
    

    /**
     * 
     * 根据一致性hash算法, 得到key应该保存的节点位置
     * 
     */
    public Connector getConnector(String key)
    {
        // The chosen server string doubles as the cache key and must have the "ip:port" form split
        // below. Before initialize, this throws NullPointerException outside the try.
        String ipaddr = consistentHash.getPrimary(key);
       
        Connector conn = null;
        try
        {
            // LOCAL.get() returns the calling thread's own map, so each thread opens a socket per
            // server on first use and reuses it afterwards.
            conn = LOCAL.get().get(ipaddr);

            if (conn == null)
            {
                String ips[] = ipaddr.split(":");
                conn = new Connector(ips[0], ips[1]);
                // The connector is cached only after its socket opened, so a failed connect leaves
                // no entry and the next call tries again.
                LOCAL.get().put(ipaddr, conn);
            }
            return conn;
        }
        catch (Exception e)
        {
            // Any failure, including CreateConnectorException from Connector, is logged and
            // rethrown as GetConnectorException carrying the same message.
            logger.error(e.getMessage(), e);
            throw new GetConnectorException(e.getMessage());
        }
    }

    /**
     * 
     * @return Connector[] 连接池中所有可用连接
     */
    public Connector[] getAllConnector()
    {
        // These connectors bypass the per-thread cache: every call opens one new socket per server
        // in SERVER_LIST order, and the caller must close them.
        int len = SERVER_LIST.length;
        Connector[] connectors = new Connector[len];

        for (int i = 0; i < len; i++)
        {
            try
            {
                String ips[] = SERVER_LIST[i].split(":");
                connectors[i] = new Connector(ips[0], ips[1]);
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                // the connectors opened for the servers before this one are closed
                for (int j = 0; j < i; j++)
                {
                    try
                    {
                        // Close errors are ignored so that cleanup continues and the original
                        // failure is the one thrown.
                        connectors[j].close();
                    }
                    catch (IOException e1)
                    {
                    }
                }
                throw new GetConnectorException(e.getMessage());
            }
        }

        return connectors;
    }

    /**
     * Only reports whether conn is non-null. The connector is neither closed nor cached here.
     */
    public boolean RecoveryConnector(Connector conn)
    {
        if (conn == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Wraps one blocking TCP socket to a memcached server and offers byte-level reads for the
     * protocol's CR LF lines and fixed-length data blocks.
     */
    public static class Connector
    {

        /**
         * Set only by the three-argument constructor. The two-argument form leaves it 0, which
         * getRelationSlot then returns.
         */
        private int index;

        private Socket socket;

        private OutputStream output;

        private InputStream input;

        public Connector( String ip, String port, final int index)
        {
        	this.index = index;
            try
            {
                // A non-numeric port makes Integer.parseInt throw NumberFormatException, which is
                // not caught here and reaches the caller unchanged.
                socket = new Socket(ip, Integer.parseInt(port));
                // Nagle's algorithm is turned off so that short commands are sent at once instead
                // of being held back for batching.
                socket.setTcpNoDelay(true);
                output = socket.getOutputStream();
                input = socket.getInputStream();
            }
            catch (UnknownHostException e)
            {
                logger.error("unknown host.", e);
                throw new CreateConnectorException(e.getMessage());
            }
            catch (IOException e)
            {
                logger.error("execute create connector failure.", e);
                throw new CreateConnectorException(e.getMessage());
            }
        }

        public Connector( String ip, String port)
        {
            try
            {
                socket = new Socket(ip, Integer.parseInt(port));
                socket.setTcpNoDelay(true);
                output = socket.getOutputStream();
                input = socket.getInputStream();
            }
            catch (UnknownHostException e)
            {
                logger.error("unknown host.", e);
                throw new CreateConnectorException(e.getMessage());
            }
            catch (IOException e)
            {
                logger.error("execute create connector failure.", e);
                throw new CreateConnectorException(e.getMessage());
            }
        }

        /**
         * Write errors are logged and swallowed, so the caller gets no exception from a failed
         * send.
         */
        public void send(byte[] buf)
        {
            try
            {
                output.write(buf);
            }
            catch (IOException e)
            {
                logger.error("send data failure.", e);
            }
        }

        /**
         * Reads one byte at a time until CR LF. A lone CR not followed by LF is kept as data. The
         * CR of the final CR LF is also stored and later removed by trim: "END\r\n" buffers
         * "END\r" and returns "END". An empty line still buffers its CR and returns "". Only a
         * stream that ends before any byte throws.
         */
        public String readLine()
            throws IOException
        {
            byte[] b = new byte[1];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            boolean eol = false;

            while (input.read(b) != -1)
            {
                if (b[0] == '\r')
                {
                    eol = true;
                }
                else
                {
                    if (eol)
                    {
                        if (b[0] == '\n')
                        {
                            break;
                        }
                        else
                        {
                            eol = false;
                        }
                    }
                }

                bos.write(b, 0, 1);
            }

            if (bos != null && bos.size() > 0)
            {
                // trim also strips leading and trailing spaces, and the bytes are decoded with the
                // platform default charset.
                return bos.toString().trim();
            }
            else
            {
                throw new IOException(
                    "++++ Stream appears to be dead, so closing it down");
            }
        }

        public void read(byte[] buf)
            throws IOException
        {
            // 一次read可能读不满, 循环直到读满或流结束
            int offset = 0;
            while (offset < buf.length)
            {
                int count = input.read(buf, offset, buf.length - offset);
                // If the stream ends early, the loop stops and the rest of buf stays zero, without
                // raising any error.
                if (count == -1)
                {
                    break;
                }
                offset += count;
            }
        }

        /**
         * Discards bytes up to and including the next CR LF, or until end of stream.
         * ConnectorFuture uses it to skip the line end that follows a data block.
         */
        public void readEOF()
            throws IOException
        {
            byte[] b = new byte[1];

            boolean eol = false;

            while (input.read(b) != -1)
            {
                if (b[0] == '\r')
                {
                    eol = true;
                }
                else
                {
                    if (eol)
                    {
                        if (b[0] == '\n')
                        {
                          	break;
                        }
                        else
                        {
                            eol = false;
                        }
                    }
                }
            }
        }
        
        
        public int getRelationSlot()
        {
            return index;
        }

        public int getRemotePort()
        {
            return socket.getPort();
        }

       

        public String getRemoteIp()
        {
            InetSocketAddress ia =
                (InetSocketAddress) socket.getRemoteSocketAddress();
            // getHostName may perform a reverse DNS lookup when the socket was opened with a
            // numeric address.
            return ia.getHostName();
        }

        /**
         * Sends the memcached quit command before closing. The finally closes the socket even when
         * that write throws, and the exception still reaches the caller.
         */
        public synchronized void close()
            throws IOException
        {
        	if(null == socket){
        		return;
        	}

            try
            {
                if (!socket.isOutputShutdown())
                {
                    output.write("quit\r\n".getBytes());
                }
            }
            finally
            {
                if (!socket.isClosed())
                {
                    socket.close();
                }
            }

        }
        
        

        public String toString()
        {
            return "local:" + socket.getLocalAddress() + ":"
                + socket.getLocalPort() + "\tremote:"
                + socket.getRemoteSocketAddress();
        }

        /**
         * Closes the socket when a Connector is collected while still open. No quit command is
         * sent on this path.
         */
        protected void finalize()
            throws Throwable
        {

            if (!socket.isClosed())
            {
                socket.close();
            }
        }
    }

    /**
     * 在Future中, 根据模板:
     * 
     * get_response_template = "VALUE %s %d %d\r\n"
     * 
     * "VALUE" Value 在该格式中的位置
     * 
     * "%s" key 在该格式中的位置
     * 
     * " %d %d" flags 与data bytes length 在该格式中的位置
     * 
     * "\r\n" 这前面是数据
     * 
     * END "\r\n" Memcached服务器没有找到数据时, 返回
     * 
     * 获取响应
     * 
     * GetResponse {key:String}{data:byte[]}
     * 
     */
    public static final class ConnectorFuture implements Callable<Map<String,Object>>
    {
        private final Connector connector;

        /**
         * Sent unchanged as the whole request, so it must already be a complete protocol line
         * ending in CR LF.
         */
        private final String keys;

        ConnectorFuture(final Connector connector, final String keys)
        {
            this.connector = connector;
            this.keys = keys;
        }

        @Override
        public Map<String,Object> call()
            throws Exception
        {
        	Map<String,Object> map = new HashMap<String,Object>();
        	
             connector.send(keys.getBytes());
             //VALUE test_key 0 8\r\nword_val\r\n
            //VALUE test_key1 0 6\r\nword1\r\nEND\r\n
             
             while(true){
            	 String line = connector.readLine(); 
            	 // Lines that are neither VALUE, END nor an error reply are skipped, including an
            	 // empty line.
            	 if(line.startsWith(VALUE)){
            		 
            		 if(logger.isDebugEnabled()){
                  		logger.debug("receive line:"+line);
                  	 }
            		   
  	    	        // E.g. "VALUE test_key 0 8" splits into key "test_key", flag 0 and a data
  	    	        // length of 8 bytes.
  	    	        String[] info = line.split(" ");
            		
            		String key = info[1];
            		
            		//Value的服务器端标记
            		int flag = Integer.parseInt(info[2]);
            		//Value长度
            		int length = Integer.parseInt(info[3]);
            		
            		if(logger.isDebugEnabled()){
                   		logger.debug("flag:"+flag);
                   		logger.debug("data length:"+length);
                   	}
            		
            		// Reading by the announced length rather than by line keeps data that itself
            		// contains CR LF intact.
            		byte buf[] = new byte[length];
            		connector.read(buf);
            		//消费掉结束行
            		connector.readEOF();// \r\n
            		//客户端需要解压缩
            		if(TransformUtil.isUseDecompress(flag)){
            			// The flag is rewritten by setDeCompressFlag before the bytes are
            			// decompressed, and toConcreteType receives the rewritten flag together
            			// with the decompressed buffer.
            			flag = TransformUtil.setDeCompressFlag(flag);
            			buf = TransformUtil.deCompress(buf); 
            		}
            		
            		Object value = TransformUtil.toConcreteType(buf, flag);
            		
            		// If the same key comes back twice, the later value replaces the earlier one.
            		map.put(key, value);
            		 
            		 
            	 }else if(END.equals(line)){
            		
            		 break;
            	 }else if(ERROR.equals(line) || line.startsWith("CLIENT_" + ERROR)
            			 || line.startsWith("SERVER_" + ERROR)){
            		logger.error("get multi error,");
            		break;
            	 }
             }
             //关闭连接
             connector.close();
            // The connector is closed once END or an error reply has been read. An exception from readLine
            // or the parsing above skips the close.
            return map;

        }
    }

    /**
     * 在Future中, 根据模板:
     * 
     * "STAT %s %s\r\n"
     * "STAT pid 2496\r\nSTAT uptime 5111415\r\nSTAT time 1276593109\r\nSTAT version 1.4.5\r\n etc....
     * STAT bytes_written 30239661\r\nEND\r\n"
     * 获取响应
     * 
     * GetResponse {key:String}{data:byte[]}
     * 
     */
    public static class StatsFuture implements Callable<Map<String,Object>>
    {
        private final Connector connector;

        private final String accesskey;

        StatsFuture(final Connector connector, final String accesskey)
        {
            this.connector = connector;
            this.accesskey = accesskey;
        }

        @Override
        public Map<String,Object> call()
            throws Exception
        {
            // The stats command is sent as a fixed line, so the only input this future needs is
            // the connector.
            connector.send(STATS_CRLF.getBytes());
            
            Map<String,Object> map = new HashMap<String,Object>();
            
            while(true){
	           	 String line = connector.readLine(); 
	           	 if(line.startsWith(STAT)){
	           		        // E.g. "STAT pid 2496" gives key "pid" and value "2496". Only the
	           		        // third token is kept, so a value containing spaces keeps just its
	           		        // first word.
	           		        String[] info = line.split(" ");
	               		
	           		        String key = info[1];
	           		        String value = info[2];
	           		       
	           		        //对数字进行进一步的判断
	           		        Object obj = null;
	           		        try
	           		        {
	           		        	// Each value is tried as a Long, then as a Double, and otherwise
	           		        	// kept as a String: "2496" becomes Long 2496, "0.5" becomes Double
	           		        	// 0.5, and "1.4.5" stays a String.
	           		        	obj = Long.valueOf(value);
	           		        }catch(NumberFormatException e){
	           		        	 try
	                   		     {
	           		        		obj = Double.valueOf(value);
	           		        	 }catch(NumberFormatException ex){
	           		        		 obj = value;
	           		             }
	           		        }
	           		        
	           		        map.put(key, obj);
	           	 }else if(END.equals(line)){
	           			// Only END closes the connector and stops the loop. Other lines, error
	           			// replies included, are skipped, and reading goes on until END or until
	           			// readLine throws at end of stream.
	           			connector.close();
	           		    break;
	           	 }
            }
            
            return map;
        }
    }

    /**
     * 
     * flush_all返回OK==true
     * 
     *
     */
    public static class FlushFuture implements Callable<Boolean>
    {
        private final Connector connector;

        private final String accesskey;

        FlushFuture(final Connector connector, final String accesskey)
        {
            this.connector = connector;
            this.accesskey = accesskey;
        }

        @Override
        public Boolean call()
            throws Exception
        {
            connector.send(FLUSH_ALL.getBytes());

            // Only the first reply line is read. Any further lines stay unread on the socket until
            // it is closed.
            String line = connector.readLine();
            // Only an exact "OK" reply counts as success. The connector is closed either way.
            if (OK.equals(line))
            {
                connector.close();
                return true;
            }
            else
            {
                connector.close();
                return false;
            }
        }
    }

}
