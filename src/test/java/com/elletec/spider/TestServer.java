package com.elletec.spider;

import com.elletec.spider.annotation.Xpath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the tests' pages on 127.0.0.1 at a fixed port, so that annotations can name it, and
 * records each request as "METHOD uri body".
 */
public class TestServer {

	/**
	 * Must match the port bound in serve.
	 */
	public static final String URL = "http://127.0.0.1:18089";

	/**
	 * Handler threads add to this list while the test thread reads it.
	 */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	/** Answers a recorded request with a page. */
	public interface Pages {
		String page(String request);
	}

	private static HttpServer server;

	/**
	 * Set by the test thread and read on the server's handler thread.
	 */
	private static volatile Pages pages;

	/**
	 * The server starts once and is reused. Each call only resets the recorded requests and the
	 * handler.
	 */
	public static synchronized void serve(Pages handler) throws IOException {
		requests.clear();
		pages = handler;
		if(server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
			server.createContext("/", TestServer::answer);
			server.start();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		// The "\A" delimiter reads the whole body as one token. An empty body has no token, so ""
		// is used instead.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (scanner.hasNext() ? scanner.next() : "");
		// trim drops the trailing space that an empty body leaves, giving e.g. "GET /init".
		requests.add(request.trim());
		byte[] page = pages.page(request).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	/** A processor for the given bean class. */
	public static SpiderProcessor processor(Class<?> spiderClass) {
		SpiderProcessor processor = new SpiderProcessor();
		processor.setClassName(spiderClass.getName());
		return processor;
	}

	/** A page listing the given names as items of "//ul/li". */
	public static String list(String... names) {
		// Names are appended unescaped, so callers can pass markup such as "<i>5</i>".
		StringBuilder page = new StringBuilder("<html><body><ul>");
		for (String name : names)
			page.append("<li>").append(name).append("</li>");
		return page.append("</ul></body></html>").toString();
	}

	/** The names of the given items, in order. */
	public static List<String> names(List<Object> items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items)
			names.add(((Item) item).getName());
		return names;
	}

	/** A bean filled from one "li"; items with the same name are equal. */
	public static class Item {
		private String name;

		public String getName() {
			return name;
		}

		@Xpath(xPathExpr = "/li")
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Item && name.equals(((Item) other).name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}
}
