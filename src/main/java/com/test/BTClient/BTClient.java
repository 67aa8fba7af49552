/*
 * Drives a Bluetooth device that reports temperature, humidity, lamp state and brightness, and
 * keeps the screen in step with it over one RFCOMM socket. connect opens the socket on a worker
 * thread and reports through mHandler. On message 90001 the handler takes the input stream and
 * starts ReadThread, which turns incoming frames into "temperature,humidity,flag,brightness"
 * strings and posts them as 90003 for showdata. Button, seek bar and menu actions become framed
 * commands through sendcmd on the same socket. Alarm thresholds and the last device address live
 * in shared preferences and static Constants fields. A menu item can also fetch a remote version
 * list, then download, verify and install a newer APK, with progress reported through mHandler.
 */
package com.test.BTClient;

import SharedPreferencesUtil.SharedPreferencesUtil;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.circleprogress.CircleProgress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

/**
 * Single activity that owns the socket, the reader thread, the permission flow and the update
 * flow; all UI changes made from background threads go through mHandler.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BTClient extends BaseActivity {

	public static final int CALENDAR_MONTH_OFF_SET = 0;
    /**
     * Service UUID handed to createRfcommSocketToServiceRecord in connect; the remote device must
     * advertise this record for the socket to connect.
     */
    private static final String MY_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Request code for DeviceListActivity; onActivityResult matches on it and calls connect with
     * the returned Intent.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;

    BluetoothDevice _device = null;
    BluetoothSocket _socket = null;
    /**
     * Reader gate: while fewer than 8 bytes are waiting, ReadThread keeps polling only once this
     * is true; handler case 90001 sets it again on a reconnect.
     */
    boolean bRun = true;
    /**
     * True once ReadThread has been started, so a later 90001 does not start it a second time;
     * ReadThread clears it when a read fails.
     */
    boolean bThread = false;
    private BluetoothAdapter _bluetooth = null;
    
    // 开与关的按钮
    private Button btn_on;
    private EditText edit0;
    // 是否开灯标志
    private boolean isopen = false;
    /**
     * Third field of the last data string; zero means the lamp is off, and isopen is derived from
     * it in showdata.
     */
    private int openflag = 0;
    
    private TextView tv_temperature, tv_humidity,tv_info,tv_on;
    
    private SeekBar seekBar3;
   /**
    * Socket input stream, assigned in handler case 90001 before ReadThread starts, because
    * ReadThread reads it without a null check.
    */
   private InputStream is;
   private Retrofit retrofit;
    /**
     * Circular progress view inside progressDialog; it only exists after updateApp has built the
     * dialog, so download progress messages must not arrive before that.
     */
    private CircleProgress progressBar ;	
    
    private Dialog progressDialog;
    private Ringtone ringtoneHot, ringtoneCold;
    AlertDialog mPermissionDialog ;

    // 需要申请的权限
    String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Permissions still missing after the last checkPermission pass; onRequestPermissionsResult
     * indexes into it in the same order as the request array.
     */
    List<String> mPermissionList = new ArrayList<>();

    boolean mShowRequestPermission = true;

    View view ;


    /**
     * Runs on the main thread and is the only place where worker-thread results touch the UI:
     * download progress, success and failure, 90001 connected, 90002 status text and 90003 sensor
     * data.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileUtils.DOWNLOAD_FILE_PROGRESS:
                    // arg1 is the percentage from the download listener; the bar's maximum is set
                    // to 100 in updateApp.
                    progressBar.setProgress(msg.arg1);
                    break;
                case FileUtils.DOWNLOAD_FILE_SUCCESS:
                    progressDialog.dismiss();

                    // 得到文件夹该目录
                    File file = new File(Constants.APP_PATH, msg.obj.toString());

                    // 安装
                    if (isSignedLikeInstalledApp(getApplicationContext(), file)) {
                        installApk(getApplicationContext(), file);
                    } else {
                        file.delete();
                        Toast.makeText(BTClient.this, getResources().getString(R.string.updateerror), Toast.LENGTH_LONG).show();
                    }
                    break;
                case FileUtils.DOWNLOAD_FILE_FAILED:
                    progressDialog.dismiss();
                    Toast.makeText(BTClient.this, getResources().getString(R.string.updateerror)+msg.obj.toString(), Toast.LENGTH_LONG).show();

                    break;
                case 90001:
                    showinfo(msg.obj.toString());
                    // The address is saved only after a successful connect, so onCreate reconnects
                    // on the next launch to a device that worked.
                    getSpUtil().addString("sp_bt_address", Constants.bt_address);
                    try {
                         is = _socket.getInputStream();
                    } catch (IOException e) {
                    	showinfo(getResources().getString(R.string.accepterror));
                        break;
                    }
                    // The first connection starts the reader; later ones reuse it by reopening the
                    // bRun gate.
                    if (bThread == false) {
                        new Thread(ReadThread).start();
                        bThread = true;
                    } else {
                        bRun = true;
                    }
                    break;
                case 90002:
                    showinfo(msg.obj.toString());
                    break;
                case 90003:
                    showdata(msg.obj.toString());
                    break;
            }
        }
    };

    // 检查下载的apk与当前应用的包名和签名是否一致
    private boolean isSignedLikeInstalledApp(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null for a file that is not a readable package, which
        // counts as a mismatch.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archive.signatures;
            Signature[] installedSignatures = installed.signatures;
            // An archive with no signatures is rejected; otherwise Arrays.equals needs both arrays
            // to have the same length and equal signatures in the same order.
            return archiveSignatures != null && archiveSignatures.length > 0
                    && Arrays.equals(archiveSignatures, installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 安装apk文件
    protected void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the caller passes the application context, which is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string "fileprovider" must match a FileProvider declared with that
            // authority, or getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(context, "fileprovider", file);
            // Lets the package installer read the content URI, since file URIs cannot be shared
            // from Android 7.0 on.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //TextView 控件
        tv_temperature = (TextView) findViewById(R.id.tv_temperature);
        tv_humidity = (TextView) findViewById(R.id.tv_humidity);
        tv_info = (TextView) findViewById(R.id.tv_info);
        //Button 控件
        btn_on = (Button) findViewById(R.id.btn_on);
        //开灯状态
        tv_on = (TextView) findViewById(R.id.tv_on);
        //seekBar3 控件
        seekBar3 = (SeekBar) findViewById(R.id.seekBar3);
        // The first showdata call needs every view and the settings loaded, so the views are
        // looked up and getspdata runs before it.
        tv_info.setText("");
        setSubmit(getResources().getString(R.string.setup));
        hideBack();
        // 控制灯的亮度
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

           
            // Brightness is sent once, when the finger lifts: command 0x54 with the progress as
            // one byte; progress 80 gives the frame AA 55 54 50 0D 0A.
            public void onStopTrackingTouch(SeekBar seekBar) {
            	byte[] data = new byte[1];
                data[0] = (byte)seekBar.getProgress();
                sendcmd((byte)0x54, data);
            }


            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });
        getspdata();
        //显示灯状态，默认温度湿度
        showdata("0,0,0,0");
        tv_on.setText(getResources().getString(R.string.noconnect));
        // Empty when no device has connected before; an empty address skips the automatic connect
        // below.
        Constants.bt_address = getSpUtil().get("sp_bt_address","");
        Uri coldSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cold);  
        ringtoneCold = RingtoneManager.getRingtone(this, coldSound); 
        Uri hotSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.hot);
        ringtoneHot = RingtoneManager.getRingtone(this, hotSound); 
        // connect blocks on the adapter and socket setup, so the automatic reconnect to the saved
        // address runs on its own thread.
        if (Constants.bt_address.length()>0){
            new Thread() {

                public void run() {
                    connect(null);
                }
            }.start();
        }else
            tv_on.setText(getResources().getString(R.string.noconnect));
        checkPermission();
    }

    private void checkPermission() {

        //逐个判断你需要的权限是否已经通过
        mPermissionList.clear();
        for (String permission : permissions) {
            // Below Android 6.0 nothing is added, so the list stays empty and enter runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                } else {
                    // A permission granted at runtime can still be blocked by app ops;
                    // MODE_IGNORED is treated as not granted.
                    AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    int checkOp = appOpsManager.checkOp(AppOpsManager.permissionToOp(permission), Process.myUid(), getPackageName());
                    if (checkOp == AppOpsManager.MODE_IGNORED) {
                        mPermissionList.add(permission);
                    }
                }
            }
        }
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            enter(view);
        } else {//请求权限方法
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            // Request code 11 routes the answer to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 11);
        }

    }

    /**
     *  权限申请后的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                boolean showRequestPermission = false;
                // grantResults lines up with the requested array, which was built from
                // mPermissionList in the same order, so index i refers to the same permission in
                // both.
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){//有权限没有通过
                        // A denial that can still be explained triggers a toast and a new request;
                        // a denial marked never ask again opens the settings dialog instead.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(BTClient.this, permissions[i])){
                            showRequestPermission = true;
                            showToast(getString(R.string.noright));
                        }else {
                            if (i < mPermissionList.size()) {
                                showPermissionDialog(mPermissionList.get(i));
                            }
                        }
                    }
                }
                // Loops back to checkPermission, which rebuilds the missing list and asks again.
                if (showRequestPermission) {//有被拒绝但可再次申请的权限，重新申请
                    checkPermission();
                }else {
                    enter(view);
                }
                break;
        }

    }

    private void enter(View view) {


    }

    private void showToast(String text){
        Toast.makeText(this,text,Toast.LENGTH_LONG).show();
    }

    /**
     * 提示未授予的权限
     * @param mPermission
     */
    private void showPermissionDialog(String mPermission) {
        // The dialog is built once, with the text for the permission passed on that first call,
        // and reused on later calls.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.tonoright) + mPermission + getString(R.string.tonoright2))
                    .setPositiveButton(R.string.hasright, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            // Opens this app's system settings page so the user can grant the
                            // permission by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the activity.
                            finish();
                        }
                    }).create();
        }
        mPermissionDialog.show();
    }

    private void getspdata(){
        SharedPreferencesUtil sp=getSpUtil();
        // Settings are copied into static Constants fields that showdata reads; unsaved keys keep
        // the current Constants values as defaults.
        Constants.alertsong =sp.getBoolean("sp_alertsong");
        Constants.temperaturemin =sp.getInt("sp_temperaturemin", Constants.temperaturemin);
        Constants.temperaturemax =sp.getInt("sp_temperaturemax", Constants.temperaturemax);
        Constants.humiditymin =sp.getInt("sp_humiditymin", Constants.humiditymin);
        Constants.humiditymax =sp.getInt("sp_humiditymax", Constants.humiditymax);
    }


    /**
     * Stops whichever tone is still playing so only one alarm sounds at a time, then plays the hot
     * tone when ishot is true and the cold tone otherwise.
     */
    public  void song(boolean ishot) { 
        if (ringtoneCold.isPlaying()) ringtoneCold.stop();
        if (ringtoneHot.isPlaying()) ringtoneHot.stop();
        if (ishot) ringtoneHot.play(); else ringtoneCold.play();
    } 
    
    
    /**
     * Expects at least four comma-separated integers, as built by ReadThread; fewer fields or a
     * non-number throws. Example "25,60,1,80": lamp on, 25 degrees, 60%, seek bar at 80.
     */
    private void showdata(String info) {
        String[] values = info.split(",");
        openflag = Integer.parseInt(values[2]);
        // 如果是开与关，
        if (openflag == 0) {
            isopen = false;
            btn_on.setText("OFF");
            tv_on.setText(getResources().getString(R.string.lambclose));
        } else {
            isopen = true;
            btn_on.setText("ON");
            tv_on.setText(getResources().getString(R.string.lambopen));
        }
       // 显示
        tv_temperature.setText(values[0]+getResources().getString(R.string.temperatureflag));
        tv_humidity.setText(values[1]+"%");
        //温度在设定范围
        int temperature=Integer.parseInt(values[0]);
        int humidity=Integer.parseInt(values[1]);
        // Temperature alarms only apply while the lamp is on. With min 10 and max 30, a reading of
        // 35 turns red and plays the hot tone if alert sounds are enabled; 5 plays the cold tone;
        // 25 stays green.
        if (isopen) {
        if ((temperature>Constants.temperaturemax) || (temperature<Constants.temperaturemin)){
        	tv_temperature.setTextColor(Color.RED);
        	if (Constants.alertsong)
        		if (temperature>Constants.temperaturemax) song(true); else song(false);
        } else
            tv_temperature.setTextColor(getResources().getColor(R.color.ligth_green_one));
        }else
        	tv_temperature.setTextColor(getResources().getColor(R.color.ligth_green_one));
        // Humidity is checked only against its maximum and regardless of lamp state; there is no
        // sound for it.
        if (humidity>Constants.humiditymax) tv_humidity.setTextColor(Color.RED); else tv_humidity.setTextColor(getResources().getColor(R.color.ligth_green_one));
        // Syncs the slider to the device's brightness; a programmatic setProgress does not fire
        // onStopTrackingTouch, so no command is echoed back.
        seekBar3.setProgress(Integer.parseInt(values[3]));
    }

    /**
     * 显示状态消息
     *
     * @param info
     */
    private void showinfo(String info) {
        // The status line always shows the current device address after the message, while the
        // toast shows the message alone.
        tv_info.setText(info+Constants.bt_address);
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reader loop over the socket input stream. It waits until at least 8 bytes are available,
     * then drains the stream in chunks of up to 1024 bytes and keeps the last chunk that starts AA
     * 55 51 04; its bytes 4 to 7 become the data string.
     */
    Thread ReadThread = new Thread() {

        public void run() {
            // One buffer is reused for every read, so only a chunk's first 8 bytes are ever looked
            // at.
            byte[] buffer = new byte[1024];
            bRun = true;
            while (true) {
                try {
                    // 读
                    if (is.available() < 8) {
                        // Spins until the bRun gate is open, then goes back to checking how much
                        // data is waiting.
                        while (true) {
                            if (bRun)
                                break;
                        }
                        continue;
                    }
                    String msgtext = "";
                    //直到最后一个包含（0a0d结尾），有0d0a，要过滤掉
                    do{
                        int len = is.read(buffer);
                        if (len >= 8 && buffer[0] == (byte) 0xAA && buffer[1] == 0x55)  {
                            if (buffer[2]==0x51 && buffer[3] == 0x04)  {
                                // Bytes are signed in Java, so values above 127 come out negative:
                                // a data byte 0x19 gives "25", 0xC8 gives "-56".
                                msgtext = String.valueOf(buffer[4])+","+String.valueOf(buffer[5])+","+String.valueOf(buffer[6])+","+String.valueOf(buffer[7]);

                            }
                        }
                    }while(is.available() != 0);
          
                    // Chunks without a matching header produce nothing to post.
                    if (msgtext.length() <= 0)
                        continue;
                    // The string is handed to the main thread as message 90003, where showdata
                    // parses it.
                    Message msg = new Message();
                    msg.what = 90003;
                    msg.obj = msgtext;
                    mHandler.sendMessage(msg);
                    
                } catch (IOException e) {
                    // A read error clears the started flag and ends this thread.
                    bThread = false;
                    return;
                }
            }
        }

    };


    /**
     * 发送Byte[]
     *
     * @param cmd
     * @param data
     */
    private void sendcmd(byte cmd, byte[] data) {
        // Without a socket the user is told no device is connected and nothing is sent.
        if (_socket == null) {
            showinfo(getResources().getString(R.string.noconnectbluedevice));
            return;
        }
        try {
            OutputStream os = _socket.getOutputStream();
            int l = 5;
            if (data != null)
                l = data.length + 5 + (data.length>1?1:0);
            byte[] bos = new byte[l];
            int col = 0;
            bos[col++] = (byte) 0xaa;
            bos[col++] = 0x55;
            bos[col++] = cmd;
            if (data != null) {
                if (data.length > 0) {
                    if (data.length>1) bos[col++] = (byte) data.length;
                    for (int i = 0; i < data.length; i++) {
                        bos[col++] = data[i];
                    }
                }
            }
            bos[col++] = 0x0D;
            bos[col++] = 0x0A;
            os.write(bos);
        } catch (IOException e) {
            // Write failures are only printed; the caller gets no result and the user sees
            // nothing.
            e.printStackTrace();
        }

    }

    /**
     * 点灯与关灯
     *
     * @param v
     */
    public void onSendButtonClicked(View v) {
        byte[] data = new byte[1];
        if (isopen) {
            data[0] = 0;
            sendcmd((byte) 0x55, data);
          //清除温度数据
            showdata("0,0,0,0");
        } else {
            data[0] = 1;
            sendcmd((byte) 0x55, data);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    sendcmd((byte) 0x55, data);
                }
            }, 1000);
            
        }
    }
    
    /**
     * Packs a two-digit number into one byte, tens in the high nibble: 59 gives 5*16+9 = 89, which
     * is 0x59. Only values from 0 to 99 fit.
     */
    private int toBCD(int number){
    	int tens=number/10;
	    int ones=number%10;
	    return tens*16+ones;
    }
    /**
     * 设置当前时间
     * 发送年月日时分秒（6字节）。
     *
     * @param v
     */
    public void onSendtime(View v) {
        byte[] data = new byte[6];
       Calendar calendar = Calendar.getInstance();
       data[0]=(byte) toBCD(calendar.get(Calendar.YEAR)-2000); 
       // Calendar.MONTH counts from 0, so 1 is added to send 1 to 12.
       data[1]=(byte) toBCD(calendar.get(Calendar.MONTH)+1); 
       data[2]=(byte) toBCD(calendar.get(Calendar.DATE));
       data[3]=(byte) toBCD(calendar.get(Calendar.HOUR_OF_DAY));
       data[4]=(byte) toBCD(calendar.get(Calendar.MINUTE));
       data[5]=(byte) toBCD(calendar.get(Calendar.SECOND));
       sendcmd((byte)0x52, data);
       showinfo(getResources().getString(R.string.setupfinished));
    }


    /**
     * Lets the user pick a date and time and sends it as command 0x53 with six BCD bytes; the
     * seconds byte is always zero.
     */
    public void onSendclock(View v) {
        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(getActivity(),
                0, new CustomDatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker startDatePicker, Date selectDate) {
                // 选择日期确定后的处理
                byte[] data = new byte[6];
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectDate);
                // One minute is added to the picked time; a lenient Calendar turns minute 60 into
                // the next hour when it is read back, so 10:59 is sent as 11:00.
                calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE)+1);
                data[0]=(byte) toBCD(calendar.get(Calendar.YEAR)-2000);
                data[1]=(byte) toBCD(calendar.get(Calendar.MONTH)+1);
                data[2]=(byte) toBCD(calendar.get(Calendar.DATE));
                data[3]=(byte) toBCD(calendar.get(Calendar.HOUR_OF_DAY));
                data[4]=(byte) toBCD(calendar.get(Calendar.MINUTE));
                data[5]=0x00;
                sendcmd((byte)0x53, data);
                // The confirmation goes through mHandler as message 90002 so the toast and status
                // text are shown on the main thread.
                Message msg = new Message();
                msg.what = 90002;
                msg.obj = getString(R.string.setupfinished);
                mHandler.sendMessage(msg);
            }
        }, new Date(), true);
        datePickerDialog.show();
    }


    /**
     * 退出按钮
     *
     * @param v
     */
    public void onquit(View v) {
        finish();

    }

    @Override
    public void onSubmit(View view) {
        onConnectButtonClicked(view);
    }

    public void onConnectButtonClicked(View v) {
        String[] item =getResources().getStringArray(R.array.menu);
        CustomAlertDialog.showListDialog(this,"",item ,new CustomAlertDialog.IAlertListDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions follow the order of the R.array.menu strings: 0 pick device, 1 send
                // current time, 2 send scheduled time, 3 settings, 4 check for update, 5 quit.
                switch (position){
                    case 0:
                        // 连接，搜索附件设备
                        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE); // 设置返回宏定义
                        break;
                    case 1:
                        // 设置当前时间日期
                        BTClient.this.onSendtime(v);
                        break;
                    case 2:
                        // 设置计划时间，到时开灯
                        BTClient.this.onSendclock(v);
                        break;
                    case 3:
                        // Request code 10001 makes onActivityResult reload the thresholds once the
                        // settings screen returns, whatever its result.
                        BTClient.this.gotoActivityForResult(SystemSettingActivity.class, null,10001);
                        break;
                    case 4:
                        // 检测APP是否有新版本升级
                        BTClient.this.checkUpdate();
                        break;
                    case 5:
                        // 退出按钮
                        BTClient.this.onQuitButtonClicked(v);
                        break;

                }
            }
        });
    }


    /**
     * Opens an RFCOMM socket to the device: with an Intent, the address comes from
     * DeviceListActivity's result and is stored in Constants; with null, the saved
     * Constants.bt_address is used. Success and failure are reported to mHandler.
     */
    private void connect(Intent data) {
        // 获取蓝牙设备地址。
        if (_bluetooth == null ){
            try{
            _bluetooth = BluetoothAdapter.getDefaultAdapter();}
            catch (Exception e1) {
                Message msg = new Message();
                msg.what = 90002;
                msg.obj = getString(R.string.connecterror);
                mHandler.sendMessage(msg);
                return;
            }
        }
        // A null adapter means the device has no Bluetooth; the error is reported and nothing else
        // happens.
        if (_bluetooth == null) {
            Message msg = new Message();
            msg.what = 90002;
            msg.obj = getString(R.string.opererror);
            mHandler.sendMessage(msg);
            return;
        }

        //Bluetoooth Adapter 依靠硬件地址来找到远程设备。

        if (data != null) {
            Constants.bt_address = data.getExtras().getString(
                    DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        }

        // Uses whatever address Constants holds at this point.
        _device = _bluetooth.getRemoteDevice(Constants.bt_address);

        try {
            // An older socket is closed before it is replaced, so one connection stays open at a
            // time.
            if (_socket != null)
                _socket.close();
            _socket = _device
                    .createRfcommSocketToServiceRecord(UUID
                            .fromString(MY_UUID));
        } catch (Exception e1) {
            Message msg = new Message();
            msg.what = 90002;
            msg.obj = getString(R.string.connecterror);
            mHandler.sendMessage(msg);
           return;

        }

        /*
        * RFCOMM 设备连接时的要求：
        * 1。Blutooth socket Object
        * 2。UUID
        */

        try {
            // connect() blocks until the link is up or fails, so it runs on its own thread and its
            // result comes back as 90001 or 90002.
            new Thread() {

                public void run() {
                    try {
                        _socket.connect();
                    } catch (IOException e) {
                        Message msg = new Message();
                        msg.what = 90002;
                        msg.obj = getString(R.string.connecterror);
                        mHandler.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    msg.what = 90001;
                    msg.obj = getString(R.string.connectok);
                    mHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e1) {
            try {
                Toast.makeText(this, R.string.connecterror, Toast.LENGTH_SHORT).show();
                _socket.close();
                _socket = null;
            } catch (IOException ee) {
                Toast.makeText(this, ee.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void onQuitButtonClicked(View v) {
        finish();

    }


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
           case REQUEST_CONNECT_DEVICE:
                // 当DeviceListActivity 返回连接。连接设备
                if (resultCode == Activity.RESULT_OK) {
                    connect(data);
                }
                break;
            case 10001:
                getspdata();
                break;
                
            default:break;
        }
    }
  

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the socket makes a blocked read in ReadThread fail, which ends that thread.
        if (_socket != null)  //关闭连接socket
            try {
                _socket.close();
            } catch (IOException e) {
            }

    }


    private void checkUpdate() {
    	
    	// Fetches the version list from Constants.APP_URL as raw bytes; the callback decodes them
    	// as GB2312 and parses a JSON array of AppFileBean.
    	retrofit = new Retrofit.Builder().baseUrl(Constants.BASE_URL).addConverterFactory(FastJsonConverterFactory.create()).build();
    	retrofit.create(FileDownloadService.class).downloadFile(Constants.APP_URL).enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					String data=new String(response.body().bytes(), "GB2312");
					final List<AppFileBean> list = JSON.parseArray(data, AppFileBean.class);
					String packageName = getPackageName();
					int versionCode =  AppUtil.getLocalVersion(BTClient.this);
					String versionName = AppUtil.getVersionName(BTClient.this);
					for (AppFileBean appFileBean: list){
						// Only the entry with code "BTClient" is checked, and only when the
						// running package name equals the fixed name in this test.
						if ("BTClient".equals(appFileBean.getCode())  && "com.obm.BTClient".equals(packageName) ){
							// Newer means a higher version code or a version name that sorts later
							// as a string; in string order "1.9" counts as later than "1.10".
							if (appFileBean.getVersionCode()>versionCode||appFileBean.getVersionName().compareTo(versionName)>0){
									// The dialog needs the main thread; the return after posting
									// it skips the "no new version" message.
									runOnUiThread(new Runnable() {
										public void run() {
											showUpdateDialog(appFileBean.getApk());
										}
									});
									return;
								}
							}
						}
					}catch (Exception e){
						e.printStackTrace();
						// Any parse or read error, including an empty body, is reported through
						// the same path as a network failure.
						onFailure(call, e);
						return;
					}
					// Reached when no matching newer entry is found, including an empty list.
					Message msg = new Message();
					msg.what = 90002;
					msg.obj = getString(R.string.nonewversion);
					mHandler.sendMessage(msg);
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Message msg = new Message();
				msg.what = 90002;
				msg.obj = getString(R.string.updateerror);
				mHandler.sendMessage(msg);
			}
		});

    }


    /**
     * 弹出是否升级APP对话框
     */
    private void showUpdateDialog(final String apkName) {
        // Starts the download only when the user confirms the dialog.
        CustomAlertDialog.showUpdataDialog(this,getResources().getString(R.string.hasnewversion), new CustomAlertDialog.IAlertDialogListener() {
            @Override
            public void onSure() {
                updateApp(apkName);
            }
        });
    }


    /**
     * 升级APP
     */
    private void updateApp(final String apkName) {
        if (!AppUtil.isNetworkAvailable(BTClient.this)) {
            showinfo(getString(R.string.nonet));
        }else {

            progressDialog = new Dialog(this, R.style.MyDialog);
            progressDialog.setContentView(R.layout.dialog_download);
            progressBar = (CircleProgress) progressDialog.findViewById(R.id.circle_progress);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            File dirs = new File(Constants.APP_PATH);
            // mkdir creates only the last folder level, so Constants.APP_PATH's parent must
            // already exist.
            if (!dirs.exists()) {
                dirs.mkdir();
            }

            retrofit = new Retrofit.Builder().baseUrl(Constants.BASE_URL).addConverterFactory(FastJsonConverterFactory.create()).build();

            //定义APKService
            FileDownloadService downloadService = retrofit.create(FileDownloadService.class);
            String strDownloadUrl =Constants.FILE_URL+apkName;
            progressDialog.show();
            downloadService.downloadFile(strDownloadUrl).enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The body is written to disk by FileUtils, which also receives mHandler; its
                    // listener turns each progress value into a DOWNLOAD_FILE_PROGRESS message.
                    FileUtils.writeResponseBodyToDisk(mHandler,response.body(), apkName, new FileUtils.OnDownloadListener() {
                        @Override
                        public void onProgress(int fileSize) {
                            Message message = mHandler.obtainMessage();
                            message.what = FileUtils.DOWNLOAD_FILE_PROGRESS;
                            message.arg1=fileSize;
                            mHandler.sendMessage(message);
                        }
                    });
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Message message = mHandler.obtainMessage();
                    message.what = FileUtils.DOWNLOAD_FILE_FAILED;
                    // The error text goes into msg.obj, which the handler appends to the
                    // update-error toast.
                    message.obj=t.getMessage();
                    mHandler.sendMessage(message);
                }
            });
        }
    }
}
