/*
 * Holds one chat message for a list view: sender name and UserType, date, plain text and optional
 * styled text, colour string, the isComMeg and isFile flags, a numeric id, and a ChatLevel. Each
 * ChatLevel constant carries its own label, which toString returns. The two full constructors
 * differ only in that the second also sets MsgColor.
 */
package com.fenrozo;

import android.text.SpannableStringBuilder;

import com.fenrozo.service.xmpp.User;

public class ChatMsgEntity {
	/**
	 * name() and toString() differ. For example, fileAccpet.name() is "fileAccpet" but toString()
	 * is "FileAccpet", so code that matches the text form must compare against toString().
	 */
	public static enum ChatLevel{
		// 发送文件，问询文件
		nomal("Nomal"),
		
		// 发送文件，信息，期望接收端发回文件接收结束
		fileRequest("FileRequest"),
		
		// 发送文件，知会接收端已经接收完成
		fileFinish("FileFinish"),
		
		//发送文件，知会发送端已经确认接收完成
		fileAccpet("FileAccpet"),
		
		//发送端不接收，知会发送段取消上传文件
		fileReject("FileReject"),
		
		//通信中遭遇失败
		error("Error");
		
		private String level;
		private ChatLevel(String str)
		{
			this.level = str;
		}
		
		@Override
		public String toString()
		{
			return level;
		}
		
	}
	private ChatLevel level;
    private String name;
    private User.UserType userType;
    private String date;
    private String text;
    /**
     * Stays null unless a constructor or setRichText supplies it, so getRichText can return null.
     */
    private SpannableStringBuilder richText = null;
    private String MsgColor;
    
    private boolean isFile;
    /**
     * Defaults to true. The no-argument constructor keeps that value, and also leaves isFile
     * false, msgId 0, and level, userType and MsgColor null.
     */
    private boolean isComMeg = true;
    private long msgId = 0;


    public ChatMsgEntity(){
    }
    
    /**
     * Leaves isFile false and MsgColor null; super() here is just Object's constructor.
     */
    public ChatMsgEntity(String name, User.UserType type, String date, String text,SpannableStringBuilder richtext, 
    		boolean isComMsg ,ChatLevel level, long msgid){
        super();
        this.name = name;
        this.date = date;
        this.text = text;
        this.richText = richtext;
        this.isComMeg = isComMsg;
        this.level = level;
        this.msgId = msgid;
        this.userType = type;
    }
    
/**
 * Same as the constructor above, but also stores Color in MsgColor.
 */
public ChatMsgEntity(String name, User.UserType type, String date, String text, SpannableStringBuilder richtext,
        boolean isComMsg ,ChatLevel level, long msgid, String Color){
    super();
    this.name = name;
    this.date = date;
    this.text = text;
    this.richText = richtext;
    this.isComMeg = isComMsg;
    this.level = level;
    this.msgId = msgid;
    this.userType = type;
    this.MsgColor=Color;
    }
    
    public ChatLevel getChatLevel()
    {
    	return level;
    }
    
    public void SetChatLevel(ChatLevel level)
    {
    	this.level = level;
    }
    
    public User.UserType GetUserType()
    {
    	return userType;
    }
    public void SetUserType(User.UserType type)
    {
    	this.userType = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public SpannableStringBuilder getRichText() {
        return richText;
    }
    public void setRichText(SpannableStringBuilder richtext) {
        this.richText = richtext;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public boolean getMsgType() {
        return isComMeg;
    }
    public void setMsgType(boolean isComMsg) {
        this.isComMeg = isComMsg;
    }
    
    /////////////////////////////////////////////////
    // 是否是文件，应该获取更好的表示方法
    /////////////////////////////////////////////////
    public boolean GetIsFile()
    {
    	return this.isFile;
    }
    public void SetIsFile(boolean isFile)
    {
    	this.isFile = isFile;
    }
    public void SetMsgId(long msgId)
    {
    	this.msgId = msgId;
    }
    
    public long GetMsgId()
    {
    	return this.msgId;
    }
    
    public String GetMsgColor(){
    	return this.MsgColor;
    }
    public void SetMsgColor(String Color){
   
    	this.MsgColor=Color;
    }
}
