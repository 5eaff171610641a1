/*
 * Builds a settings screen for car-dock automation entirely in code and stores each setting as a
 * one-line file under a root-owned directory. Each setting is read through su with cat, and the
 * changes are written back through su, in order, on one background thread. Toggles, the
 * split-screen app and ratio pickers, and the three brightness tasks all follow this
 * read-on-build, write-on-change path. The brightness widgets are created in brightnessRows and
 * later read back by saveTasks, and the split buttons must exist before refreshNames can label
 * them. Leaving the screen always goes back to MainActivity.
 */
package com.obnevio.carsidedock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every control reflects what is on disk when onCreate runs; nothing is cached between visits
 * except the split app labels kept in activity preferences.
 */
public class IntegrationSettingsActivity extends Activity {
    /**
     * Keys are appended straight onto this path to form file names, so the trailing slash is
     * required.
     */
    private static final String DIR="/data/adb/carsidedock_config/";
    /**
     * Request codes for the app picker; onActivityResult treats any code other than LEFT as the
     * right-hand slot.
     */
    private static final int LEFT=101, RIGHT=102;
    /**
     * Index i holds the widgets for the file brightness_task(i+1); the entries stay null until
     * brightnessRows fills them, and saveTasks assumes all three are set.
     */
    private final EditText[] starts=new EditText[3], ends=new EditText[3], values=new EditText[3];
    private final Switch[] taskOn=new Switch[3];
    /**
     * These stay null until splitRow creates them, which is why refreshNames checks left before
     * use.
     */
    private Button left,right;
    /**
     * One writer thread keeps the writes in the order they were made; reverting is set while a
     * failed toggle is put back, so that putting it back writes nothing.
     */
    private static final ExecutorService WRITES=Executors.newSingleThreadExecutor(); private boolean reverting;

    public void onCreate(Bundle b){super.onCreate(b);build();}
    /**
     * Controls appear on screen in the order they are added below, and each toggle or brightness
     * row runs a synchronous su read while the screen is being built.
     */
    private void build(){
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(28),dp(14),dp(28),dp(14));page.setBackgroundColor(UiStyle.BG);
        LinearLayout title=new LinearLayout(this);title.setGravity(Gravity.CENTER_VERTICAL);title.addView(txt("车机一体化功能",26,UiStyle.TEXT),new LinearLayout.LayoutParams(0,dp(54),1));
        Button back=new Button(this);back.setText("返回");UiStyle.button(back,false);back.setOnClickListener(v->backToDockSettings());title.addView(back,new LinearLayout.LayoutParams(dp(130),dp(54)));page.addView(title);
        page.addView(txt("插拔动作控制下一次插拔；USB、定时亮度和语音开关可即时生效。",14,UiStyle.MUTED),new LinearLayout.LayoutParams(-1,dp(38)));
        // The scroll area gets zero height with weight 1, so it fills whatever space is left under
        // the title and hint rows.
        ScrollView sv=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);sv.addView(list);page.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        // The boolean passed to toggle is only the fallback used when the key's file is missing or
        // cannot be read.
        section(list,"总开关");toggle(list,"车机插拔自动化","automation_master",true);
        section(list,"插电动作");
        toggle(list,"开启充电分离","plug_charge_separation",true);toggle(list,"自动解锁","plug_unlock",true);toggle(list,"关闭飞行模式","plug_airplane_off",true);
        toggle(list,"开启 Wi-Fi","plug_wifi",true);toggle(list,"开启移动数据","plug_mobile_data",true);toggle(list,"开启蓝牙","plug_bluetooth",true);toggle(list,"开启 GPS 定位","plug_location",true);toggle(list,"USB 文件传输 + 调试","usb_mtp_adb",true);
        // The split app and ratio rows sit directly under the toggle that enables them.
        toggle(list,"启动自选应用分屏","plug_split",true);splitRow(list);
        toggle(list,"分屏后自动播放第二个应用","plug_media_play",true);toggle(list,"插电后媒体音量调到最大","plug_media_volume_max",false);toggle(list,"插电后屏幕永不熄灭","plug_screen_awake",true);
        section(list,"断电动作");
        toggle(list,"关闭充电分离","unplug_charge_separation",true);toggle(list,"关闭第三方应用","unplug_close_apps",true);toggle(list,"开启系统省电","unplug_battery_saver",true);
        toggle(list,"开启飞行模式","unplug_airplane",true);toggle(list,"关闭 Wi-Fi","unplug_wifi",true);toggle(list,"关闭蓝牙","unplug_bluetooth",true);toggle(list,"关闭 GPS 定位","unplug_location",true);toggle(list,"亮度降到最低","unplug_brightness",true);toggle(list,"屏幕超时改为 15 秒","unplug_timeout",true);toggle(list,"立即熄屏","unplug_screen_off",true);
        // Brightness tasks are off by default, unlike most actions; the rows follow so their
        // per-task switches sit under the master switch.
        section(list,"定时亮度");toggle(list,"启用三个亮度时间任务","brightness_master",false);brightnessRows(list);
        // Writing disable_mode_chooser also runs package enable/disable commands inside write, so
        // this switch changes installed components immediately.
        section(list,"独立功能");toggle(list,"禁止桌面/云电脑模式选择页","disable_mode_chooser",true);toggle(list,"中兴小兴语音唤醒","voice_master",true);
        setContentView(page);
    }
    /**
     * Picked components go to the config files, but the button labels come from activity
     * preferences, with fixed fallback names until something is chosen.
     */
    private void splitRow(LinearLayout l){LinearLayout s=new LinearLayout(this);s.setGravity(Gravity.CENTER_VERTICAL);s.setPadding(dp(12),0,dp(12),0);UiStyle.card(s);s.addView(txt("分屏应用",16,UiStyle.TEXT),new LinearLayout.LayoutParams(dp(130),dp(64)));left=new Button(this);right=new Button(this);UiStyle.button(left,false);UiStyle.button(right,false);refreshNames();left.setOnClickListener(v->pick(LEFT));right.setOnClickListener(v->pick(RIGHT));s.addView(left,new LinearLayout.LayoutParams(0,dp(58),1));TextView plus=txt("＋",20,UiStyle.MUTED);plus.setGravity(Gravity.CENTER);s.addView(plus,new LinearLayout.LayoutParams(dp(40),dp(58)));s.addView(right,new LinearLayout.LayoutParams(0,dp(58),1));l.addView(s,new LinearLayout.LayoutParams(-1,dp(70)));
        // The spinner adapter recolours both the closed view and the dropdown rows for the dark
        // background. Choosing a position stores both a percentage in DockConfig and a fraction in
        // split_ratio; for example, position 2 saves 33 and "0.3333", and on reopening 33 is at
        // most 40, so position 2 is selected again.
        LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(12),0,dp(12),0);UiStyle.card(r);r.addView(txt("分屏比例",16,UiStyle.TEXT),new LinearLayout.LayoutParams(dp(130),dp(58)));Spinner sp=new Spinner(this);sp.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{"左右二比一","左右一比一","左右一比二"}){public TextView getDropDownView(int p,View c,ViewGroup par){TextView t=(TextView)super.getDropDownView(p,c,par);t.setTextColor(Color.WHITE);t.setBackgroundColor(Color.rgb(40,44,50));t.setTextSize(16);return t;}public TextView getView(int p,View c,ViewGroup par){TextView t=(TextView)super.getView(p,c,par);t.setTextColor(UiStyle.TEXT);t.setTextSize(16);return t;}});
        // Saved ratio is a percentage: >=60 is 2:1, <=40 is 1:2, otherwise 1:1
        int saved=DockConfig.getSplitRatio(this);sp.setSelection(saved>=60?0:(saved<=40?2:1),false);sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){DockConfig.setSplitRatio(IntegrationSettingsActivity.this,pos==0?66:(pos==1?50:33));write("split_ratio",pos==0?"0.6667":(pos==1?"0.5":"0.3333"),null);}public void onNothingSelected(AdapterView<?> p){}});r.addView(sp,new LinearLayout.LayoutParams(dp(240),dp(58)));l.addView(r,new LinearLayout.LayoutParams(-1,dp(66)));}
    /**
     * The system activity picker lists launcher entries, and the request code tells
     * onActivityResult which side is being set.
     */
    private void pick(int req){
        Intent select=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY)
                .putExtra(Intent.EXTRA_INTENT,select)
                .putExtra(Intent.EXTRA_TITLE,"选择分屏应用"),req);}
    /**
     * A cancelled or empty pick changes nothing. A rejected app shows a dialog and keeps the
     * previous choice. An accepted one saves the flattened component string to the config file and
     * the readable label to preferences, then relabels the buttons.
     */
    protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(res!=RESULT_OK||data==null||data.getComponent()==null)return;ComponentName c=data.getComponent();if(!supportsSplit(c)){new AlertDialog.Builder(this).setTitle("不支持分屏").setMessage(appName(c)+" 没有声明分屏支持，请选择其他应用。").setPositiveButton("知道了",null).show();return;}String key=req==LEFT?"split_primary_component":"split_secondary_component";write(key,c.flattenToString(),null);getPreferences(MODE_PRIVATE).edit().putString(req==LEFT?"left":"right",appName(c)).apply();refreshNames();}
    /**
     * Support is judged by a substring match on dumpsys output; if the shell call fails it returns
     * an empty string, so every app is rejected.
     */
    private boolean supportsSplit(ComponentName c){String info=shell("dumpsys package "+c.getPackageName());return info.contains("ACTIVITIES_RESIZE_MODE_RESIZEABLE")||info.contains("ACTIVITIES_RESIZE_MODE_RESIZEABLE_VIA_SDK_VERSION");}
    /**
     * Only standard output is collected, with each line re-terminated by a newline; any exception
     * yields an empty string instead of an error.
     */
    private String shell(String command){try{Process p=new ProcessBuilder("su","-c",command).start();try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){StringBuilder out=new StringBuilder();String line;while((line=r.readLine())!=null)out.append(line).append('\n');p.waitFor();return out.toString();}}catch(Exception e){return "";}}
    /**
     * Falls back to the bare package name when the activity's label cannot be loaded.
     */
    private String appName(ComponentName c){try{return getPackageManager().getActivityInfo(c,0).loadLabel(getPackageManager()).toString();}catch(Exception e){return c.getPackageName();}}
    /**
     * Called both from splitRow during build and after each pick; before splitRow runs there are
     * no buttons to update.
     */
    private void refreshNames(){if(left==null)return;left.setText("左侧："+getPreferences(MODE_PRIVATE).getString("left","高德地图"));right.setText("右侧："+getPreferences(MODE_PRIVATE).getString("right","酷我音乐"));}

    /**
     * Each task file holds "enabled,startMinute,endMinute,brightness"; for example, the first
     * default "1,420,1080,255" shows as on, 07:00 to 18:00, brightness 255. Parsing expects all
     * four comma fields. saveTasks validates all three rows before writing any file. Enabled
     * ranges run from start up to but not including end, so the defaults 420–1080, 1080–1439 and
     * 1439–420 (wrapping through midnight) tile all 1440 minutes without overlap.
     */
    private void brightnessRows(LinearLayout list){String[] def={"1,420,1080,255","1,1080,1439,1","1,1439,420,1"};for(int i=0;i<3;i++){String[] p=read("brightness_task"+(i+1),def[i]).split(",");LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),0,dp(12),0);UiStyle.card(row);taskOn[i]=new Switch(this);taskOn[i].setText("任务 "+(i+1));taskOn[i].setTextColor(UiStyle.TEXT);taskOn[i].setChecked("1".equals(p[0]));row.addView(taskOn[i],new LinearLayout.LayoutParams(dp(190),dp(62)));starts[i]=field(time(Integer.parseInt(p[1])));ends[i]=field(time(Integer.parseInt(p[2])));values[i]=field(p[3]);row.addView(starts[i],new LinearLayout.LayoutParams(dp(170),dp(58)));row.addView(txt("至",15,UiStyle.MUTED),new LinearLayout.LayoutParams(dp(42),dp(58)));row.addView(ends[i],new LinearLayout.LayoutParams(dp(170),dp(58)));row.addView(txt("亮度",15,UiStyle.MUTED),new LinearLayout.LayoutParams(dp(75),dp(58)));row.addView(values[i],new LinearLayout.LayoutParams(dp(150),dp(58)));list.addView(row,new LinearLayout.LayoutParams(-1,dp(66)));}Button save=new Button(this);save.setText("保存三个亮度任务");UiStyle.button(save,true);save.setOnClickListener(v->saveTasks());list.addView(save,new LinearLayout.LayoutParams(-1,dp(62)));}
    // Enabled tasks mark their minutes of the day (wrapping past midnight) so overlaps are rejected;
    // the saved toast waits for the three writes and shows only if none failed
    private void saveTasks(){try{boolean[] used=new boolean[1440];String[] spec=new String[3];for(int i=0;i<3;i++){int s=parse(starts[i].getText().toString()),e=parse(ends[i].getText().toString()),v=Integer.parseInt(values[i].getText().toString().trim());if(v<1||v>255||s==e)throw new Exception("任务 "+(i+1)+" 的时间或亮度无效");if(taskOn[i].isChecked())for(int m=s;m!=e;m=(m+1)%1440){if(used[m])throw new Exception("三个任务的时间不能重叠");used[m]=true;}spec[i]=(taskOn[i].isChecked()?"1":"0")+","+s+","+e+","+v;}boolean[] failed={false};for(int i=0;i<3;i++)write("brightness_task"+(i+1),spec[i],()->failed[0]=true);WRITES.execute(()->runOnUiThread(()->{if(!failed[0])Toast.makeText(this,"亮度任务已保存",Toast.LENGTH_SHORT).show();}));}catch(Exception e){new AlertDialog.Builder(this).setTitle("无法保存").setMessage(e.getMessage()).setPositiveButton("知道了",null).show();}}
    private EditText field(String s){EditText e=new EditText(this);e.setText(s);e.setTextColor(UiStyle.TEXT);e.setHintTextColor(UiStyle.MUTED);e.setSingleLine();return e;}
    /**
     * Accepts hours 0–23 with an optional leading zero and always two minute digits, so "7:05"
     * gives 425; results fall in 0..1439.
     */
    private int parse(String s)throws Exception{if(!s.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]"))throw new Exception("时间请使用 HH:mm 格式");String[] p=s.split(":");return Integer.parseInt(p[0])*60+Integer.parseInt(p[1]);}
    /**
     * Inverse of parse, for example 1439 gives "23:59"; the fixed locale keeps the digits ASCII so
     * parse accepts them back.
     */
    private String time(int m){return String.format(Locale.CHINA,"%02d:%02d",m/60,m%60);}

    private void section(LinearLayout l,String s){TextView t=txt(s,17,UiStyle.BLUE);t.setPadding(dp(10),dp(12),0,0);l.addView(t,new LinearLayout.LayoutParams(-1,dp(48)));}
    /**
     * The file value is trimmed and only "1" counts as on. Each flip writes at once, with no save
     * step; a failed write puts the switch back to what the file holds.
     */
    private void toggle(LinearLayout l,String name,String key,boolean def){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(16),0,dp(12),0);UiStyle.card(r);r.addView(txt(name,16,UiStyle.TEXT),new LinearLayout.LayoutParams(0,dp(58),1));Switch s=new Switch(this);s.setChecked("1".equals(read(key,def?"1":"0").trim()));s.setOnCheckedChangeListener((b,ch)->{if(!reverting)write(key,ch?"1":"0",()->{reverting=true;s.setChecked("1".equals(read(key,def?"1":"0").trim()));reverting=false;});});r.addView(s,new LinearLayout.LayoutParams(dp(100),dp(58)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(60));p.bottomMargin=dp(5);l.addView(r,p);}
    /**
     * Only the first line is used. A missing file leaves cat's standard output empty, so readLine
     * returns null and the default applies.
     */
    private String read(String k,String d){try{Process p=new ProcessBuilder("su","-c","cat "+DIR+k).start();try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){String v=r.readLine();p.waitFor();return v==null?d:v;}}catch(Exception e){return d;}}
    // Writes the config file as root; the mode chooser key also toggles the launcher's cloud-computer
    // components. A failed write shows a toast, then runs failed, on the main thread
    private void write(final String k,final String v,final Runnable failed){WRITES.execute(()->{int rc;try{String cmd="mkdir -p "+DIR+"; printf '%s' '"+v+"' > "+DIR+k+"; chmod 0644 "+DIR+k+";";if("disable_mode_chooser".equals(k))cmd+=("1".equals(v)?" pm enable --user 0 com.zte.usmartlauncher; pm disable --user 0 com.zte.usmartlauncher/.activity.CloudComputerSelectActivity; pm disable-user --user 0 com.cmss.cloudcomputer.tablet; pm disable-user --user 0 com.zte.cloud;":" pm enable --user 0 com.zte.usmartlauncher; pm enable --user 0 com.zte.usmartlauncher/.activity.CloudComputerSelectActivity; pm enable --user 0 com.cmss.cloudcomputer.tablet; pm enable --user 0 com.zte.cloud;");rc=new ProcessBuilder("su","-c",cmd).start().waitFor();}catch(Exception e){rc=-1;}if(rc!=0)runOnUiThread(()->{Toast.makeText(this,"保存失败，请检查 Root 权限",Toast.LENGTH_SHORT).show();if(failed!=null)failed.run();});});}
    /**
     * The back key takes the same route as the on-screen back button.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView txt(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setGravity(Gravity.CENTER_VERTICAL);return t;} public void onBackPressed(){backToDockSettings();}
    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a new one,
     * and finish removes this screen.
     */
    private void backToDockSettings(){Intent i=new Intent(this,MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(i);finish();}
}
