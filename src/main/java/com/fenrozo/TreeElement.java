/*
 * One row of a flattened tree list, keeping its parent link, depth, expanded state and selection.
 * The first constructor builds rows backed by an ECGTreeNode and leaves the date-related fields at
 * their defaults. The second builds rows with no tree node but with a date granularity, a file
 * index and a full date string. Only level, expanded and select can change after construction.
 */
package com.fenrozo;

/**
 * 树形列表的一行：ECG文件树(TreeView)与蓝牙文件列表(BlueTreeView)共用
 */
public class TreeElement {
	public static enum EnumDate {
		year, month, day, time
	}

	private String id;
	private String outlineTitle;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parent;
	private int level;
	private boolean expanded;
	private boolean select = false;
	/**
	 * Defaults that rows built with the first constructor keep: unselected, TIME granularity,
	 * index 0 and an empty date string.
	 */
	private EnumDate dateType = EnumDate.time;
	private int fileIndex = 0;
	private String wholeDate = "";
	private ECGTreeNode treeNode = null;

	public TreeElement(String id, String outlineTitle, boolean mhasParent,
			boolean mhasChild, String parent, int level, boolean expanded,
			ECGTreeNode treeNode) {
		this.id = id;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
		this.treeNode = treeNode;
	}

	/**
	 * Delegates with a null tree node, so GetTreeNode() returns null for every row built here;
	 * code reading such rows must use the date fields instead.
	 */
	public TreeElement(String id, String outlineTitle, boolean mhasParent,
			boolean mhasChild, String parent, int level, boolean expanded,
			boolean select, EnumDate dateType, int fileIndex, String wholeDate) {
		this(id, outlineTitle, mhasParent, mhasChild, parent, level, expanded, null);
		this.select = select;
		this.dateType = dateType;
		this.fileIndex = fileIndex;
		this.wholeDate = wholeDate;
	}

	public String getId() {
		return id;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean GetSelect() {
		return select;
	}

	public void SetSelect(boolean select) {
		this.select = select;
	}

	public EnumDate GetDateType() {
		return dateType;
	}

	public int GetFileIndex() {
		return fileIndex;
	}

	public String GetWholeDate() {
		return wholeDate;
	}

	public ECGTreeNode GetTreeNode() {
		return treeNode;
	}
}
