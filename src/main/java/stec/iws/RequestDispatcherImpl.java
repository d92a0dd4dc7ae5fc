package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

/**
 * <b>RequestDispatcherImpl</b> implements the <code>javax.servlet.RequestDispatcher</code> interface.
 */
public class RequestDispatcherImpl implements RequestDispatcher
{
  /* The servlet wrapper should never be null as this is a specific
   * RequestDispatcher for this servlet/request.
   */

  /** Request values applied while dispatching. */
  protected String raw_request_uri, request_uri, path_info, script_name, query_string;

  /** The servlet instance wrapper to call. */
  protected ServletImpl servlet_instance;

  /** Include the resource(s) specified at the location determined by
   *  this RequestDispatcherImpl object.
   *
   *  <p>The original headers and output state of the ServletResponse are
   *    kept. To do so, save the headers, content length and output state,
   *    call dispatcher with a temporary set of headers, then restore them
   *    and add the included content length.
   * @param  request
   * @param  response
   * @exception  IOException
   * @exception  ServletException
   */
  public void include(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response res = (Response) response;
    Hashtable saved_headers = res.headers;
    int saved_content_length = res.getContentLength();
    // Output written before the include is flushed first, so it comes before the included content.
    res.flush();
    int saved_whichOutputStream  = res.whichOutputStream;
    PrintWriter saved_responseWriter = res.responseWriter;
    // The caller's output choice is saved and cleared, so the included servlet's choice of writer
    // or stream is tracked separately.
    res.whichOutputStream = Response.NONE;
    res.responseWriter = null;
    try
	{
      // Use a temporary set of headers
      res.headers = new Hashtable();
      dispatcher(request, response);
	} finally
	{
      // The finally block restores the caller's state even when the included servlet throws.
      res.flush(); // Ensure that any buffered data is sent to the underlying stream
      res.whichOutputStream = saved_whichOutputStream;
      res.responseWriter = saved_responseWriter;
      int temp_content_length = res.getContentLength();

      // Restore original headers
	  res.headers = saved_headers;
      // A length set by the included servlet is added to the caller's total; 100 saved plus 40
      // included gives 140. If either was not set, the caller's length is left as is.
      if (temp_content_length > -1 && saved_content_length > -1)
	  {
        // Calculate new total content length
        res.setContentLength(temp_content_length + saved_content_length);
      }
    }
  }

  /** Forward this request and response to the servlet.
   * @param  request
   * @param  response
   * @exception  IOException delegate this exception to the caller
   * @exception  ServletException delegate this exception to the caller
   */
  public void forward(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Response res = (Response) response;

    // If invoked from servlet, reset response to empty before forward.
    // If invoked top level, fail if output has already been started.
    if (res.handler.in_servlet_chain)
	{
      // Inside a servlet chain, output already buffered is discarded rather than rejected.
      res.reset();
    }
    else
	{
      // At top level, a forward after output has started is refused.
      if(res.whichOutputStream != Response.NONE)
	  {
        throw (new IllegalStateException
          (iws.local_strings.getLocalString("err.unable_to_use")));
      }
    }
    dispatcher(request, response);
  }

  public void dispatcher(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    Request req = (Request) request;

    // Save request internal to apply the saved state later.
    String saved_raw_request_uri = req.raw_request_uri;
    String saved_request_uri = req.request_uri;
    String saved_path_info = req.path_info;
    String saved_script_name = req.script_name;
    String saved_query_string = req.query_string;
    Hashtable saved_params = req.params;

    Response res = (Response) response;
    // Read the response's output state; a flush here would commit the headers before the servlet
    // could set them.
    int saved_whichOutputStream = res.whichOutputStream;
    PrintWriter saved_responseWriter = res.responseWriter;
    // The request temporarily takes this dispatcher's paths and query. A null params makes
    // parameters parse again against the new query.
    req.raw_request_uri = this.raw_request_uri;
	req.request_uri = this.request_uri;
    req.path_info = this.path_info;
    req.script_name = this.script_name;
    req.query_string = this.query_string;
	req.params = null;

	try
	{
      if (servlet_instance.servlet instanceof SingleThreadModel)
	  {
        // A SingleThreadModel instance is locked so only one thread runs its service method at a
        // time.
        synchronized(servlet_instance.servlet)
		{
          servlet_instance.servlet.service(request, response);
        }
      }
	  else
	  {
        servlet_instance.servlet.service(request, response);
      }
    }

    catch (UnavailableException ex)
	{
      String name = servlet_instance.config.name;
      int secs = ex.getUnavailableSeconds();
      // Advertise servlet not available
      ServletManager.unavailable_servlets.put(name, new Delay(secs));
      if (ex.isPermanent())
      {
        ServletManager.unloadServlet (servlet_instance.config.context, name);
      }
      throw (new ServletException(ex.getMessage()));
    }

    finally
    {
      // Restore internal servlet state
      req.raw_request_uri = saved_raw_request_uri;
      req.request_uri = saved_request_uri;
      req.path_info = saved_path_info;
      req.script_name = saved_script_name;
      req.query_string = saved_query_string;
      req.params = saved_params;
	}
  }
}
