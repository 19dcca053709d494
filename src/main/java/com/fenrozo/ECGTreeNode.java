/*
 * Builds an in-memory tree of paths under ECG.ecgTree, with three levels: a serial-and-user
 * folder, a year-month folder, and a recording leaf. AddOrSearchECGNodeSmart walks those levels
 * using an ECGInfo, creates any missing folder directory and node, and returns the existing or
 * newly added leaf. Children are kept in descending fullPath order, and getNext and getPrev step
 * through siblings in that order.
 */
package com.fenrozo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ECGTreeNode implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so the value is shared by every node. Nothing in this class reads or writes it.
	 */
	public static ECGTreeNode currOpenNode = null;

	public String fullPath;
	ECGTreeNode parent = null;
	List<ECGTreeNode> children = null;
	
	public ECGTreeNode(String path)
	{
		fullPath = path;		
		children = new ArrayList<ECGTreeNode>();
	}
	
	/**
	 * Inserts the child before the first sibling whose path compares lower, which keeps children
	 * in descending order. For example, adding c to [b, a] gives [c, b, a]. An equal path lands
	 * after the existing equal entries. If the size is unchanged, no insertion happened and the
	 * child is appended.
	 */
	public ECGTreeNode AddChild(ECGTreeNode childNode)
	{
		childNode.parent = this;
		int childSize = children.size();
		for (int i = 0; i < childSize; i++)
		{
			if (children.get(i).fullPath.compareTo(childNode.fullPath) < 0)
			{
				children.add(i, childNode);
				break;
			}
		}
		
		if (childSize == children.size())
		{
			children.add(childNode);
		}		
		
		return childNode;
	}
	
	public void RemoveFromParent()
	{
		// ECGTreeNode does not override equals, so the node is found in its parent's list by
		// identity.
		parent.children.remove(this);
	}
	
	/**
	 * Always starts from ECG.ecgTree rather than from this node, and joins path segments with '/'.
	 * A directory is created only for the two folder levels, never for the leaf.
	 */
	public ECGTreeNode AddOrSearchECGNodeSmart(ECGInfo ecgInfo)
	{		
		Date ecgRecordDate = ecgInfo.getRecordingDate();			
		
		List<ECGTreeNode> snUserNameNodes = ECG.ecgTree.children;
		ECGTreeNode currSnUserNameNode = null;
		String newNodeData = ECG.ecgTree.fullPath + '/' + ecgInfo.getSn() + '-' + ecgInfo.getUserName();
		for (int i = 0; i < snUserNameNodes.size(); i++)
		{
			if (snUserNameNodes.get(i).fullPath.equals(newNodeData))
			{
				currSnUserNameNode = snUserNameNodes.get(i);
				break;
			}
		}		
		
		if (currSnUserNameNode == null)
		{
			Global.CreateDir(newNodeData);
			currSnUserNameNode = ECG.ecgTree.AddChild(new ECGTreeNode(newNodeData));
		}					
		
		String strYear = String.format("%04d", (ecgRecordDate.getYear() + 1900));
		String strMonth = String.format("%02d", (ecgRecordDate.getMonth() + 1));				
		
		List<ECGTreeNode> yearMonNodes = currSnUserNameNode.children;
		ECGTreeNode currYearMonNode = null;
		newNodeData = currSnUserNameNode.fullPath + '/' + strYear + '-' + strMonth;	
		
		for (int i = 0; i < yearMonNodes.size(); i++)
		{
			if (yearMonNodes.get(i).fullPath.equals(newNodeData))
			{
				currYearMonNode = yearMonNodes.get(i);
				break;
			}
		}		
		
		if (currYearMonNode == null)
		{						
			Global.CreateDir(newNodeData);
			currYearMonNode = currSnUserNameNode.AddChild(new ECGTreeNode(newNodeData));			
		}				
		
		// Builds the leaf name from the recording date. For example, day 9 at 08:05:07 gives
		// "09_08-05-07.ECG".
		String strECGName = String.format("%02d", ecgRecordDate.getDate()) + '_' + String.format("%02d", ecgRecordDate.getHours())
						+ '-' + String.format("%02d", ecgRecordDate.getMinutes()) + '-' + String.format("%02d", ecgRecordDate.getSeconds()) 
						+ ".ECG";				
		
		String strECGPath = currYearMonNode.fullPath + '/' + strECGName;		
				
		ECGTreeNode ecgNode = null;
		boolean isECGExist = false;
		for (int i = 0; i < currYearMonNode.children.size(); i++)
		{						
			if (currYearMonNode.children.get(i).fullPath.equals(strECGPath))
			{
				ecgNode = currYearMonNode.children.get(i);
				isECGExist = true;
			}
		}
		
		if (false == isECGExist)
		{			
			ecgNode = currYearMonNode.AddChild(new ECGTreeNode(strECGPath));
		}	
		
		return ecgNode;
	}
		
	public String getName()
	{
		// Returns the text after the last '/', or the whole path when it has none.
		return fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length());
	}

	public String getFormatName()
	{
		String strFormatName = getName();
		if (strFormatName.toLowerCase().endsWith(".ecg"))
		{
			// Removes the last 7 characters and then maps '_' to a space and '-' to ':'. For
			// example, "09_08-05-07.ECG" becomes "09 08:05", which drops the seconds.
			strFormatName = strFormatName.substring(0, strFormatName.length() - 7).replace('_', ' ').replace('-', ':');
		}
		
		return strFormatName;
	}
	
	public String getFormatNameWithYearMon()
	{
		String strFormatName = getName();
		if (getName().toLowerCase().endsWith(".ecg"))
		{			
			String strYearMon = parent.getName();
			// Uses characters 0 to 1 and 3 to 7 of the formatted name. For example, with parent
			// name P the leaf "09_08-05-07.ECG" gives "P-09 08:05".
			strFormatName = strYearMon + '-' + getFormatName().substring(0, 2) + ' ' + getFormatName().substring(3, 8);
		}
		
		return strFormatName;
	}

	public ECGTreeNode getNext()
	{
		ECGTreeNode nextNode = null;
		// Returns null for the last sibling. Likewise, getPrev returns null for the first sibling.
		int currIdx = parent.children.indexOf(this);
		if (currIdx != parent.children.size() - 1)
		{
			nextNode = parent.children.get(currIdx + 1);
		}
		
		return nextNode;
	}
	
	public ECGTreeNode getPrev()
	{
		ECGTreeNode prevNode = null;
		int currIdx = parent.children.indexOf(this);
		if (currIdx != 0)
		{
			prevNode = parent.children.get(currIdx - 1);
		}
		
		return prevNode;
	}
}
