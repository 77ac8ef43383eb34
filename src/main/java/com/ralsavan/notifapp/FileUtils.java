package com.ralsavan.notifapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads and writes the app's private files (Context.openFileInput / openFileOutput) as UTF-8 text.
 */
public class FileUtils {
  /**
   * Whole content of the file, or "" when it does not exist or cannot be read.
   */
  public static String readFile(Context context, String fileName) {
    try {
      FileInputStream in = context.openFileInput(fileName);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toString("UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  public static void appendToFile(Context context, String fileName, String data) {
    write(context, fileName, data, Context.MODE_APPEND);
  }

  public static void clearFile(Context context, String fileName) {
    write(context, fileName, "", Context.MODE_PRIVATE);
  }

  private static void write(Context context, String fileName, String data, int mode) {
    try {
      FileOutputStream out = context.openFileOutput(fileName, mode);
      out.write(data.getBytes("UTF-8"));
      out.close();
    } catch (Exception e) {
    }
  }
}
