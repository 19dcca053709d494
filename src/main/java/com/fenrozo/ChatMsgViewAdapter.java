/*
 * Turns a list of ChatMsgEntity into chat rows. Entities whose getMsgType is true use the
 * right-hand layout and the rest use the left-hand one. Child views are cached in a ViewHolder
 * stored as the row's tag. getItemViewType and getViewTypeCount report these two kinds, so the
 * ListView only passes back a recycled row built from the matching layout. getView sets the text
 * colour in stages: first from the rich-text suffix, then from the chat level, then from the
 * message colour string, and each later stage wins.
 */
package com.FenroZo;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.User;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {    
  
    /**
     * These are the values getItemViewType returns, and they must stay within
     * 0..getViewTypeCount()-1.
     */
    public interface IMsgViewType    
    {    
        int IMVT_COM_MSG = 0;    
        int IMVT_TO_MSG = 1;    
    }    
  
    private List<ChatMsgEntity> coll;// 消息对象数组    
  
    private LayoutInflater mInflater;    
  
    /**
     * The caller's list is stored by reference, so changes to it appear in the rows when they are
     * next bound.
     */
    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
    	System.out.println("------ChatMsgViewAdapter");
        this.coll = coll;    
        mInflater = LayoutInflater.from(context);    
    }    
  
    public int getCount() {    
        return coll.size();    
    }    
  
    public Object getItem(int position) {    
        return coll.get(position);    
    }    
  
    public long getItemId(int position) {    
        return position;    
    }    
  
    /**
     * A true getMsgType gives 0 and a false one gives 1, which matches the right and left layout
     * choice in getView.
     */
    public int getItemViewType(int position) {    
        ChatMsgEntity entity = coll.get(position);    
        return entity.getMsgType()?IMsgViewType.IMVT_COM_MSG:IMsgViewType.IMVT_TO_MSG ;    
    }    
        
    public int getViewTypeCount() {    
        return 2;    
    }    
    
    public View getView(int position, View convertView, ViewGroup parent) {    
        ChatMsgEntity entity = coll.get(position);    
        boolean isComMsg = entity.getMsgType();    
        ViewHolder viewHolder;    
        // A new row is inflated only when nothing was recycled, and the background set here is
        // replaced again further down on every bind.
        if (convertView == null) {  
            System.out.println("--->isComMsg = " + isComMsg);
            if(isComMsg){
            	convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,null);
            }
            else{
            	convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,null);
            }
           
            viewHolder = new ViewHolder();    
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);    
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);    
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.tvImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.isComMsg = isComMsg;  
            
            if(isComMsg)
            {
            	viewHolder.tvContent.setBackgroundResource(R.drawable.white_to_bg);
            }
            else
            {
            	viewHolder.tvContent.setBackgroundResource(R.drawable.white_chatfrom_bg_normal);
            }
            convertView.setTag(viewHolder);    
        } else {    
            // A reused row already has the layout for this side, because recycling is kept
            // separate per view type.
            viewHolder = (ViewHolder) convertView.getTag();
        }    
    
        // The send time is shown at positions 0, 10, 20 and so on. Position 23 gives 23%10 = 3, so
        // it is hidden. INVISIBLE keeps the space the view takes up.
        if (position%10 == 0) {
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);    
        } else {    
            viewHolder.tvSendTime.setVisibility(View.INVISIBLE);    
        }    
        viewHolder.tvSendTime.setText(entity.getDate());    
        viewHolder.tvUserName.setText(entity.getName());    
        int fontColor = Color.BLACK;
        // For plain text, the colour and background are reset each time because a recycled row may
        // still carry rich-text colours.
        if(entity.getRichText()==null)
        {
        	viewHolder.tvContent.setText(entity.getText());    
        	viewHolder.tvContent.setTextColor(fontColor);
        	viewHolder.tvContent.setBackgroundResource(isComMsg ? R.drawable.white_to_bg : R.drawable.white_chatfrom_bg_normal);
        }
        else
        {
            // The character returned for the rich text's string form selects the colours below.
            char tmpChar = Global.GetLastCharFromString(entity.getRichText().toString());
            System.out.println("--->entity.getRichText().toString = " + entity.getRichText().toString());
            int bkResourceId = R.drawable.white_from_bg;
            // On right-hand rows the suffix changes only the font colour and the background is
            // always white_to_bg. For example, 'R' gives cyan text.
            if(isComMsg)
            {
            	System.out.println("--->isComMsg if");
                switch(tmpChar)
                {
                case 'R':
                	fontColor = Color.CYAN;
                	break;
                case 'G':
                	fontColor = Color.GREEN;
                	break;
                case 'B':
                	fontColor = Color.WHITE;
                	break;
                case 'W':
                	fontColor = Color.BLACK;
                	break;
                case 'Y':
                	fontColor = Color.BLUE;
                	break;
                default:
                	break;
                }
            	bkResourceId = R.drawable.white_to_bg;
            }
            else
            {
            	// On left-hand rows the suffix picks both the background and the font. An unknown
            	// character keeps black text on white_from_bg.
            	bkResourceId = R.drawable.white_from_bg;
            	switch(tmpChar)
                {
                case 'R':
                	bkResourceId = R.drawable.red_from_bg;
                	fontColor = Color.CYAN;
                	break;
                case 'G':
                	fontColor = 0xffff00ff;
                	bkResourceId = R.drawable.white_from_bg;
                	break;
                case 'B':
                	fontColor = Color.WHITE;
                	bkResourceId = R.drawable.black_from_bg;
                	break;
                case 'W':
                	fontColor = Color.BLACK;
                	bkResourceId = R.drawable.white_from_bg;
                	break;
                case 'Y':
                	fontColor = Color.BLUE;
                	bkResourceId = R.drawable.yellow_from_bg;
                	break;
                default:
                	break;
                }
            }            	
            viewHolder.tvContent.setText(entity.getRichText()); 
            // LinkMovementMethod makes link spans in the rich text clickable.
            viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());    
            viewHolder.tvContent.setTextColor(fontColor);
            viewHolder.tvContent.setBackgroundResource(bkResourceId);
        }    
        // The chat level overrides the earlier colour: a reject is red, a finish is green and a
        // request is blue. Any other level keeps the previous colour.
        if(entity.getChatLevel()==ChatMsgEntity.ChatLevel.fileReject)
    	{
        	System.out.println("--->RED");
        	viewHolder.tvContent.setTextColor(Color.RED);
    	}
        else if(entity.getChatLevel()==ChatMsgEntity.ChatLevel.fileFinish)
        {
        	System.out.println("--->GREEN");
        	viewHolder.tvContent.setTextColor(Color.GREEN);
        }
        else if(entity.getChatLevel() == ChatMsgEntity.ChatLevel.fileRequest)
        {
        	System.out.println("--->BLUE");
        	viewHolder.tvContent.setTextColor(Color.BLUE);
        }

        // The message colour is applied last, so it wins over the chat level. Calling equals on
        // the literal means a null GetMsgColor just fails the test.
        if("g".equals(entity.GetMsgColor()))
        {
        	viewHolder.tvContent.setTextColor(Color.GREEN);
        }
        else if("b".equals(entity.GetMsgColor()))
        {
        	viewHolder.tvContent.setTextColor(Color.BLUE);
        }
        // The avatar depends on the user type. Any other type, including null, gets the default
        // head.
        if(entity.GetUserType()==User.UserType.SERVICES)
        {
        	viewHolder.tvImage.setBackgroundResource(R.drawable.services);
        }
        else if(entity.GetUserType()==User.UserType.DOCTOR)
        {
        	viewHolder.tvImage.setBackgroundResource(R.drawable.doctor);
        }
        else
        {
        	viewHolder.tvImage.setBackgroundResource(R.drawable.age_f20_blue);
        }
        return convertView;    
    }    
  
    /**
     * Holds the row's child views so that findViewById runs only once for each inflated row.
     */
    static class ViewHolder {    
        public TextView tvSendTime;    
        public TextView tvUserName;    
        public TextView tvContent;
        public ImageView tvImage;
        public boolean isComMsg = true;    
    }    
}
