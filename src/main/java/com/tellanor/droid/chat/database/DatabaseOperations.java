/*
 * Stores and reads a chat app's local SQLite data in three tables: message, friend and attachment.
 * Writes go through ContentValues and reads through raw queries. Messages are ordered locally by
 * local_message_id, which sets the order of every conversation. They are matched to server records
 * by server_message_id, or by the created_date string when no server id is known yet. Each
 * instance wraps one helper: open must run before any other call, and close releases the
 * connection. Query methods copy cursor rows into ChatMessage, MessageReceiver, Friend or Pet
 * objects and close each cursor in a finally block.
 */
package com.tellanor.droid.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.model.chatlist.MessageReceiver;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.model.chatroom.Friend;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.utils.AppLogger;

import java.util.ArrayList;

import static com.tellanor.droid.chat.utils.ChatLogUtils.printLog;

/**
 * Every public method uses the database field directly. Calls made before open() or after close()
 * fail instead of reopening the connection.
 */
public class DatabaseOperations {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Null until open() runs; every method below shares this one handle.
	 */
	private SQLiteDatabase database;
	private SqliteHelper sqliteHelper;
	public DatabaseOperations(Context context) {
		// Only builds the helper; no connection is made until open() is called.
		sqliteHelper = new SqliteHelper(context);
	}
	public void open() {
		// A writable handle is taken so the same field serves both the read queries and the writes
		// below.
		database = sqliteHelper.getWritableDatabase();
	}
	public void close() {
		// Does nothing when open was never called. After closing, the field still holds the closed
		// handle, so open() must run again before any further use.
		if(database != null){
			database.close();
		}
	}
	/**************************************************************************
	 * FUNCTION NAME	: insertMessage
	 * FUNCTION		: insert message in database
	 * PARAMETERS		: String messageId, String message, String messageType, String createdDate, String senderName, int senderId, int isSeen, int receiverId, String source, String time, String date, String localAttachmentPath, String serverAttachmentPath, byte[] thumbnail, int isUpload, int isResend
	 * RETURN TYPE		: void
	 ***************************************************************************/
	public void insertMessage(String messageId, String message, String messageType, String createdDate, String senderName, int senderId, int isSeen, int receiverId, String source, String time, String date, String localAttachmentPath, String serverAttachmentPath, byte[] thumbnail, int isUpload, int isResend) {
		printLog(Log.VERBOSE, TAG, "inside insertMessage()");
		// Columns map one to one onto the parameters. local_message_id is not supplied, so its
		// value comes from the table definition.
		ContentValues cValues = new ContentValues();
		cValues.put("server_message_id", messageId);
		cValues.put("message", message);
		cValues.put("message_type", messageType);
		cValues.put("is_seen", isSeen);
		cValues.put("created_date", createdDate);
		cValues.put("date", date);
		cValues.put("time", time);
		cValues.put("sender_id", senderId);
		cValues.put("sender_name", senderName);
		cValues.put("receiver_id", receiverId);
		cValues.put("source", source);
		cValues.put("local_attachment_path", localAttachmentPath);
		cValues.put("server_attachment_path", serverAttachmentPath);
		cValues.put("thumbnail", thumbnail);
		cValues.put("is_resend", isResend);
		cValues.put("is_upload", isUpload);	
		
		// With CONFLICT_REPLACE, an insert that clashes with a unique or primary key constraint of
		// the table deletes the old row and stores this one instead of failing.
		database.insertWithOnConflict("message", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
		printLog(Log.VERBOSE, TAG, "outside insertMessage()");
	}

	/**************************************************************************
	 * FUNCTION NAME	: insertFriend
	 * FUNCTION		: insert friend in database
	 * PARAMETERS		: int userId, String userName, String imageUrl, int isFriend, int blockedById
	 * RETURN TYPE		: void
	 ***************************************************************************/
	public void insertFriend(int userId, String userName, String imageUrl, int isFriend, int blockedById){
		printLog(Log.VERBOSE, TAG, "inside insertFriend()");
		ContentValues cValues = new ContentValues();

		cValues.put("user_id", userId);
		cValues.put("name", userName);
		cValues.put("image_url", imageUrl);
		cValues.put("is_friend", isFriend);
		cValues.put("blocked_by", blockedById);
		
		// Same replace rule for friends: a clash on the table's unique constraint overwrites the
		// stored name, image, friend flag and blocked_by together.
		database.insertWithOnConflict("friend", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
		printLog(Log.VERBOSE, TAG, "outside insertFriend()");

	}
	
	
	/**
	 * fetches last messageId from database
	 * @return last server message id, or null if there is none
	 */
	public String fetchLastServerMessageId(){
		printLog(Log.VERBOSE, TAG, "inside fetchLastServerMessageId()");
		String messageId = null;
		// The inner query takes the highest local_message_id among rows that have a server id.
		// Rows whose server_message_id is empty or NULL both fail the != '' test, so messages
		// still waiting for a server id are skipped. On an empty table MAX yields NULL, the outer
		// equality matches nothing and null is returned.
		String selectQuery = "SELECT server_message_id FROM message"
				+ " WHERE local_message_id = (SELECT MAX(local_message_id)"
				+ " FROM message where server_message_id"
				+ " !='')";
		printLog(Log.VERBOSE, TAG, selectQuery);
		
		
		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				if(cursorMessages.moveToNext()){
					messageId = cursorMessages.getString(cursorMessages.getColumnIndex("server_message_id"));
					// Returning inside try still runs the finally block, so the cursor is closed;
					// only the "outside" log line is skipped on this path.
					return messageId;
				}
			}finally{
				cursorMessages.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchLastServerMessageId()");
		
		return messageId;
	}

	/**
	 * fetches last messageId from database for particular user
	 * @return last server message id, or null if there is none
	 */
	public String fetchLastServerMessageIdForParticularUser(String petId){
		printLog(Log.VERBOSE, TAG, "inside fetchLastServerMessageIdForParticularUser()");
		String messageId = null;
		// Same query as fetchLastServerMessageId, limited to messages where the given id is sender
		// or receiver. It gives the newest server id of one conversation partner, and both
		// placeholders receive the same value.
		String selectQuery = "SELECT server_message_id FROM message"
				+ " WHERE local_message_id = (SELECT MAX(local_message_id)"
				+ " FROM message where server_message_id"
				+ " !='' and (sender_id = ? or receiver_id = ?))";
		printLog(Log.VERBOSE, TAG, selectQuery);


		Cursor cursorMessages = database.rawQuery(selectQuery, new String[]{String.valueOf(petId), String.valueOf(petId)});
		if(cursorMessages != null){
			try{
				if(cursorMessages.moveToNext()){
					messageId = cursorMessages.getString(cursorMessages.getColumnIndex("server_message_id"));
					return messageId;
				}
			}finally{
				cursorMessages.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchLastServerMessageIdForParticularUser()");

		return messageId;
	}

	
	/**
	 * update chat message id in database
	 * @param createdDate
	 * @param serverMessageId
	 */
	public void updateChatMessageId(String createdDate, String serverMessageId){
		printLog(Log.VERBOSE, TAG, "inside updateChatMessageId()");
		
		// Every row with this exact created_date string receives the server id, which is how a
		// locally created message gets linked to its server record.
		String whereClause = "created_date = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("server_message_id", serverMessageId);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(createdDate)});
		printLog(Log.VERBOSE, TAG, "outside updateChatMessageId()");
	}
	
	/**
	 * update chat resend status in database
	 * @param messageId
	 * @param isResend
	 * @param createdDate
	 */
	public void updateChatResendStatus(String messageId, int isResend, String createdDate){
		printLog(Log.VERBOSE, TAG, "inside updateChatResendStatus()");
		
		// Matches either key, so the row is found whether it is looked up by server id or by its
		// created_date.
		String whereClause = "server_message_id = ?" +
				" OR created_date = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("is_resend", isResend);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(messageId), String.valueOf(createdDate)});
		printLog(Log.VERBOSE, TAG, "outside updateChatResendStatus()");
	}
	
	/**
	 * update chat upload download status in database
	 * @param messageId
	 * @param isUpload
	 * @param createdDate
	 */
	public void updateChatUploadDownloadStatus(String messageId, int isUpload, String createdDate){
		printLog(Log.VERBOSE, TAG, "inside updateChatUploadDownloadStatus()");
		
		// Same two-key match as updateChatResendStatus, but writes is_upload instead.
		String whereClause = "server_message_id = ?" +
				" OR created_date = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("is_upload", isUpload);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(messageId), String.valueOf(createdDate)});
		printLog(Log.VERBOSE, TAG, "outside updateChatUploadDownloadStatus()");
	}
	
	/**
	 * update chat upload resend status in database
	 * @param createdDate
	 * @param isResend
	 */
	public void updateChatUploadResendStatus(String createdDate, int isResend){
		printLog(Log.VERBOSE, TAG, "inside updateChatUploadResendStatus()");

		// Keyed only by created_date, so it works on rows that have no server id yet.
		String whereClause = "created_date = ?";

		ContentValues cValues = new ContentValues();
		cValues.put("is_resend", isResend);

		database.update("message", cValues, whereClause, new String[]{String.valueOf(createdDate)});
		printLog(Log.VERBOSE, TAG, "outside updateChatUploadResendStatus()");
	}
	
	/**
	 * update chat upload status in database
	 * @param createdDate
	 * @param isUpload
	 */
	public void updateChatUploadStatus(String createdDate, int isUpload) {
		printLog(Log.VERBOSE, TAG, "inside updateChatUploadStatus()");

		String whereClause = "created_date = ?";

		ContentValues cValues = new ContentValues();
		cValues.put("is_upload", isUpload);

		database.update("message", cValues, whereClause, new String[]{String.valueOf(createdDate)});
		printLog(Log.VERBOSE, TAG, "outside updateChatUploadStatus()");
	}
	
	/**
	 * fetch list of chat message from database
	 * @param userId
	 * @param receiverId
	 * @param offsetValue 1-based page number, 100 messages per page
	 * @return messages of the page in ascending order, or null if the query failed
	 */
	public ArrayList<ChatMessage> fetchChatMessageList(int userId, int receiverId, int offsetValue){
		printLog(Log.VERBOSE, TAG, "inside fetchChatMessageList()");
		ArrayList<ChatMessage> messageList = new ArrayList<>();
		
		// newest messages first for paging, then the page is re-sorted oldest first
		String selectQuery = "SELECT * FROM (SELECT * FROM (SELECT * FROM message WHERE ((sender_id = " + userId +
				" OR receiver_id = " + userId + ")" +
				" AND (sender_id = " + receiverId +
				" OR receiver_id = " + receiverId + "))" +
				" ORDER BY local_message_id DESC" +
				") LIMIT 100 OFFSET ((" + offsetValue + "-1)*100)" + ") ORDER BY local_message_id ASC";

		printLog(Log.VERBOSE, TAG, selectQuery);
		
		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				while(cursorMessages.moveToNext()){
					ChatMessage chatMessage = new ChatMessage();
					chatMessage.messageId = cursorMessages.getString(cursorMessages.getColumnIndex("server_message_id"));
					chatMessage.message = cursorMessages.getString(cursorMessages.getColumnIndex("message"));
					chatMessage.type = cursorMessages.getString(cursorMessages.getColumnIndex("message_type"));
					chatMessage.messageTime = cursorMessages.getString(cursorMessages.getColumnIndex("time"));
					chatMessage.messageDate = cursorMessages.getString(cursorMessages.getColumnIndex("date"));
					chatMessage.createdDate = cursorMessages.getString(cursorMessages.getColumnIndex("created_date"));
					// tempCreatedDate starts as a copy of the same created_date value.
					chatMessage.tempCreatedDate = cursorMessages.getString(cursorMessages.getColumnIndex("created_date"));
					chatMessage.isSeen = cursorMessages.getString(cursorMessages.getColumnIndex("is_seen"));
					chatMessage.source = cursorMessages.getString(cursorMessages.getColumnIndex("source"));
					chatMessage.receiverId = cursorMessages.getString(cursorMessages.getColumnIndex("receiver_id"));
					chatMessage.senderName = cursorMessages.getString(cursorMessages.getColumnIndex("sender_name"));
					chatMessage.senderId = cursorMessages.getString(cursorMessages.getColumnIndex("sender_id"));
					chatMessage.localAttachmentPath = cursorMessages.getString(cursorMessages.getColumnIndex("local_attachment_path"));
					chatMessage.attachmentUrl = cursorMessages.getString(cursorMessages.getColumnIndex("server_attachment_path"));
					chatMessage.thumbnail = cursorMessages.getBlob(cursorMessages.getColumnIndex("thumbnail"));
					chatMessage.isTyping = 0;
					// The stored date is converted from dd/MM/yyyy to dd MMM yyyy before the day
					// label is built. Any label containing Today or Yesterday is then cut down to
					// just that word, so all messages of those days share one label.
					chatMessage.tag = DateOperations.getDateForChat(chatMessage.createdDate, DateOperations.convertFormat(chatMessage.messageDate, "dd/MM/yyyy", "dd MMM yyyy"));
					assert chatMessage.tag != null;
					if(chatMessage.tag.contains("Today")){
						chatMessage.tag = "Today";
					}else if(chatMessage.tag.contains("Yesterday")){
						chatMessage.tag = "Yesterday";
					}
					chatMessage.isUpload = cursorMessages.getInt(cursorMessages.getColumnIndex("is_upload"));
					chatMessage.isResend = cursorMessages.getInt(cursorMessages.getColumnIndex("is_resend"));
					AppLogger.debug(TAG, false, "Message id => "+chatMessage.messageId);
					messageList.add(chatMessage);
				}
			}finally{
				cursorMessages.close();
			}
		}else{
			// The log line and the null result occur only when rawQuery gives no cursor; a
			// conversation with no messages returns an empty list.
			printLog(Log.VERBOSE, TAG, "outside fetchChatMessageList()");
			messageList = null;
		}
		return messageList;
	}
	
	
	public void updateChatMessageSeenStatus(int senderId, int receiverId, int localMessageId, String source){
		printLog(Log.VERBOSE, TAG, "inside updateChatMessageSeenStatus()");
		
		// Matches messages in either direction between the two ids, up to and including
		// localMessageId, from the given source. Example: localMessageId 42 marks every matching
		// message with a local id up to 42 as seen and leaves later ones unchanged.
		String whereClause = "((sender_id = " + senderId + " OR receiver_id = " + senderId + ")" +
				" AND (sender_id = " + receiverId + " OR receiver_id = " + receiverId + ")" +
				" AND local_message_id <= " + localMessageId + 
				" AND source = ?)";
		
		ContentValues cValues = new ContentValues();
		cValues.put("is_seen", 1);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(source)});
		printLog(Log.VERBOSE, TAG, "outside updateChatMessageSeenStatus()");
	}
	
	public ArrayList<MessageReceiver> fetchChatList(){
		printLog(Log.VERBOSE, TAG, "inside fetchChatList()");
		// Friends with no messages at all are dropped by the inner joins, so only friends with at
		// least one exchanged message appear.
		ArrayList<MessageReceiver> chatList = new ArrayList<>();
		// one row per friend with the latest message exchanged and the count of unseen messages from that friend
		String selectQuery = "SELECT message.time, message.date, message.created_date,message.message, message.message_type,"
				+ "message.is_seen,message.source, message.server_attachment_path, last_message.last_message_id,"
				+ "ifnull(unread_message.unread_count,0)unread_count,friend.* FROM friend"
				+ " inner join (select max(last_message) last_message_id,user_id FROM (SELECT MAX(local_message_id) last_message , receiver_id user_id FROM message"
				+ " GROUP BY receiver_id union SELECT MAX(local_message_id) last_message ,sender_id user_id FROM message"
				+ " GROUP BY sender_id) GROUP BY user_id) last_message on last_message.user_id=friend.user_id"
				+ " INNER JOIN message ON message.local_message_id = last_message.last_message_id"
				+ " left join (SELECT count(local_message_id) unread_count ,sender_id  FROM message where is_seen=0 group by sender_id) unread_message"
				+ " on unread_message.sender_id=friend.user_id where friend.is_friend=1 OR friend.blocked_by=friend.user_id";

		printLog(Log.VERBOSE, TAG, selectQuery);
		
		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				while(cursorMessages.moveToNext()){
					MessageReceiver messageReceiver = new MessageReceiver();
					messageReceiver.setLastMessageTime(cursorMessages.getString(cursorMessages.getColumnIndex("time")));
					messageReceiver.setLastMessageDate(cursorMessages.getString(cursorMessages.getColumnIndex("date")));
					messageReceiver.setLastMessage(cursorMessages.getString(cursorMessages.getColumnIndex("message")));
					messageReceiver.setLastMessageType(cursorMessages.getString(cursorMessages.getColumnIndex("message_type")));
					messageReceiver.setSource(cursorMessages.getString(cursorMessages.getColumnIndex("source")));
					// last_message_id is the local id of that newest message, not its server id.
					messageReceiver.setLastMessageId(cursorMessages.getString(cursorMessages.getColumnIndex("last_message_id")));
					messageReceiver.setFriendId(cursorMessages.getString(cursorMessages.getColumnIndex("user_id")));
					messageReceiver.setFriendName(cursorMessages.getString(cursorMessages.getColumnIndex("name")));
					messageReceiver.setFriendImageUrl(cursorMessages.getString(cursorMessages.getColumnIndex("image_url")));
					messageReceiver.setIsFriend(cursorMessages.getInt(cursorMessages.getColumnIndex("is_friend")));
					messageReceiver.setCreatedDate(cursorMessages.getString(cursorMessages.getColumnIndex("created_date")));
					// unread_count is read as a string; it is "0" when the friend has no unseen
					// messages.
					messageReceiver.setUnreadCount(cursorMessages.getString(cursorMessages.getColumnIndex("unread_count")));
					chatList.add(messageReceiver);
				}
			}finally{
				cursorMessages.close();
			}
		}else{
			printLog(Log.VERBOSE, TAG, "outside fetchChatList()");
			chatList = null;
		}
		return chatList;
	}

	public Pet fetchLastMessageOfUser(Pet pet, Pet matingPet){
		printLog(Log.VERBOSE, TAG, "inside fetchLastMessageOfPet()");
		// Builds one row: the newest message in which pet.petId is sender or receiver. It also
		// carries a scalar count of unseen messages with source 'received' sent from pet to
		// matingPet. If the pet has no messages, MAX gives NULL, nothing matches and pet comes
		// back unchanged.
		String selectQuery = "SELECT message. *, " +
				"(SELECT COUNT(*) from message where receiver_id = " + String.valueOf(matingPet.petId) + " " +
				"AND sender_id = " + String.valueOf(pet.petId) + " and is_seen = 0 AND source ='received')" +
				" unseen_msg_count" +
				" from message where local_message_id" +
				" = (SELECT MAX(local_message_id) from message where (receiver_id"
				+ " = " + pet.petId + " or sender_id = " + pet.petId + "))";

		printLog(Log.VERBOSE, TAG, selectQuery);

		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				// Values are written onto the passed-in pet, and that same object is returned.
				// lastMessageId here holds the local id.
				while(cursorMessages.moveToNext()){
					pet.lastMessageTime = cursorMessages.getString(cursorMessages.getColumnIndex("time"));
					pet.lastMessageDate = cursorMessages.getString(cursorMessages.getColumnIndex("date"));
					pet.lastMessage = cursorMessages.getString(cursorMessages.getColumnIndex("message"));
					pet.lastMessageId = cursorMessages.getString(cursorMessages.getColumnIndex("local_message_id"));
					pet.messageCreatedDate = cursorMessages.getString(cursorMessages.getColumnIndex("created_date"));
					String unreadMsgCount = cursorMessages.getString(cursorMessages.getColumnIndex("unseen_msg_count"));
					ChatLogUtils.printLog(Log.VERBOSE, TAG, "unread msg count => " + unreadMsgCount);
					pet.unreadMessageCount = unreadMsgCount;
					AppLogger.error(TAG, false, "last message time and date => " + pet.lastMessageDate + ":" +  pet.lastMessageTime + " msg created date => " + pet.messageCreatedDate);
				}
			}finally{
				cursorMessages.close();
			}
		}else{
			printLog(Log.VERBOSE, TAG, "outside fetchLastMessageOfPet()");
		}
		return pet;
	}
	
	/**
	 * deletes all messages and friends
	 * parameter	: no parameter
	 * return type	: void
	 */
	public void deleteAllData(){
		printLog(Log.VERBOSE, TAG, "inside deleteAllData()");
		// A null where clause removes every row of message and friend; the attachment table is
		// left as it is.
		database.delete("message", null, null);
		database.delete("friend", null, null);
		printLog(Log.VERBOSE, TAG, "outside deleteAllData()");
	}

	public int fetchUnreadCountOfUser(Pet pet) {
		printLog(Log.VERBOSE, TAG, "inside fetchLastMessageOfPet()");
		// Counts unseen received messages addressed to this pet from any sender, whereas
		// fetchLastMessageOfUser counts only those from one sender.
		String selectQuery = "SELECT COUNT(*) unseen_msg_count" +
				" from message where receiver_id = " + pet.petId +
				" and is_seen = 0 AND source ='received'" ;

		printLog(Log.VERBOSE, TAG, selectQuery);

		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				// COUNT always yields exactly one row, so the final return 0 is reached only when
				// rawQuery gives no cursor. The count is read as text and parsed.
				if(cursorMessages.moveToFirst()){
					int unreadMsgCount = Integer.parseInt(cursorMessages.getString(cursorMessages.getColumnIndex("unseen_msg_count")));
					ChatLogUtils.printLog(Log.VERBOSE, TAG, "Unread count => " + unreadMsgCount);
					return unreadMsgCount;
				}
			}finally{
				cursorMessages.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchLastMessageOfPet()");
		return 0;
	}

	/**
	 * fetches local message id
	 * @param serverMessageId
	 * @return local message id, or 0 if not found
     */
	public int fetchLocalMessageId(String serverMessageId) {
		printLog(Log.VERBOSE, TAG, "inside fetchLocalMessageId()");
		// If several rows share the server id, the first returned row wins. The local id is read
		// as text and parsed to int, and 0 means not found.
		String selectQuery = "SELECT local_message_id FROM message" +
				" WHERE server_message_id = ?";

		printLog(Log.VERBOSE, TAG, selectQuery);

		Cursor cursorMessages = database.rawQuery(selectQuery, new String[]{String.valueOf(serverMessageId)});
		if(cursorMessages != null){
			try{
				if(cursorMessages.moveToNext()){
					String localId = cursorMessages.getString(cursorMessages.getColumnIndex("local_message_id"));
					return Integer.parseInt(localId);
				}
			}finally{
				cursorMessages.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchLocalMessageId()");

		return 0;
	}
	
	public Friend fetchFriendDetails(int userId){
		printLog(Log.VERBOSE, TAG, "inside fetchFriendDetails()");
		Friend friendObj = null;
		// Returns the first matching row as a Friend, or null when no row has this user_id.
		String selectQuery = "SELECT * FROM friend WHERE user_id = " + userId;
		
		printLog(Log.VERBOSE, TAG, selectQuery);
		
		Cursor cursor = database.rawQuery(selectQuery, null);
		if(cursor != null){
			try{
				if(cursor.moveToNext()){
					friendObj = new Friend();
					friendObj.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					friendObj.name = cursor.getString(cursor.getColumnIndex("name"));
					friendObj.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					friendObj.isFriend = cursor.getInt(cursor.getColumnIndex("is_friend"));
					friendObj.blockedById = cursor.getInt(cursor.getColumnIndex("blocked_by"));
					return friendObj;
				}
			}finally{
				cursor.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchFriendDetails()");
		
		return friendObj;
	}

	/**
	 * fetches total unread count
	 */
	public int fetchUnreadCount(){
		printLog(Log.VERBOSE, TAG, "inside fetchUnreadCount()");
		int unreadCount = 0;
		// Counts unseen received messages over all conversations. COUNT gives one row, so the loop
		// reads it once, and 0 is kept only when no cursor comes back.
		String selectQuery = "SELECT COUNT(local_message_id) unread_count" +
				" FROM message WHERE " +
				"is_seen = 0 AND source ='received'";
		printLog(Log.VERBOSE, TAG, selectQuery);

		Cursor cursorMessages = database.rawQuery(selectQuery, null);
		if(cursorMessages != null){
			try{
				while(cursorMessages.moveToNext()){
					unreadCount = cursorMessages.getInt(cursorMessages.getColumnIndex("unread_count"));
				}
			}finally{
				cursorMessages.close();
			}
		}else{
			printLog(Log.VERBOSE, TAG, "outside fetchUnreadCount()");
		}
		return unreadCount;
	}
	
	public void updateFriendStatus(int friendId, int isFriend, int blockedById){
		printLog(Log.VERBOSE, TAG, "inside updateFriendStatus()");
		
		// Updates whichever row has this user_id; nothing is inserted when no such row exists.
		String whereClause = "user_id = " + friendId;
		
		ContentValues cValues = new ContentValues();
		cValues.put("is_friend", isFriend);
		cValues.put("blocked_by", blockedById);
		
		database.update("friend", cValues, whereClause, null);
		printLog(Log.VERBOSE, TAG, "outside updateFriendStatus()");
	}
	
	/**
	 * update local attachment path and thumbnail of a message
	 * @param messageId
	 * @param localPath
	 * @param byteThumbnail
	 */
	public void updateAttachLocalPath(String messageId, String localPath, byte[] byteThumbnail){
		printLog(Log.VERBOSE, TAG, "inside updateAttachLocalPath()");
		
		// Matches by server id, so the message must already have one. The thumbnail blob is
		// replaced together with the path.
		String whereClause = "server_message_id = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("local_attachment_path", localPath);
		cValues.put("thumbnail", byteThumbnail);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(messageId)});
		printLog(Log.VERBOSE, TAG, "outside updateAttachLocalPath()");
	}
	
	/**
	 * update server attachment path
	 * @param serverPath
	 * @param createdTime
	 */
	public void updateAttachMessageServerPath(String serverPath, String createdTime){
		printLog(Log.VERBOSE, TAG, "inside updateAttachMessageServerPath()");
		
		// Keyed by created_date, so it can run before the row has a server id.
		String whereClause = "created_date = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("server_attachment_path", serverPath);
		
		database.update("message", cValues, whereClause, new String[]{String.valueOf(createdTime)});
		printLog(Log.VERBOSE, TAG, "outside updateAttachMessageServerPath()");
		
	}
	
	public void insertAttachmentMessage(String messageId, String localAttachmentPath, String serverAttachmentPath,
                                        byte[] thumbnail, String createdDate){
		printLog(Log.VERBOSE, TAG, "inside insertAttachmentMessage()");
		
		// Writes to the attachment table, separate from message. CONFLICT_REPLACE replaces any row
		// that clashes with that table's unique constraint.
		ContentValues cValues = new ContentValues();
		
		cValues.put("server_message_id", messageId);
		cValues.put("local_attachment_path", localAttachmentPath);
		cValues.put("server_attachment_path", serverAttachmentPath);
		cValues.put("thumbnail", thumbnail);
		cValues.put("created_date", createdDate);
		
		database.insertWithOnConflict("attachment", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
		printLog(Log.VERBOSE, TAG, "outside insertAttachmentMessage()");
	}
	
	/**
	 * updates attachment message id
	 * @param serverPath
	 * @param serverMessageId
	 */
	public void updateAttachmentMessageId(String serverPath, String serverMessageId){
		printLog(Log.VERBOSE, TAG, "inside updateAttachmentMessageId()");

		
		// Finds the attachment row by its server path, so updateAttachmentServerPath must have
		// stored that path first. After this, fetchAttachmentMessageDetails and
		// updateAttachmentLocalPath can find the row by server id.
		String whereClause = "server_attachment_path = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("server_message_id", serverMessageId);
		
		database.update("attachment", cValues, whereClause, new String[]{String.valueOf(serverPath)});
		printLog(Log.VERBOSE, TAG, "outside updateAttachmentMessageId()");
	}
	
	/**
	 * updates local attachment path
	 * @param messageId
	 * @param localAttachmentPath
	 * @param thumbnail
	 */
	public void updateAttachmentLocalPath(String messageId, String localAttachmentPath, byte[] thumbnail){
		printLog(Log.VERBOSE, TAG, "inside updateAttachmentLocalPath()");
		
		// Same as updateAttachLocalPath, but on the attachment table instead of message.
		String whereClause = "server_message_id = ?";
		
		
		ContentValues cValues = new ContentValues();
		cValues.put("local_attachment_path", localAttachmentPath);
		cValues.put("thumbnail", thumbnail);
		
		database.update("attachment", cValues, whereClause, new String[]{String.valueOf(messageId)});
		printLog(Log.VERBOSE, TAG, "outside updateAttachmentLocalPath()");
	}
	
	/**
	 * fetches attachment message details
	 * @param messageId
	 */
	public ChatMessage fetchAttachmentMessageDetails(String messageId){
		printLog(Log.VERBOSE, TAG, "inside fetchAttachmentMessageDetails()");
		ChatMessage chatMessage = null;
		
		// Only the attachment columns and created_date are copied into a fresh ChatMessage; other
		// fields keep their defaults. Null comes back when no row matches.
		String selectQuery = "SELECT * FROM attachment WHERE server_message_id = ?";
		printLog(Log.VERBOSE, TAG, selectQuery);
		
		Cursor cursorAttachment = database.rawQuery(selectQuery, new String[]{String.valueOf(messageId)});
		if(cursorAttachment != null){
			try{
				if(cursorAttachment.moveToNext()){
					chatMessage = new ChatMessage();
					chatMessage.localAttachmentPath = cursorAttachment.getString(cursorAttachment.getColumnIndex("local_attachment_path"));
					chatMessage.attachmentUrl = cursorAttachment.getString(cursorAttachment.getColumnIndex("server_attachment_path"));
					chatMessage.thumbnail = cursorAttachment.getBlob(cursorAttachment.getColumnIndex("thumbnail"));
					chatMessage.createdDate = cursorAttachment.getString(cursorAttachment.getColumnIndex("created_date"));
					return chatMessage;
				}
			}finally{
				cursorAttachment.close();
			}
		}
		printLog(Log.VERBOSE, TAG, "outside fetchAttachmentMessageDetails()");
		
		return chatMessage;
	}
	
	/**
	 * updates server attachment path
	 * @param serverPath
	 * @param createdTime
	 */
	public void updateAttachmentServerPath(String serverPath, String createdTime){
		printLog(Log.VERBOSE, TAG, "inside updateAttachMessageServerPath()");
		
		String whereClause = "created_date = ?";
		
		ContentValues cValues = new ContentValues();
		cValues.put("server_attachment_path", serverPath);
		
		database.update("attachment", cValues, whereClause, new String[]{String.valueOf(createdTime)});
		printLog(Log.VERBOSE, TAG, "outside updateAttachMessageServerPath()");
	}
	
	/**
	 * fetches list of friends blocked by the given user
	 * @param userId
	 * @return blocked friends, or null if the query failed
	 */
	public ArrayList<Friend> fetchBlockedFriendList(String userId){
		printLog(Log.VERBOSE, TAG, "inside fetchBlockedFriendList()");
		ArrayList<Friend> blockedFriendList = new ArrayList<>();
		// Lists rows that are no longer friends and whose blocked_by equals the given user id. An
		// empty list means none were found; null means no cursor came back.
		String selectQuery = "SELECT * FROM friend WHERE "
				+ "is_friend = 0 AND blocked_by=?";
		printLog(Log.VERBOSE, TAG, selectQuery);
		
		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
		if(cursor != null){
			try{
				while(cursor.moveToNext()){
					Friend friendObj = new Friend();
					friendObj.userId = cursor.getString(cursor.getColumnIndex("user_id"));
					friendObj.name = cursor.getString(cursor.getColumnIndex("name"));
					friendObj.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					friendObj.isFriend = cursor.getInt(cursor.getColumnIndex("is_friend"));
					friendObj.blockedById = cursor.getInt(cursor.getColumnIndex("blocked_by"));
					blockedFriendList.add(friendObj);
				}
			}finally{
				cursor.close();
			}
		}else{
			printLog(Log.VERBOSE, TAG, "outside fetchBlockedFriendList()");
			blockedFriendList = null;
		}
		return blockedFriendList;
	}
	
	/**
	 * update upload resend
	 * @param isUpload
	 */
	public void updateUploadResend(int isUpload){
		printLog(Log.VERBOSE, TAG, "inside updateUploadResend()");

		
		// Every message whose is_upload equals the argument is set to is_upload 0 and is_resend 1.
		// Example: updateUploadResend(1) clears the flag on all rows flagged 1 and marks them for
		// resend; rows with other values stay unchanged.
		String whereClause = "is_upload = " + isUpload;

		ContentValues cValues = new ContentValues();
		cValues.put("is_upload", 0);
		cValues.put("is_resend", 1);

		database.update("message", cValues, whereClause, null);
		
		printLog(Log.VERBOSE, TAG, "outside updateUploadResend()");
	}

	/**
	 * check  whether message is already in DB or not
	 */
	public boolean checkIsMessageAlreadyInDBorNot(String messageId){
		printLog(Log.VERBOSE, TAG, "inside checkIsMessageAlreadyInDBorNot()");
		boolean isMsgIdFound = false;
		String Query = "Select * from message" +
				" where " +
				"server_message_id = ?";
		// Uses the row count rather than moving the cursor, so any number of matches above zero
		// gives true. Returns false when none match or no cursor comes back.
		Cursor cursor = database.rawQuery(Query, new String[]{String.valueOf(messageId)});
		if(cursor != null){
			try{
				if (cursor.getCount()>0){
					isMsgIdFound = true;
					return true;
				}
			}finally{
				cursor.close();
			}
		}else{
			printLog(Log.VERBOSE, TAG, "inside checkIsMessageAlreadyInDBorNot()");
			isMsgIdFound = false;
		}

		return isMsgIdFound;
	}
}
