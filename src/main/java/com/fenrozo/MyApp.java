/*
 * Application subclass that keeps itself in a static field when the process starts, so any code
 * can reach it through getInstance. It opens the private "DMT" preferences and holds public
 * ECGTreeNode fields plus a static map that other screens read and write as shared state.
 */
package com.fenrozo;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MyApp extends Application {
	/**
	 * Stays null until onCreate runs, so getInstance returns null if it is called before the
	 * application is created.
	 */
	private static MyApp instance = null;
	private SharedPreferences sp = null;
	public ECGTreeNode selectedNode = null;
	public ECGTreeNode HyperLink = null;
	public ECGTreeNode nodeToOpen = null;
	public ECGTreeNode ecgTreeNode = null;
	public ECGTreeNode currentNode = null;
	/**
	 * Static and unsynchronized, so it lives as long as the process and is shared by every caller.
	 */
	public static Map<String,Integer> fileAllList = new HashMap<String,Integer>();
	
	public void setSelectedNode(ECGTreeNode selectedNode) {
		this.selectedNode = selectedNode;
	}
	
	@Override
	public void onCreate() {
		instance = this;
		sp = getSharedPreferences("DMT", MODE_PRIVATE);
		super.onCreate();
	}
	
	public final static MyApp getInstance() {
		return instance;
	}
	public final SharedPreferences getSp() {
		return sp;
	}
	

}
