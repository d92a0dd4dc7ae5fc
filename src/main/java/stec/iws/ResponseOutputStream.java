/*
 * Wraps an OutputStream supplied through _init, counting every byte written to it and copying each
 * write to the handler's debug log stream when one is set. The public servlet-facing write, flush
 * and close methods each call response.sendHeaders() first and then delegate to the underscore
 * methods, which write straight to the target. close only flushes, and the target itself is closed
 * only by _close.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class ResponseOutputStream extends ServletOutputStream {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

	private Response response;
	private long bytesWritten;
	private OutputStream outputStream;

	public ResponseOutputStream(Response response) {
		this.response = response;
	}

	/**
	 * Must run before any write, since every other method dereferences outputStream; it also
	 * resets the byte count.
	 */
	protected void _init(OutputStream outputStream) {
		this.outputStream = outputStream;
		bytesWritten = 0;
	}

	protected void _write(int b) throws IOException {
		outputStream.write(b);
		bytesWritten++;
		// Copies the write to the debug log only when a log stream exists and the target is not an
		// in-memory ByteArrayOutputStream.
		if ((response.handler.debug_log_response_os != null) && !(outputStream instanceof ByteArrayOutputStream))
			response.handler.debug_log_response_os.write(b);
	}

	protected void _write(byte buf[]) throws IOException {
		outputStream.write(buf);
		bytesWritten += buf.length;
		if ((response.handler.debug_log_response_os != null) && !(outputStream instanceof ByteArrayOutputStream))
			response.handler.debug_log_response_os.write(buf);
	}

	protected void _write(byte buf[], int offset, int length) throws IOException {
		outputStream.write(buf, offset, length);
		bytesWritten += length;
		if ((response.handler.debug_log_response_os != null) && !(outputStream instanceof ByteArrayOutputStream))
			response.handler.debug_log_response_os.write(buf, offset, length);
	}

	protected void _print(String s) throws IOException {
		// getBytes uses the platform default charset, so bytesWritten grows by the encoded byte
		// length, not by s.length().
		byte b[] = s.getBytes();
		outputStream.write(b);
		bytesWritten += b.length;
		if ((response.handler.debug_log_response_os != null) && !(outputStream instanceof ByteArrayOutputStream))
			response.handler.debug_log_response_os.write(b);
	}

	protected final void _print(char c) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits, so a char above 0xFF is truncated to
		// one byte.
		outputStream.write(c);
		bytesWritten++;
		if ((response.handler.debug_log_response_os != null) && !(outputStream instanceof ByteArrayOutputStream))
			response.handler.debug_log_response_os.write(c);
	}

	protected void _println() throws IOException {
		// Emits CR then LF, adding 2 to the byte count.
		_write((byte) 0x0d);
		_write((byte) 0x0a);
	}

	protected void _println(String s) throws IOException {
		_print(s);
		_println();
	}

	protected void _flush() throws IOException {
		outputStream.flush();
	}

	public void write(int b) throws IOException {
		// Lets the response send its headers before any body byte reaches the target.
		response.sendHeaders();
		_write(b);
	}

	public void write(byte buf[]) throws IOException {
		response.sendHeaders();
		_write(buf);
	}

	public void write(byte buf[], int offset, int length) throws IOException {
		response.sendHeaders();
		_write(buf, offset, length);
	}

	public void flush() throws IOException {
		response.sendHeaders();
		_flush();
	}

	/**
	 * Does not close the target, so the same stream stays usable until _close is called.
	 */
	public void close() throws IOException {
		response.sendHeaders();
		_flush();
	}

	/**
	 * Counts every byte since the last _init, whether it came through the public or the underscore
	 * methods.
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	void _close() throws IOException {
		outputStream.close();
	}
}
