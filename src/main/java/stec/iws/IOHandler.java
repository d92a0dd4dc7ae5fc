/*
 * Declares the read operations the server needs on a file or directory, so callers can read
 * contents, list entries and check metadata the same way for file-system and archive sources.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;

/**
 * An IOHandler gives access to one file or directory, either on the file system
 * (FileIOHandler) or inside an archive (ArchiveIOHandler). IOManager picks the kind.
 */
public interface IOHandler {

  public InputStream getInputStream() throws IOException;

  public String getItem() throws IOException;

  public long lastModified();

  public long length();

  public boolean exists();

  public String[] list();

  public String getCanonicalPath() throws IOException;

  public boolean isDirectory();

  public boolean isFile();

  public boolean isAbsolute();
}
