/*
 * Maps MessageEntry records to the msg table for DataBaseUtil, keyed by messageId. messageId is
 * element 0 of getQueryKeyList() and the column in getUpdateWhereClause. Inserts leave messageId
 * out and updates write it back on the matched row, so replace() adds a new message or rewrites
 * the one with the same id. getAllMessage returns every message as entries, highest id first, and
 * deleteByMessageId removes one by id.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirilio.fj.db.entry.MessageEntry;

import java.util.List;

public class MessageDb extends DataBaseUtil<MessageEntry> {

    public MessageDb(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return table.name;
    }

    @Override
    public ContentValues getInsertContentValues(MessageEntry entry) {
        // Keys must equal the names create() reads back; messageIsReward and the other fields are
        // stored as given.
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟MessageEntry中的是一样的！
        value.put(table.col_messageType, entry.messageType);
        value.put(table.col_messageTitle, entry.messageTitle);
        value.put(table.col_messageUrl, entry.messageUrl);
        value.put(table.col_message, entry.message);
        value.put(table.col_messageCode, entry.messageCode);
        value.put(table.col_messageTime, entry.messageTime);
        value.put(table.col_messageIsReward, entry.messageIsReward);
        return value;
    }

    @Override
    public ContentValues getUpdateContentValues(MessageEntry entry) {
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟MessageEntry中的是一样的！
        value.put(table.col_messageId, entry.messageId);
        value.put(table.col_messageType, entry.messageType);
        value.put(table.col_messageTitle, entry.messageTitle);
        value.put(table.col_messageUrl, entry.messageUrl);
        value.put(table.col_message, entry.message);
        value.put(table.col_messageCode, entry.messageCode);
        value.put(table.col_messageTime, entry.messageTime);
        value.put(table.col_messageIsReward, entry.messageIsReward);
        return value;
    }

    @Override
    public String getUpdateWhereClause(MessageEntry entry) {
        // For messageId 9 this yields messageId= "9", used by replace() and replaceOnly().
        return table.col_messageId + "= \"" + entry.messageId + "\"";
    }

    /**
     * 从cursor获得各个字段信息封装到一个messageEntry相关的实体中
     */
    @Override
    public MessageEntry create(Cursor cursor) {
        // Columns are read by name, so the cursor must contain all eight listed in
        // getQueryKeyList().
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.messageId = cursor.getInt(cursor.getColumnIndex(table.col_messageId));
        messageEntry.messageType = cursor.getString(cursor.getColumnIndex(table.col_messageType));
        messageEntry.messageTitle = cursor.getString(cursor.getColumnIndex(table.col_messageTitle));
        messageEntry.messageUrl = cursor.getString(cursor.getColumnIndex(table.col_messageUrl));
        messageEntry.message = cursor.getString(cursor.getColumnIndex(table.col_message));
        messageEntry.messageCode = cursor.getString(cursor.getColumnIndex(table.col_messageCode));
        messageEntry.messageTime = cursor.getString(cursor.getColumnIndex(table.col_messageTime));
        messageEntry.messageIsReward = cursor.getString(cursor.getColumnIndex(table.col_messageIsReward));
        return messageEntry;
    }

    /**
     * 跟关键字参数
     */
    @Override
    protected String[] getQueryKeyList() {
        return new String[]{table.col_messageId,
                table.col_messageType,
                table.col_messageTitle,
                table.col_messageUrl,
                table.col_message,
                table.col_messageCode,
                table.col_messageTime,
                table.col_messageIsReward};
    }

    /**
     * 查询所有消息
     */
    public List<MessageEntry> getAllMessage() {

        // The list comes from findAllList, so it is empty for an empty table and null only when
        // the query gave no cursor.
        return findAllList(table.col_messageId + " DESC ");
    }

    /**
     * Returns true when at least one row was deleted.
     */
    public boolean deleteByMessageId(String messageId) {
        String where = table.col_messageId + " = ?";
        return delete(where, new String[]{messageId});
    }

    //表格名字及列名
    public static final class table {
        public static final String name = "msg";
        public static final String col_messageId = "messageId";
        public static final String col_messageType = "messageType";
        public static final String col_messageTitle = "messageTitle";
        public static final String col_messageUrl = "messageUrl";
        public static final String col_message = "message";
        public static final String col_messageCode = "messageCode";
        public static final String col_messageTime = "messageTime";
        public static final String col_messageIsReward = "messageIsReward";
    }
}
