/*
 * Displays a list of file dates as a four-level tree (year, month, day, time) in a ListView, with
 * expand/collapse on click and a check box on each row. initialData builds every node into
 * mTreeOutlines, the full list, and also into mTreeOutlinesCount, the flattened list of visible
 * rows that the adapter reads by position. Collapsing removes a node's following deeper rows from
 * the visible list. Expanding re-inserts the node's direct children, found by parent id in the
 * full list. Leaf clicks toggle selection and pass the row's file index to the registered
 * LastLevelItemClickListener2.
 */
package com.fenrozo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlueTreeView extends ListView implements AdapterView.OnItemClickListener
{
	/**
	 * Holds the list most recently passed to initialData. It is the caller's list object itself,
	 * and it is static, so every instance of this view shares it.
	 */
	public static ArrayList<FileDate> m_fileDate = new ArrayList<FileDate>();
	/**
	 * Every node ever built, in creation order. Collapsing never removes anything from it, which
	 * is why expanding can find a node's children here.
	 */
	private ArrayList<TreeElement> mTreeOutlines = new ArrayList<TreeElement>();
	/**
	 * Reassigned to the full node list each time a row is bound in getView.
	 */
	public static List<TreeElement> m_treElements = new ArrayList<TreeElement>();
	/**
	 * Static and replaced by each initialData call. Check box listeners and onItemClick notify
	 * through this field, so they always refresh the newest adapter.
	 */
	public static TreeViewAdapter treeViewAdapter = null;
	static Context mContext = null;
	FileDate fileDate;
	public BlueTreeView(Context context, AttributeSet atr)
	{
		super(context, atr);
		mContext = context;
		// mTreeOutlinesCount is declared further down, but field initializers run before the
		// constructor body, so the adapter receives the same empty list object that initialData
		// later fills.
		treeViewAdapter = new TreeViewAdapter(mContext,R.layout.bluetreeview, mTreeOutlinesCount);
		this.setAdapter(treeViewAdapter);
		// A do-nothing listener, so a leaf click has a target before
		// setLastLevelItemClickCallBack2 is called.
		itemClickCallBack = new LastLevelItemClickListener2() {
			@Override
			public void onLastLevelItemClick2(int position, TreeViewAdapter adapter, int FileIndex) {
			}
		};
		setOnItemClickListener(this);
	}
		/**
		 * Binds each visible row directly from the list given to the constructor, so a position
		 * equals an index into mTreeOutlinesCount.
		 */
		public class TreeViewAdapter extends ArrayAdapter {
			private Bitmap mIconCollapse;
			private Bitmap mIconExpand;
			private LayoutInflater mInflater;
			private List<TreeElement> mfilelist;
			public TreeViewAdapter(Context context, int textViewResourceId,ArrayList<TreeElement> objects) {
				super(context, textViewResourceId, objects);
				mInflater = LayoutInflater.from(context);
				mfilelist = objects;
				mIconCollapse = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.outline_list_collapse);
				mIconExpand = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.outline_list_expand);
			}
			@Override
			public int getCount() {
				return mfilelist.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the element.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				// A fresh row is inflated on every call, so convertView is never reused.
				convertView = mInflater.inflate(R.layout.bluetreeview, null);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(R.id.bluetext);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.blueicon);
				viewHolder.cBox = (CheckBox) convertView.findViewById(R.id.isSelect);
				convertView.setTag(viewHolder);
				int level = mfilelist.get(position).getLevel();
				// The indent grows with depth: level 2 gives (2 + 1) * 25 = 75 px of left padding.
				viewHolder.icon.setPadding((level + 1) * 25,viewHolder.icon.getPaddingTop(),0,viewHolder.icon.getPaddingBottom());
				viewHolder.text.setText(mfilelist.get(position).getOutlineTitle());
				// The checked state is set before the listener is attached, so binding a row does
				// not trigger the toggle logic below.
				viewHolder.cBox.setChecked(mfilelist.get(position).GetSelect());
				// Parents show the collapse or expand icon according to their state. Leaves hide
				// the icon but keep its padding, so the check box stays indented.
				if (mfilelist.get(position).isMhasChild() && !mfilelist.get(position).isExpanded()) {
					viewHolder.icon.setImageBitmap(mIconCollapse);
				} else if (mfilelist.get(position).isMhasChild()&& mfilelist.get(position).isExpanded()) {
					viewHolder.icon.setImageBitmap(mIconExpand);
				} else	if (!mfilelist.get(position).isMhasChild()) {
							viewHolder.icon.setImageBitmap(mIconCollapse);
							viewHolder.icon.setVisibility(View.INVISIBLE);
							viewHolder.cBox.setVisibility(View.VISIBLE);
				}
				viewHolder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {							
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// For a level 0–2 row that is expanded, a check toggles its selection and
						// sets the same value on every following row deeper than it, which is its
						// visible subtree.
						if(mTreeOutlinesCount.get(position).getLevel() <3 && mTreeOutlinesCount.get(position).isExpanded() && mTreeOutlinesCount.get(position).GetSelect() == true){
							buttonView.setChecked(false);
							mTreeOutlinesCount.get(position).SetSelect(false);
							TreeElement pdfOutlineElement = mTreeOutlinesCount.get(position);
							// The loop stops at the first row that is not deeper. For a year at
							// level 0, it runs through its months, days and times and ends at the
							// next level-0 year.
							for (int i = position + 1; i < mTreeOutlinesCount.size()
									&& pdfOutlineElement.getLevel() < mTreeOutlinesCount
											.get(i).getLevel(); i++) {
								mTreeOutlinesCount.get(i).SetSelect(false);
							}
							treeViewAdapter.notifyDataSetChanged();
						}else if(mTreeOutlinesCount.get(position).getLevel()<3 && mTreeOutlinesCount.get(position).isExpanded() && mTreeOutlinesCount.get(position).GetSelect() == false){
							buttonView.setChecked(true);
							mTreeOutlinesCount.get(position).SetSelect(true);
							TreeElement pdfOutlineElement = mTreeOutlinesCount.get(position);
							for (int i = position + 1; i < mTreeOutlinesCount.size()
									&& pdfOutlineElement.getLevel() < mTreeOutlinesCount
									.get(i).getLevel(); i++) {
								mTreeOutlinesCount.get(i).SetSelect(true);
							}
							treeViewAdapter.notifyDataSetChanged();
						}
						// Time leaves (level 3) toggle only their own selection, with no notify.
						if(mTreeOutlinesCount.get(position).getLevel() == 3){
							if(mTreeOutlinesCount.get(position).GetSelect()==true){
								mTreeOutlinesCount.get(position).SetSelect(false);
							}
							else{
								mTreeOutlinesCount.get(position).SetSelect(true);
							}
						}
					}				
				});			
				m_treElements = mTreeOutlines;
				return convertView;
			}
			protected class ViewHolder {
				CheckBox cBox;
				ImageView icon;
				TextView text;
			}
	}

	/**
	 * Reports clicks on rows that have no children. FileIndex is taken from the clicked element's
	 * GetFileIndex.
	 */
	public interface LastLevelItemClickListener2 {
		/**
		 * Called when an item of the last level is clicked.
		 * 
		 * @param position
		 * @param adapter
		 * @param FileIndex
		 *            Index of the file the item belongs to.
		 */
		public abstract void onLastLevelItemClick2(int position,
				TreeViewAdapter adapter,int FileIndex);
	}

	// The current list
	private ArrayList<TreeElement> mTreeOutlinesCount = new ArrayList<TreeElement>();
	// The callback to register the click on a last level item.
	LastLevelItemClickListener2 itemClickCallBack;

	/**
	 * Set a call back for click on a last level item.
	 * 
	 * @param lastLevelItemClickCallBack
	 */
	public void setLastLevelItemClickCallBack2(
			LastLevelItemClickListener2 lastLevelItemClickCallBack) {
		this.itemClickCallBack = lastLevelItemClickCallBack;
	}
	/**
	 * Linear search of the full list by id. Returns null when no node has that id.
	 */
	private TreeElement GetParentElementById(String ParentId){
		TreeElement pdfOutlineParentElement = null;
		for(int i = 0; i < mTreeOutlines.size(); i++){
			if(ParentId.equals(mTreeOutlines.get(i).getId())){
				pdfOutlineParentElement = mTreeOutlines.get(i);
				return pdfOutlineParentElement;
			}
		}
		return pdfOutlineParentElement;
	}
	public ArrayList<FileDate> m_needDeleteList = new ArrayList<FileDate>();
	String [] strDayTime = null;
	boolean yExist = false,mExist = false,dExist = false;
	// Builds the year / month / day / time tree from the file dates
	public void initialData(
			ArrayList<FileDate> strTree) {
		// Both lists are emptied first, so repeated calls rebuild the tree rather than append to
		// it.
		mTreeOutlinesCount.clear();
		mTreeOutlines.clear();	
		yExist = false;
		TreeElement pdfYear = null,pdfMonth = null,pdfDay = null;
		
		m_fileDate = strTree;
		for (int i = 0; i < m_fileDate.size(); i++) {
			yExist = false;
			for(int j = 0; j < mTreeOutlines.size(); j++){
				// Reuses an existing year node whose title equals this date's year.
				if(TreeElement.EnumDate.year == mTreeOutlines.get(j).GetDateType() && m_fileDate.get(i).year.equals(mTreeOutlines.get(j).getOutlineTitle())){
					yExist = true;
					pdfYear = mTreeOutlines.get(j);
					break;
				}
			}			
			if(yExist == false){
				// A node's id is the full list's size before the node is added, so ids are unique.
				// Two files sharing year, month and day get ids "0", "1", "2" and "3", then the
				// second file adds only "4".
				pdfYear = new TreeElement(Integer.toString(mTreeOutlines.size()),m_fileDate.get(i).year,
						false,true,"00",0,true, true,TreeElement.EnumDate.year,i,"");
				mTreeOutlinesCount.add(pdfYear);
				mTreeOutlines.add(pdfYear);
			}	
			mExist = false;
			for(int j = 0; j < mTreeOutlines.size(); j++){
				// A month matches only when its parent is the current year, so equal month titles
				// under different years stay separate nodes.
				if(TreeElement.EnumDate.month == mTreeOutlines.get(j).GetDateType() && pdfYear.getId().equals(mTreeOutlines.get(j).getParent()) && m_fileDate.get(i).month.equals(mTreeOutlines.get(j).getOutlineTitle())){
					mExist = true;
					pdfMonth = mTreeOutlines.get(j);
					break;
				}				
			}
			if(mExist == false){
				pdfMonth = new TreeElement(Integer.toString(mTreeOutlines.size()),m_fileDate.get(i).month,
				true,true,pdfYear.getId(),1,true,true,TreeElement.EnumDate.month,i,"");
				mTreeOutlines.add(pdfMonth);
				mTreeOutlinesCount.add(pdfMonth);
			}	
			dExist = false;
			for(int j = 0; j < mTreeOutlines.size(); j++){
				// A day matches only if its parent is the current month and that month's parent is
				// the current year.
				if(TreeElement.EnumDate.day == mTreeOutlines.get(j).GetDateType() && pdfMonth.getId().equals(mTreeOutlines.get(j).getParent()) && pdfYear.getId().equals(GetParentElementById(mTreeOutlines.get(j).getParent()).getParent()) && m_fileDate.get(i).day.equals(mTreeOutlines.get(j).getOutlineTitle())){
					dExist = true;
					pdfDay = mTreeOutlines.get(j);
					break;
				}				
			}
			if(dExist == false){
				pdfDay = new TreeElement(Integer.toString(mTreeOutlines.size()),m_fileDate.get(i).day,
				true,true,pdfMonth.getId(),2,true,true,TreeElement.EnumDate.day,i,"");
				mTreeOutlines.add(pdfDay);
				mTreeOutlinesCount.add(pdfDay);
			}				
			// Every FileDate adds a new time leaf, even when its time text repeats. Its last
			// argument joins day, time, year and month.
			TreeElement pdfTreetemp = new TreeElement(Integer.toString(mTreeOutlines.size()),m_fileDate.get(i).time,
					true,false,pdfDay.getId(),3,true, true,TreeElement.EnumDate.time,i,
					m_fileDate.get(i).day+ m_fileDate.get(i).time + "_" + m_fileDate.get(i).year + "-" + m_fileDate.get(i).month);
			mTreeOutlines.add(pdfTreetemp);
			mTreeOutlinesCount.add(pdfTreetemp);		
		}
		// New nodes go into both lists, so after a rebuild every node is visible.
		treeViewAdapter = new TreeViewAdapter(mContext,
				R.layout.treeview, mTreeOutlinesCount);
		this.setAdapter(treeViewAdapter);
		treeViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3) {
		// Only rows that have children can expand or collapse. Other rows fall through to the leaf
		// branch.
		if (mTreeOutlinesCount.get(position).isMhasChild()) {
			if(mTreeOutlinesCount.get(position).isExpanded()){
				mTreeOutlinesCount.get(position).setExpanded(false);
				TreeElement pdfOutlineElement1;
				pdfOutlineElement1 = mTreeOutlinesCount.get(position);
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();			
				// Collects the contiguous deeper rows after the node, which are all its visible
				// descendants at any depth, and removes them in one call.
				for (int i = position + 1; i < mTreeOutlinesCount.size()
					&& pdfOutlineElement1.getLevel() < mTreeOutlinesCount
							.get(i).getLevel(); i++) {
				     	temp.add(mTreeOutlinesCount.get(i));				
				}
				mTreeOutlinesCount.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();
			}else{
				mTreeOutlinesCount.get(position).setExpanded(true);
				mTreeOutlinesCount.get(position).SetSelect(true);
				int level = mTreeOutlinesCount.get(position).getLevel() ;
				// Expanding scans the full list for direct children only. Each child is reset to
				// collapsed and selected, and its level is set to the parent's level plus one.
				Iterator<TreeElement> it = mTreeOutlines.iterator();
				int s = 0;
				level = level + 1;
				while (it.hasNext()) {
					TreeElement pdfOutlineElement1 = it.next();
				     	if (pdfOutlineElement1.getParent().equals(
								mTreeOutlinesCount.get(position).getId())) {
				     		pdfOutlineElement1.SetSelect(true);		     		
						pdfOutlineElement1.setLevel(level);
						pdfOutlineElement1.setExpanded(false);
						// s counts the children inserted so far, so the children appear right
						// after the parent in the order they were built.
						mTreeOutlinesCount.add(position + s + 1,
								pdfOutlineElement1);
						s++;					
				     	}					
				}
				treeViewAdapter.notifyDataSetChanged();
		}
		} else {
			// Leaf click: toggles selection, then reports the click with the element's file index.
			if(mTreeOutlinesCount.get(position).GetSelect()==true)
				mTreeOutlinesCount.get(position).SetSelect(false);
			else
				mTreeOutlinesCount.get(position).SetSelect(true);
			int FileIndex = mTreeOutlinesCount.get(position).GetFileIndex();
			itemClickCallBack.onLastLevelItemClick2(position,
					treeViewAdapter,FileIndex);
			treeViewAdapter.notifyDataSetChanged();
		}
	}
}
