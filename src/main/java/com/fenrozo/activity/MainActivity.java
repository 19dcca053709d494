/*
 * Runs the app's main screen: it starts four child activities (web, login, ECG view, ECG file
 * manager) through a LocalActivityManager and shows their windows as pages of a ViewPager, opening
 * on the ECG view. On creation it makes the storage folders, rebuilds the ECG file tree from disk,
 * and restores gain and paper speed. Bluetooth broadcasts from LocalService are turned into
 * messages for ActivityHandler, which drives the connect dialogs and passes downloadable file
 * lists to BTTransferActivity. Static fields set in onCreate expose this instance, its pager and
 * its manager to other classes, so static helpers such as OpenECG need onCreate to have run. The
 * back key asks for confirmation before it leaves or exits.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.ECG;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileDate;
import com.fenrozo.Global;
import com.fenrozo.GobleParam;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.WriteLog;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.bluetooth.MyBluetooth;
import com.fenrozo.service.bluetooth.ValueNullpointException;
import com.fenrozo.service.xmpp.IM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every new instance overwrites the static fields below, so they always point at the most recently
 * created MainActivity; onDestroy compares instance with this for that reason.
 */
public class MainActivity extends Activity {
    TabHost tabHost = null;
    /**
     * Set to this in onCreate before initPagerViewer, which builds the intents for the child pages
     * from it.
     */
    public static Context context = null;
    /**
     * Owns the child activities shown as pages; it is created in single-activity mode and replaced
     * by each new MainActivity.
     */
    public static LocalActivityManager manager = null;
    /**
     * Static so OpenECG and the button listeners can switch pages; index 2 is the ECG view page.
     */
    public static ViewPager pager = null;
    public static MainActivity instance = null;
    private ArrayList<View> listViews = null;
    private ArrayList<TextView> textViews = null;

    private int count = 1;
    /**
     * Page order is fixed by initPagerViewer: 0 web, 1 login, 2 ECG view, 3 file manager.
     */
    private int m_currentItem = 2; //当前页

    private LinearLayout Main_button;

    String clValue = "";
    String chValue = "";

    /**
     * offset and bmpW are set by InitImageView; currIndex is the page the cursor animation starts
     * from.
     */
    private int offset = 0;
    private int currIndex = 0;
    private int bmpW;
    private int sign = 0;

    private int pageNum = 6;
    private int offset_flag = 25;
    private int offset_frist = 300;
    /**
     * When true, a DEALING_CONNECT message shows no waiting dialog.
     */
    private boolean m_endSearch = false;
    private ImageView cursor;
    Bundle mBundle;

    public MyApp myApp;
    private Animation Anim_Alpha;
    private Toast mToast;
    private SharedPreferences sp;

    private ImageButton btnWeb;
    private ImageButton btnIM;
    private ImageButton btnEcgView;
    private ImageButton btnEcgFile;
    private ImageButton btnShare;
    private ImageButton btnSetting;

    private ProgressDialog searchProgressDialog;
    /**
     * Created on DEALING_CONNECT and dismissed on connect success, on failure, or by the back key,
     * which also stops the Bluetooth operation.
     */
    private ProgressDialog dealConnectProgressDialog;

    // ChatActivity/BTTransferActivity设置MyApp的节点后置位，回到本界面时打开该ECG文件
    public static boolean flag_ReOpenEcgFile = false;
    /**
     * Filled with versionName in InitParams; stays empty if the package lookup fails.
     */
    public String VersionInfo = "";
    /**
     * Previous connect state, kept so that a drop to STATE_NONE straight from auto-connecting is
     * not reported; e.g. AUTO_CONNECTING then NONE sends nothing, MANU_COMMUNICATE then NONE sends
     * CONNECT_FAIL.
     */
    private int m_lastBtState = MyBluetooth.STATE_NONE;

    /**
     * Created in onCreate before the receiver is registered, so the receiver always finds it set.
     */
    public static Handler mWorkerHandler = null;
    boolean selectDMT = false;
    String m_address;

    private MyPagerAdapter adapter;

    // LocalService的蓝牙广播转为ActivityHandler的消息
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A manual new-file broadcast fetches the file list; success sends it as the message
            // object, and ValueNullpointException becomes a connect failure.
            if (LocalService.ACTION_BLUETOOTH_MANU_NEWFILE.equals(intent.getAction())) {
                try {
                    mWorkerHandler.obtainMessage(ECG.CONNECT_DEVICE_SUCCESS, MyBluetooth.manuGetNewEcgs()).sendToTarget();
                } catch (ValueNullpointException e) {
                    mWorkerHandler.obtainMessage(ECG.CONNECT_FAIL).sendToTarget();
                }
            } else if (LocalService.ACTION_BLUETOOTH_STATE.equals(intent.getAction())) {
                // The state is read from MyBluetooth, not from the intent.
                int state = MyBluetooth.getConnectState();
                if (state == MyBluetooth.STATE_MANU_COMMUNICATE) {
                    mWorkerHandler.obtainMessage(ECG.DEALING_CONNECT).sendToTarget();
                } else if (state == MyBluetooth.STATE_NONE && m_lastBtState != MyBluetooth.STATE_AUTO_CONNECTING) {
                    mWorkerHandler.obtainMessage(ECG.CONNECT_FAIL).sendToTarget();
                }
                // Updated only after the comparison above, so the next broadcast compares against
                // this one.
                m_lastBtState = state;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("MainActivity", "onCreate");

        // instance and context are set first because InitParams, initPagerViewer and the static
        // helpers use them.
        instance = this;
        myApp = (MyApp) getApplication();
        context = this;

        // The true flag puts the manager in single-activity mode; dispatchCreate hands the saved
        // state to the child activities.
        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);

        // Runs before the pages are built, so the ECG tree and the gain and speed values are in
        // place when the child activities start.
        InitParams();
        {
            listViews = new ArrayList<View>();
            textViews = new ArrayList<TextView>();

            //接收上一个页面传过来的
            Intent mIntent = getIntent();
            if (mIntent != null) {
                // getSerializableExtra gives null when the extra is absent, so nodeToOpen is
                // cleared and nothing is opened below.
                myApp.nodeToOpen = (ECGTreeNode) mIntent.getSerializableExtra("NodeInformation");
            }
            Main_button = (LinearLayout) findViewById(R.id.main_button_list);
            // Must run before the listeners below are set, since it binds btnShare and btnSetting.
            initTextView();
            initPagerViewer();

            if (myApp.nodeToOpen != null) {
                // Comes after initPagerViewer because OpenECG switches pages through pager.
                OpenECG();
            }

            mWorkerHandler = new ActivityHandler();
            IntentFilter btFilter = new IntentFilter(LocalService.ACTION_BLUETOOTH_STATE);
            btFilter.addAction(LocalService.ACTION_BLUETOOTH_MANU_NEWFILE);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBluetoothReceiver, btFilter);

            // Share switches to the ECG page, renders the current waveform with its begin time and
            // the three text fields to a PNG, and offers it through an ACTION_SEND chooser as a
            // file URI; a null path sends nothing.
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    {
                        pager.setCurrentItem(2);

                        // A null analysis view is treated as no waveform being open.
                        if (Main$ECGViewActivity.m_analyse == null) {
                            Global.MessageBox(MainActivity.this,
                                    MainActivity.this.getString(R.string.gentle),
                                    MainActivity.this.getString(R.string.OpenWaveFirst),
                                    false);
                        } else {
                            String savePath = Main$ECGViewActivity.mCurrentSource.SavePNG(Main$ECGViewActivity.GetBeginTime(),
                                    MainActivity.this,
                                    Main$ECGViewActivity.m_DoctorRemind.getText()
                                            .toString(),
                                    Main$ECGViewActivity.m_analyse.getText().toString(),
                                    Main$ECGViewActivity.m_remind.getText()
                                            .toString());
                            if (savePath != null) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("file://" + savePath));

                                shareIntent.setType("image/png");
                                startActivity(Intent.createChooser(shareIntent,
                                        MainActivity.this.getString(R.string.ChooseShareWay)));
                            }
                        }
                    }
                }
            });

            // The "DMTEcg" id must match the one used in initPagerViewer, or the lookup and cast
            // here fail.
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    {
                        pager.setCurrentItem(2);

                        ((Main$ECGViewActivity) manager.getActivity("DMTEcg")).SetingECG();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the child activities so the visible page resumes with its host.
        manager.dispatchResume();
        // The flag is cleared first so the file opens once; currentNode wins over ecgTreeNode, and
        // whichever is used is cleared.
        if (flag_ReOpenEcgFile) {
            flag_ReOpenEcgFile = false;
            if (myApp.currentNode != null) {
                myApp.nodeToOpen = myApp.currentNode;
                myApp.currentNode = null;
            } else if (myApp.ecgTreeNode != null) {
                myApp.nodeToOpen = myApp.ecgTreeNode;
                myApp.ecgTreeNode = null;
            }
            if (myApp.nodeToOpen != null)
                OpenECG();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing tells the child activities whether they are being finished along with the
        // host.
        manager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no broadcast reaches a handler whose activity is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothReceiver);
        if (instance == this)// 新的MainActivity已替换manager时不销毁它的页面
            manager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    // 启动时设置其他地方没有初始化的参数：ECG树、存储目录、版本、增益与走纸速度
    private void InitParams() {
        // Folders are made before the tree is loaded from ECG_DIR.
        Global.CreateDir(Global.FENROZO_DIR);
        Global.CreateDir(Global.ECG_DIR);
        Global.CreateDir(Global.PNG_DIR);
        // A new root replaces any earlier tree, so the tree is rebuilt from disk on each creation.
        ECG.ecgTree = new ECGTreeNode(Global.ECG_DIR);
        LoadEcgTree(ECG.ecgTree, new File(Global.ECG_DIR), 0);
        Global.EXT_SD_DIR = new String[]{Global.INTNEL_SD_DIR, Global.DATE_DIR};
        try {
            // On NameNotFoundException VERSION_CODE keeps its previous value and VersionInfo stays
            // empty.
            Global.VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            VersionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Current GobleParam values serve as defaults when no gain or speed has been saved.
        sp = getSharedPreferences(ECG.SHARENAME, MODE_PRIVATE);
        GobleParam.setGain(sp.getInt("gain", GobleParam.getGain()));
        GobleParam.setSpeed(sp.getInt("speed", GobleParam.getSpeed()));
    }

    // 目录结构：SN-用户名 / 年-月 / 日_时-分-秒.ECG
    private static void LoadEcgTree(ECGTreeNode node, File dir, int level) {
        // Level 0 lists the user folders, level 1 the month folders, and level 2 keeps only files
        // ending in .ECG in any case; for example ECG_DIR/SN-user/month/file.ecg is added, while a
        // folder at level 2 or a file at level 0 or 1 is skipped.
        File[] files = dir.listFiles();
        // listFiles returns null for a non-folder or an I/O error; that branch is then left empty.
        if (files == null)
            return;
        for (File f : files) {
            if (level < 2 && f.isDirectory()) {
                // The node AddChild returns becomes the parent for the next level.
                LoadEcgTree(node.AddChild(new ECGTreeNode(f.getPath())), f, level + 1);
            } else if (level == 2 && f.isFile() && f.getName().toUpperCase().endsWith(".ECG")) {
                node.AddChild(new ECGTreeNode(f.getPath()));
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Needs pager from onCreate; it shows the ECG view page before asking that page to open the
     * file.
     */
    public static void OpenECG() {
        pager.setCurrentItem(2);

        Main$ECGViewActivity.OpentempECG();
    }

    /**
     * Falls back to the application object so toasts and system services still work when no
     * MainActivity exists.
     */
    private static Context getToastContext() {
        return instance != null ? instance : MyApp.getInstance();
    }

    /**
     * Posts to the main looper, so it can be called from any thread.
     */
    public static void MessageToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getToastContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void MessageSoundVibration(String msg) {
        MessageToast(msg);
        // Vibrates for 300 ms after the toast is queued; skipped if the service is unavailable.
        Vibrator vibrator = (Vibrator) getToastContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(300);
    }

    /**
     * Uses the static instance, which is null until a MainActivity has been created.
     */
    public static void MessageBox(String msg, String title) {
        MessageBox(msg, title, instance);
    }

    public static void MessageBox(String msg, String title, Context ctx) {
        Global.MessageBox(ctx, title, msg, true);
    }

    /**
     * False when the service is missing, no network is active, or the active one is not connected.
     */
    public static boolean isNetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getToastContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The indexes given to MyOnClickListener match the page order built in initPagerViewer.
     */
    private void initTextView() {

        btnWeb = (ImageButton) findViewById(R.id.btn_web);
        btnWeb.setOnClickListener(new MyOnClickListener(0));

        btnIM = (ImageButton) findViewById(R.id.btn_IM);
        btnIM.setOnClickListener(new MyOnClickListener(1));

        btnEcgView = (ImageButton) findViewById(R.id.btn_ecgView);
        btnEcgView.setOnClickListener(new MyOnClickListener(2));

        btnEcgFile = (ImageButton) findViewById(R.id.btn_ecgFile);
        btnEcgFile.setOnClickListener(new MyOnClickListener(3));

        btnShare = (ImageButton) findViewById(R.id.btn_share);

        btnSetting = (ImageButton) findViewById(R.id.btn_setings);
    }

    /**
     * The order of the four adds defines the page indexes; each id is the manager key later used
     * by getActivity.
     */
    private void initPagerViewer() {
        pager = (ViewPager) findViewById(R.id.viewpage);
        Intent intent = new Intent(context, Main$WebActivity.class);
        listViews.add(getView("A", intent));

        Intent intent2 = new Intent(context, Main$LoginActivity.class);
        listViews.add(getView("Login", intent2));

        Intent intent4 = new Intent(context, Main$ECGViewActivity.class);
        listViews.add(getView("DMTEcg", intent4));

        Intent intent5 = new Intent(context, Main$ECGFileActvity.class);
        listViews.add(getView("EcgFileManager", intent5));

        pager.setAdapter(new MyPagerAdapter(listViews));
        // Set before the listener is attached, so onPageSelected does not fire for the first page
        // and the button images stay as the layout defines them.
        pager.setCurrentItem(m_currentItem);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * Places the cursor at half the screen width minus offset_frist; e.g. a 1080-pixel screen
     * gives 540 - 300 = 240 pixels, and offset becomes 25.
     */
    private void InitImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.roller)
                .getWidth();

        ViewGroup.LayoutParams lp1 = Main_button.getLayoutParams();
        System.out
                .println("-======----==========--------" + lp1.width);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        System.out.println("-===========================-" + screenW);

        if (screenW == 1920) {
            offset = offset_flag;
            Matrix matrix = new Matrix();
            matrix.postTranslate(screenW / 2 - offset_frist, 0);
            cursor.setImageMatrix(matrix);
        } else {
            offset = offset_flag;
            Matrix matrix = new Matrix();
            matrix.postTranslate(screenW / 2 - offset_frist, 0);
            cursor.setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Each bottom button switches the pager to the page index it was built with.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(index);
        }
    }

    private View getView(String id, Intent intent) {
        // Starts the child activity under this id and returns its window's root view for use as a
        // page.
        return manager.startActivity(id, intent).getDecorView();
    }

    /**
     * Pages a fixed list of views: instantiateItem adds the view to the pager and returns the view
     * itself, so isViewFromObject is an identity check, and destroyItem removes it again.
     */
    public class MyPagerAdapter extends PagerAdapter {

        List<View> list = new ArrayList<View>();
        private int size;

        public MyPagerAdapter(ArrayList<View> list) {
            this.list = list;
            size = listViews == null ? 0 : listViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(list.get(position));
        }

        public int getCount() {
            return list.size();
        }

        /**
         * The older View-based overload; the container is cast to ViewPager.
         */
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position));

            return list.get(position);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No state is saved, and restoreState ignores whatever it gets.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View arg0) {
        }
    }

    /**
     * The step sizes are computed once, when the listener is built, from offset and bmpW as they
     * are at that moment.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * One page step in pixels, e.g. offset 25 and bmpW 100 give one = 150.
         */
        int one = offset * 2 + bmpW;
        int two = one * 2;
        int three = two * 2;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int position) {
            // Slides from the old page's position to the new one; with one = 150, moving from page
            // 2 to 3 goes from 300 to 450.
            Animation animation = new TranslateAnimation(one * currIndex, one
                    * position, 0, 0);
            currIndex = position;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);

            // Choosing the login page while already logged in goes to ConversationActivity,
            // bringing an existing one to the front, and finishes this activity.
            if (currIndex == 1 && IM.getLoginState()) {
                Intent intent = new Intent(MainActivity.this, ConversationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }

            // The selected page's button gets its plain icon and the other three get their _h
            // variants.
            switch (currIndex) {
                case 0:
                    btnWeb.setImageResource(R.drawable.book);
                    btnIM.setImageResource(R.drawable.im_h);
                    btnEcgView.setImageResource(R.drawable.marcel_h);
                    btnEcgFile.setImageResource(R.drawable.file_h);
                    break;
                case 1:
                    btnWeb.setImageResource(R.drawable.book_h);
                    btnIM.setImageResource(R.drawable.im);
                    btnEcgView.setImageResource(R.drawable.marcel_h);
                    btnEcgFile.setImageResource(R.drawable.file_h);
                    break;
                case 2:
                    btnWeb.setImageResource(R.drawable.book_h);
                    btnIM.setImageResource(R.drawable.im_h);
                    btnEcgView.setImageResource(R.drawable.marcel);
                    btnEcgFile.setImageResource(R.drawable.file_h);
                    break;
                case 3:
                    btnWeb.setImageResource(R.drawable.book_h);
                    btnIM.setImageResource(R.drawable.im_h);
                    btnEcgView.setImageResource(R.drawable.marcel_h);
                    btnEcgFile.setImageResource(R.drawable.file);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result that carries a node opens it, including the one from BTTransferActivity
        // started with request code 2.
        if (data != null && data.getSerializableExtra("NodeInformation") != null) {
            ECGTreeNode.currOpenNode = (ECGTreeNode) data.getSerializableExtra("NodeInformation");
            System.out.println("--------MainActivity.result");
            myApp.nodeToOpen = ECGTreeNode.currOpenNode;
            OpenECG();
        }
    }

    /**
     * Saves gain, speed and the open file, deletes tree.txt, stops Bluetooth, logs out of IM,
     * stops LocalService and the log, then finishes.
     */
    public void ExitProgram() {
        sp = getSharedPreferences("DMT", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("gain", GobleParam.getGain());
        e.putInt("speed", GobleParam.getSpeed());

        if (ECGTreeNode.currOpenNode != null) {
            // The open file's path is written only when a node is open, so an earlier saved path
            // stays otherwise.
            e.putString("mFileName", ECGTreeNode.currOpenNode.fullPath);
        }
        e.commit();

        File deleteFile = new File(ECG.ROOT_PATH + "/" + "tree.txt");
        if (deleteFile.exists())
            deleteFile.delete();

        if (LocalService.getInstance() != null) {
            LocalService.getInstance().btStopOperation();
        }

        //调用即时通讯的断开连接方法
        IM.sXmppConnection.disconnect();
        IM.setLoginState(false);

        stopService(new Intent(this, LocalService.class));

        WriteLog.getInstance().stopLog();
        finish();
    }

    /** the back key goes to onKeyDown before a page that holds the focus takes it */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
            return super.dispatchKeyEvent(event);
        // Only ACTION_DOWN reaches onKeyDown; the matching ACTION_UP is consumed by returning
        // true, so child pages never get the back key.
        return event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(), event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("call", "onKeyDown:keyCode = " + keyCode);
        // A repeat count of 0 keeps a held back key from stacking dialogs; the cases are logged
        // in, a connect dialog showing, or neither.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (IM.getLoginState()) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setTitle(getString(R.string.Warning))
                        .setMessage(getString(R.string.sureExitLogin))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                Intent intent = new Intent(MainActivity.this,
                                        ConversationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                startActivity(intent);
                                finish();
                            }
                        }
                        )
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create().show();
            } else if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                dealConnectProgressDialog.dismiss();

                // Dismissing the waiting dialog also stops the Bluetooth operation that raised it.
                LocalService.getInstance().btStopOperation();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getString(R.string.Warning))
                        .setMessage(getString(R.string.sureExit))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //非登录情况
                                ExitProgram();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        }
        // The back key is always reported as handled; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread in onCreate, so its messages run on the UI thread and may touch
     * dialogs.
     */
    private class ActivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ECG.CONNECT_DEVICE_SUCCESS://连接成功，接收可下载的文件列表
                    System.out.println("===========4444444444444444444444444===============");
                    System.out.println("======连接成功================");
                    dealConnectProgressDialog.dismiss();

                    // An empty list shows a dialog; otherwise BTTransferActivity gets the list and
                    // its result comes back through onActivityResult.
                    ArrayList<FileDate> fileDates = (ArrayList<FileDate>) msg.obj;
                    if (fileDates.size() == 0) {//没有新数据可接收
                        AlertDialog noNewFileDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(MainActivity.this.getString(R.string.queryResult))
                                .setIcon(R.drawable.arrow_up)
                                .setMessage(MainActivity.this.getString(R.string.noNewFile))
                                .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalService.getInstance().btStopOperation();
                                        dialog.dismiss();
                                    }
                                }).show();

                        // Set after show; it leaves the OK button, which also stops Bluetooth, as
                        // the only way to close the dialog.
                        noNewFileDialog.setCancelable(false);
                    } else {
                        Intent intent = new Intent(MainActivity.this, BTTransferActivity.class);
                        intent.putExtra("ArrayList", fileDates);
                        startActivityForResult(intent, 2);
                    }
                    break;
                case ECG.DEALING_CONNECT://显示等待操作的进度框
                    System.out.println("===================88888888888888888================");
                    System.out.println("==============等待操作==============================");

                    // Skipped once m_endSearch is true, so no new waiting dialog replaces the
                    // field.
                    if (!m_endSearch) {
                        dealConnectProgressDialog = new ProgressDialog(MainActivity.this);
                        dealConnectProgressDialog.setTitle(MainActivity.this.getString(R.string.gentle));
                        dealConnectProgressDialog.setCancelable(false);
                        dealConnectProgressDialog.setMessage(MainActivity.this.getString(R.string.waiting));
                        dealConnectProgressDialog.show();
                    }
                    break;
                case ECG.CONNECT_FAIL://设备连接失败
                    System.out.println("=========1010101010===============");
                    System.out.println("======设备连接失败===================");
                    // Checked because a failure can arrive before any waiting dialog was created.
                    if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                        dealConnectProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), MainActivity.this.getString(R.string.connectFaild), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
