/*
 * Every request a subclass handles goes through this service wrapper, so
 * ResourceManagement.notifyRequestProcessed runs after the normal doGet or doPost dispatch.
 */
package com.garnora.mongo.test.servlet;

import com.garnora.mongo.test.utils.mongo.ResourceManagement;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Superclass to throw events after a service request.
 */
public class AbstractResourceServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {
		// The finally block fires the event after a normal return and after an exception, and the
		// exception still travels on to the container.
		try {
			super.service(req, response);
		}
		finally {
			//issue closing request event
			ResourceManagement.notifyRequestProcessed(req, response);
		}
	}
}
