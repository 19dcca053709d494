/*
 * ListView that flattens ECG.ecgTree into indented rows that expand and collapse. mTreeOutlines
 * holds an element for every node. mTreeOutlinesCount holds only the visible rows and is the same
 * list the adapter renders, so changing it and calling notifyDataSetChanged updates the screen.
 * Call initialData first to fill both lists. Clicking a row with children expands or collapses it;
 * clicking any other row goes to the LastLevelItemClickListener callback.
 */
package com.fenrozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Visible rows in display order. The collapse logic relies on descendants sitting directly
	 * after their ancestor with a greater level.
	 */
	private ArrayList<TreeElement> mTreeOutlinesCount = new ArrayList<TreeElement>();
	private ArrayList<TreeElement> mTreeOutlines = new ArrayList<TreeElement>();
	private TreeViewAdapter treeViewAdapter = null;
	static Context mContext = null;
	boolean ishasParent = false;
	boolean ishasChild = false;
	TreeElement element;
	SharedPreferences spPreferences = null;

	public TreeView(Context context, AttributeSet atr) {
		super(context, atr);
		mContext = context;
		// The list is still empty here, so nothing shows until initialData fills it.
		treeViewAdapter = new TreeViewAdapter(context, R.layout.treeview,
				mTreeOutlinesCount);
		setAdapter(treeViewAdapter);
		// Preferences file that maps a node's fullPath to an optional alias shown after its name.
		spPreferences = mContext.getSharedPreferences("HashMap",
				Context.MODE_PRIVATE);
		// A do-nothing default, so a leaf click before setLastLevelItemClickCallBack is called
		// does not hit a null listener.
		itemClickCallBack = new LastLevelItemClickListener() {

			@Override
			public void onLastLevelItemClick(int position,
					TreeViewAdapter treeViewAdapter, ECGTreeNode node) {

			}
		};
		this.setOnItemClickListener(this);
	}

	public interface LastLevelItemClickListener {
		void onLastLevelItemClick(int position,
				TreeViewAdapter treeViewAdapter, ECGTreeNode node); 
	}

	LastLevelItemClickListener itemClickCallBack;

	public void setLastLevelItemClickCallBack(
			LastLevelItemClickListener itemClickCallBack) {
		this.itemClickCallBack = itemClickCallBack;
	}

	/**
	 * Linear scan over all elements that returns the first one whose id matches, or null if none
	 * does.
	 */
	private TreeElement GetParentElementById(String id) {
		TreeElement tParentElement = null;
		for (int i = 0; i < mTreeOutlines.size(); i++) {
			if (id.equals(mTreeOutlines.get(i).getId())) {
				tParentElement = mTreeOutlines.get(i);
				break;
			}
		}
		return tParentElement;
	}

	/**
	 * Rebuilds both lists from ECG.ecgTree: the root at level 0, then every descendant. As a
	 * result the whole tree starts out visible.
	 */
	public void initialData() {
		mTreeOutlinesCount.clear();
		mTreeOutlines.clear();
		element = new TreeElement(ECG.ecgTree.fullPath,
				ECG.ecgTree.getFormatName(), false, true, "", 0, true,
				true, TreeElement.EnumDate.month, 0, "");
		mTreeOutlines.add(element);// 所有的节点添加到mTreeOutline,供节点展开使用.
		mTreeOutlinesCount.add(element);
		GetChildNode(ECG.ecgTree, 1);
		// 指定数据源

		treeViewAdapter = new TreeViewAdapter(mContext, R.layout.treeview,
				mTreeOutlinesCount);
		setAdapter(treeViewAdapter);
		treeViewAdapter.notifyDataSetChanged();

	}

	/**
	 * Walks the tree depth first in pre-order, adding each child before its own subtree, so a
	 * node's descendants follow it directly. A node has children only if its children list is
	 * non-empty. If an alias is stored under its fullPath it is appended in parentheses, e.g. name
	 * "A" with alias "b" becomes "A(b)".
	 */
	public void GetChildNode(ECGTreeNode tFatherTreeNode, int TreeLevel) {
		for (int i = 0; i < tFatherTreeNode.children.size(); i++) {
			ishasChild = tFatherTreeNode.children.get(i).children.size() == 0 ? false
					: true;
			String displayName = spPreferences.getString(
					tFatherTreeNode.children.get(i).fullPath, "");
			if (!displayName.equals(""))
				displayName = "(" + displayName + ")";
			element = new TreeElement(tFatherTreeNode.children.get(i).fullPath,
					tFatherTreeNode.children.get(i).getFormatName()
							+ displayName, true, ishasChild,
					tFatherTreeNode.fullPath, TreeLevel, ishasChild,
					tFatherTreeNode.children.get(i));
			mTreeOutlines.add(element);// 所有的节点添加到mTreeOutline,供节点展开使用.
			mTreeOutlinesCount.add(element);
			GetChildNode(tFatherTreeNode.children.get(i), TreeLevel + 1);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> argv0, View view, int position,
			long arg3) {

		if (mTreeOutlinesCount.get(position).isMhasChild()) {
			// 如果是可以展开的字节的
			if (mTreeOutlinesCount.get(position).isExpanded()) {
				// 如果是启动状态的，那么
				// 将其置为闭合状态
				mTreeOutlinesCount.get(position).setExpanded(false);
				// Removes the run of rows right after the clicked one that have a deeper level,
				// and stops at the first row of equal or lower level. E.g. clicked level 1 at
				// position 2, rows 3 and 4 at levels 2 and 3, row 5 at level 1: rows 3 and 4 are
				// removed.
				TreeElement pdfOutlineElement = mTreeOutlinesCount
						.get(position);

				// temp 存储需要删除的item，用以跟新adapter
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				// 删除子节点
				for (int i = position + 1; i < mTreeOutlinesCount.size()
						&& pdfOutlineElement.getLevel() < mTreeOutlinesCount
								.get(i).getLevel(); i++) {

					temp.add(mTreeOutlinesCount.get(i));
				}
				mTreeOutlinesCount.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();

			} else {
				// 如果节点处于闭合状态，那么显示节点
				mTreeOutlinesCount.get(position).setExpanded(true);
				// Only direct children (elements whose parent equals the clicked id) are
				// reinserted, in their order in mTreeOutlines. Each gets level+1 and is marked
				// collapsed, so grandchildren stay hidden. E.g. clicking position 2 with two
				// children inserts them at 3 and 4.
				int level = mTreeOutlinesCount.get(position).getLevel();
				int nextLevel = level + 1;
				int i = 1;
				for (TreeElement pdfOutlineElement : mTreeOutlines) {
					// 显示的条件：匹配父节点，从mTreeOutline中取出父节点下的个子节点
					if (pdfOutlineElement.getParent().equals(
							mTreeOutlinesCount.get(position).getId())) {
						// 设置层级
						pdfOutlineElement.setLevel(nextLevel);
						// 子节点全部设置为闭合
						pdfOutlineElement.setExpanded(false);
						// 插入子节点
						mTreeOutlinesCount.add(position + i, pdfOutlineElement);
						i++;
					}
				}
				treeViewAdapter.notifyDataSetChanged();
			}
		} else {
			// Leaf rows pass the clicked element's tree node to the callback and then refresh the
			// list.
			itemClickCallBack.onLastLevelItemClick(position, treeViewAdapter,
					mTreeOutlinesCount.get(position).GetTreeNode());
			treeViewAdapter.notifyDataSetChanged();
		}

	}

	// 适配器
	public class TreeViewAdapter extends ArrayAdapter {
		/**
		 * mfilelist is the TreeView's own visible-row list, not a copy, so changes to that list
		 * show up after notifyDataSetChanged.
		 */
		private LayoutInflater mInflater;
		private Bitmap mIconCollapse;
		private Bitmap mIconExpand;
		private List<TreeElement> mfilelist;

		public TreeViewAdapter(Context context, int textViewResourceId,
				ArrayList<TreeElement> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mfilelist = objects;
			mIconCollapse = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.outline_list_collapse);
			mIconExpand = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.outline_list_expand);
		}

		@Override
		public int getCount() {
			return mfilelist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position boxed as an Integer, not the TreeElement.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated on every call and convertView is ignored, so no state such as
			// INVISIBLE carries over from a recycled row.
			convertView = mInflater.inflate(R.layout.treeview, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);

			// 根据level来设置图标的缩进
			int level = mfilelist.get(position).getLevel();

			// Indents by 25 pixels per level plus one, e.g. level 0 gets 25 and level 2 gets 75.
			holder.icon.setPadding((level + 1) * 25, holder.icon.getPaddingTop(), 0,
					holder.icon.getPaddingBottom());

			holder.text.setText(mfilelist.get(position).getOutlineTitle());
			if (mfilelist.get(position).isMhasChild()
					&& !mfilelist.get(position).isExpanded()) {
				// 分支节点
				holder.icon.setImageBitmap(mIconCollapse);

			} else if (mfilelist.get(position).isMhasChild()
					&& mfilelist.get(position).isExpanded()) {
				holder.icon.setImageBitmap(mIconExpand);
			}

			else if (!mfilelist.get(position).isMhasChild()) {
				// 叶节点 
				holder.icon.setImageBitmap(mIconCollapse);
				// The leaf icon is hidden but still takes up space, so leaf text lines up with
				// branch text at the same level.
				holder.icon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		protected class ViewHolder {
			ImageView icon;
			TextView text;
		}
	}
}
