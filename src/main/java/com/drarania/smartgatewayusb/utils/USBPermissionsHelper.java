/*
 * Turns on the USB host feature of a rooted Android device by editing the platform permission XML
 * files under /system/etc/permissions. getPermissions runs the sequence: it opens the directory
 * through su, then runs addPermissions to make android.hardware.usb.host.xml declare the feature.
 * Next it runs addFeature to add the same feature element to the core hardware file, and finally
 * narrows the directory again. Both writers report their outcome through Toasts and catch their
 * own exceptions, so callers get no result back.
 */
package com.drarania.smartgatewayusb.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class USBPermissionsHelper {
    private final static String hostPath = "/system/etc/permissions/android.hardware.usb.host.xml";
    private final static String HANDHELD_CORE_HARDWARE = "/system/etc/permissions/handheld_core_hardware.xml";
    private final static String TABLET_CORE_HARDWARE = "/system/etc/permissions/tablet_core_hardware.xml";
    /**
     * This is the directory whose mode getPermissions changes, not a single file.
     */
    private final static String DEST_FILE = "/system/etc/permissions";
    /**
     * 获得usb权限(获得文件读写权限，这里用到了su权限)
     */
    public static void getPermissions(Context context){
        File file = new File(DEST_FILE);
        File f = new File("/system/xbin/su");
        // The su check is only logged; exec is attempted either way and throws IOException if the
        // binary is absent.
        if (!f.exists()){
            Log.i("FileTest", f.getAbsolutePath() + "文件不存在");
        }else{
            Log.i("FileTest", f.getAbsolutePath() + "文件存在");
        }
        try {
            Process su = Runtime.getRuntime().exec("/system/xbin/su");
            String cmd = "chmod 777 " + file.getAbsolutePath() + "\n"
                    + "exit\n";
            su.getOutputStream().write(cmd.getBytes());
            // The stream is buffered: closing it hands the commands to su.
            su.getOutputStream().close();
            // waitFor blocks until su exits and returns its exit code; the readable and writable
            // flags show whether the chmod took effect for this process.
            Log.i("FileTest", "su.waitFor() == " + su.waitFor() + "file.canRead() == " + file.canRead() +
                    "file.canWrite() == " + file.canWrite());

        } catch (IOException e) {
            Log.i("FileTest", e.toString());
            e.printStackTrace();

        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // The chmod runs first so the writes below can reach /system/etc/permissions. If the chmod
        // fails, its error is only logged and both writes are still attempted. Afterwards the
        // directory goes back to 755, so it does not stay world-writable.
        addPermissions(context); //写入USB权限

        addFeature(context); //写入USB功能点，跟USB权限声明配合使用

        try {
            Process su = Runtime.getRuntime().exec("/system/xbin/su");
            su.getOutputStream().write(("chmod 755 " + file.getAbsolutePath() + "\n" + "exit\n").getBytes());
            su.getOutputStream().close();
            su.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置usb权限
     */
    public static void addPermissions(Context context){
        try {
            File f = new File(hostPath);
            if(f.exists()){
                FileInputStream in = new FileInputStream(f);
                // available() stands in for the file size, and the whole file is read in one read
                // call.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                in.close();

                // A plain substring test, so any mention of the feature name counts as already
                // present.
                if (res.contains("android.hardware.usb.host")){
                    Toast.makeText(context, "已经有权限了", Toast.LENGTH_SHORT).show();
                }else{
                    // Overwriting replaces the entire existing file with this single feature
                    // declaration.
                    String usbPer = "<permissions> <feature name=\"android.hardware.usb.host\"/> </permissions>";
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(usbPer.getBytes());
                    fo.close();
                    Toast.makeText(context, "已有文件，写入权限", Toast.LENGTH_SHORT).show();
                }

            }else{
                // createNewFile needs the directory to be writable, which is why getPermissions
                // runs this after the chmod.
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                String usbPer = "<permissions> <feature name=\"android.hardware.usb.host\"/> </permissions>";
                byte[] bytes = usbPer.getBytes();
                fo.write(bytes);
                fo.close();
                Toast.makeText(context, "新建文件并写入权限", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(context, "AddPermissions" + e.toString(), Toast.LENGTH_SHORT).show();
            Log.i("File", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * 增加USB功能点，跟USB权限声明配合使用
     */
    public static void addFeature(Context context){
        try {
            // The handheld file is preferred, and the tablet file is used only when the handheld
            // one does not exist.
            File f = new File(HANDHELD_CORE_HARDWARE);
            if(!f.exists()){
                f = new File(TABLET_CORE_HARDWARE);
            }
            Log.i("FileTest", f.getAbsolutePath());
            if(f.exists()) {
                FileInputStream in = new FileInputStream(f);
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                in.close();

                // The feature element goes just before the closing </permissions> tag. The file is
                // rewritten even when nothing was added.
                if(!res.contains("<feature name=\"android.hardware.usb.host\"")){
                    // String.replace changes every occurrence of the closing tag, not only the
                    // last one.
                    res = res.replace("</permissions>", "<feature name=\"android.hardware.usb.host\" />\n</permissions>");
                }

                FileOutputStream fo = new FileOutputStream(f);
                byte[] bytes = res.getBytes();
                fo.write(bytes);
                fo.close();

            }else{
                // When neither file exists, the only result is this Toast; nothing is written.
                Toast.makeText(context, "找不到文件", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(context, "AddFeature" + e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
