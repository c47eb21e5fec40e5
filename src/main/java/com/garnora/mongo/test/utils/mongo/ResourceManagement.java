/*
 * Collects callbacks per thread that run once a servlet request has been handled. Request code
 * registers listeners with addDisposeListener, and notifyRequestProcessed later calls every
 * listener registered on that same thread since the last notification.
 */
package com.garnora.mongo.test.utils.mongo;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceManagement {
	/**
	 * Each thread starts with its own empty list, so listeners added on one thread are never seen
	 * by another.
	 */
	private static ThreadLocal<List<DisposeListener>> m_listenerForThread = new ThreadLocal<List<DisposeListener>>() {
		protected List<DisposeListener> initialValue() {
			return new ArrayList<DisposeListener>();
		}
	};
	
	public interface DisposeListener {
		void requestProcessed(HttpServletRequest req, HttpServletResponse response);
	}
	
	public static void addDisposeListener(DisposeListener listener) {
		List<DisposeListener> listenerList = m_listenerForThread.get();
		// A listener already in the list, compared by equals, is not added twice.
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}
	
	public static void notifyRequestProcessed(HttpServletRequest req, HttpServletResponse response) {
		List<DisposeListener> listenerList = m_listenerForThread.get();
		// The list is dropped first, so that the next request on a pooled thread starts empty
		m_listenerForThread.remove();
		// Listeners run newest first, and one that throws is only logged so the rest still run.
		for (int i=listenerList.size()-1; i>=0; i--) {
			DisposeListener currListener = listenerList.get(i);
			try {
				currListener.requestProcessed(req, response);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	
}
