/*
 * Scrapes HTML pages into objects of an annotated class named by className, using reflection to
 * read the class's and its setters' annotations. getObjects loops over the languages and the
 * pages; spiderPage fetches each page through fetchDocument (composeUrl, then getHtmlDocument with
 * getPage or postPage, cleanEntities and tidyTheStream), selects one DOM node per item, creates
 * one instance per node and fills its annotated setters. Several fields are shared mutable state
 * between these methods: objects grows across all pages and languages, breakCondition stops
 * paging, and body keeps the last loaded page for REGEXP paging. Setters such as setClassName and
 * setIdPublic must be called before getObjects, run or call; persistObjects then hands each
 * language's objects to the class named by @Persistence.
 */
package com.elletec.spider;

import com.elletec.spider.annotation.Anonymous;
import com.elletec.spider.annotation.BooleanMapper;
import com.elletec.spider.annotation.BreakCondition;
import com.elletec.spider.annotation.DateConverter;
import com.elletec.spider.annotation.DynamicPath;
import com.elletec.spider.annotation.HttpSession;
import com.elletec.spider.annotation.InitUrl;
import com.elletec.spider.annotation.Mapper;
import com.elletec.spider.annotation.NumberFormat;
import com.elletec.spider.annotation.OmitField;
import com.elletec.spider.annotation.Paginated;
import com.elletec.spider.annotation.Persistence;
import com.elletec.spider.annotation.RegularExpression;
import com.elletec.spider.annotation.Required;
import com.elletec.spider.annotation.Spider;
import com.elletec.spider.annotation.StaticValue;
import com.elletec.spider.annotation.Xpath;
import com.elletec.spider.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.tidy.Tidy;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SpiderProcessor implements Runnable, Callable<List<Object>> {

	/**
	 * Property-File
	 * see spider.properties
	 */
	public static final ResourceBundle PROPERTIES = Util.getProperties();
	
	/**
	 * Log4j Logger
	 */
	private static Logger logger = Logger.getLogger(SpiderProcessor.class.getName());

	/**
	 * The Objects extracted from Html-Page 
	 */
	protected List<Object> objects = new ArrayList<Object>();
	
	/**
	 * Container for possible errors when processing Pages.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();

	/**
	 * The Spider Class we are processing
	 */
	private String className;
	
	/**
	 * The Id to query
	 */
	private String id;
	
	/**
	 * A publicly available Id
	 */
	private String idPublic;
	
	/**
	 * The Url of the page to spider
	 */
	private String url;

	/**
	 * The Languages this Spider should be processed
	 */
	private String[] languages;

	/**
	 * The Language we are processing
	 */
	private String language;

	/**
	 * Request parameters. composeUrl appends them to the URL for GET spiders, postPage sends them
	 * as form fields, and spiderPage passes them to setters of ParameterAware classes; when null,
	 * none of these happen.
	 */
	private Map<String, String> params;

	/**
	 * The Object passed to the break condition
	 */
	private Object conditionalObject;

	/**
	 * A boolean denoting whether we need to stop the spider 
	 */
	private boolean breakCondition;

	/**
	 * debugging allows printing more 
	 * informative messages. 
	 */
	private boolean debug;

	private SpiderMode spiderMode;
	
	/**
	 * The html body (as String) of the current loaded page
	 */
	private String body;
	
	/**
	 * If a session and a paginated site is used to get the result,
	 * a JSESSIONID is needed. It is fetched once, when still missing.
	 */
	private String jSessionId;

	/**
	 * Sets the Url used to fetch the page
	 * @param url Usually something like "http://www.shop.example/myclass-l1.htm?id=1234"
	 */
	public void setUrl(String url) {
		// A non-null url replaces the path built from @Spider in composeUrl, but parameters, the
		// identifier and paging parameters are still appended to it, unless REGEXP paging supplies
		// the next URL.
		this.url = url;
	}
	
	/**
	 * CTOR
	 */
	public SpiderProcessor() {
		// Without the bundle no setting can be read, so the processor is not built.
		if(PROPERTIES == null) {
			logger.error("ResourceBundle spider.properties not found");
			throw new IllegalStateException("ResourceBundle spider.properties not found");
		}
		// Boolean.valueOf gives true only for "true" in any letter case, so any other value of the
		// "debug" key turns debug output off.
		setDebug(Boolean.valueOf(PROPERTIES.getString("debug")));
	}
	
	/**
	 * Called when using a Executer Service
	 */
	@Override
	public List<Object> call() throws Exception {
		// Returns the same shared list as getObjects, so a Future receives every language's
		// objects, and any exception reaches the caller of Future.get.
		return this.getObjects();
	}

	/**
	 * Runs the spider when used as a Runnable
	 */
	@Override
	public void run() {
		// The three checked exceptions are printed and swallowed; results stay in the objects
		// field because run returns nothing.
		try {
			this.getObjects();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Fetches the Object
     * 
     * Fetches the Pages based on the properties in the Spider and Paginated
     * Annotations, based on the Method and Xpath traversal Annotations
     * 
     * 
     * @return The List with extracted Objects
     * @throws ClassNotFoundException When the Class this objexts is passed to the Processor can not be found
     * @throws IllegalStateException
     * @throws IOException
     */
	public List<Object> getObjects() throws ClassNotFoundException, IllegalStateException, IOException {
		// With no languages given, one pass runs with the "defaultLanguage" property, and that
		// array is kept for later calls.
		if(languages == null) {
			languages = new String[1];
			languages[0] = PROPERTIES.getString("defaultLanguage");
		}

		// className must be a fully qualified, loadable class name, otherwise
		// ClassNotFoundException leaves this method before any page is fetched.
		Class<?> spiderClass = Class.forName(className);

		for(int i = 0; i < languages.length; i++) {
			// The flag is reset for each language so a stop in one language does not skip the
			// others; the language field is read later by setLanguage calls and date converters.
			breakCondition = false; 
			language = languages[i];
			// Marks where this language's objects begin in the shared list, so only they are
			// persisted below.
			int languageStart = objects.size();

			if(isDebug())
				logger.debug("Id  : "+idPublic+": "+"Spider Objects of Class "+className);
			
			if(spiderClass.isAnnotationPresent(Spider.class)) {
				// Offset starts at startValue and grows by step per page; for example startValue 0
				// and step 20 gives offsets 0, 20, 40 and so on.
				int offset = 0;
				int rows = 0;
				if(spiderClass.isAnnotationPresent(Paginated.class)) {
					Paginated paginated = spiderClass.getAnnotation(Paginated.class);
					offset = paginated.startValue();
					rows = paginated.step();


					// The page count is capped by the "maxPages" property; paging also ends on the
					// break flag or on a page that yields no objects.
					for(int j = 0; j < Integer.valueOf(PROPERTIES.getString("maxPages")); j++) {
						// The flag is checked before the next fetch, so objects from the page that
						// set it are already added; errors collected by convertDateValue are
						// logged here.
						if(breakCondition) {
							if (!errors.isEmpty()) {
								for (Throwable error: errors) {
									logger.error("Id: "+idPublic+": "+error.getMessage());
								}
							} 
							break;
						}
						
						List<Object> pageObjects = spiderPage(spiderClass, offset, rows, language);
						
						// An empty page, including one cut short by a break condition before its
						// first item, ends paging for this language.
						if(pageObjects.size() == 0)
							break;
						// "objects" keeps growing across languages and pages; persistObjects below
						// is passed only this language's part of it.
						objects.addAll(pageObjects);
						offset += rows;
					}
				} else {
					// Offset and rows are 0 here, and composeUrl appends paging parameters only
					// for @Paginated classes, so they never reach the URL.
					List<Object> pageObjects = spiderPage(spiderClass, 0, 0, language);
					objects.addAll(pageObjects);
				}

				// A new list copies this language's slice, so the persistence class gets a list
				// separate from the shared one.
				persistObjects(spiderClass, new ArrayList<Object>(objects.subList(languageStart, objects.size())));
			} else 
				logger.warn("Add @Spider on Top of class "+spiderClass.getName());
		}

		// The shared list holds objects of every language; calling again on the same processor
		// appends to it.
		return objects;
	}
	
	/**
	 * Fetches one URL and starts extracting the objects. After fetching
	 * the page and extracting the objects, the objects are sent to 
	 * the spider class's "breakCondition". A "breakCondition"
	 * can decide that the current spider continues the extraction or aborts it
	 * 
	 * @return The objects extracted from this page
	 * @throws ClassNotFoundException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private List<Object> spiderPage(Class<?> spiderClass, int offset, int rows, String language) throws ClassNotFoundException, IllegalStateException, IOException {
		
		// Collects only the instances accepted from this page; the caller appends them to the
		// shared list.
		List<Object> list = new ArrayList<Object>();
		// A null document means no URL could be formed (no next link in REGEXP paging, or no
		// jsessionid).
		Document doc = fetchDocument(spiderClass, offset, rows);
		
		// Setting the flag makes getObjects stop paging before the next fetch.
		if(doc == null) {
			breakCondition = true;
			return new ArrayList<Object>();
		}
		
		// Body is kept for every page, since composeUrl's REGEXP paging reads it; only its
		// logging depends on debug mode.
		body = Util.documentAsString(doc);
		if(isDebug())
			logger.info(body);

		// Without a class-level @Xpath the expression "/" selects the document node, so the whole
		// page becomes one item.
		XPath expression = null;
		try {
			if(!spiderClass.isAnnotationPresent(Xpath.class)) {
				expression = new DOMXPath("/");
			} else {
				Xpath xPathAnnotation = spiderClass.getAnnotation(Xpath.class);
				expression = new DOMXPath(xPathAnnotation.xPathExpr());
			}
		} catch (JaxenException e) {
			// An invalid class-level expression becomes an unchecked IllegalStateException, which
			// getObjects passes on to its caller.
			throw new IllegalStateException(e);
		}
		
		List nodes = null;
		try {
			expression.getNavigator();
			// With groupSequenceElements each group of consecutive nodes sharing a class is one item.
			if(spiderClass.isAnnotationPresent(Xpath.class) && spiderClass.getAnnotation(Xpath.class).groupSequenceElements()) {
				// XPathAPI selects the raw nodes, and groupSequenceNodes wraps each group in one
				// new element, which is then treated as a single item.
				NodeList groupedNodes = groupSequenceNodes(XPathAPI.selectNodeList(doc, spiderClass.getAnnotation(Xpath.class).xPathExpr()));
				nodes = new ArrayList<Node>();
				for (int i = 0; i < groupedNodes.getLength(); i++)
					nodes.add(groupedNodes.item(i));
			} else
				nodes = expression.selectNodes(doc);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		
		// getMethods includes public inherited methods; for each item, every one of them is
		// checked for field annotations.
		Method[] methods = spiderClass.getMethods();

		if(isDebug())
			logger.info("Id: "+idPublic+": "+nodes.size()+" items found");
		
		for (int i = 0; i < nodes.size(); i++) {
			Object spiderClassInstance = null;
			try {
				// Each item needs a fresh instance, so the class needs an accessible no-argument
				// constructor.
				spiderClassInstance = spiderClass.newInstance();
			} catch (InstantiationException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			}
			
			// Only interfaces declared directly on the class are listed; a non-generic interface
			// appears as its Class object, so the == checks below work for them.
			Type[] genericInterfaces = spiderClass.getGenericInterfaces();
			for(int j = 0; j < genericInterfaces.length; j++) {
				if(genericInterfaces[j] == LanguageAware.class) {
					try {
						// LanguageAware instances receive the language of the current pass through
						// setLanguage(String).
						Method method = spiderClass.getMethod("setLanguage", String.class);
						method.invoke(spiderClassInstance, language);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				else
					if(genericInterfaces[j] == IdAware.class) {
						try {
							// IdAware instances receive id parsed as an Integer, so id must be a
							// decimal number; a NumberFormatException is not among the catches
							// below.
							Method method = spiderClass.getMethod("setId", Integer.class);
							method.invoke(spiderClassInstance, Integer.parseInt(id));
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					} else
						if(genericInterfaces[j] == ParameterAware.class && params != null) {
							// Each parameter goes to a setter named after its key that takes one
							// String, e.g. key "item.name" calls setItemname.
							Set<Map.Entry<String, String>> entrySet = params.entrySet();
							for (Map.Entry<String, String> entry : entrySet) {
								String methodName = "";
								try {
									// The first character is upper-cased, and dots and opening
									// brackets are stripped, before "set" is prefixed.
									char[] key = entry.getKey().toCharArray();
									key[0] = Character.toUpperCase(key[0]);
									methodName = "set"+String.valueOf(key).replaceAll("\\.", "").replaceAll("\\[", "").replaceAll("\\].", "");
									// A missing setter is only logged in debug mode and that
									// parameter is skipped.
									Method method = spiderClass.getMethod(methodName, String.class);
									
									if(isDebug())
										logger.debug("Id: "+idPublic+": "+method.getName());
									
									method.invoke(spiderClassInstance, entry.getValue());
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									if(isDebug())
										logger.debug("Method: "+methodName+" not found. The Parameter value will not be available");
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}

							}
						}
			}

			// The item node, either from the page or from a grouped element.
			Node spiderElement = (Node) nodes.get(i);

			Document fragment = null;
			String documentAsString = "";
			try { 
				// An identity transform copies the item into its own Document, so each field's
				// XPath, even an absolute one, is evaluated against this item alone and not
				// against the whole page.
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMResult dr = new DOMResult();
				transformer.transform(new DOMSource(spiderElement), dr);
				fragment = (Document)dr.getNode();
				documentAsString = Util.documentAsString(fragment);
				if(isDebug())
					logger.debug("Id: "+idPublic+": "+documentAsString);
			} catch (TransformerException e) {
				logger.warn("Id: "+idPublic+": "+e);
				// If copying fails, the whole item is skipped and no instance is added for it.
				continue;
			}

			// Each annotated public method is treated as a field setter; the value passes through
			// XPath, StaticValue, RegularExpression and Mapper, in that order, before conversion.
			for (int j = 0; j < methods.length; j++) {

				Method method = methods[j];
				Object nodeValue = null;
				// Setters without annotations are ignored, as are those marked @OmitField.
				if(method.getAnnotations().length == 0 || method.isAnnotationPresent(OmitField.class))
					continue;

				if(method.isAnnotationPresent(Xpath.class)) {
					try {
						
						// Only the first node matched by the field's expression is used.
						NodeIterator nodeIterator = XPathAPI.selectNodeIterator(fragment, method.getAnnotation(Xpath.class).xPathExpr());
						Node nextNode = nodeIterator.nextNode();
						// A missing node stops the page only when debug is on and the setter has
						// @Required; otherwise just this field is skipped.
						if(nextNode == null) {

							
							if(isDebug() && method.isAnnotationPresent(Required.class)) {
								logger.error("Id: "+idPublic+": "+method.getName()+": Required Field is missing.\n Html Excerpt:\n "+documentAsString);
								breakCondition = true;
								return list;
							}
							else
								continue;
						}

						// Attribute and text nodes supply their own value; an element has a null
						// node value, so its child is used instead.
						nodeValue = nextNode.getNodeValue();

						if(nextNode.hasChildNodes()) {
							// itemPosition picks the child; for example position 2 on a node with
							// two children falls back to child 1.
							int position = method.getAnnotation(Xpath.class).itemPosition();
							Node firstChild = null;
							
							// The loop reads "position" first and falls back to the nearest lower
							// index k that exists. If every index down to 0 is null, firstChild
							// stays null and the next line throws, which the catch below turns
							// into a skipped field.
							for(int k = position; k >= 0 && firstChild == null; k--) {
								firstChild = nextNode.getChildNodes().item(position);
								if(firstChild == null) {
									if(isDebug())
										logger.debug("Id: "+idPublic+": "+"firstChild:null "); 
									if(isDebug())
										logger.debug("Id: "+idPublic+": "+"falling back to position "+k);
									firstChild = nextNode.getChildNodes().item(k);
								}
							}
							nodeValue = firstChild.getNodeValue();
							short nodeType = firstChild.getNodeType();
							// An element is stored via its toString() text, not its content.
							if(nodeType == Node.ELEMENT_NODE) {
								nodeValue = firstChild.toString();
							} else
							if(nodeType == Node.TEXT_NODE) {
								nodeValue = firstChild.getNodeValue();
							} else {
								// Other child node types keep the value read above, and only their
								// type is logged.
								logger.info("Id: "+idPublic+": "+nodeType);
							}
						}
					} catch (Exception e1) {
						// Any failure while evaluating this field skips only this field.
						e1.printStackTrace();
						continue;
					} 
				}
				
				// A static value replaces anything XPath found, and the regular expression below
				// still applies to it.
				if(method.isAnnotationPresent(StaticValue.class)) {
					nodeValue = method.getAnnotation(StaticValue.class).value();
				}

				// The value must be a String here; DOTALL lets "." span line breaks in multi-line
				// HTML text.
				if(method.isAnnotationPresent(RegularExpression.class)) {
					RegularExpression regularExpression = method.getAnnotation(RegularExpression.class);
					String re = regularExpression.value();
					Pattern pattern = Pattern.compile(re, Pattern.DOTALL);
					Matcher matcher = pattern.matcher((String)nodeValue);
					int reGroup = regularExpression.group();
					// For example "Price: 12,50 EUR" with "([0-9,]+)" and group 1 yields "12,50";
					// without a match the value stays unchanged.
					if(matcher.find()) {
						String group1 = "";
						try {
							// An out-of-range group leaves the result as the empty string, which
							// the empty-value check below then skips.
							group1 = matcher.group(reGroup);
						} catch (Exception e) {
						}
						if(isDebug())
							logger.debug("Id: "+idPublic+": "+"Regexp Result: "+group1);
						nodeValue = group1;
						// formatNicely only trims leading and trailing whitespace of the group.
						boolean formatNicely = regularExpression.formatNicely();
						if (formatNicely)
							nodeValue = ((String) nodeValue).trim();
					}
					else
						logger.debug("Id: "+idPublic+": "+"regexp: "+re+" not found in "+nodeValue);
				}

				if(isDebug())
					logger.debug("Id: "+idPublic+": "+method.getName()+" "+nodeValue);
				

				// Null or empty values leave the instance's field at its default, so no setter is
				// called for them.
				if(nodeValue != null && !nodeValue.equals("")) {
					// A fresh mapper is created per field; since map keys are unique, at most one
					// entry replaces the value, which may then be of a non-String type.
					if(method.isAnnotationPresent(Mapper.class)) {
						Class<? extends AbstractMapper> clazz = method.getAnnotation(Mapper.class).className();
						AbstractMapper mapper = null;
						try {
							mapper = clazz.newInstance();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						Map<String, ?> map = mapper.map();
						for (Map.Entry<String, ?> pairs : map.entrySet()) {
							if(pairs.getKey().equals(nodeValue))
								nodeValue = pairs.getValue(); 
						}
					}

					try {
						
						// let's use reflection to find one setter signature that matches the passed objects
						// Only the first setter parameter is inspected; methods without parameters
						// fail here with an exception that is not caught.
						Class<?> setterParameterClass = method.getParameterTypes()[0];
															
						// A value of another type, e.g. from a mapper, makes invoke throw
						// IllegalArgumentException, which is caught below.
						if(setterParameterClass == String.class) {
							method.invoke(spiderClassInstance, nodeValue);
						} else  {
								// Parsing follows the locale: "12,50" with locale "de" gives 12.5,
								// while with "en" the comma is a grouping separator and it gives
								// 1250.
								if(setterParameterClass == float.class || setterParameterClass == Float.class) {	
								float nodeValueFloat = 0;
								try {
									Locale locale = null;
									if(method.isAnnotationPresent(NumberFormat.class)) {
										NumberFormat format = method.getAnnotation(NumberFormat.class);
										String localeStr = format.locale();
										locale = new Locale(localeStr);
									} else {
										locale = new Locale(PROPERTIES.getString("defaultLanguage"));
									}
									java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(locale);
									nodeValueFloat = format.parse((String)nodeValue).floatValue();

								} catch (Exception e) {
									e.printStackTrace();
									logger.debug("Id: "+idPublic+": "+method.getName()+": "+"Exception parsing: '" + nodeValue+"'");
								}
								// The setter is called even after a parse failure, then with 0;
								// the float is boxed for both float and Float parameters.
								method.invoke(spiderClassInstance, nodeValueFloat);
							} else if(setterParameterClass == java.util.Date.class){
								// Dates are set only through a DateConverter; without one the
								// field stays unset.
								if(method.isAnnotationPresent(DateConverter.class)) {
									Date convertValue = convertDateValue(method, (String) nodeValue, language);
									method.invoke(spiderClassInstance, convertValue);
								} else
									logger.warn("Id: "+idPublic+": "+"No converter class");

							} else if(setterParameterClass == Boolean.class || setterParameterClass == boolean.class){
								// The setter gets true if any trueValue equals the text (or, in
								// regex mode, is found in it) and false otherwise; without
								// @BooleanMapper it is not called.
								if(method.isAnnotationPresent(BooleanMapper.class)) {
									boolean trueValue = false;
									String[] value = method.getAnnotation(BooleanMapper.class).trueValues();

									for(String val : value) {
										boolean regularExpression = method.getAnnotation(BooleanMapper.class).regularExpression();
										boolean equals = false;
										if(regularExpression) {
											Pattern pattern = Pattern.compile(val, Pattern.DOTALL);
											Matcher matcher = pattern.matcher((CharSequence) nodeValue);
											if(matcher.find())
												equals = true;

										} else {
											equals = val.equals(nodeValue);
										}
										if(isDebug())
											logger.debug("Id: "+idPublic+": "+value+" == "+nodeValue+": "+equals);
										if(equals)
											trueValue = true;
									}
									// Setters with parameter types not handled here receive
									// nothing.
									method.invoke(spiderClassInstance, trueValue);
								}
							} else if(setterParameterClass == int.class || setterParameterClass == Integer.class){
								// A String is parsed; a value a mapper already made an Integer passes as it is.
								method.invoke(spiderClassInstance, nodeValue instanceof String ? Integer.valueOf((String) nodeValue) : nodeValue);
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			// after creating and filling the Objects, test 
			// whether there is a "BreakCondition" defined for 
			// this Class
			if(spiderClass.isAnnotationPresent(BreakCondition.class)) {
				// A new condition object is made per item, and it is consulted only when a
				// conditionalObject was set.
				Class<? extends AbstractBreakCondition> clazz = spiderClass.getAnnotation(BreakCondition.class).className();
				AbstractBreakCondition breakCondition;
				try {
					
					breakCondition = clazz.newInstance();
					if(conditionalObject != null) {
						boolean breakSpider = breakCondition.breakSpider(spiderClassInstance, conditionalObject);
						if(breakSpider) {
							this.breakCondition = true;
							// The instance that triggered the break is not added; those before it stay.
							return list;
						}
					}

				} catch (InstantiationException e) {
					logger.warn("Id: "+idPublic+": "+e);
				} catch (IllegalAccessException e) {
					logger.warn("Id: "+idPublic+": "+e);
				}
			}
			
			if(spiderClass.isAnnotationPresent(Paginated.class)) {
				Paginated paginated = spiderClass.getAnnotation(Paginated.class);
				// Compares against objects of earlier pages and languages in the shared list;
				// items of the current page join it only after this method returns, so they are
				// not compared.
				if(paginated.stopOnDuplicates()) {
					if (objects != null) {
						for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
							Object object = iterator.next();
							boolean equals = object.equals(spiderClassInstance);
							if(isDebug() && equals)
								logger.debug("Id: "+idPublic+": "+object+" equals "+spiderClassInstance+": "+equals);
							if(equals) {
								this.breakCondition = true;
								logger.info("breakCondition detected -- stopping");
								return list;
							}
						}
					}
				}
			}

			// The flag can also have been set by a date parse failure in convertDateValue; from
			// then on no further item of this page is added.
			if(!this.breakCondition) {
				// With filterEmptyObjects, instances whose getters return only null or zero
				// numbers are dropped.
				if(spiderClass.getAnnotation(Spider.class).filterEmptyObjects()) {
					if(!isEmptyObject(spiderClassInstance)) {
						list.add(spiderClassInstance);
					}
				} else
					list.add(spiderClassInstance);
			}
		}
		// Reached when all nodes are handled, with every accepted instance of this page.
		return list;
	}
	
	/**
	 * Groups consecutive nodes sharing the same "class" attribute
	 * under one element each
	 */
	private NodeList groupSequenceNodes(NodeList nodes) {
		// Builds a new document whose root holds one element per run of consecutive nodes with
		// equal "class" values.
		logger.info("groupSequenceNodes");
		// The grouping below splits on any change of the class value.
		String runningAttrValue = null;

		// Group elements live in this new document, detached from the page, so the page DOM is
		// left unchanged.
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = dbfac.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		Document doc = docBuilder.newDocument();

		Element rootElement = doc.createElement("root");
		doc.appendChild(rootElement);

		if(nodes.getLength() > 0) {
			// For example rows tr(class=a), tr(class=a), tr(class=b) give two tr elements, the
			// first holding the first child of each of the two "a" rows.
			Element childElement = doc.createElement(nodes.item(0).getNodeName());
			Node root = null;
			logger.info(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node1 = nodes.item(i);

				// Every selected node needs a "class" attribute; only its first child is copied
				// into the group.
				String attrValue = node1.getAttributes().getNamedItem("class").getNodeValue();
				root = doc.getFirstChild();
				if(runningAttrValue == null) {
					runningAttrValue = attrValue;
					importNode(docBuilder, doc, node1.getFirstChild(), childElement);
					root.appendChild(childElement);
				} else 
					if(runningAttrValue.equals(attrValue)) {
						importNode(docBuilder, doc, node1.getFirstChild(), childElement); 
					} else {
						runningAttrValue = attrValue;
						// A new class value closes the current group and starts a new element
						// named like this node.
						root.appendChild(childElement);
						childElement = doc.createElement(node1.getNodeName());
						importNode(docBuilder, doc, node1.getFirstChild(), childElement);
					}
			}
			// Appends the last open group; appending an already attached element just moves it, so
			// the first group added in the loop is not duplicated.
			root.appendChild(childElement);
		}
		NodeList returnNodes = null;
		try {
			// Returns the group elements in document order; spiderPage then copies each into its
			// own fragment.
			returnNodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//root/*", doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e3) {
			e3.printStackTrace();
		}
		return returnNodes;
	}

	private void importNode(DocumentBuilder docBuilder, Document doc, Node child, Node parent) {
		Node nodeDoc = null;
		try {
			// The node is serialized and parsed again so it can be imported into doc, which owns a
			// different DOM than the page.
			nodeDoc = docBuilder.parse(new InputSource(new StringReader(Util.nodeAsString(child))));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The parsed document's first child, its root element, is deep-imported and appended to
		// the group element.
		parent.appendChild(doc.importNode(nodeDoc.getFirstChild(), true));
	}
	
	private Document fetchDocument(Class<?> spiderClass, int offset, int rows) throws ClientProtocolException, IOException,
			UnsupportedEncodingException {
		
		// The paging parameter type decides how composeUrl attaches the identifier and the paging
		// values.
		PagingParameterType pagingParameterType = spiderClass.getAnnotation(Spider.class).pagingParameterType();

		// The URL is composed first, from the current offset and the previous page's body.
		String url = composeUrl(spiderClass, offset, rows, pagingParameterType);

		Spider spider = spiderClass.getAnnotation(Spider.class);
		String encoding = spiderClass.getAnnotation(Spider.class).encoding();
		Document doc = null;
		
		InitUrl initUrl = spiderClass.getAnnotation(InitUrl.class);
		// The init request goes to host (or the Spider url) + "/" + path; its document is used
		// only to find the jsessionid.
		if(initUrl != null) {
			String host = initUrl.host().equals("") ? spider.url() : initUrl.host();
			// The init page is fetched with its own HTTP method, and only its document is passed
			// on to findJsessionId.
			doc = getHtmlDocument(spiderClass, host + "/" + initUrl.path(), encoding, initUrl.method());
		}

		HttpMethod httpMethod = spider.method();
		HttpSession httpSession = spiderClass.getAnnotation(HttpSession.class);
		if(httpSession != null) {
			HttpSessionType sessionType = httpSession.sessionType();

			// Once a jsessionid has been found it is kept, and this lookup is skipped on later
			// pages.
			if(sessionType == HttpSessionType.JSESSIONID && jSessionId == null) {
				logger.info("jSessionId null.. fetching one");
				// A null result makes getHtmlDocument return null, which ends paging in
				// spiderPage.
				url = findJsessionId(url, doc);
				logger.info(url);
			}
		}

		// The item page is always fetched with the HTTP method of @Spider.
		doc = getHtmlDocument(spiderClass, url, encoding, httpMethod);
		return doc;
	}
	
	/**
	 * Extracts the jsessionid from the given page and stores it in
	 * "this.jSessionId".
	 * 
	 * @return The URL with the inserted jsessionid, or null if none was found
	 */
	private String findJsessionId(String url, Document doc) {
		// This replaces body with the init page's text.
		body = Util.documentAsString(doc);
		// Without DOTALL the greedy ".*" stays within one line, so the id after the last
		// ";jsessionid=" on the first matching line is captured, up to the next "?".
		Pattern pattern = Pattern.compile(".*;jsessionid=([^?]*)");
		Matcher matcher = pattern.matcher(body);
		if(matcher.find()) {
			jSessionId = matcher.group(1);
			logger.info(jSessionId);
			url = url.replaceFirst("\\?", ";jsessionid="+matcher.group(1)+"?")
					 .replaceFirst("&", "");
		} else {
			logger.error("jsessionid could not be found. .stopping");
			return null;
		}
		return url;
		

	}

	private Document getHtmlDocument(Class<?> spiderClass, String url,
			String encoding, HttpMethod httpMethod) throws ClientProtocolException,
			IOException, UnsupportedEncodingException {
		InputStream in = null;
		// A null URL returns null without any request; callers use that to stop.
		if(url != null) {
			if(isDebug())
				logger.debug("Id: "+idPublic+": "+"fetch url: "+url);
			// GET and POST use separate HTTP clients; for any other method no request is sent.
			if(httpMethod == HttpMethod.GET) {
				in = getPage(url, spiderClass);
			} else 
			if(httpMethod == HttpMethod.POST) {
				// Strips the "&" that composeUrl puts right after "?", since POST sends parameters
				// in the body.
				url = url.replaceFirst("&", "");
				in = postPage(url, spiderClass);
			} else {
				logger.warn("Id: "+idPublic+": "+"Method: "+httpMethod+" not implemented");
			}
			
			in = cleanEntities(in, encoding);
			// Tidy parses the cleaned copy, so closing "in" only releases the in-memory stream.
			Document doc = tidyTheStream(in, encoding);
			in.close();
			return doc;
		}
		else return null;
	}

	private Document tidyTheStream(InputStream in, String encoding) {

		// Tidy repairs malformed HTML into a DOM that XPath can query; quiet mode suppresses its
		// summary output.
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);

		// Warnings are shown only when the "debugHtmlProcessing" property is "true".
		boolean debugHtmlProcessing = Boolean.valueOf(PROPERTIES.getString("debugHtmlProcessing"));
		if(!debugHtmlProcessing)
			tidy.setShowWarnings(false);
		// The same encoding was used by cleanEntities to re-encode the text, so the bytes decode
		// consistently.
		tidy.setInputEncoding(encoding);
		tidy.setDocType("loose");

		// A null output stream means Tidy only builds the DOM and writes no cleaned HTML.
		Document doc = tidy.parseDOM(in, null);

		return doc;
	}

	private String composeUrl(Class<?> spiderClass, int offset, int rows,
			PagingParameterType pagingParameterType) {
		
		// Builds the request URL for one page from @Spider, @DynamicPath, @Paginated, params and
		// idPublic.
		Paginated paginated = spiderClass.getAnnotation(Paginated.class);
		if(paginated != null) {
			PaginatedType paginatedType = paginated.paginatedType();
			// From the second page on (once any object was collected), REGEXP paging takes the
			// next URL from the previous page's body, and no parameters are appended to it.
			if(paginatedType == PaginatedType.REGEXP &&
					this.objects.size() > 0) {

				Pattern pattern = Pattern.compile(paginated.nextUrlRegExp());
				Matcher matcher = pattern.matcher(body);
				if(matcher.find()) {
					String url = matcher.group(1);
					logger.debug("NEXT: "+url);
					
					// Group 1 of nextUrlRegExp is a relative link, resolved by prefixing the
					// @Spider url and a slash, then cleaned of HTML entities.
					String string = spiderClass.getAnnotation(Spider.class).url()+"/"+url;
					string = HtmlUtils.removeHtmlEntities(string);
					logger.info(string);
					return string;
				} else {
					logger.debug("NO NEXT Url found");
					// No next link gives null, which makes spiderPage stop paging.
					return null;
				}
			}
		}

		String url = null;
		if(this.url == null) {
			String path = spiderClass.getAnnotation(Spider.class).path();
			// An empty @Spider path falls back to idPublic as the path.
			if(path == null || path.equals(""))
				path = idPublic;
			if(spiderClass.isAnnotationPresent(DynamicPath.class)) { 
				DynamicPath dynamicPath = spiderClass.getAnnotation(DynamicPath.class);
				// split takes a regular expression; for example "shop/cat/item" with "/" gives
				// ["shop","cat","item"], one of which is replaced by position below.
				String[] breadcrumbs = path.split(dynamicPath.delimiter());
				DynamicPathType dynamicPathType = dynamicPath.dynamicPathType();
				if(dynamicPathType == DynamicPathType.FIELD) {
					String fieldString = dynamicPath.field();
					if(fieldString != null) {
						Field field = null;
						try {
							// The field is looked up on this processor, so dynamicPath.field must
							// name one of its fields, e.g. "idPublic"; its value must be a String.
							field = SpiderProcessor.class.getDeclaredField(fieldString);
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
						try {
							breadcrumbs[spiderClass.getAnnotation(DynamicPath.class).position()] = (String)field.get(this);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				} else if(dynamicPathType == DynamicPathType.PAGING && objects.size() != 0){
					// PAGING rewrites the path only from the second page on, e.g.
					// offsetParameterName "page-" and offset 40 give "page-40".
					if(paginated != null) {
						String offsetParameterName = paginated.offsetParameterName();
						if(offsetParameterName == null)
							logger.error("Add offsetParameterName to @Paginated");
						breadcrumbs[spiderClass.getAnnotation(DynamicPath.class).position()] = offsetParameterName + String.valueOf(offset);
					} else
						logger.error("Add @Paginated to Class");
				}
				// Joins the parts again using only the delimiter's last character, so a regex
				// delimiter "\\." splits on a dot and rejoins with ".".
				path = "";
				for(int i = 0;i < breadcrumbs.length; i++)
					if(i == breadcrumbs.length - 1)
						path += breadcrumbs[i]; 
					else {
						String delimiter = spiderClass.getAnnotation(DynamicPath.class).delimiter();
						path += breadcrumbs[i]+delimiter.substring(delimiter.length() - 1, delimiter.length());
					}
			}
			url = spiderClass.getAnnotation(Spider.class).url();
			url += "/" + path;
			if(pagingParameterType != PagingParameterType.REWRITEPATH)
				if(url.contains("?"))
					url += "&";
				else 
					url += "?";
		} else {
			url = this.url;
		}
		
		int count = 0;
		// Parameters are appended only for GET; the first has no separator because the URL already
		// ends in "?" or "&".
		if(spiderClass.getAnnotation(Spider.class).method() == HttpMethod.GET && params != null) {
			Set<Map.Entry<String, String>> entrySet = params.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				String delimiter = "";
				if(count == 0)
					delimiter = "";
				else
					delimiter = "&";
				url = url.concat(delimiter + entry.getKey() + "=" + entry.getValue());
				count++;
			}
		}
		
		// NESTED output: "&" + nested name + "=" + identifier + "=" + idPublic, e.g. "&q=id=7",
		// and paging values follow with the nested delimiter.
		if(pagingParameterType == PagingParameterType.NESTED) {
			url = url.concat("&"+spiderClass.getAnnotation(Spider.class).nestedPagingParameterName()+"=");
			url = url.concat(spiderClass.getAnnotation(Spider.class).identifierParameterName() + "=" + idPublic);
		} else if(pagingParameterType != PagingParameterType.REWRITEPATH){
			if(url.contains("?"))
				url = url.concat("&");
			else 
				url = url.concat("?");
			url = url.concat(spiderClass.getAnnotation(Spider.class).identifierParameterName() + "=" + idPublic);
		}
		
		// Paging parameters are added only for @Paginated classes, using the current offset and
		// rows.
		if(spiderClass.isAnnotationPresent(Paginated.class)) {
			if(spiderClass.getAnnotation(Spider.class).pagingParameterType() == PagingParameterType.NESTED) {
				paginated = spiderClass.getAnnotation(Paginated.class);
				url = url.concat(paginated.nestedPagingParameterDelimiter());
				url = url.concat(spiderClass.getAnnotation(Paginated.class).offsetParameterName() + "=" + offset);
				url = url.concat(spiderClass.getAnnotation(Paginated.class).nestedPagingParameterDelimiter());
				url = url.concat(spiderClass.getAnnotation(Paginated.class).rowsParameterName() + "=" + rows);
			} else {
				if(url.contains("?"))
					url = url.concat("&");
				else 
					url = url.concat("?");
				url = url.concat(spiderClass.getAnnotation(Paginated.class).offsetParameterName() + "=" + offset);
				url = url.concat("&");
				url = url.concat(spiderClass.getAnnotation(Paginated.class).rowsParameterName() + "=" + rows);
			}
		}
		
		// Null only in the REGEXP branch above.
		return url;
	}

	/**
	 * An object counts as empty when none of its own getters returns content; inherited getters
	 * are not checked.
	 */
	private boolean isEmptyObject(Object spiderClassInstance) {
		boolean isEmpty = true;
		Method[] methods = spiderClassInstance.getClass().getDeclaredMethods();
		for (Method method: methods) {
			// Only "get" and "is" methods are read; @OmitField and the three names below are
			// ignored, since those values are set for every instance.
			if(method.getName().startsWith("get") || method.getName().startsWith("is")) {
				if(method.isAnnotationPresent(OmitField.class)
						|| method.getName().equals("getId")
						|| method.getName().equals("getLanguage")
						|| method.getName().equals("getPlatform")
				)
					continue;
				else {
					try {
						Object invoke = method.invoke(spiderClassInstance);
						// Any non-null value that is not a Float or an Integer counts as content,
						// so a primitive boolean getter always makes the object non-empty.
						if(invoke != null && !(invoke instanceof Float) && !(invoke instanceof Integer)) {
							isEmpty = false;
							break;
						} else {
							// Float and Integer values count only when they are not 0.
							if(invoke instanceof Float && (Float) invoke!=0) {
								isEmpty = false;
								break;
							} else 
								if(invoke instanceof Integer && (Integer) invoke != 0) {
									isEmpty = false;
									break;
								} 
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isEmpty;
	}

	private InputStream cleanEntities(InputStream in, String encoding)
			throws UnsupportedEncodingException, IOException {
		// The whole response is decoded with the page's encoding and held in memory as one String.
		Reader r = new InputStreamReader(in, encoding);
		StringWriter sw = new StringWriter();
		char[] buffer = new char[1024];
		for (int n; (n = r.read(buffer)) != -1;)
		     sw.write(buffer,0,n);
		// Closing the reader closes the response stream, which releases its connection.
		r.close();
		String s = sw.toString();
		s = HtmlUtils.removeHtmlEntities(s);
		// It is re-encoded with the same encoding so Tidy reads it with the same setting.
		byte[] stringBytes = s.getBytes(encoding);
		in = new ByteArrayInputStream(stringBytes);
		return in;
	}

	private Date convertDateValue(Method method, String nodeValue, String language) throws IllegalAccessException {
		DateConverter annotation = method.getAnnotation(DateConverter.class);
		Class<? extends AbstractDateConverter> className = annotation.className();
		Date nodeDateValue = null;
		try {
			AbstractDateConverter converter = className.newInstance();
			// The current language is used only when the annotation has no languageCode of its
			// own.
			if(language != null && annotation.languageCode().equals("")) {
				converter.setLanguageCode(language);
			} else
				converter.setLanguageCode(annotation.languageCode());
			nodeDateValue = converter.convert(nodeValue); 
		} catch (InstantiationException e) {
			logger.warn("Id: "+idPublic+": "+"Converter class "+className+" not found");

		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure records the error and sets the flag, so getObjects stops paging and
			// logs the error; the setter still receives null.
			breakCondition = true;
			errors.add(e);
		}
		if(isDebug())
			logger.debug("Id: "+idPublic+": "+nodeDateValue);

		return nodeDateValue;
	}

	private void persistObjects(Class<?> spiderClass, List<Object> objects) {
		// Runs once per language after paging, even when the list is empty.
		if(getSpiderMode() == SpiderMode.NONPERSISTENT)
			return;
		if(spiderClass.isAnnotationPresent(Persistence.class)) {
			Persistence annotation = spiderClass.getAnnotation(Persistence.class);
			Class<? extends AbstractPersistence> className = annotation.className();
			try {
				// A new persistence object is made for each call and receives debug mode from this
				// processor.
				AbstractPersistence persistence = className.newInstance();
				if(isDebug())
					persistence.setDebug(true);
				persistence.persist(objects);
				logger.info("Id: "+idPublic+": "+"persisted "+objects.size()+" new Entries");
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private InputStream postPage(String url, Class<?> spiderClass) throws ClientProtocolException, IOException {
		// Each POST uses a new client with the retry handler, so no connection or cookie state
		// carries over between pages.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpRequestRetryHandler retryHandler = new SpiderHttpRetryHandler();
		httpclient.setHttpRequestRetryHandler(retryHandler);
		
		HttpPost httppost = new HttpPost(url);

		// Form fields are built only when params is set; the identifier field is added only in
		// that case.
		if(this.params != null) {
			Set<Map.Entry<String, String>> entrySet = this.params.entrySet();
	
			List <NameValuePair> formparams = new ArrayList <NameValuePair>();
	
			for (Map.Entry<String, String> entry : entrySet) {
				formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				if(isDebug())
					logger.debug("key: "+entry.getKey()+" val: "+entry.getValue());
			}
			
			// The identifier is sent under the name from @Spider with idPublic as its value, and
			// all fields are URL-encoded as UTF-8.
			String identifierParameterName = spiderClass.getAnnotation(Spider.class).identifierParameterName();
			if(identifierParameterName != null) {
				formparams.add(new BasicNameValuePair(identifierParameterName, idPublic));
			}
			httppost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
		}

		if(isDebug()) {
			HeaderIterator headerIterator = httppost.headerIterator();
			while (headerIterator.hasNext()) {
				Header header = (Header) headerIterator.next();
				logger.debug("RequestHeader: "+header.getName()+"Value: "+header.getValue());
			}
		}
		
		// Both socket and connection timeouts come from the "http.socket.timeout" property, in
		// milliseconds as HttpClient reads them.
		httppost.getParams().setParameter("http.socket.timeout", new Integer(Util.getProperties().getString("http.socket.timeout")));
		httppost.getParams().setParameter("http.connection.timeout", new Integer(Util.getProperties().getString("http.socket.timeout")));
		// Browser-compatible cookie handling accepts cookies as common browsers do.
		httppost.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
		
		HttpResponse response = httpclient.execute(httppost);
		CookieOrigin cookieOrigin = (CookieOrigin) localContext.getAttribute(ClientContext.COOKIE_ORIGIN);
		CookieSpec cookieSpec = (CookieSpec) localContext.getAttribute(ClientContext.COOKIE_SPEC);
		
		if(isDebug())
			logger.debug("Response Code: "+response.getStatusLine().getStatusCode());
		HttpEntity entity = response.getEntity();

		if(isDebug()) {
			HeaderIterator headerIterator = response.headerIterator();
			while (headerIterator.hasNext()) {
				Header header = (Header) headerIterator.next();
				logger.debug("ResponseHeader: "+header.getName()+"Value: "+header.getValue());
			}
		}
		
		// The caller reads and closes the content stream; a response without entity yields null.
		if (entity != null) {
			return entity.getContent();
		}
		return null;
	}

	private InputStream getPage(String url, Class<?> spiderClass) throws ClientProtocolException,
			IOException {
		
		// The @Anonymous proxy value is only logged here.
		if(spiderClass.isAnnotationPresent(Anonymous.class)) {
			logger.info("Id: "+idPublic+": "+spiderClass.getAnnotation(Anonymous.class).proxy());
		}
		
		// The retry handler is set on both clients built below.
		HttpRequestRetryHandler retryHandler = new SpiderHttpRetryHandler();
		DefaultHttpClient client = new DefaultHttpClient();
		client.setHttpRequestRetryHandler(retryHandler);
		
		HttpGet httpget = new HttpGet(url);
		httpget.getParams().setParameter("http.socket.timeout", new Integer(Util.getProperties().getString("http.socket.timeout")));

		// Registers https on port 443 with the browser-compatible host name verifier and plain
		// http on port 80.
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		// Builds a second client on the registry; the first one only lends its parameters, so
		// the retry handler is set again.
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		httpClient.setHttpRequestRetryHandler(retryHandler);
		// This sets the default verifier for all HttpsURLConnection use in the JVM, not just this
		// client.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		
		// The socket timeout set on the request applies to this call; the caller closes the
		// returned stream.
		HttpResponse response = httpClient.execute(httpget);

		HttpEntity entity = response.getEntity();

		if (entity != null) {
			return entity.getContent();
		}
		return null;
	}

	/**
	 * The map is kept as given, so later changes to it affect the URLs, form fields and setters of
	 * later pages.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * This id is only parsed for IdAware instances; URLs, form fields and logs use idPublic.
	 */
	public void setIdentifier(String identifier) {
		this.id = identifier;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

	public Object getConditionalObject() {
		return conditionalObject;
	}

	/**
	 * BreakCondition classes are consulted only while this is non-null, and receive it with each
	 * new instance.
	 */
	public void setConditionalObject(Object conditionalObject) {
		this.conditionalObject = conditionalObject;
	}

	/**
	 * The fully qualified name passed to Class.forName in getObjects.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	public String getIdPublic() {
		return idPublic;
	}

	/**
	 * composeUrl uses it as the identifier value and as the default path, and postPage sends it as
	 * a form field.
	 */
	public void setIdPublic(String idPublic) {
		this.idPublic = idPublic;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * The constructor sets this from the "debug" property; subclasses may change it afterwards.
	 */
	protected void setDebug(boolean debug) {
		this.debug = debug;
	}

	public SpiderMode getSpiderMode() {
		return spiderMode;
	}

	/**
	 * Only NONPERSISTENT turns persistence off.
	 */
	public void setSpiderMode(SpiderMode spiderMode) {
		this.spiderMode = spiderMode;
	}

}
