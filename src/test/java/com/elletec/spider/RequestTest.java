/*
 * Tests the HTTP side of a crawl: where parameters and the identifier go for GET and POST, how a
 * session id from an init page reaches the item URL, and how often a failing request is tried. The
 * last test points the processor at its own socket instead of TestServer.
 */
package com.elletec.spider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elletec.spider.TestServer.Item;
import com.elletec.spider.annotation.HttpSession;
import com.elletec.spider.annotation.InitUrl;
import com.elletec.spider.annotation.Spider;
import com.elletec.spider.annotation.Xpath;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RequestTest {

	/**
	 * idPublic is expected to be sent under the name uid.
	 */
	@Spider(url = TestServer.URL, path = "search", identifierParameterName = "uid")
	@Xpath(xPathExpr = "//ul/li")
	public static class GetItem extends Item {
	}

	/**
	 * Being ParameterAware, the bean is expected to get the request parameter q through setQ.
	 */
	@Spider(url = TestServer.URL, path = "form", method = HttpMethod.POST, identifierParameterName = "uid")
	@Xpath(xPathExpr = "//ul/li")
	public static class PostItem extends Item implements ParameterAware {
		private String q;

		public String getQ() {
			return q;
		}

		public void setQ(String q) {
			this.q = q;
		}
	}

	/**
	 * The init page is fetched first, and the jsessionid found there must appear in the item URL.
	 */
	@Spider(url = TestServer.URL, path = "items")
	@InitUrl(path = "init")
	@HttpSession(sessionType = HttpSessionType.JSESSIONID)
	@Xpath(xPathExpr = "//ul/li")
	public static class SessionItem extends Item {
	}

	/**
	 * LinkedHashMap keeps q before x, and the exact request strings the tests compare rely on that
	 * order.
	 */
	private static SpiderProcessor withParams(Class<?> spiderClass) {
		SpiderProcessor processor = TestServer.processor(spiderClass);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("q", "hello");
		params.put("x", "1");
		processor.setParams(params);
		processor.setIdPublic("7");
		return processor;
	}

	@Test
	public void getSendsParamsAndIdentifierInTheQuery() throws Exception {
		TestServer.serve(request -> TestServer.list("A"));
		assertEquals(asList("A"), TestServer.names(withParams(GetItem.class).getObjects()));
		assertEquals(asList("GET /search?q=hello&x=1&uid=7"), TestServer.requests);
	}

	@Test
	public void postSendsParamsAndIdentifierInTheBody() throws Exception {
		TestServer.serve(request -> TestServer.list("A"));
		List<Object> items = withParams(PostItem.class).getObjects();

		// For POST the identifier appears both in the query and at the end of the body.
		assertEquals(asList("POST /form?uid=7 q=hello&x=1&uid=7"), TestServer.requests);
		assertEquals("A", ((PostItem) items.get(0)).getName());
		assertEquals("hello", ((PostItem) items.get(0)).getQ());
	}

	@Test
	public void sessionIdFromTheInitPageGoesIntoTheSpiderUrl() throws Exception {
		// Items are served only to a request whose path carries ";jsessionid=ABC"; any other
		// request gets "wrong".
		TestServer.serve(request -> request.startsWith("GET /init ") ? "<html><body><a href=\"items;jsessionid=ABC?a=1\">go</a></body></html>"
				: request.startsWith("GET /items;jsessionid=ABC?") ? TestServer.list("A", "B") : TestServer.list("wrong"));
		assertEquals(asList("A", "B"), TestServer.names(TestServer.processor(SessionItem.class).getObjects()));
		assertEquals("GET /init", TestServer.requests.get(0));
		assertEquals(2, TestServer.requests.size());

		// Without a session id on the init page, no items come back and no request follows the
		// init request.
		TestServer.serve(request -> request.startsWith("GET /init ") ? "<html><body>no session</body></html>" : TestServer.list("wrong"));
		assertTrue(TestServer.processor(SessionItem.class).getObjects().isEmpty());
		assertEquals(asList("GET /init"), TestServer.requests);
	}

	@Test
	public void getIsTriedMaxHttpRetryTimes() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// Every connection is accepted, counted and closed at once; accept fails when the
			// try-with-resources closes the socket, which ends this thread.
			Thread closer = new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						tries.incrementAndGet();
						socket.close();
					}
				} catch (IOException closed) {
				}
			});
			closer.start();
			SpiderProcessor processor = TestServer.processor(GetItem.class);
			// This address replaces the annotation's URL, so every try reaches the counting
			// socket.
			processor.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/search");
			try {
				processor.getObjects();
				fail("a server that never answers gives no items");
			} catch (IOException expected) {
			}
		}
		// Each try opens one connection, so the count must equal the configured maxHttpRetry.
		assertEquals(Integer.parseInt(SpiderProcessor.PROPERTIES.getString("maxHttpRetry")), tries.get());
	}
}
