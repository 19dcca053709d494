package com.FenroZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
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

import cn.ecgviewer.xmpp.imConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.android.bluetooth.MyService;

public class MainActivity extends Activity {
    TabHost tabHost = null;
    public static Intent blueServiceIntent;
    public static Context context = null;
    public static LocalActivityManager manager = null;
    public static ViewPager pager = null;
    public static MainActivity instance = null;
    private ArrayList<View> listViews = null;
    private ArrayList<TextView> textViews = null;

    private int count = 1;
    private int m_currentItem = 3; //当前页

    private LinearLayout Main_button;

    String clValue = "";
    String chValue = "";

    private int offset = 0;
    private int currIndex = 0;
    private int bmpW;
    private int sign = 0;

    private int pageNum = 6;
    private int offset_flag = 25;
    private int offset_frist = 300;
    private boolean m_endSearch = false;
    private ImageView cursor;
    Bundle mBundle;

    public MyApp myApp;
    private LinearLayout Layout_Alpha;
    private Animation Anim_Alpha;
    private Toast mToast;
    private SharedPreferences sp;

    private ImageButton t1;
    private ImageButton t2;
    private ImageButton t3;
    private ImageButton t4;
    private ImageButton t5;
    private ImageButton t6;
    private ImageButton t7;

    private ProgressDialog searchProgressDialog;
    private ProgressDialog dealConnectProgressDialog;

    public static Messenger mBlueSeviceMessenger = null;
    private Messenger mActivityMessenger = null;

    public static Handler mWorkerHandler = null;
    boolean selectDMT = false;
    String m_address;

    private boolean BindServiceFlag = false;

    private MyPagerAdapter adapter;

    public static ServiceConnection mBlueConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBlueSeviceMessenger = new Messenger(service);
            System.out.println("========调用了mBlueSeviceMessenger========");
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("MainActivity", "onCreate");

        instance = this;
        myApp = (MyApp) getApplication();
        context = this;

        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);

        if (myApp.Exit1) {
            myApp.Exit1 = false;
            ExitProgram();
        } else {
            listViews = new ArrayList<View>();
            textViews = new ArrayList<TextView>();

            //接收上一个页面传过来的
            Intent mIntent = getIntent();
            if (mIntent != null) {
                myApp.a = (ECGTreeNode) mIntent.getSerializableExtra("NodeInformation");
            }
            Intent uIntent = getIntent();
            if (uIntent != null) {
                myApp.flag_Link = 1;
            }

            Main_button = (LinearLayout) findViewById(R.id.main_button_1);
            initTextView();
            initPagerViewer();

            if (myApp.a != null) {
                pager.setCurrentItem(3);
            }

            if (myApp.flag_1 == 1) {
                myApp.flag_1 = 0;
                pager.setCurrentItem(3);
            }
            if (myApp.flag_2 == 1) {
                myApp.flag_2 = 0;
                pager.setCurrentItem(1);
            }

            mWorkerHandler = new ActivityHandler();
            mActivityMessenger = new Messenger(mWorkerHandler);

            blueServiceIntent = new Intent(MyService.class.getName());
            Bundle blueBundle = new Bundle();
            blueBundle.putParcelable("ActivityMessenger", mActivityMessenger);
            blueServiceIntent.putExtras(blueBundle);

            if (myApp.flag == 1) {
                myApp.flag = 0;
                pager.setCurrentItem(2);
            }

            t6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (myApp.HideFlag) {
                        pager.setCurrentItem(3);

                        if (DMTEcg.m_analyse == null) {
                            Global.ShowAlertDialog(MainActivity.this,
                                    MainActivity.this.getString(R.string.gentle),
                                    MainActivity.this.getString(R.string.OpenWaveFirst),
                                    false);
                        } else {
                            String savePath = DMTEcg.mCurrentSource.SavePNG(DMTEcg.GetBeginTime(),
                                    MainActivity.this,
                                    DMTEcg.m_DoctorRemind.getText()
                                            .toString(),
                                    DMTEcg.m_analyse.getText().toString(),
                                    DMTEcg.m_remind.getText()
                                            .toString());
                            if (savePath != null) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("file://" + savePath));

                                shareIntent.setType("text/html");
                                startActivity(Intent.createChooser(shareIntent,
                                        MainActivity.this.getString(R.string.ChooseShareWay)));
                            }
                        }
                    } else {
                        DisplayHidde();
                    }
                }
            });

            t7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (myApp.HideFlag) {
                        pager.setCurrentItem(3);

                        Activity _acActivity = manager.getActivity("DMTEcg");
                        ((DMTEcg) _acActivity).SetingECG();
                    } else {
                        DisplayHidde();
                    }
                }
            });

            Layout_Alpha = (LinearLayout) findViewById(R.id.layout_suspend);
            myApp.HideFlag = true;

            Timer iTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    System.out.println("-----timer--");
                    Message message = Message.obtain();
                    message.what = 0x045A;
                    mWorkerHandler.sendMessage(message);
                    iTimer.cancel();
                }
            };
            iTimer.schedule(task, 2000);
        }
    }

    public static void OpenECG() {
        pager.setCurrentItem(3);

        Activity _acActivity = manager.getActivity("DMTEcg");
        ((DMTEcg) _acActivity).OpentempECG();
    }

    public static void AutoRegistrationLg() {
        pager.setCurrentItem(0);

        Activity _acActivity = manager.getActivity("A");
        ((MainWebActivity) _acActivity).AutoRegistLog();
    }

    public void DisplayHidde() {
        myApp.HideFlag = true;
        Layout_Alpha.setAlpha(1);
        Timer iTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = 0x045A;
                mWorkerHandler.sendMessage(message);
                iTimer.cancel();
            }
        };
        iTimer.schedule(task, 2000);
    }

    public static void BlutHint() {
        Thread myThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Message message = Message.obtain();
                message.what = 0x0457;
                mWorkerHandler.sendMessage(message);
            }
        };
        myThread.start();
    }

    private void initTextView() {

        t1 = (ImageButton) findViewById(R.id.book_1);
        t1.setOnClickListener(new MyOnClickListener(0));

        t2 = (ImageButton) findViewById(R.id.btnIM_1);
        t2.setOnClickListener(new MyOnClickListener(1));

        t3 = (ImageButton) findViewById(R.id.Bluetooth_1);
        t3.setOnClickListener(new MyOnClickListener(2));

        t4 = (ImageButton) findViewById(R.id.btnLoad_1);
        t4.setOnClickListener(new MyOnClickListener(3));

        t5 = (ImageButton) findViewById(R.id.marcel_1);
        t5.setOnClickListener(new MyOnClickListener(4));

        t6 = (ImageButton) findViewById(R.id.Img_1);

        t7 = (ImageButton) findViewById(R.id.setings);
    }

    private void initPagerViewer() {
        pager = (ViewPager) findViewById(R.id.viewpage);
        Intent intent = new Intent(context, MainWebActivity.class);
        listViews.add(getView("A", intent));

        Intent intent2 = new Intent(context, Login.class);
        listViews.add(getView("Login", intent2));

        Intent intent3 = new Intent(context, BluthActivity.class);
        listViews.add(getView("BluthActivity", intent3));

        Intent intent4 = new Intent(context, DMTEcg.class);
        listViews.add(getView("DMTEcg", intent4));

        Intent intent5 = new Intent(context, EcgFileManager.class);
        listViews.add(getView("EcgFileManager", intent5));

        pager.setAdapter(new MyPagerAdapter(listViews));
        pager.setCurrentItem(m_currentItem);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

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

    public class MyOnClickListener implements View.OnClickListener {

        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {

            if (myApp.HideFlag) {
                myApp.HideFlag = true;
                pager.setCurrentItem(index);
            } else {
                myApp.HideFlag = true;
                Layout_Alpha.setAlpha(1);
                Timer iTimer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        System.out.println("-----timer--");
                        Message message = Message.obtain();
                        message.what = 0x045A;
                        mWorkerHandler.sendMessage(message);
                        iTimer.cancel();
                    }
                };
                iTimer.schedule(task, 1000);
            }
        }
    }

    private View getView(String id, Intent intent) {
        return manager.startActivity(id, intent).getDecorView();
    }

    public class MyPagerAdapter extends PagerAdapter {

        List<View> list = new ArrayList<View>();
        private int size;

        public MyPagerAdapter(ArrayList<View> list) {
            this.list = list;
            size = listViews == null ? 0 : listViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView(list.get(position));
        }

        public int getCount() {
            return list.size();
        }

        public Object instantiateItem(View arg0, int arg1) {
            ViewPager pViewPager = ((ViewPager) arg0);
            pViewPager.addView(list.get(arg1));

            return list.get(arg1);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View arg0) {
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        int one = offset * 2 + bmpW;
        int two = one * 2;
        int three = two * 2;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
            Animation animation = new TranslateAnimation(one * currIndex, one
                    * arg0, 0, 0);
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);

            if (currIndex == 1 && myApp.Flag_Login) {
                Intent intent = new Intent(MainActivity.this, MainWeixin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }

            switch (currIndex) {
                case 0:
                    t1.setImageResource(R.drawable.book);
                    t2.setImageResource(R.drawable.im_h);
                    t3.setImageResource(R.drawable.bluetooth_h);
                    t4.setImageResource(R.drawable.marcel_h);
                    t5.setImageResource(R.drawable.file_h);
                    break;
                case 1:
                    t1.setImageResource(R.drawable.book_h);
                    t2.setImageResource(R.drawable.im);
                    t3.setImageResource(R.drawable.bluetooth_h);
                    t4.setImageResource(R.drawable.marcel_h);
                    t5.setImageResource(R.drawable.file_h);
                    break;
                case 2:
                    t1.setImageResource(R.drawable.book_h);
                    t2.setImageResource(R.drawable.im_h);
                    t3.setImageResource(R.drawable.bluetooth);
                    t4.setImageResource(R.drawable.marcel_h);
                    t5.setImageResource(R.drawable.file_h);
                    break;
                case 3:
                    t1.setImageResource(R.drawable.book_h);
                    t2.setImageResource(R.drawable.im_h);
                    t3.setImageResource(R.drawable.bluetooth_h);
                    t4.setImageResource(R.drawable.marcel);
                    t5.setImageResource(R.drawable.file_h);
                    break;
                case 4:
                    t1.setImageResource(R.drawable.book_h);
                    t2.setImageResource(R.drawable.im_h);
                    t3.setImageResource(R.drawable.bluetooth_h);
                    t4.setImageResource(R.drawable.marcel_h);
                    t5.setImageResource(R.drawable.file);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null && data.getSerializableExtra("NodeInformation") != null) {
            ECGTreeNode.currOpenNode = (ECGTreeNode) data.getSerializableExtra("NodeInformation");
            System.out.println("--------MainActivity.result");
            myApp.a = ECGTreeNode.currOpenNode;
            OpenECG();
        }
    }

    public void ExitProgram() {
        myApp.LogOut = false;
        if (MainWeixin.instance != null) {
            MainWeixin.instance.mNotificationManager.cancel(1);
            MainWeixin.instance.finish();
        }

        sp = getSharedPreferences("DMT", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("gain", GobleParam.getGain());
        e.putInt("speed", GobleParam.getSpeed());

        if (ECGTreeNode.currOpenNode != null) {
            e.putString("mFileName", ECGTreeNode.currOpenNode.fullPath);
        }
        e.commit();

        File deleteFile = new File(ECG.ROOT_PATH + "/" + "tree.txt");
        if (deleteFile.exists())
            deleteFile.delete();

        if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
            MyService.mBluetoothAdapter.disable();
        }

        if (BindServiceFlag) {
            unbindService(mBlueConnection);
            stopService(blueServiceIntent);
        }

        //调用即时通讯的断开连接方法
        imConnection.sXmppConnection.disconnect();

        if (myApp.LoginFlag) {
            if (MainWeixin.WeibindserviceFlag) {
                MainWeixin.weixininstance.finish();
                myApp.LoginFlag = false;
                if (MainWeixin.WeibindserviceFlag) {
                    stopService(MainWeixin.NetworkIntent);
                }
            }
        }

        WriteLog.getInstance().stopLog();
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("call", "onKeyDown:keyCode = " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (myApp.Flag_Login) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setTitle(getString(R.string.wanning))
                        .setMessage(getString(R.string.sureExitLogin))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                Intent intent = new Intent(MainActivity.this,
                                        MainWeixin.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                myApp.Exit = true;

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

                if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
                    MyService.mBluetoothAdapter.disable();
                }
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getString(R.string.wanning))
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
        return true;
    }

    public void Twinkle() {
        final AnimationSet aSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation;
        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(50);// 执行时间
        aSet.addAnimation(alphaAnimation);
        Layout_Alpha.startAnimation(aSet);
        aSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Layout_Alpha.setAlpha(0);
                myApp.HideFlag = false;
            }
        });
    }


    private class ActivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x012E://连接成功，接收可下载的文件列表
                    System.out.println("===========4444444444444444444444444===============");
                    System.out.println("======连接成功================");
                    dealConnectProgressDialog.dismiss();

                    ArrayList<FileDate> fileDates = (ArrayList<FileDate>) msg.obj;
                    if (fileDates.size() == 0) {//没有新数据可接收
                        AlertDialog alertDialog3 = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(MainActivity.this.getString(R.string.queryResult))
                                .setIcon(R.drawable.arrow_up)
                                .setMessage(MainActivity.this.getString(R.string.noNewFile))
                                .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            mBlueSeviceMessenger.send(Message.obtain(null, 0x0322, null));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();

                        BluthActivity.ChangeBackBtn();
                        alertDialog3.setCancelable(false);
                    } else {
                        Intent intent = new Intent(MainActivity.this, BlueActivity.class);
                        intent.putExtra("ArrayList", fileDates);
                        startActivityForResult(intent, 2);
                    }
                    break;
                case 0x0324://显示等待操作的进度框
                    System.out.println("===================88888888888888888================");
                    System.out.println("==============等待操作==============================");

                    if (!m_endSearch) {
                        dealConnectProgressDialog = new ProgressDialog(MainActivity.this);
                        dealConnectProgressDialog.setTitle(MainActivity.this.getString(R.string.gentle));
                        dealConnectProgressDialog.setCancelable(false);
                        dealConnectProgressDialog.setMessage(MainActivity.this.getString(R.string.waiting));
                        dealConnectProgressDialog.show();
                    }
                    break;
                case 0x032B://接收蓝牙设备列表选择连接
                    System.out.println("=============33333333333==========");
                    System.out.println("==============蓝牙设备列表=================");
                    final String[] Items = (String[]) msg.obj;

                    m_endSearch = false;
                    selectDMT = false;

                    AlertDialog alertDialog0 = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(MainActivity.this.getString(R.string.selectBTDevice))
                            .setIcon(R.drawable.arrow_up)
                            .setSingleChoiceItems(Items, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.out.println("-----onclick the:--->" + which);
                                    m_address = Items[which];
                                    selectDMT = true;
                                }
                            })
                            .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (!selectDMT) {
                                        m_address = Items[0];
                                    }

                                    try {
                                        if (mBlueSeviceMessenger != null) {
                                            mBlueSeviceMessenger.send(Message.obtain(null, 0x01F5, m_address));
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(MainActivity.this.getString(R.string.reSearch), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                                        dealConnectProgressDialog.dismiss();
                                    }

                                    try {
                                        if (mBlueSeviceMessenger != null) {
                                            mBlueSeviceMessenger.send(Message.obtain(null, 0x012F, 0));
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                    alertDialog0.setCancelable(false);
                    break;
                case 0x0328://设备连接断开
                    System.out.println("=====================999999999999999999999999=================");
                    System.out.println("============设备连接断开====================");

                    if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                        dealConnectProgressDialog.dismiss();
                    }
                    if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
                        MyService.mBluetoothAdapter.disable();
                    }

                    AlertDialog alertDialog7 = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(MainActivity.this.getString(R.string.wanning))
                            .setIcon(R.drawable.arrow_up)
                            .setMessage(MainActivity.this.getString(R.string.disconnection))
                            .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    alertDialog7.setCancelable(false);
                    break;
                case 0x012D://接收蓝牙设备搜索请求
                    System.out.println("===========接收服务器搜索蓝牙设备命令==============");
                    m_endSearch = false;
                    searchProgressDialog = new ProgressDialog(MainActivity.this);
                    searchProgressDialog.setTitle(MainActivity.this.getString(R.string.searchDevice));
                    searchProgressDialog.setCancelable(false);
                    searchProgressDialog.setMessage(MainActivity.this.getString(R.string.searchingBT));
                    System.out.println("====创建界面显示温馨提示窗口========");
                    searchProgressDialog.setButton(MainActivity.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        m_endSearch = true;
                                        mBlueSeviceMessenger.send(Message.obtain(null, 0x0130, 0));
                                        dialog.dismiss();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    searchProgressDialog.show();
                    break;
                case 0x032D://设备连接失败
                    System.out.println("=========1010101010===============");
                    System.out.println("======设备连接失败===================");
                    if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                        dealConnectProgressDialog.dismiss();
                    }
                    BluthActivity.ChangeBackBtn();
                    Toast.makeText(getApplicationContext(), MainActivity.this.getString(R.string.connectFaild), Toast.LENGTH_SHORT).show();
                    break;
                case 0x025A://拒绝连接设备
                    System.out.println("==========666666666666666==============");
                    System.out.println("==========拒绝连接设备===================");
                    if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                        dealConnectProgressDialog.dismiss();
                    }

                    if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
                        MyService.mBluetoothAdapter.disable();
                    }

                    AlertDialog alertDialog5 = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(MainActivity.this.getString(R.string.connectDevice))
                            .setIcon(R.drawable.arrow_up)
                            .setMessage(MainActivity.this.getString(R.string.connectFaild))
                            .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    alertDialog5.setCancelable(false);
                    break;
                case 0x0320://没有蓝牙设备存在
                    System.out.println("============没有蓝牙设备======================");
                    AlertDialog alertDialog6 = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(MainActivity.this.getString(R.string.wanning))
                            .setIcon(R.drawable.arrow_up)
                            .setMessage(MainActivity.this.getString(R.string.cannotEnableBT))
                            .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BluthActivity.ChangeBackBtn();
                                }
                            }).show();
                    alertDialog6.setCancelable(false);
                    break;
                case 0x0191://搜索结束，接收搜索到的蓝牙设备列表
                    searchProgressDialog.dismiss();
                    selectDMT = false;

                    List<String> strArray = (List<String>) msg.obj;
                    String[] strItems = new String[strArray.size()];
                    strArray.toArray(strItems);

                    if (strItems.length > 0) {
                        System.out.println(strItems[0]);
                    }
                    if ((strArray.size() > 0) && (!m_endSearch)) {
                        AlertDialog alertDialog2 = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(MainActivity.this.getString(R.string.selectBTDevice))
                                .setIcon(R.drawable.arrow_up)
                                .setSingleChoiceItems(strItems, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_address = strArray.get(which);
                                        selectDMT = true;
                                    }
                                })
                                .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        if (!selectDMT) {
                                            m_address = strArray.get(0);
                                        }

                                        try {
                                            mBlueSeviceMessenger.send(Message.obtain(null, 0x01F5, m_address));
                                            System.out.println("=====选择了连接蓝牙的为" + m_address);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                                            dealConnectProgressDialog.dismiss();
                                        }

                                        try {
                                            mBlueSeviceMessenger.send(Message.obtain(null, 0x0329, 0));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .show();
                        alertDialog2.setCancelable(false);
                    } else {
                        if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
                            MyService.mBluetoothAdapter.disable();
                        }

                        if (dealConnectProgressDialog != null && dealConnectProgressDialog.isShowing()) {
                            dealConnectProgressDialog.dismiss();
                        }

                        if (!m_endSearch) {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(MainActivity.this.getString(R.string.searchResult))
                                    .setIcon(R.drawable.arrow_up)
                                    .setMessage(MainActivity.this.getString(R.string.noBTDeviceFound))
                                    .setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (MyService.mBluetoothAdapter != null && MyService.mBluetoothAdapter.isEnabled()) {
                                                MyService.mBluetoothAdapter.disable();
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            m_endSearch = false;
                            alertDialog.setCancelable(false);
                        }
                    }
                    break;
                case 0x0457://启动并绑定蓝牙服务
                    System.out.println("--->BluethOpen");
                    startService(blueServiceIntent);
                    BindServiceFlag = bindService(blueServiceIntent, mBlueConnection, Context.BIND_AUTO_CREATE);
                    break;
                case 0x045A://悬浮按钮淡出后再闪现
                    AnimationSet aSet = new AnimationSet(true);
                    AlphaAnimation alphaAnimation;
                    alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(500);// 执行时间
                    aSet.addAnimation(alphaAnimation);
                    Layout_Alpha.startAnimation(aSet);
                    aSet.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Twinkle();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
