/*
 * Tests how the spider fills beans: each bean class carries annotations that say how items are cut
 * from a page served by TestServer and how each raw text is converted. Each test serves a fixed
 * page, builds a processor for one bean class, calls getObjects and checks the beans or the
 * requests that were recorded. TestServer's request list and Recorder's call list are static and
 * shared, so they must be reset before each crawl. serve clears the request list, and the
 * persistence test clears Recorder.calls itself.
 */
package com.elletec.spider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elletec.spider.TestServer.Item;
import com.elletec.spider.annotation.BooleanMapper;
import com.elletec.spider.annotation.BreakCondition;
import com.elletec.spider.annotation.DateConverter;
import com.elletec.spider.annotation.Mapper;
import com.elletec.spider.annotation.NumberFormat;
import com.elletec.spider.annotation.Paginated;
import com.elletec.spider.annotation.Persistence;
import com.elletec.spider.annotation.RegularExpression;
import com.elletec.spider.annotation.Spider;
import com.elletec.spider.annotation.StaticValue;
import com.elletec.spider.annotation.Xpath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ItemsTest {

	/**
	 * Maps the text "rot" to 1, so a colour span holding "rot" should reach setColor as Integer 1.
	 */
	public static class ColorMapper extends AbstractMapper {
		@Override
		public Map<String, ?> map() {
			return Collections.singletonMap("rot", 1);
		}
	}

	/**
	 * Month names are read in the locale of getLanguageCode(), so the German "März" on the test
	 * page parses only when that code is German; "3. März 2026" becomes 3 March 2026 at local
	 * midnight.
	 */
	public static class DayConverter extends AbstractDateConverter {
		@Override
		public Date convert(String date) throws ParseException {
			return new SimpleDateFormat("d. MMMM yyyy", new Locale(getLanguageCode())).parse(date);
		}
	}

	/**
	 * Each div of class item becomes one Values; the setter paths start at /div, the element this
	 * class expression matched.
	 */
	@Spider(url = TestServer.URL, path = "values")
	@Xpath(xPathExpr = "//div[@class='item']")
	public static class Values implements LanguageAware, IdAware {
		/**
		 * Public fields let the test read back exactly what each setter received.
		 */
		public String code, source, lines, language;
		public Integer color, id;
		public int count;
		public float price;
		public Date date;
		public boolean inStock;
		public Boolean fresh;

		/**
		 * Only the captured digits are expected: "Nr. 42" gives "42".
		 */
		@Xpath(xPathExpr = "/div/span[@class='code']")
		@RegularExpression(value = "Nr\\. (\\d+)")
		public void setCode(String code) {
			this.code = code;
		}

		/**
		 * No xpath here; every item is expected to get the constant "shop".
		 */
		@StaticValue("shop")
		public void setSource(String source) {
			this.source = source;
		}

		@Xpath(xPathExpr = "/div/span[@class='color']")
		@Mapper(className = ColorMapper.class)
		public void setColor(Integer color) {
			this.color = color;
		}

		/**
		 * The int parameter means the text "12" has to be converted to the number 12.
		 */
		@Xpath(xPathExpr = "/div/span[@class='count']")
		public void setCount(int count) {
			this.count = count;
		}

		/**
		 * With German format "." groups thousands and "," marks decimals, so "1.234,5" is read as
		 * 1234.5.
		 */
		@Xpath(xPathExpr = "/div/span[@class='price']")
		@NumberFormat(locale = "de")
		public void setPrice(float price) {
			this.price = price;
		}

		@Xpath(xPathExpr = "/div/span[@class='date']")
		@DateConverter(className = DayConverter.class)
		public void setDate(Date date) {
			this.date = date;
		}

		/**
		 * "ja" is the only true value listed, so the page's "ja" gives true.
		 */
		@Xpath(xPathExpr = "/div/span[@class='stock']")
		@BooleanMapper(trueValues = {"ja"})
		public void setInStock(boolean inStock) {
			this.inStock = inStock;
		}

		/**
		 * With regularExpression set, "^Neu" is a pattern, and "Neu eingetroffen" matches it,
		 * giving TRUE.
		 */
		@Xpath(xPathExpr = "/div/span[@class='note']")
		@BooleanMapper(trueValues = {"^Neu"}, regularExpression = true)
		public void setFresh(Boolean fresh) {
			this.fresh = fresh;
		}

		/**
		 * The p holds "first<br/>second"; with itemPosition 4 the test expects only "second".
		 */
		@Xpath(xPathExpr = "/div/p", itemPosition = 4)
		public void setLines(String lines) {
			this.lines = lines;
		}

		/**
		 * No language is set on the processor in settersGetConvertedValues, yet "de" is expected
		 * to arrive through LanguageAware.
		 */
		public void setLanguage(String language) {
			this.language = language;
		}

		public String getLanguage() {
			return language;
		}

		/**
		 * Through IdAware the processor's identifier "5" is expected to arrive as Integer 5.
		 */
		public void setId(Integer id) {
			this.id = id;
		}

		public Integer getId() {
			return id;
		}
	}

	@Test
	public void settersGetConvertedValues() throws Exception {
		// One item div carries a source span for every converted setter, plus the p used by
		// setLines.
		TestServer.serve(request -> "<html><body><div class='item'><span class='code'>Nr. 42</span><span class='color'>rot</span>"
				+ "<span class='count'>12</span><span class='price'>1.234,5</span><span class='date'>3. März 2026</span>"
				+ "<span class='stock'>ja</span><span class='note'>Neu eingetroffen</span><p>first<br/>second</p></div></body></html>");
		SpiderProcessor processor = TestServer.processor(Values.class);
		processor.setIdentifier("5");
		Values item = (Values) processor.getObjects().get(0);

		assertEquals("42", item.code);
		assertEquals("shop", item.source);
		assertEquals(Integer.valueOf(1), item.color);
		assertEquals(12, item.count);
		assertEquals(1234.5f, item.price, 0f);
		// Both sides are parsed in the default time zone, so midnight lines up with the
		// converter's result.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-03"), item.date);
		assertTrue(item.inStock);
		assertTrue(item.fresh);
		assertEquals("second", item.lines);
		assertEquals("de", item.language);
		assertEquals(Integer.valueOf(5), item.id);
	}

	/**
	 * True when the item's name equals the processor's conditional object; the cast means it only
	 * works for Item beans.
	 */
	public static class StopAt extends AbstractBreakCondition {
		@Override
		public boolean breakSpider(Object item, Object name) {
			return ((Item) item).getName().equals(name);
		}
	}

	@Spider(url = TestServer.URL, path = "list")
	@Paginated(offsetParameterName = "offset")
	@BreakCondition(className = StopAt.class)
	@Xpath(xPathExpr = "//ul/li")
	public static class BreakItem extends Item {
	}

	@Test
	public void breakConditionKeepsTheItemsBeforeItAndEndsTheCrawl() throws Exception {
		// The first page (offset=0) lists five names, and any later page lists "Zeta".
		TestServer.serve(request -> request.contains("offset=0&") ? TestServer.list("Alpha", "Beta", "Gamma", "Delta", "Epsilon") : TestServer.list("Zeta"));
		SpiderProcessor processor = TestServer.processor(BreakItem.class);
		processor.setConditionalObject("Delta");

		// Delta and everything after it are dropped, and the single recorded request shows the
		// second page was never fetched.
		assertEquals(asList("Alpha", "Beta", "Gamma"), TestServer.names(processor.getObjects()));
		assertEquals(1, TestServer.requests.size());
	}

	/**
	 * The pages have no b element, so name stays null; only price differs between items.
	 */
	@Spider(url = TestServer.URL, path = "list", filterEmptyObjects = true)
	@Xpath(xPathExpr = "//ul/li")
	public static class Priced {
		private String name;
		private float price;

		public String getName() {
			return name;
		}

		@Xpath(xPathExpr = "/li/b")
		public void setName(String name) {
			this.name = name;
		}

		public float getPrice() {
			return price;
		}

		@Xpath(xPathExpr = "/li/i")
		public void setPrice(float price) {
			this.price = price;
		}
	}

	@Test
	public void emptyItemsAreFiltered() throws Exception {
		// Two items priced 0 and 5; only the one priced 5 is expected to survive, so an item with
		// no name and price 0 counts as empty.
		TestServer.serve(request -> TestServer.list("<i>0</i>", "<i>5</i>"));
		List<Object> items = TestServer.processor(Priced.class).getObjects();

		assertEquals(1, items.size());
		assertEquals(5f, ((Priced) items.get(0)).getPrice(), 0f);
	}

	/**
	 * calls is static and outlives the instance, so each persist call is kept as one entry and
	 * must be cleared by the test.
	 */
	public static class Recorder extends AbstractPersistence {
		static final List<List<Object>> calls = new ArrayList<List<Object>>();

		@Override
		public void persist(List<Object> data) {
			calls.add(data);
		}
	}

	@Spider(url = TestServer.URL, path = "list")
	@Persistence(className = Recorder.class)
	@Xpath(xPathExpr = "//ul/li")
	public static class Stored extends Item implements LanguageAware {
		private String language;

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getLanguage() {
			return language;
		}
	}

	/**
	 * With two languages the same two-item page is crawled twice. getObjects returns all 4 items,
	 * while persist is called once per language, de first, each time with that language's A and B.
	 */
	@Test
	public void persistenceGetsEachLanguagesItems() throws Exception {
		TestServer.serve(request -> TestServer.list("A", "B"));
		Recorder.calls.clear();
		SpiderProcessor processor = TestServer.processor(Stored.class);
		processor.setLanguages(new String[] {"de", "en"});

		assertEquals(4, processor.getObjects().size());
		assertEquals(2, Recorder.calls.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(asList("A", "B"), TestServer.names(Recorder.calls.get(i)));
			for (Object item : Recorder.calls.get(i))
				assertEquals(i == 0 ? "de" : "en", ((Stored) item).getLanguage());
		}

		// The processor is run as a Callable in NONPERSISTENT mode. call must return the items
		// without calling persist.
		Recorder.calls.clear();
		processor = TestServer.processor(Stored.class);
		processor.setSpiderMode(SpiderMode.NONPERSISTENT);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		List<Object> items = executor.submit((Callable<List<Object>>) processor).get();
		executor.shutdown();
		assertEquals(asList("A", "B"), TestServer.names(items));
		assertTrue(Recorder.calls.isEmpty());
	}

	/**
	 * groupSequenceElements makes consecutive rows with the same class into one item, so td[1] and
	 * td[2] are expected to reach the first and second row's cells.
	 */
	@Spider(url = TestServer.URL, path = "table")
	@Xpath(xPathExpr = "//table[@id='g']/tr", groupSequenceElements = true)
	public static class Grouped {
		public String name, number;

		@Xpath(xPathExpr = "/tr/td[1]")
		public void setName(String name) {
			this.name = name;
		}

		@Xpath(xPathExpr = "/tr/td[2]")
		public void setNumber(String number) {
			this.number = number;
		}
	}

	@Test
	public void sequenceRowsSharingAClassBecomeOneItem() throws Exception {
		// Two rows of class tableodd followed by two of class tableeven give two groups.
		TestServer.serve(request -> "<html><body><table id='g'><tr class='tableodd'><td>Name A</td></tr><tr class='tableodd'><td>1</td></tr>"
				+ "<tr class='tableeven'><td>Name B</td></tr><tr class='tableeven'><td>2</td></tr></table></body></html>");
		List<Object> items = TestServer.processor(Grouped.class).getObjects();

		assertEquals(2, items.size());
		assertEquals(asList("Name A", "1"), asList(((Grouped) items.get(0)).name, ((Grouped) items.get(0)).number));
		assertEquals(asList("Name B", "2"), asList(((Grouped) items.get(1)).name, ((Grouped) items.get(1)).number));
	}
}
