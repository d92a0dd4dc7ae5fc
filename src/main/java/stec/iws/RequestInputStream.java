/*
 * Wraps a connection's input stream for one request. Header lines are read through the unbounded
 * underscore methods, and setBytesAvailable then fixes how many body bytes the public
 * ServletInputStream methods may consume. bytesRead counts every byte taken through the underscore
 * methods, headers included. bytesAvailable shrinks with each public read and drops to zero at end
 * of stream. When the handler has a debug log, bytes read from a source other than a
 * ByteArrayInputStream are copied to it. _init must run before any read.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

public class RequestInputStream extends ServletInputStream
{
  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  private Request request;
  private InputStream stream;
  /**
   * Total bytes taken through the underscore methods since _init; readLine uses its change to
   * charge line terminators against the body budget.
   */
  private long bytesRead;
  /**
   * Body bytes still allowed to the public read, skip and readLine methods; at zero they report
   * end of stream even when the underlying stream holds more data.
   */
  private long bytesAvailable;

  public RequestInputStream ( Request request )
  {
    this.request = request;
  }

  protected void _init ( InputStream in )
  {
    stream = in;
    bytesRead = 0;
    bytesAvailable = 0;
  }

  protected int _read () throws IOException
  {
    int data = stream.read();
    if (data != -1)
    {
      bytesRead++;
      // Bytes from an in-memory ByteArrayInputStream are not copied to the debug log.
      if ((request.handler.debug_log_request_os != null) &&
          (!(stream instanceof ByteArrayInputStream)))
        request.handler.debug_log_request_os.write(data);
    }
    return(data);
  }

  protected int _read ( byte[] b ) throws IOException
  {
    return(_read(b,0,b.length));
  }

  protected int _read ( byte[] b, int off, int len ) throws IOException
  {
    int l = stream.read(b,off,len);
    if (l > 0)
    {
      bytesRead += l;
      if ((request.handler.debug_log_request_os != null) &&
          (!(stream instanceof ByteArrayInputStream)))
        request.handler.debug_log_request_os.write(b,off,l);
    }
    return(l);
  }

  protected long _skip ( long n ) throws IOException
  {
    long count = stream.skip(n);
    if (count > 0)
      bytesRead += count;
    return(count);
  }

  private static byte[] growBuffer ( byte[] buf, int growFactor )
  {
    byte[] newBuf = new byte[buf.length + growFactor];
    System.arraycopy(buf,0,newBuf,0,buf.length);
    return(newBuf);
  }

  /**
   * Reads one body line into a growing buffer, never past the remaining body budget, and returns
   * it without its LF or CR LF. index plus space always equals buf.length: after a 1000-byte chunk
   * with no newline, space drops to 24, below 128, so buf grows to 2048 and space becomes 1048. A
   * zero-length read, as when the budget is spent, ends the line. The bytes become a String in the
   * platform default charset.
   */
  protected final String _readLine () throws IOException
  {
    byte[] buf = new byte[Constants.KB];
    int index = 0;
    int space = Constants.KB;
    int lineLength;

    // No more than the body's remaining bytes are read
    while ((lineLength = _readLine(buf,index,(int) Math.min(space,bytesAvailable - index))) != -1)
    {
      if (lineLength <= 0)
        break;

      index += lineLength;
      // No newline yet means the line was longer than the chunk, so reading continues into the
      // rest of the buffer.
      if (buf[index - 1] != '\n')
      {
        space -= lineLength;
        if (space < 128)
        {
          space += Constants.KB;
          buf = growBuffer(buf,Constants.KB);
        }
        continue;
      }

      // Drop the LF, then a CR before it, so both LF and CR LF endings are removed.
      if ((--index > 0) && (buf[index - 1] == '\r'))
        index--;
      break;
    }

    return(new String(buf,0,index));
  }

  protected final int _readLine ( byte[] b, int off, int len ) throws IOException
  {
    int count = Utils.readLine(stream,b,off,len);
    if (count > 0)
    {
      bytesRead += count;
      if ((request.handler.debug_log_request_os != null) &&
          (!(stream instanceof ByteArrayInputStream)))
        request.handler.debug_log_request_os.write(b,off,count);
    }
    return(count);
  }

  /**
   * Reads one request or header line, not limited by the body budget. When
   * iws.multiline_request_headers is set, folded continuation lines are joined to it. A blank line
   * returns an empty string.
   */
  protected String _readHeader ( boolean isRequestLine ) throws IOException
  {
    byte[] buf = new byte[Constants.KB];
    int index = 0;
    int space = Constants.KB;
    int lineLength;
    boolean seenContinuation=false;

    while ((lineLength = _readLine(buf,index,space)) != -1)
    {
      if (lineLength <= 0)
        continue;

      index = index + lineLength;

      // Past the configured maximum (-1 means no limit), the status becomes 414 for the request
      // line or 413 for a header, and then the read fails.
      if ((iws.max_request_header_length != -1) && 
           (index > iws.max_request_header_length))
      {
        if (isRequestLine)
          request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
        else
          request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        throw new IOException(iws.local_strings.getLocalString("err.request_header_length_exceeds_maximum_request_header_length",String.valueOf(iws.max_request_header_length)));
      }

      // handle continuation lines
      if (seenContinuation)
      {
        // The new line starts at offset. Its first whitespace byte becomes one space and the
        // remaining leading spaces and tabs are squeezed out, so a previous "X-A: 1" and "\t  two"
        // become "X-A: 1 two".
        int offset = index - lineLength;
        buf[offset] = ' ';
        offset++;
        boolean seenText = false;
        for (int j = offset; j < index; j++)
        {
          if ((buf[j] != ' ') && (buf[j] != '\t'))
          {
            System.arraycopy(buf,j,buf,offset,index - j);
            index -= (j - offset);
            seenText = true;
            break;
          }
        }
        // A chunk of only whitespace adds nothing.
        if (!seenText)
          index -= lineLength;

        seenContinuation = false;
      }

      if (buf[index - 1] == '\n')
      {
        // end of line
        if ((--index > 0) && (buf[index - 1] == '\r'))
          index--;

        // is this last line of multiline request header?
        if ((index > 0) && (iws.multiline_request_headers))
        {
          // Peek one byte with mark/reset, which the underlying stream must support; a leading
          // space or tab means the next line continues this header. A blank line (index 0) is
          // never peeked past, since it ends the header block.
          stream.mark(1);
          int ch = stream.read();
          stream.reset();
          if ((ch == ' ') || (ch == '\t'))
            seenContinuation = true;
          else
            break;
        }
        else
          break;
      }

      // Keep index plus space within the buffer, growing it by one KB when fewer than 128 bytes
      // remain.
      space -= lineLength;
      if (space < 128)
      {
        space += Constants.KB;
        buf = growBuffer(buf,Constants.KB);
      }
    }

    return(new String(buf,0,index));
  }

  /**
   * After _init the budget is zero, so public reads return end of stream until this sets the body
   * length.
   */
  protected void setBytesAvailable ( long l )
  {
    bytesAvailable = l;
  }

  public int read () throws IOException
  {
    int data = -1;
    if (bytesAvailable > 0)
    {
      data = _read();
      if (data == -1)
        bytesAvailable = 0;
      else
        bytesAvailable--;
    }

    return(data);
  }

  public int read ( byte[] b ) throws IOException
  {
    return(read(b,0,b.length));
  }

  public int read ( byte[] b, int off, int len ) throws IOException
  {
    int count = -1;
    if (bytesAvailable > 0)
    {
      // The cast holds because len exceeds bytesAvailable only when bytesAvailable fits in an int;
      // with 10 bytes left, a 4096-byte request reads at most 10.
      if (len > bytesAvailable)
        len = (int) bytesAvailable;
      count = _read(b,off,len);
      if (count == -1)
        bytesAvailable = 0;
      else
        bytesAvailable -= count;
    }
    return(count);
  }

  public long skip ( long n ) throws IOException
  {
    long result = 0;
    if (bytesAvailable > 0)
    {
      if (n > bytesAvailable)
        n = bytesAvailable;
      result = _skip(n);
      if (result > 0)
        bytesAvailable -= result;
    }
    return(result);
  }

  public String readLine () throws IOException
  {
    String text = null;
    if (bytesAvailable > 0)
    {
      // The returned String drops the line terminator, so the budget is charged by the change in
      // bytesRead, which includes it.
      long before = bytesRead;
      text = _readLine();
      if (text == null)
        bytesAvailable = 0;
      else
        bytesAvailable -= bytesRead - before;
    }
    return(text);
  }

  public int readLine ( byte[] b, int off, int len ) throws IOException
  {
    int count = -1;
    if (bytesAvailable > 0)
    {
      if (len > bytesAvailable)
        len = (int) bytesAvailable;
      count = _readLine(b,off,len);
      if (count == -1)
        bytesAvailable = 0;
      else
        bytesAvailable -= count;
    }
    return(count);
  }

  /**
   * Does nothing; the underlying stream is closed only through _close.
   */
  public void close () throws IOException
  {
  }

  /**
   * Includes header bytes as well as body bytes.
   */
  public long getBytesRead ()
  {
    return(bytesRead);
  }

  public long getBytesAvailable ()
  {
    return(bytesAvailable);
  }

  public InputStream getInputStream ()
  {
    return(stream);
  }

  void _close () throws IOException
  {
    stream.close();
  }
}
