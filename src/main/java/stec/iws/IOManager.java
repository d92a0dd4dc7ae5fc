/*
 * Picks between the archive-backed and plain-file IOHandler implementations, with each overload
 * using a different rule.
 */
package stec.iws;

import java.io.IOException;

public class IOManager {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";

  /**
   * Follows the global iws.inArchive flag.
   */
  public static IOHandler getHandler(String fileName) throws IOException {
    if (iws.inArchive)
      return new ArchiveIOHandler(fileName);
    else
      return new FileIOHandler(fileName);
  }

  /**
   * Decides by extension, ignoring case: "lib.JAR" or "x.zip" gets an ArchiveIOHandler, and any
   * other name gets a FileIOHandler.
   */
  public static IOHandler getHandler(String archiveFileName, String fileName) throws IOException {
    String lowerName = archiveFileName.toLowerCase();
    if (lowerName.endsWith(".jar") || lowerName.endsWith(".zip"))
      return new ArchiveIOHandler(archiveFileName, fileName);
    else
      return new FileIOHandler(archiveFileName, fileName);
  }

  /**
   * A child handler is always of the same kind as its parent.
   */
  public static IOHandler getHandler(IOHandler handler, String fileName) throws IOException {
    if (handler instanceof ArchiveIOHandler)
      return new ArchiveIOHandler(handler, fileName);
    else
      return new FileIOHandler(handler, fileName);
  }
}
