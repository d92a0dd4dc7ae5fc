package stec.iws;

/**
 * Represents the data for an uploaded file: the remote and local file paths,
 * the content type and the raw contents.
 */

public class FileUpload {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";
  /**
   * Nothing here initializes these fields, so any of them may be null until assigned.
   */
  protected String remoteFilePath;
  protected String localFilePath;
  protected String contentType;
  protected byte[] buffer;

  /**
   * returns the remote path to the filename containing the file
   */
  public String getRemoteFilePath() {
    return remoteFilePath;
  }

  /**
   * returns the local path of the filename where the data was stored
   */
  public String getLocalFilePath() {
    return localFilePath;
  }

  /**
   * returns the MIME content-type of the file upload contents
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * returns the data in this file upload as a raw buffer of bytes
   */
  public byte[] getBuffer() {
    // Returns the stored array itself, so changes made by the caller show through this object.
    return buffer;
  }
}
