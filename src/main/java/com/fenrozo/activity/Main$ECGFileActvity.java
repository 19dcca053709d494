/*
 * Lists ECG recordings in a TreeView and copies .ecg files found on storage into the ECG tree.
 * onCreate loads the tree, restores the last selection from preferences and sets up two actions.
 * Tapping a leaf stores its node in MyApp and opens it through MainActivity. The sync button runs
 * SynchronizationFile on a worker thread behind a spinner; that scans each Global.EXT_SD_DIR entry
 * plus Global.DATE_DIR through SynchronizationECGToTree, then posts a tree reload back to the UI
 * thread through mUiHandler, which also carries every toast.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.Global;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.TreeView;

import java.io.File;
import java.util.regex.Pattern;

public class Main$ECGFileActvity extends Activity
{
private static final String TAG = "Main$ECGFileActvity";

/*ECG文件树*/
TreeView mTreeView;
Button mSyncBtn;//同步ECG文件到ECG树
CheckBox mDelCb;//同步后删除ECG文件
int curFileIndex = 0;//当前选择的ECG文件的编号

public static ECGInfo ecgInfo = null;
private SharedPreferences sp;
private MyApp myApp;//将列表选中的节点存入Application

    private Handler mUiHandler = new Handler();
    private ProgressDialog m_sendProgressDialog = null;
    String strPDMe="";   //同步ECG文件的转圈
    String recordFileId="";
    SharedPreferences sPreferences=null;
    String fileName="fileId";

    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_ecgfile);//扫描列表布局
        myApp = (MyApp) getApplication();

        strPDMe= getString(R.string.searchingECG);   //同步ECG文件的转圈

        //将ecg文件转为tree集合
        mTreeView = (TreeView)findViewById(R.id.treeList);//扫描列表
        mTreeView.initialData();
        // 得到存储对象并取出它
        sPreferences = getSharedPreferences(fileName, 0);
        // The saved index is read from the "fileId" preferences file under key "FileId"; with
        // nothing stored it falls back to 0, the first row.
        int fileId = sPreferences.getInt("FileId", 0);
        mTreeView.setSelection(fileId);

        TreeView.LastLevelItemClickListener itemClickCallBack = new TreeView.LastLevelItemClickListener()
        {
            @Override
            public void onLastLevelItemClick(int position, TreeView.TreeViewAdapter treeViewAdapter, ECGTreeNode node)
            {
                // The chosen node reaches the opener only through MyApp.nodeToOpen, because
                // OpenECG takes no arguments, so this assignment must come first.
                myApp.nodeToOpen = node;
            	MainActivity.OpenECG();
            }

        };
        mTreeView.setLastLevelItemClickCallBack(itemClickCallBack);
        
        //设置同步按钮点击监听
        mSyncBtn = (Button)findViewById(R.id.synchroBtn);
        mSyncBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				m_sendProgressDialog = new ProgressDialog(Main$ECGFileActvity.this);
				m_sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER );//设置弹框样式//
				m_sendProgressDialog.setTitle(getString(R.string.gentle));                 //标题//
			    m_sendProgressDialog.setMessage(strPDMe);                 //内容//
			    m_sendProgressDialog.setIcon(android.R.drawable.arrow_up_float);//图标
			    m_sendProgressDialog.setCancelable(false);//用户不能取消
				m_sendProgressDialog.show();
								
				// Scanning and copying run off the UI thread; the tree reload is posted back
				// because Android views may only be changed on the UI thread.
				new Thread()
				{
				    public void run() 
					{
						SynchronizationFile();
						mUiHandler.post(new Runnable()
						{
								
						    @Override
							public void run()
							{
						    	mTreeView.initialData();
							}
						});
							
						m_sendProgressDialog.dismiss();
						    }
				}.start();
			}
        });  
        mDelCb = (CheckBox)findViewById(R.id.Deletefile);
    }
    
    /** 更新ECG 文件列表 */
    public void updateECGFileList()
    {
    	//设置TreeView中的数据
    	mTreeView.initialData();
    }

    /*同步ECG文件到ECG树*/
    public void SynchronizationFile()
    {
        ToastFromThread(getString(R.string.startSync));//开始同步ECG文件 
		// The checkbox is read once per run, so toggling it during a sync only affects the next
		// run.
		boolean deleteAfterSync = mDelCb.isChecked();
		int totalFileFind = 0;
		for(int i = 0; i < Global.EXT_SD_DIR.length; i++)
		{
			Global.EXT_SD_DIR[i].equals(Global.INTNEL_SD_DIR);
			// The total counts only files actually copied, summed over every external directory
			// and then Global.DATE_DIR; files already present in the tree add nothing.
			totalFileFind += SynchronizationECGToTree(Global.EXT_SD_DIR[i],deleteAfterSync);
		}
		totalFileFind += SynchronizationECGToTree(Global.DATE_DIR,deleteAfterSync);
		ToastFromThread(getString(R.string.foundFile,totalFileFind));
    }
    
    /**thread toast*/
	public void ToastFromThread(String strMessage)
	{
		final String toastInfo = strMessage;
		// Toasts must be shown on the UI thread, so the message is captured in a final local and
		// posted to mUiHandler, which makes this callable from any thread.
		mUiHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				Toast.makeText(
						getApplicationContext(),
						toastInfo,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
    
    /** 从SD卡目录全路径同步ECG文件到ECG树
     * @param fullPath   SD卡目录全路径
     * @param deleteAfterSync    是否同步时删除SD卡中的文件
     * @return 同步了 多少个ECG文件
     */
	public static int SynchronizationECGToTree(String fullPath, boolean deleteAfterSync)
	{
        // find() matches anywhere in the name, so "2016-03" and "scan2016-03a" both qualify, while
        // "2070-01" does not because the third digit is limited to 0–5.
        Pattern pattern = Pattern.compile("20[0-5][0-9]-[0-9][0-9]");//匹配ECG文件夹名称的正则表达式
        int fileCount=0;
		File[] firstLayerfiles;
		File firstLayerFile = new File(fullPath);
        firstLayerfiles = firstLayerFile.listFiles();//列出存储ECG文件的日期文件夹

		// listFiles returns null when the path is missing or not a directory, so such a root
		// contributes 0.
		if (firstLayerfiles == null)
			return fileCount;

		for (File eachFirFile : firstLayerfiles)
		{
            if (eachFirFile.isHidden()) continue;// 跳过隐藏文件夹
            if (eachFirFile.isDirectory())  //如果是文件夹
            {
                // Global.FENROZO_DIR is excluded so that directory is never treated as a source of
                // files.
                if (eachFirFile.getAbsolutePath().equals(Global.FENROZO_DIR))  //是/mecgin目录
                    continue;//跳过

                // 如果是日期目录
                if (pattern.matcher(eachFirFile.getName()).find())
                {
                    File secondLayerFile = new File(eachFirFile.getAbsolutePath());
                    File[] secondLayerfiles = secondLayerFile.listFiles();   //列出该日期文件夹中的文件
                    if(secondLayerfiles == null)//如果无法列出该日期文件夹
                        continue;
                    for (File eachSecFile : secondLayerFile.listFiles())   //遍历该日期文件夹中的文件
                    {
                        // The extension check ignores case, so "A.ECG" is taken; only files
                        // directly inside a date folder are searched, deeper subfolders are not.
                        if (eachSecFile.getName().toLowerCase().endsWith(".ecg")) {  //找到了以.ecg文件
                            // AddOrSearchECGNodeSmart yields the node for this recording, new or
                            // existing; the file is copied to its fullPath and counted only when
                            // nothing exists there yet, so syncing the same file again counts 0.
                            try
                            {
                                // 生成一个ECGInfo
                                ECGInfo ecgInfo = new ECGInfo(eachSecFile.getAbsolutePath());

                                // 在ECG树中插入节点
                                ECGTreeNode tempNode = ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);
                                //复制到文件目录
                                if (!new File(tempNode.fullPath).exists()) {
                                    Global.CopyFile(eachSecFile.getAbsolutePath(), tempNode.fullPath);
                                    fileCount++;
                                }

                                // Deletion does not depend on whether a copy was made, so a source
                                // whose target already existed is still removed; an exception
                                // thrown earlier skips the delete.
                                if (deleteAfterSync)
                                    eachSecFile.delete();
                            } catch (Exception e) {
                                // A failure on one file is printed and the scan continues with the
                                // next file.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else  //如果是文件
            {
                // Loose .ecg files at the top level go through the same add, copy-if-absent and
                // optional delete steps as those inside date folders.
                if (eachFirFile.getName().toLowerCase().endsWith(".ecg"))
                {  //找到了以.ecg文件
                    try
                    {
                        // 生成一个ECGInfo
                        ECGInfo ecgInfo = new ECGInfo(eachFirFile.getAbsolutePath());

                        // 在ECG树中插入节点
                        ECGTreeNode tempNode = ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);
                        //复制到文件目录
                        if (!new File(tempNode.fullPath).exists()) {
                            Global.CopyFile(eachFirFile.getAbsolutePath(), tempNode.fullPath);
                            fileCount++;
                        }

                        if (deleteAfterSync) {
                            eachFirFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		}

		return fileCount;
	}
    
}
