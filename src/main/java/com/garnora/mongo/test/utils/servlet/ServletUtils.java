/*
 * Helpers for servlet handlers: they write JSON or an HTML error page as UTF-8, read the raw POST
 * body and read typed request parameters with defaults. writeJson sets the headers before it
 * touches the output stream. sendHttpError resets the response first so that its page replaces
 * anything already buffered. The parameter getters look only at the first value and return the
 * default when it is absent or empty, and the numeric ones also when it cannot be parsed.
 */
package com.garnora.mongo.test.utils.servlet;

import com.garnora.mongo.test.utils.string.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {
	/**
	 * Sends a JSON code to the client in UTF-8 format
	 * 
	 * @param response servlet response
	 * @param json JSON code to send
	 * @throws ServletException in case of I/O errors
	 */
	public static void writeJson(HttpServletResponse response, String json) throws ServletException {
		// Headers must be set before the body is written, because they cannot change once the
		// response is committed.
		setHttpJsonContentType(response);

		try {
			ServletOutputStream out = response.getOutputStream();
			// The JSON is encoded to bytes explicitly so that the body matches the charset
			// declared in the header, whatever the container default is.
			byte[] jsonArr = json.getBytes("UTF-8");
			out.write(jsonArr);
		} catch (IOException e) {
			e.printStackTrace();
			// The whole JSON text goes into the exception message.
			throw new ServletException("Could not send JSON code to the client: "+json, e);
		}
	}
	
	/**
	 * Does the servlet response housekeeping before sending
	 * JSON data. The really data needs to be sent with {@link #writeJson(HttpServletResponse, String)}.
	 * 
	 * @param response servlet response
	 */
	public static void setHttpJsonContentType(HttpServletResponse response) {
		response.setContentType("application/json; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		response.setCharacterEncoding("UTF-8");
	}
	
	
	/**
	 * Reads the request POST data as String
	 * 
	 * @param req servlet request
	 * @return POST data or empty String
	 * @throws IllegalStateException if request method is not POST
	 * @throws IOException in case of I/O errors
	 */
	public static String readPostDataAsText(HttpServletRequest req) throws IOException {
		// The method name is compared case-sensitively, so only the exact "POST" passes.
		if (!"POST".equals(req.getMethod())) {
			throw new IllegalStateException("Servlet request method is not POST:"+req.getMethod());
		}

		BufferedReader postDataReader = req.getReader();
		StringBuffer postData = new StringBuffer();

		char[] buf = new char[4096];
		int len;

		// The body is copied in 4096-char chunks until the reader reports end of stream; an empty
		// body gives "".
		while ((len = postDataReader.read(buf, 0, buf.length)) != -1) {
			postData.append(buf, 0, len);
		}

		return postData.toString();
	}
	
	/**
	 * Sends a human readable error message in HTML format.
	 * 
	 * @param response servlet response
	 * @param errCode HTTP error code
	 * @param errMsg human readable error message or null
	 * @param t a {@link Throwable} that caused the error (may be null)
	 */
	public static void sendHttpError(HttpServletResponse response, int errCode, String errMsg, Throwable t) {
		// This discards the buffered body, the status and the headers; the servlet API throws
		// IllegalStateException here if the response is already committed.
		response.reset();
		
		try {
			response.setStatus(errCode);
			response.setContentType("text/html; charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			
			PrintWriter pWriter = new PrintWriter(
					new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
			try {
				pWriter.println("<html>");
				pWriter.println("<head><style type=\"text/css\">");
				pWriter.println("body {font-family:Arial;}");
				pWriter.println("</style></head>");
				pWriter.println("<body>");
				pWriter.println("<H1>"+errCode+"</H1>");
				// The message is HTML-encoded, so any markup in it shows as text; a null message
				// falls back to a generic one.
				pWriter.println(StringUtils.encodeInHTML(errMsg==null ? "An error occurred during code execution" : errMsg));
				
				if (t!=null) {
					pWriter.println("<br><br>");
					
					StringWriter errStringWriter = new StringWriter();
					PrintWriter errPrintWriter = new PrintWriter(errStringWriter);
					// The stack trace is captured into a string so that it can be HTML-encoded
					// before output.
					t.printStackTrace(errPrintWriter);
					errPrintWriter.close();
					
					pWriter.println(StringUtils.encodeInHTML(errStringWriter.toString()));
				}

				pWriter.println("</body>");
				pWriter.println("</html>");
			} finally {
				// The writer is flushed but not closed, which leaves the stream to the container;
				// this runs even if a println fails partway.
				pWriter.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static int getParamInt(HttpServletRequest req,
			String param, int defaultValue) {
		String[] sValues = req.getParameterValues(param);
		if (sValues==null || sValues.length==0 || "".equals(sValues[0])) {
			return defaultValue;
		} else {
			try {
				// The value is parsed as a double and then truncated toward zero, so "3.7" gives 3
				// and "-2.5" gives -2. Values beyond int range clamp to Integer.MIN_VALUE or
				// MAX_VALUE, and "NaN" gives 0.
				double d = Double.parseDouble(sValues[0]);
				return (int) d;
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}
	
	public static double getParamDouble(HttpServletRequest req,
			String param, double defaultValue) {
		String[] sValues = req.getParameterValues(param);
		if (sValues==null || sValues.length==0 || "".equals(sValues[0])) {
			return defaultValue;
		} else {
			try {
				return Double.parseDouble(sValues[0]);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}
	
	public static String getParamString(HttpServletRequest req,
			String param, String defaultValue) {
		String[] sValues = req.getParameterValues(param);
		// An empty first value counts as absent, so the default is returned even though the
		// parameter was sent.
		if (sValues==null || sValues.length==0 || "".equals(sValues[0])) {
			return defaultValue;
		} else {
			return sValues[0];
		}
	}
}
