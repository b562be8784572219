/*
 * Stores serialized values under string keys in one database table, sae_kv, reached through the
 * connection helpers inherited from DBBase. One instance is built when the class loads. Its
 * constructor prepares the database and creates the table if it is missing, and getInstance hands
 * that instance out. Every data method opens its own connection, runs prepared statements and
 * closes the connection in a finally block. Values go in as raw bytes and come back through
 * KVUtil.ByteToObject. In the data methods, failures are logged and reported as false, null or -1
 * rather than thrown.
 */
package com.sina.sae.kvdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KVDao extends DBBase {
	
	private static Logger logger = Logger.getLogger(KVDao.class.getName());
	/**
	 * The single shared instance, set by the static block when the class loads and returned by
	 * getInstance.
	 */
	private static KVDao kvDao ;
	static {
		if (null == kvDao) {
			logger.info("#创建KVDao对象#");
			kvDao = new KVDao(); 
		}
	}
	
	/**
	 * Failures in initDB or createTable are only logged, so the instance exists even when the
	 * database cannot be used, and later calls report their own errors.
	 */
	private KVDao(){
		try {
			initDB();
			createTable();
		} catch (Exception e) {
			logger.error("初始化数据库失败，请检查JavaDB环境是否正确！#"+e.getMessage());
		}
	}
	
	/**
	 * 获得实例
	 */
	protected static KVDao getInstance(){
		return kvDao ;
	}
	
	/**
	 * kv_key is the primary key, so each key holds at most one row and the database rejects a
	 * second insert of the same key.
	 */
	private static final String CREATE_TABLE_SQL = "create table sae_kv(kv_key varchar(200) not null PRIMARY KEY, kv_value BLOB)";
	private static final String DROP_TABLE_SQL = "drop table sae_kv ";

	/**
	 * 创建KV存储表
	 */
	protected void createTable(){
		Connection conn = null ;
		try {
			// An existing table is left as it is, so construction can run against a database that
			// already holds data.
			boolean isTableExistFlag = checkTableExist("SAE_KV");
			if( isTableExistFlag ){
				logger.debug("#试图创建已经存在的表#");
				return ;
			}
			conn = getConnection();
			executeUpdate(conn, CREATE_TABLE_SQL);
		} catch (SQLException e) {
			logger.error("创建kv表过程中出现错误!#"+e.getMessage());
		} finally{
			closeConnection(conn);
	    }
	}
	
	/**
	 * 删除KV存储表
	 */
	protected void dropTable(){
		Connection conn = null ;
		try {
			if(!checkTableExist("sae_kv")) {
				logger.debug("#试图删除不存在的表#");
			}
			conn = getConnection();
			executeUpdate(conn,DROP_TABLE_SQL);
		} catch (SQLException e) {
			logger.error("删除kv表过程中出现错误!#"+e.getMessage());
		} finally{
			closeConnection(conn);
	    }
	}
	
	/**
	 * 检查KEY是否存在
	 */
	protected boolean checkKeyExist(String key){
		boolean flag = false ;
		Connection conn = null ;
		String sql = "select count(*) from sae_kv where kv_key =? " ;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// count(*) yields a single row, so flag is true exactly when that count is
				// non-zero; a query error also gives false, the same as an absent key.
				if( rs.getInt(1) != 0 ){
					flag = true ;
				}
			}
		} catch (SQLException e) {
			logger.error("查询kv表中是否存在指定key值("+key+") 时出现错误!#"+e.getMessage());
			return false ;
		}finally{
			closeConnection(conn);
		}
		return flag ;
	}
	
	/**
	 * 写KV数据
	 */
	protected boolean set(String key,byte[] value){
		boolean flag = false ;
		Connection conn = null ;
		// A plain insert: setting a key that already exists breaks the primary key, raises
		// SQLException and returns false, so existing keys go through replace instead.
		String sql = "insert into sae_kv values(?,?)" ;
		try {
			
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, key);
			ps.setBytes(2, value);
			if (ps.executeUpdate() > 0) {
				flag = true ;
			}
		} catch (SQLException e) {
			logger.error("存储key为："+key+"的数据时候出现错误!#"+e.getMessage());
			return false ;
		}finally{
			closeConnection(conn);
		}
		return flag ;
	}
	
	/**
	 * 替换KV值
	 */
	protected boolean replace(String key,byte[] value){
		boolean flag = false ;
		Connection conn = null ;
		// Only a row that already exists is updated; for an absent key no row matches and the
		// result is false.
		String sql = "update sae_kv set kv_value=? where kv_key=?" ;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setBytes(1, value);
			ps.setString(2, key);
			if (ps.executeUpdate() > 0) {
				flag = true ;
			}
		} catch (SQLException e) {
			logger.error("替换key为:"+key+" 时出现错误!#"+e.getMessage());
			return false ;
		}finally{
			closeConnection(conn);
		}
		
		return flag ;
	}
	
	/**
	 * 获取指定KEY的KV值
	 */
	protected Object get(String key){
		Connection conn = null;
		Object o = null;
		byte[] value = null;
		String sql = "select kv_value from sae_kv where kv_key=? " ;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			// The primary key allows at most one row; with none, value stays null and null is
			// returned, just as on any error, including a failed deserialization.
			while (rs.next()) {
				value = rs.getBytes(1);
			}
			if (value != null) {
				o = KVUtil.ByteToObject(value);
			}
		} catch (Exception e) {
			logger.error("获取key值为："+key+" 时出现错误!#"+e.getMessage());
			return null ;
		} finally {
			closeConnection(conn);
		}
		return o;
	}

	/**
	 * 批量获取
	 */
	protected Map<String,Object> getMulti(String[] keys,boolean asString) {
		Map<String,Object> map = new HashMap<String,Object>();
		Connection conn = null;
		ResultSet rs = null;
		String sql = "select kv_value from sae_kv where kv_key=? " ;
		try {
			conn = getConnection();
			// One statement is prepared once and rebound for each key on the same connection.
			PreparedStatement ps = conn.prepareStatement(sql);
			byte[] value = null ;
			for (int i = 0; i < keys.length; i++) {
				// Reset for each key so that a missing key does not take the previous key's bytes;
				// missing keys are left out of the map, e.g. keys {"a","b"} with only "a" stored
				// gives a one-entry map.
				value = null ;
				ps.setString(1, keys[i]);
				rs = ps.executeQuery();
				while (rs.next()) {
					value = rs.getBytes(1);
				}
				if (value != null) {
					if (asString) {
						map.put(keys[i], KVUtil.ByteToObject(value).toString());
					}else{
						map.put(keys[i], KVUtil.ByteToObject(value));
					}
				}else{
					logger.error("批量获取数据过程中,在获取key值为"+keys[i]+"时出现错误!#");
				}
			}
		} catch (Exception e) {
			logger.error("批量获取数据时出现错误!#"+e.getMessage());
			// Any exception discards the entries gathered so far, and the whole call returns null.
			return null ;
		} finally {
			closeConnection(conn);
		}
		return map;
	}
	
	/**
	 * 根据前缀获取KV数据
	 */
	protected Map<String,Object> getPkr(String prefixKey,int queryCount, boolean isContainValue,String compareKey){
		Map<String,Object> map = new HashMap<String,Object>();
		Connection conn = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder("select kv_key,kv_value from sae_kv where kv_key like ? "); 
		if(null != compareKey){
			sql.append("and kv_key>?");
		}
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			// The appended % is a LIKE wildcard matching any ending, and a % or _ inside prefixKey
			// also acts as a wildcard.
			ps.setString(1, prefixKey+"%");
			if(null != compareKey){
				// A non-null compareKey adds a strict lower bound, so only keys that sort after it
				// are returned.
				ps.setString(2, compareKey);
			}
			rs = ps.executeQuery();
			String key = null ;
			byte[] value = null ;
			int count = 1 ;
			// rs.next() runs first, so count grows only when a row exists; with queryCount 2 the
			// checks 2>=1 and 2>=2 pass and 2>=3 stops, so at most queryCount entries come back,
			// and none when queryCount is below 1.
			while (rs.next() && queryCount >= count++) {
				key = rs.getString(1);
				if(isContainValue){
					// When isContainValue is false the value column is not read and value stays
					// null.
					value = rs.getBytes(2);
				}
				if (key != null) {
					map.put(key, KVUtil.ByteToObject(value));
				}
			}
		} catch (Exception e) {
			logger.error("前缀取数据时出现错误!#"+e.getMessage());
			return null ;
		} finally {
			closeConnection(conn);
		}
		return map;
	}
	
	/**
	 * 区间获取kv数据
	 */
	protected Map<String,Object> rgetCommand(String startKey,String endKey, boolean isContainStartValue,boolean isContainEndValue,int queryCount){
		Map<String,Object> map = new HashMap<String,Object>();
		Connection conn = null;
		ResultSet rs = null;
		// Both bounds are inclusive in SQL, and excluded endpoints are dropped in the loop.
		StringBuilder sql = new StringBuilder("select kv_key,kv_value from sae_kv where kv_key>=? and kv_key<=?  "); 
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			ps.setString(1, startKey);
			ps.setString(2, endKey);
			rs = ps.executeQuery();
			String key = null ;
			byte[] value = null ;
			int count = 1 ;
			while (rs.next() && queryCount >= count) {
				key = rs.getString(1);
				// An end left out is skipped only when it is the row read, and uses none of queryCount.
				if((!isContainStartValue && startKey.equals(key)) || (!isContainEndValue && endKey.equals(key))){
					continue;
				}
				// The row is counted before the null check, so a row with a null value uses up
				// queryCount without being added; with count starting at 1, queryCount 3 keeps at
				// most three rows.
				count++;
				value = rs.getBytes(2);
				if (key != null && value != null) {
					map.put(key, KVUtil.ByteToObject(value));
				}
			}
		} catch (Exception e) {
			logger.error("前缀取数据时出现错误!#"+e.getMessage());
			return null ;
		} finally {
			closeConnection(conn);
		}
		return map;
	}
	
	
	/**
	 * 根据key值删除KV数据
	 */
	protected boolean delete(String key){
		boolean flag = false ;
		Connection conn = null ;
		String sql = "delete from  sae_kv where kv_key = ?" ;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, key);
			// True only when a row was removed; an absent key gives false without an error.
			if (ps.executeUpdate() > 0) {
				flag = true ;
			}
		} catch (SQLException e) {
			logger.error("删除key为："+key+"的数据时候出现错误!#"+e.getMessage());
			return false ;
		}finally{
			closeConnection(conn);
		}
		return flag ;
	}
	
	/**
	 * 根据KV范围删除KV数据
	 */
	protected Integer rdelCommand(String startKey,String endKey, boolean isContainStartValue,boolean isContainEndValue,int deleteCount){
		int count = 0;
		Connection conn = null;
		// Both bounds are exclusive here. The endpoints are removed through delete(), each on its own
		// connection, the start before the keys between and the end after them, and are counted only
		// if a row was actually deleted. At most deleteCount keys go, the first in key order.
		StringBuilder sql = new StringBuilder("delete from sae_kv where kv_key>? and kv_key<?  "); 
		sql.append("and kv_key in (select kv_key from sae_kv where kv_key>? and kv_key<? order by kv_key fetch first ? rows only)");
		try {
			conn = getConnection();
			// Example: deleteCount 3 with the start key present gives count 1 and limits the range
			// delete to 2 rows; if both go, count reaches 3 and the end key is kept. With
			// deleteCount 0 nothing is deleted and 0 is returned.
			if( isContainStartValue && deleteCount > 0 && delete(startKey) ) count++ ;
			if( count < deleteCount ){
				PreparedStatement ps = conn.prepareStatement(sql.toString());
				ps.setString(1, startKey);
				ps.setString(2, endKey);
				ps.setString(3, startKey);
				ps.setString(4, endKey);
				// The subquery's fetch-first limit is whatever is left of deleteCount after the
				// start key.
				ps.setInt(5, deleteCount - count);
				count += ps.executeUpdate();
			}
			if( isContainEndValue && count < deleteCount && delete(endKey) ) count++ ;
		} catch (Exception e) {
			logger.error("范围删除时出现错误!#"+e.getMessage());
			// -1 stands for any failure and does not report how many keys were already removed.
			return -1;
		} finally {
			closeConnection(conn);
		}
		return count ;
	}
}
