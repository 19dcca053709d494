/*
 * Stores and queries chat messages in a SQLite table named chatlogs through one static database
 * handle. OpenDB must run first and CreateChatLogsTableIfNeed next, because every other method
 * uses dbDatabase and the table. Rows come from plain strings, ChatLogs objects or XMPP messages.
 * Every read goes through GetChatLogs, which parses createDate with Timestamp.valueOf, so stored
 * dates must be in that format.
 */
package sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrozo.ChatLogs;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;

public class LocalChatLogsOperator {
	private static final String TAG="LocalChatLogsOperator" ;
	static SQLiteDatabase dbDatabase=null;

	public static void OpenDB(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE; the file is created on first use.
		dbDatabase = context.openOrCreateDatabase("ecgviewer.db",0,null );
	}
	public static void CreateChatLogsTableIfNeed()
	{

		// sqlite_master lists the schema objects, so a count of 0 means the table does not exist
		// yet.
		String sql = "select count(*) from sqlite_master where type = 'table' and name = 'chatlogs'";
		Cursor cursor=dbDatabase.rawQuery(sql,null);
		while (cursor.moveToNext()) {
			int rowCount=cursor.getInt(0);
			if(rowCount<=0){
				//no chat logs table, need to create it
				dbDatabase.execSQL("create table chatlogs(id integer primary key autoincrement,owner varchar,sender varchar,receiver varchar,content varchar,createDate varchar)");
			}
		}
		cursor.close();
	}

	/**
	 * add the chatlogs to the sqlite database.
	 * @param  owner--who own the table. sender--who send the information. 
	 * receiver--who receive the information.
	 * content-- what kind of information send.
	 * createDate -- when did it sent.
	 */
	public static void  AddChatLogs(String owner,String sender,String receiver,String content,String createDate)
	{
		String sqlString1="insert into chatlogs(owner,sender,receiver,content,createDate) values(?,?,?,?,?)";
		dbDatabase.execSQL(sqlString1,new Object[]{owner,sender,receiver,content,createDate});
	}

	public static void  AddChatLogs(ChatLogs cl)
	{
		String sqlString1="insert into chatlogs(owner,sender,receiver,content,createDate) values(?,?,?,?,?)";
		// The sender is written into both the owner and the sender columns.
		dbDatabase.execSQL(sqlString1,new Object[]{cl.getSender(),cl.getSender(),cl.getReceiver(),cl.getContent(),String.valueOf(cl.getDate())});
	}

	public static void  AddChatLogs(String owner,ChatLogs cl)
	{
		String sqlString1="insert into chatlogs(owner,sender,receiver,content,createDate) values(?,?,?,?,?)";
		dbDatabase.execSQL(sqlString1,new Object[]{owner,cl.getSender(),cl.getReceiver(),cl.getContent(),String.valueOf(cl.getDate())});
	}

	/**
	 * add it but parser the data firstly.
	 */
	public static final void  AddChatLogs(Message message)
	{
		String strDate =null;
		String chatbody = null;
		if(message.getBody() == null)
			return;

		try {
			// The body is parsed as XML. The root element's time and content attributes become
			// createDate and content when both are present.
			Document document = DocumentHelper.parseText(message.getBody());

			Element rootEle = document.getRootElement(); //getfirst rootelement

			String mstrDate = rootEle.attributeValue("time");
			String mchatbody = rootEle.attributeValue("content");
			if(mchatbody == null || mstrDate == null)
			{
				// If either attribute is missing, the whole body is stored with the current local
				// time.
				chatbody = message.getBody();

				// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form that Timestamp.valueOf
				// reads back.
				strDate = new Timestamp(new Date().getTime()).toString();
			}
			else 
			{
				chatbody = mchatbody ;
				strDate = mstrDate;
				Timestamp.valueOf(strDate); // the history reads createDate back with Timestamp.valueOf
			}
		} catch (DocumentException e) {

			//save the whole message from the message.
			chatbody = message.getBody();

			strDate = new Timestamp(new Date().getTime()).toString();
		} catch (IllegalArgumentException e) {

			//the time is not a timestamp: save the content with the local time.
			strDate = new Timestamp(new Date().getTime()).toString();
		}

		String sqlString="insert into chatlogs(owner,sender,receiver,content,createDate) values(?,?,?,?,?)";
		// The owner and receiver are both taken from the To address, so an incoming message is
		// filed under its recipient.
		Object[] args = new Object[]{User.getXmppIdByJid(message.getTo()),User.getXmppIdByJid(message.getFrom()),User.getXmppIdByJid(message.getTo()),chatbody,strDate};
		if(null != chatbody)
			dbDatabase.execSQL(sqlString,args);
	}


	/**
	 * 获取与userWith之间(以及自己发给自己)的最近10条聊天记录,按时间升序返回
	 */
	public static final List<ChatLogs>  getChatLogs(User userWith) throws Exception
	{
		User owner = IM.getuserMe();

		if(owner == null)
		{
			throw new Exception("no userMe! did't connect to Servcie!");
		}

		// The three pairs match owner to peer, peer to owner, and owner to self. The args below
		// fill them in order: owner, then owner/with, with/owner, owner/owner.
		final String  strCondition = " owner = ?"+
		" and ((sender = ? and receiver = ?) " +
		"or (sender = ? and receiver = ?)" +
		"  or (sender = ? and receiver = ?)) order by createDate desc limit 0,10" ;
		final String ownerAccount = String.valueOf(owner.getAccount());
		final String withAccount = String.valueOf(userWith.getAccount());
		 
		// createDate is varchar, so ordering is by text. The newest 10 rows are fetched in
		// descending order and then reversed, so the oldest comes first.
		List<ChatLogs> result=GetChatLogs(strCondition,new String[]{ownerAccount,ownerAccount,withAccount,withAccount,ownerAccount,ownerAccount,ownerAccount});
		Collections.reverse(result);
		
		return result;
	}

	/**
	 * 获取时间戳为timestamp的那条记录之后(按时间倒序)最多msgCount条双方的聊天记录
	 */
	public static final List<ChatLogs>  getChatLogs(User userWith,String timestamp,int msgCount) throws Exception
	{
		User userMe = IM.getuserMe();

		if(userMe == null)
		{
			throw new Exception("no userMe! did't connect to Servcie!");
		}

		return getEarlierChatLogs(userMe.getAccount(),userWith.getAccount(),timestamp,msgCount);
	}




	public static final List<ChatLogs>  GetChatLogs(String conditionString) 
	{
		return GetChatLogs(conditionString,null);
	}

	/**
	 * conditionString is pasted after WHERE as it is, so it must carry its own ordering and
	 * placeholders that match selectionArgs.
	 */
	private static List<ChatLogs>  GetChatLogs(String conditionString,String[] selectionArgs) 
	{
		ChatLogs clChatLogs;
		Cursor cursor=dbDatabase.rawQuery("select * from chatlogs where "+conditionString,selectionArgs);
		List<ChatLogs> chatlogsArr=new ArrayList<ChatLogs>();

		while (cursor.moveToNext()) {
			clChatLogs= new ChatLogs(); 
			clChatLogs.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
			clChatLogs.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			clChatLogs.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
			clChatLogs.setContent(cursor.getString(cursor.getColumnIndex("content")));
			// A createDate that is not in timestamp format makes Timestamp.valueOf throw
			// IllegalArgumentException out of this method.
			clChatLogs.setCreateDate(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("createDate"))));
			clChatLogs.setMessageId(cursor.getInt(cursor.getColumnIndex("id")));
			
			chatlogsArr.add(clChatLogs);
		}
		cursor.close();

		return chatlogsArr;
	}
	
	//update the context stored in the context logs to the new one.
	public static final boolean updateContext ( String owner,String userWith,String createdate,String contexts)
	{
		// This matches every row of owner where userWith is the sender or the receiver at that
		// exact createDate string, and it returns true without checking how many rows changed.
		String innerSql="update chatlogs set content = ? where owner=? and (sender= ? or receiver=?) and createDate=?";
		 dbDatabase.execSQL(innerSql,new Object[]{contexts,owner,userWith,userWith,createdate});
		return true;
	}
	
	
	//get the stored content of a chat log
	public static final String getFileContext(String owner,String userWith,String createdate)
	{
		String innerSql="select content from chatlogs where owner=? and (sender= ? or receiver=?) and createDate=?;";
		Cursor cursor=dbDatabase.rawQuery(innerSql,new String[]{String.valueOf(owner),String.valueOf(userWith),String.valueOf(userWith),String.valueOf(createdate)});
		String result = null;
		// Only the first matching row is read; with no match the result stays null.
		while (cursor.moveToNext()) {
			result=(cursor.getString(0));
			break;
		}
		cursor.close();
		return result;
	}
	
	//get the message id according to the timestamp 
	public static final long getIdFromTimeStamp(User userMe, User userWith,String timestamp)
	{
		String innerSql="select id from chatlogs where owner=? and (sender= ? or receiver=?) and createDate=?"+";";
		Cursor cursor=dbDatabase.rawQuery(innerSql,new String[]{String.valueOf(userMe.getAccount()),String.valueOf(userWith.getAccount()),String.valueOf(userWith.getAccount()),String.valueOf(timestamp)});
		// 0 is returned when no row matches.
		long result = 0;
		while (cursor.moveToNext()) {
			result = cursor.getLong(0);
			break;
		}
		cursor.close();
		return result;
	}
	
	
	//check whether the message exists in the database
	public static final boolean checkChatLogsExistence( String owner,String userwith,String createDate)
	{
		
		// count(*) always returns one row, so exists is true only when some row matches.
		String innerSql="select count(*) from chatlogs where owner=? and (sender= ? or receiver=?) and createDate=?";
		Cursor cursor=dbDatabase.rawQuery(innerSql,new String[]{String.valueOf(owner),String.valueOf(userwith),String.valueOf(userwith),String.valueOf(createDate)});
		int count;
		boolean exists=false;
		while (cursor.moveToNext()) {
			count=cursor.getInt(0);
			if(count !=0)
			{
				exists=true;
			}

		}
		cursor.close();
		return exists;
	}


	
	
	//按createDate降序,取时间戳为timestamp的记录之后的最多msgCount条记录
	private static List<ChatLogs> getEarlierChatLogs(String ownStr,String withStr,String timestamp,int msgCount) 
	{
		// String.valueOf turns a null account into the text "null" instead of failing.
		String ownerStr = String.valueOf(ownStr);
		String userWithStr = String.valueOf(withStr);
		
		String sql = 
			 " owner = ? and ((sender = ? and receiver = ?) " +
			"or (sender = ? and receiver = ?)  or (sender = ? and receiver = ?))" +
			"  order by createDate desc;";
		
		List<ChatLogs> list = GetChatLogs(sql,new String[]{ownerStr,ownerStr,userWithStr,userWithStr,ownerStr,ownerStr,ownerStr}) ; 
				
		
		List<ChatLogs> resultList = new ArrayList<ChatLogs>();
		boolean flagStartPut = false ;
		// The list is newest first. Rows are collected only after the one whose date text equals
		// timestamp, so a timestamp that is not found gives an empty list.
		for(int i=0 ;i<list.size() ; i ++){
			
			if(flagStartPut){
				
				resultList.add(list.get(i));
				// The size is checked after adding, so a msgCount of 0 or less still returns one
				// row when one follows the anchor.
				if(resultList.size() >= msgCount){
					return resultList;
				}
				
			}
			else{
				if(list.get(i).getDate().toString().equals(timestamp)){
					flagStartPut = true ;
				}				
			}
			
		}
		
		return resultList;
	}
}
