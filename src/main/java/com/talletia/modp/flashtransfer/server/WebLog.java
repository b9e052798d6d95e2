/*
 * Appends timestamped lines to size-capped text files on external storage, and only when the
 * caller's debug flag is the string "true". Files are numbered from 1 upward. Each entry goes to
 * the first numbered file that is missing or no larger than 20 KB. All I/O errors are printed and
 * then swallowed, so logging never fails its caller.
 */
package com.talletia.modp.flashtransfer.server;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebLog {
  private static final String FILENAME = "FlashTransfer_SLog";
  
  public static void write(String log, String debug, String path) {
    // The match is case-sensitive, so "True" or a null flag writes nothing.
    if ("true".equals(debug)) {
      writefile(log, path);
    }
  }
  
  private static void writefile(String log, String path) {
    FileOutputStream outputstream = null;
    try {
      // sd卡不存在则退出
      if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
        return;
      }
      // 存放日志文件路径不存在，不存在则进行创建
      File saveDir = new File(path);
      if (!saveDir.exists()) {
        saveDir.mkdirs();
      }
      int i = 1;
      // The directory string is joined to the file name with no separator, so it must already end
      // with one.
      String filePath = path + FILENAME + i + ".txt";
      File file = new File(filePath);
      long size = file.length();
      // A missing file has length 0, so the search stops at the first gap. If file 1 is 25 KB and
      // file 2 is 3 KB, the entry goes to file 2. A file can pass 20 KB by one entry, because size
      // is only checked before writing.
      while (size > 20 * 1024) {
        i++;
        filePath = path + FILENAME + i + ".txt";
        file = new File(filePath);
        size = file.length();
      }
      // 新建日志文件
      if (!file.exists()) {
        file.createNewFile();
      }
      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      String time = format.format(new Date()) + "   ";
      log = time + log + "\r\n";
      outputstream = new FileOutputStream(file, true);
      outputstream.write(log.getBytes("utf-8"));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (outputstream != null) {
        try {
          outputstream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
