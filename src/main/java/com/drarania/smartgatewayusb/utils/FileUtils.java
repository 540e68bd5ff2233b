/*
 * Reads and writes text files and PNG images on external storage, always forming the full path as
 * directory string plus name string. The two writers check that storage is mounted, create the
 * directory if it is missing, delete any existing file and write it fresh, reporting success as a
 * boolean. The two readers return null when the file is absent or reading fails. No state is
 * shared apart from the log tag.
 */
package com.drarania.smartgatewayusb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

/**
 * 手机存储卡文件操作工具类
 */
public class FileUtils {
	private static final String TAG = "FileUtils ";

	/**
	 * 将内容写入txt文件到SD卡
	 */
	public static boolean writeFile(String filePath, String fileName, String content) {
		// Returns true after a completed write, and false if storage is not mounted or an
		// IOException occurs.
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
				File path = new File(filePath);
				File f = new File(filePath + fileName);
				if (!path.exists()) {// 目录不存在
					Log.i(TAG, path.getAbsolutePath());
					path.mkdir();// 创建一个目录
					if (path.mkdir()) {
					} else {
					}
				}
				// The old file is deleted before the null check, so writeFile(dir, name, null)
				// removes the file and still returns true.
				if (f.exists()) {
					f.delete();
				}
				if (content == null) {
					return true;
				}
				Log.i(TAG, f.getAbsolutePath());
				f.createNewFile();// 不存在创建
				FileOutputStream fos = new FileOutputStream(f);
				// getBytes with no charset uses the platform default, which on Android is UTF-8,
				// matching how readFile decodes.
				byte[] d = content.getBytes();
				try {
					fos.write(d);
				} finally {
					fos.close();
				}
				return true;
			}
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			e.printStackTrace();
		}
		return false;
	}
  
	/**
	 * 读取文件内容
	 */
	public static String readFile(String filePath, String fileName) {
		// Stays null if the file is missing or any exception is thrown.
		String res = null;
		try {
			File f = new File(filePath + fileName);
			if (!f.exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(f);
			int length = fis.available();
			byte[] buffer = new byte[length];
			try {
				fis.read(buffer);
			} finally {
				fis.close();
			}
			// The whole buffer is decoded as UTF-8, so a zero-byte file yields an empty string
			// rather than null.
			res = EncodingUtils.getString(buffer, "UTF-8");
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
  
	/**
	 * 保存图片到SD卡
	 */
	public static boolean saveBitmapToFile(String filePath, String fileName, Bitmap bitmap) {
		// Declared outside the try block so that the finally block can close it.
		BufferedOutputStream os = null;
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
				File path = new File(filePath);
				File f = new File(filePath + fileName);
				if (!path.exists()) {// 目录不存在
					Log.i(TAG, path.getAbsolutePath());
					path.mkdir();// 创建一个目录
					if (path.mkdir()) {
					} else {
					}
				}
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();// 不存在创建
				os = new BufferedOutputStream(new FileOutputStream(f));
				// For PNG the quality argument is ignored, because the format is lossless.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A return in finally overrides the compress result, so a failed close turns
					// even a successful save into false.
					return false;
				}
			}
		}
		// Reached when storage is not mounted.
		return false;
	}

	/**
	 * 从SD卡获取图片
	 */
	public static Bitmap getBitmap(String filePath, String fileName) {
		// Stays null if the file is missing, cannot be decoded, or reading throws.
		Bitmap bm = null;
		try {
			File f = new File(filePath + fileName);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				bm = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bm;
	}

	/**
	 * 写日志（未启用），始终返回false
	 */
	public static boolean writeLog(String msg) {
		return false;
	}
}
