/*
 * Tests the ways the processor moves from page to page: an offset and rows query pair, a next link
 * cut out by a regular expression, a path segment swapped for an identifier or page number, and
 * stopping at a repeated item. Each test picks the served page from the recorded request text,
 * then checks the items and the exact sequence of requests.
 */
package com.elletec.spider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elletec.spider.TestServer.Item;
import com.elletec.spider.annotation.DynamicPath;
import com.elletec.spider.annotation.Paginated;
import com.elletec.spider.annotation.Spider;
import com.elletec.spider.annotation.Xpath;

import java.util.List;

import org.junit.Test;

public class PagingTest {

	/**
	 * Step 2 with rows set: requests carry offset=0&rows=2, then 2, then 4.
	 */
	@Spider(url = TestServer.URL, path = "list")
	@Paginated(offsetParameterName = "offset", rowsParameterName = "rows", step = 2)
	@Xpath(xPathExpr = "//ul/li")
	public static class ParamItem extends Item {
	}

	/**
	 * Group 1 captures the relative link; the page writes it with "&amp;", and the follow-up
	 * request is expected with a plain "&".
	 */
	@Spider(url = TestServer.URL, path = "rx")
	@Paginated(paginatedType = PaginatedType.REGEXP, nextUrlRegExp = "href=\"(rx[^\"]*)\"")
	@Xpath(xPathExpr = "//ul/li")
	public static class RegexpItem extends Item {
	}

	/**
	 * Splitting "shop/X/list.html" on "/" puts "X" at position 1, so idPublic 7 gives
	 * "shop/7/list.html".
	 */
	@Spider(url = TestServer.URL, path = "shop/X/list.html")
	@DynamicPath(field = "idPublic", delimiter = "/", position = 1)
	@Xpath(xPathExpr = "//ul/li")
	public static class FieldPathItem extends Item {
	}

	/**
	 * Segment 2, "first.html", is kept for the first page and then becomes "page1", "page2" and so
	 * on.
	 */
	@Spider(url = TestServer.URL, path = "shop/list/first.html", pagingParameterType = PagingParameterType.REWRITEPATH)
	@Paginated(offsetParameterName = "page", step = 1)
	@DynamicPath(dynamicPathType = DynamicPathType.PAGING, delimiter = "/", position = 2)
	@Xpath(xPathExpr = "//ul/li")
	public static class PagingPathItem extends Item {
	}

	@Test
	public void paramPagingStepsTheOffsetUntilAnEmptyPage() throws Exception {
		// Offset 0 gives A and B, offset 2 gives C and D, and anything else gives an empty page,
		// which ends the crawl on the third request.
		TestServer.serve(request -> request.contains("offset=0&") ? TestServer.list("A", "B")
				: request.contains("offset=2&") ? TestServer.list("C", "D") : TestServer.list());
		List<Object> items = TestServer.processor(ParamItem.class).getObjects();

		assertEquals(asList("A", "B", "C", "D"), TestServer.names(items));
		assertEquals(3, TestServer.requests.size());
		for (int i = 0; i < 3; i++)
			assertTrue(TestServer.requests.get(i), TestServer.requests.get(i).contains("offset=" + 2 * i + "&rows=2"));
	}

	@Test
	public void regexpPagingFollowsTheNextLinkCutFromThePage() throws Exception {
		// The first page links to p=1, which links to p=2, which has no link, so the chain stops
		// after three requests.
		TestServer.serve(request -> request.contains("p=1&x=1") ? TestServer.list("C").replace("</ul>", "</ul><a href=\"rx?p=2&amp;x=1\">next</a>")
				: request.contains("p=2&x=1") ? TestServer.list("D")
				: TestServer.list("A", "B").replace("</ul>", "</ul><a href=\"rx?p=1&amp;x=1\">next</a>"));
		List<Object> items = TestServer.processor(RegexpItem.class).getObjects();

		assertEquals(asList("A", "B", "C", "D"), TestServer.names(items));
		assertEquals("GET /rx?p=1&x=1", TestServer.requests.get(1));
		assertEquals("GET /rx?p=2&x=1", TestServer.requests.get(2));
	}

	@Test
	public void dynamicPathReplacesABreadcrumb() throws Exception {
		TestServer.serve(request -> TestServer.list("A"));
		SpiderProcessor processor = TestServer.processor(FieldPathItem.class);
		processor.setIdPublic("7");
		assertEquals(asList("A"), TestServer.names(processor.getObjects()));
		assertTrue(TestServer.requests.get(0), TestServer.requests.get(0).startsWith("GET /shop/7/list.html?"));

		// The empty answer to page2 ends the crawl, so page2 is the third and last request.
		TestServer.serve(request -> request.startsWith("GET /shop/list/first.html?") ? TestServer.list("A", "B")
				: request.startsWith("GET /shop/list/page1?") ? TestServer.list("C") : TestServer.list());
		assertEquals(asList("A", "B", "C"), TestServer.names(TestServer.processor(PagingPathItem.class).getObjects()));
		assertTrue(TestServer.requests.get(2), TestServer.requests.get(2).startsWith("GET /shop/list/page2?"));
	}

	@Test
	public void aRepeatedItemEndsTheCrawl() throws Exception {
		// The second page repeats A, and Items with equal names are equal. Crawling is expected to
		// stop at the repeat, keeping C, dropping D and making no third request.
		TestServer.serve(request -> request.contains("offset=0&") ? TestServer.list("A", "B") : TestServer.list("C", "A", "D"));
		List<Object> items = TestServer.processor(ParamItem.class).getObjects();

		assertEquals(asList("A", "B", "C"), TestServer.names(items));
		assertEquals(2, TestServer.requests.size());
	}
}
