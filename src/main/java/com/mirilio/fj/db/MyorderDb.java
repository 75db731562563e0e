/*
 * Maps MyorderEntry key/value pairs to the myorder table for DataBaseUtil, with key as both the
 * lookup column and the row identity. Insert and update write the same two columns, and updates
 * find their row by an escaped key literal.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mirilio.fj.db.entry.MyorderEntry;

public class MyorderDb extends DataBaseUtil<MyorderEntry>{

	public MyorderDb(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return table.name;
	}
	

	@Override
	public ContentValues getInsertContentValues(MyorderEntry entry) {
		ContentValues value=new ContentValues();
		//注意！！！这个key很重要！跟MyorderEntry中的是一样的！
		value.put(table.col_key, entry.key);
		value.put(table.col_value, entry.value);
		return value;
	}

	@Override
	public ContentValues getUpdateContentValues(MyorderEntry entry) {
		ContentValues value=new ContentValues();
		//注意！！！这个key很重要！跟MyorderEntry中的是一样的！
		value.put(table.col_key, entry.key);
		value.put(table.col_value, entry.value);
		return value;
	}

	@Override
	public String getUpdateWhereClause(MyorderEntry entry) {
		// sqlEscapeString wraps the key in single quotes and doubles any inner quote, so a key of
		// ab'c becomes 'ab''c'.
		return table.col_key + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(entry.key));
	}

	/**
	 * 从cursor获得各个字段信息封装到一个MyorderEntry相关的实体中
	 */
	@Override
	public MyorderEntry create(Cursor cursor) {
		MyorderEntry myorderEntry = new MyorderEntry();
		myorderEntry.key=cursor.getString(cursor.getColumnIndex(table.col_key));
		myorderEntry.value=cursor.getString(cursor.getColumnIndex(table.col_value));
		
		return myorderEntry;
	}

	/**
	 * 跟关键字参数
	 */
	@Override
	protected String[] getQueryKeyList() {
		// key comes first, so DataBaseUtil's key lookups and deletes match on it.
		return new String[]{table.col_key,table.col_value};
	}
	
	//根据订单id删除
	public boolean deleteByOrderId(String key){
		// The order id is bound as an argument; returns true when a row was deleted.
		String where=table.col_key+" =?";
		return delete(where, new String[]{key});
	}
	
	//columnName
	static public final class table{
		public static final String name="myorder";
		public static final String col_key="key";//订单id
		public static final String col_value="value";//订单描述
	}
}
