/*
 * Adapts a java.io.File, built from a path string or a parent plus child name, to the IOHandler
 * interface by handing each query straight to that File.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileIOHandler implements IOHandler {
  
  protected File file;

  //
  // Initialization
  //
  
  public FileIOHandler(String pathname) {
    file = new File(pathname);
  }

  public FileIOHandler(String parent, String child) {
    file = new File(parent, child);
  }

  /**
   * The parent must be a FileIOHandler, or the cast throws ClassCastException; its File becomes
   * the parent directory.
   */
  public FileIOHandler(IOHandler parent, String child) {
    file = new File(((FileIOHandler) parent).file, child);
  }

  //
  // base class methods
  //
  
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public String getItem() throws IOException {
    return Utils.getItem(file);
  }
    
  public long lastModified() {
    return file.lastModified();
  }
  
  public long length() {
    return file.length();
  }
  
  public boolean exists() {
    return file.exists();
  }
  
  /**
   * File.list returns null when the file is not a directory or cannot be read.
   */
  public String[] list() {
    return file.list();
  }
  
  public String getCanonicalPath() throws IOException {
    try {
      return file.getCanonicalPath();
    }
    catch (Exception ex) {
      return Utils.normalizePath(file.getPath());
    }
  }
  
  public boolean isDirectory() {
    return file.isDirectory();
  }
  
  public boolean isFile() {
    return file.isFile();
  }

  public boolean isAbsolute() {
    return file.isAbsolute();
  }
};
