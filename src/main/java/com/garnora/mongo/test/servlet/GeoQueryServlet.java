package com.garnora.mongo.test.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A very simple proxy servlet for Geocoding queries to
 * maps.google.com
 */
public class GeoQueryServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		//Query parameters
		String location = req.getParameter("location");
		if (location==null) {
			location = "";
		}
		String output = req.getParameter("output");
		if (output==null) {
			output="json";
		}

		//get the user-agent header
		String userAgent = req.getHeader("User-agent");

		//synchronized block so that only one request is sent at a time
		synchronized (GeoQueryServlet.class) {
			//Geocoding link
			String urlPath = "http://maps.google.com/maps/geo?q=" +
					URLEncoder.encode(location, "UTF-8") + "&output=" + URLEncoder.encode(output, "UTF-8");

			// Only one outbound geocoding call is in flight across all instances, because the lock
			// is on the class object rather than on the servlet instance.
			URL queryURL = new URL(urlPath);
			URLConnection conn = queryURL.openConnection();
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;

				//set user agent property in current request
				if (userAgent!=null) {
					httpConn.setRequestProperty("User-agent", userAgent);
				}
				httpConn.connect();

				//copy header properties
				int code = httpConn.getResponseCode();
				// The upstream status is mirrored as is, so error codes from the geocoder reach
				// the client unchanged.
				resp.setStatus(code);

				String contentType = conn.getContentType();
				resp.setContentType(contentType);

				// The charset comes with the content type; a compression such as gzip is passed on
				// as it is, since the body is copied unchanged.
				String encoding = conn.getContentEncoding();
				if (encoding!=null)
					resp.setHeader("Content-Encoding", encoding);

				int length = conn.getContentLength();
				// -1 means the upstream did not send a length; the response then falls back to the
				// container's default handling.
				if (length!=-1)
					resp.setContentLength(length);

				//copy the response body
				ServletOutputStream out = resp.getOutputStream();
				// An error answer without a body has no error stream
				InputStream in = code>=HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getErrorStream() : conn.getInputStream();
				try {
					byte[] buf = new byte[16384];
					int len;
					while (in!=null && (len=in.read(buf))>0) {
						out.write(buf, 0, len);
					}
					out.flush();
				}
				finally {
					if (in!=null)
						in.close();
					httpConn.disconnect();
				}
			}
			else {
				//fallback
				super.doGet(req, resp);
			}

			//pause of a fixed period to throttle the request rate
			try {
				// The sleep is inside the lock, so successive geocoding calls are spaced at least
				// 400 ms apart server-wide.
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}
	}
}
