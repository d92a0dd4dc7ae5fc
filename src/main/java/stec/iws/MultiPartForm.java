package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * MultiPartForm is a class that parses HTML Form requests with
 * "multipart/form-data" encoding and provide access to uploaded content.
 *
 * Typically, MultiPartForm is called by a servlet in a POST operation
 * to process the multipart entity-body encoded data.
 *
 * The following example illustrates how to process a MultiPart HTTP/Form Request.
 * <pre>
 * ...
 *      public void doPost(HttpServletRequest request, HttpServletResponse response) throws Exception {
 *          // Parse the multipart form
 *          Hashtable parts = MultiPartForm.parse(request, null, 64 * 1024);
 *          // Get the values of the file part
 *          Vector aFile = (Vector) parts.get("file");
 *          // aFile is a Vector with one file upload entry
 *          if (aFile != null && aFile.size() > 0) {
 *              FileUpload upload = (FileUpload) aFile.elementAt(0);
 *              ...
 *          }
 *      }
 * ...
 * </pre>
 * @see     FileUpload
 */

public class MultiPartForm {

    private static final String BOUNDARY_PARAM = "boundary=";
    private static final int NO_MAX_LENGTH = -1;

    /**
     * Parse multi-part form data.
     *
     * @param req     The HTML Form request.
     * @param savedir A directory to save uploaded files. If the 'savedir' is
     *            null, the uploaded files are kept in memory.
     * @param maxlen  Maximum content length in octets.
     *            A value of -1 means there is no restriction.
     * @return Hashtable mapping each part name to a Vector of its values
     * @exception Exception Thrown if an illegal argument, I/O error,
     *            or multipart protocol error occurs.
     */
    public static Hashtable parse(HttpServletRequest req, String savedir, int maxlen) throws Exception {
        // Accept only POST with multipart/form-data
        String method = req.getMethod();
        // Only POST carries a multipart body, so every other method is rejected before the body is
        // read.
        if (! method.equalsIgnoreCase("POST")) {
            throw new Exception(iws.local_strings.getLocalString("err.unsupported", "Method-Type", method));
        }
        String type = req.getContentType();
        if (type == null) {
            throw new Exception(iws.local_strings.getLocalString("err.field_was_not_found", "Content-Type"));
        }
        // The semicolon is part of the test, so a bare "multipart/form-data" with no parameters is
        // rejected, as is a missing boundary.
        if (! type.toLowerCase().startsWith("multipart/form-data;")) {
            throw new Exception(iws.local_strings.getLocalString("err.unsupported", "Content-Type", type));
        }
        // Check Content-Length
        if (maxlen != NO_MAX_LENGTH) {
            // getContentLength returns -1 when the length is unknown, which passes this check.
            // readLine then enforces maxlen on the octets actually read.
            int length = req.getContentLength();
            if (length > maxlen) {
                throw new Exception(iws.local_strings.getLocalString("err.content_length_exceeds_maximum_content_length", String.valueOf(length), String.valueOf(maxlen)));
            }
        }
        // Determine the form boundary ("boundary=")
        int n = type.indexOf(BOUNDARY_PARAM);
        if (n == -1) {
            throw new Exception(iws.local_strings.getLocalString("err.content_boundary_was_not_found", BOUNDARY_PARAM));
        }
        // The boundary runs from just after "boundary=" to the next parameter, without its quotes.
        String boundary = type.substring(n + BOUNDARY_PARAM.length());
        if (boundary.indexOf(';') != -1) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        boundary = boundary.trim();
        if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        if (boundary == null) {
            throw new Exception(iws.local_strings.getLocalString("err.content_boundary_was_not_found", BOUNDARY_PARAM));
        }
        if (boundary.length() == 0) {
            throw new Exception(iws.local_strings.getLocalString("err.content_boundary_was_not_found", BOUNDARY_PARAM));
        }
        // Construct the boundary headers
        String boundary_prefix = "--" + boundary;
        // The closing delimiter is "--" + boundary + "--". Only it ends the loop below without an
        // error.
        String boundary_suffix = boundary_prefix + "--";
        // Get the request input stream
        ServletInputStream sin = req.getInputStream();
        // Read the first content header
        int header_buffer_size = Constants.BUF_SIZE;
        // Header lines longer than 8192 octets are returned in several pieces by readLine.
        byte[] header_buffer = new byte[header_buffer_size];
        // A one-element array so readLine can keep a running total across calls, shared by every
        // read of this request.
        long[] received = new long[1];
        int len;
        // The first line must be the opening delimiter. startsWith lets trailing whitespace after
        // it pass.
        if ((len = readLine(sin, header_buffer, received, maxlen)) == -1) {
            throw new Exception(iws.local_strings.getLocalString("err.unexpected_end_of_input_stream_while_searching_for_content"));
        }
        len = stripLineEnd(header_buffer, len);
        String line = new String(header_buffer, 0, len);
        if (! line.startsWith(boundary_prefix)) {
            throw new Exception(iws.local_strings.getLocalString("err.content_boundary_was_not_found", boundary_prefix));
        }
        // Process subsequent parts
        int buffer_size = Constants.BUF_SIZE;
        byte[] buffer = new byte[buffer_size];
        // buffer and buffer2 give a one-line lag in the body loops. A line is written only once
        // the next line is known not to be a delimiter.
        byte[] buffer2 = new byte[buffer_size];
        // Reused for every field part and reset before each one.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Hashtable parms = new Hashtable();
        // Each pass handles one part, starting with the line that follows a delimiter.
        while ((len = readLine(sin, buffer, received, maxlen)) != -1) {
            String name = null;
            String filename = null;
            String filecontenttype = null;
            // Search Content-Disposition
            boolean found = false;
            // Header lines before Content-Disposition are skipped. If the stream ends first, that
            // is an error.
            do {
                len = stripLineEnd(buffer, len);
                line = new String(buffer, 0, len);
                if (line.toLowerCase().startsWith("content-disposition")) {
                    found = true;
                    break;
                }
            } while ((len = readLine(sin, buffer, received, maxlen)) != -1);
            if (found == false) {
                throw new Exception(iws.local_strings.getLocalString("err.unexpected_end_of_input_stream_while_searching_for_content"));
            }
            // Process Content-Disposition
            if (line.toLowerCase().startsWith("content-disposition") == false) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_content_header", line));
            }
            int semicolon = line.toLowerCase().indexOf(';');
            if (semicolon == -1) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_content_header", line));
            }
            // Offsets of 6 and 10 are the lengths of name=" and filename=". The value runs to the
            // next double quote.
            int start = line.toLowerCase().indexOf("name=\"", semicolon);
            int end = line.toLowerCase().indexOf("\"", start + 6);
            if (start == -1 || end == -1) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_content_header", line));
            }
            name = line.substring(start + 6, end);
            // filename is searched only after the closing quote of name, so it must follow name in
            // the header.
            start = line.toLowerCase().indexOf("filename=\"", end);
            end = line.toLowerCase().indexOf("\"", start + 10);
            if (start != -1 && end != -1) {
                filename = line.substring(start + 10, end);
            }
            // Determine file Content-Type from the next line, if present
            if ((len = readLine(sin, header_buffer, received, maxlen)) == -1) {
                throw new Exception(iws.local_strings.getLocalString("err.unexpected_end_of_input_stream_while_searching_for_content"));
            }
            len = stripLineEnd(header_buffer, len);
            line = new String(header_buffer, 0, len);
            if (line.toLowerCase().startsWith("content-type")) {
                // 13 is the length of "content-type:". For "Content-Type: text/plain", this gives
                // "text/plain".
                filecontenttype = line.substring(13).trim();
                // Read the next line
                if ((len = readLine(sin, header_buffer, received, maxlen)) == -1) {
                    throw new Exception(iws.local_strings.getLocalString("err.unexpected_end_of_input_stream_while_searching_for_content"));
                }
                len = stripLineEnd(header_buffer, len);
                line = new String(header_buffer, 0, len);
            }
            else {
                // Parts with no Content-Type line get this default type.
                filecontenttype = "application/octet-stream";
            }
            // The next line should be empty
            if (line.length() != 0) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_content_header", line));
            }
            // Accumulate the value if this is not a file
            Object value = null;
            if (filename == null) {
                // Read the next line and process subsequent lines until
                // we stumble upon the boundary prefix
                baos.reset();
                int len2;
                // The CRLF before a delimiter belongs to the delimiter. The lag keeps it out of
                // the value: with "abc\r\n" followed by the delimiter, "abc" is stored. If the
                // stream ends instead, len is -1 and the check below throws.
                if ((len = len2 = readLine(sin, buffer2, received, maxlen)) != -1) {
                    while ((len = readLine(sin, buffer, received, maxlen)) != -1) {
                        line = new String(buffer, 0, len);
                        if (line.startsWith(boundary_prefix)) {
                            break;
                        }
                        baos.write(buffer2, 0, len2);
                        System.arraycopy(buffer, 0, buffer2, 0, len);
                        len2 = len;
                    }
                    // Copy the last line, discard the end-of-line octets
                    baos.write(buffer2, 0, stripLineEnd(buffer2, len2));
                }
                // Field values are decoded with the platform default charset.
                value = baos.toString();
            }
            // Otherwise, process the file part
            else {
                OutputStream os = null;
                try {
                    // An empty filename means no file was chosen. The content is read and dropped,
                    // and no value is stored under the name.
                    if (filename.length() == 0) {
                        // Empty file name: skip the content of this part
                        while ((len = readLine(sin, buffer, received, maxlen)) != -1) {
                            line = new String(buffer, 0, len);
                            if (line.startsWith(boundary_prefix)) {
                                break;
                            }
                        }
                    }
                    else {
                        // Construct the local file name and get the output stream.
                        // If no directory was specified, the file contents will
                        // be purely loaded in memory.
                        // Otherwise, if a directory was given, the file
                        // is going to be saved locally
                        String localfile = null;
                        FileUpload upload = new FileUpload();
                        upload.contentType = filecontenttype;
                        upload.remoteFilePath = filename;
                        if (savedir == null) {
                            os = new ByteArrayOutputStream();
                        }
                        else {
                            // The file is saved under the client's base name inside savedir, so an
                            // existing file with that name is overwritten.
                            localfile = buildFilePath(savedir, filename);
                            os = new BufferedOutputStream(new FileOutputStream(localfile));
                        }
                        // Read the next line and process subsequent lines until
                        // we stumble upon the boundary prefix
                        int len2;
                        if ((len = len2 = readLine(sin, buffer2, received, maxlen)) != -1) {
                            while ((len = readLine(sin, buffer, received, maxlen)) != -1) {
                                line = new String(buffer, 0, len);
                                if (line.startsWith(boundary_prefix)) {
                                    break;
                                }
                                os.write(buffer2, 0, len2);
                                System.arraycopy(buffer, 0, buffer2, 0, len);
                                len2 = len;
                            }
                            // Copy the last line, discard the end-of-line octets
                            os.write(buffer2, 0, stripLineEnd(buffer2, len2));
                        }
                        // The FileUpload holds either the file contents
                        // or the path of the locally saved file
                        if (savedir == null) {
                            upload.buffer = ((ByteArrayOutputStream)os).toByteArray();
                        }
                        else {
                            upload.localFilePath = localfile;
                        }
                        value = upload;
                    }
                }
                finally {
                    // Cleanup
                    if (savedir != null && os != null) {
                        os.close();
                    }
                }
            }
            // Store this value
            if (value != null) {
                Vector values = null;
                // Repeated names collect into one Vector in arrival order.
                if (parms.containsKey(name)) {
                    values = (Vector)parms.get(name);
                    values.addElement(value);
                }
                else {
                    values = new Vector();
                    values.addElement(value);
                }
                parms.put(name, values);
            }
            // Determine if we are done yet
            if (len == -1) {
                throw new Exception(iws.local_strings.getLocalString("err.unexpected_end_of_input_stream_while_searching_for_content"));
            }
            line = new String(buffer, 0, len);
            // Anything other than the closing delimiter starts another part.
            if (line.startsWith(boundary_suffix)) {
                break;
            }
        }
        return parms;
    }

    /**
     * Make the file path OS specific
     */

    private static String buildFilePath(String path, String filename) throws IOException {
        // Strip out filename
        String stripped_filename = null;
        // Both separators are handled, so a client path such as "C:\dir\a.txt" or "/home/a.txt"
        // gives "a.txt".
        int index = filename.replace('\\', '/').lastIndexOf('/');
        // If there is no separator in the filename,
        // use the filename as is, otherwise, strip out
        // the path information
        if (index == -1) {
            stripped_filename = Utils.concatPaths(path, filename);
        }
        else {
            stripped_filename = Utils.concatPaths(path, filename.substring(index + 1));
        }
        // Separators are converted to the local form so the path works on both Windows and Unix.
        return stripped_filename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Read a line into the whole buffer and keep count of the octets read,
     * so that the maximum content length holds whatever the declared length.
     */

    private static int readLine(ServletInputStream sin, byte[] b, long[] received, int maxlen) throws Exception {
        // Reads up to b.length octets, stopping after a newline. Returns -1 at end of input. A piece
        // that ends between CR and LF takes the LF too, so the CRLF before a delimiter stays whole.
        int n = sin.readLine(b, 0, b.length - 1);
        if (n == b.length - 1 && b[n-1] == '\r') {
            int m = sin.readLine(b, n, 1);
            if (m > 0) {
                n += m;
            }
        }
        // Octets are counted only when a limit is set. Since every line of the body passes through
        // here, the limit holds even when Content-Length is absent or understated.
        if (n > 0 && maxlen != NO_MAX_LENGTH) {
            received[0] += n;
            if (received[0] > maxlen) {
                throw new Exception(iws.local_strings.getLocalString("err.content_length_exceeds_maximum_content_length", String.valueOf(received[0]), String.valueOf(maxlen)));
            }
        }
        return n;
    }

    /**
     * Return the length of a line without its trailing LF or CRLF.
     */

    private static final int stripLineEnd(byte[] data, int length) {
        // Removes LF or CRLF: "ab\r\n" (4) gives 2, "ab\n" (3) gives 2, and "ab" stays 2.
        if (data[length-1] == '\n') {
            length--;
            if (length > 0 && data[length-1] == '\r') {
                length--;
            }
        }
        return length;
    }

}
