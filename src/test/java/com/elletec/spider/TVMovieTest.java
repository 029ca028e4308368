/*
 * Runs the bundled TVMovie example against a page shaped the way its expressions expect, checking
 * each movie's name and time, including an HTML entity decoded to "é".
 */
package com.elletec.spider;

import static org.junit.Assert.assertEquals;

import com.elletec.spider.examples.TVMovie;

import java.util.List;

import org.junit.Test;

public class TVMovieTest {

	/**
	 * Two inner tables, each holding a time div and a linked title; "Caf&eacute;" has to come out
	 * as "Café".
	 */
	static final String PAGE = "<html><body><div class='user-M040JetztImTV'><table><tr><td>"
			+ "<table><tr><td><div class='c_m040_uhrzeit'>20:15</div><div class='c_m040_text'><a href='/a'>Caf&eacute; Society</a></div></td></tr></table>"
			+ "<table><tr><td><div class='c_m040_uhrzeit'>22:00</div><div class='c_m040_text'><a href='/b'>Heat</a></div></td></tr></table>"
			+ "</td></tr></table></div></body></html>";

	@Test
	public void exampleSpiderReadsEachMovie() throws Exception {
		TestServer.serve(request -> PAGE);
		SpiderProcessor processor = TestServer.processor(TVMovie.class);
		// Replaces the example's own address with the local server; the page name is only part of
		// the request path.
		processor.setUrl(TestServer.URL + "/Jetzt_im_TV.19.0.html");
		List<Object> movies = processor.getObjects();

		assertEquals(2, movies.size());
		assertEquals("Café Society", ((TVMovie) movies.get(0)).getName());
		assertEquals("20:15", ((TVMovie) movies.get(0)).getDate());
		assertEquals("Heat", ((TVMovie) movies.get(1)).getName());
		assertEquals("22:00", ((TVMovie) movies.get(1)).getDate());
	}
}
