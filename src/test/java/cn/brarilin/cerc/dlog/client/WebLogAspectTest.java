/*
 * Runs annotated controller methods through the Spring context from webLogContext.xml and checks
 * the record that reaches a Receiver: host, method name, app name and option values drawn from the
 * session, headers, path variable and request parameters. It also checks that the method attribute
 * of WebLog names the record, and the order in which WebLogResolver picks a client address from
 * headers. The receiver starts first so its address can be passed in through the dlog.url system
 * property while the context is built.
 */
package cn.brarilin.cerc.dlog.client;

import static org.junit.Assert.*;

import cn.brarilin.cerc.dlog.domain.LogBean;
import cn.brarilin.cerc.dlog.util.JSONMapper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.PathVariable;

public class WebLogAspectTest {

	/**
	 * Base class whose annotated named method Controller inherits.
	 */
	public static class Named {
		@WebLog(method = "Items.named")
		public String named(HttpServletRequest request) {
			return "named";
		}
	}

	/**
	 * Taken from the context rather than made with new, so its calls go through the context's
	 * handling of WebLog.
	 */
	public static class Controller extends Named {
		@WebLog(params = "id,tags[],q")
		public String show(HttpServletRequest request, @PathVariable("id") String id) {
			return "shown " + id;
		}

		// An overload with no WebLog. getMethods lists it before the inherited, annotated one.
		public String named(String label) {
			return label;
		}
	}

	private static Receiver receiver;
	private static ClassPathXmlApplicationContext context;
	private static Controller controller;

	@BeforeClass
	public static void start() throws Exception {
		receiver = new Receiver();
		// Set only while the context is built; clearing it afterwards keeps it out of other tests.
		System.setProperty("dlog.url", receiver.domain());
		context = new ClassPathXmlApplicationContext("webLogContext.xml");
		System.clearProperty("dlog.url");
		controller = context.getBean(Controller.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
		receiver.stop();
	}

	@Before
	public void clear() {
		// The receiver is shared by every test in the class, so each test starts from an empty
		// list.
		receiver.lines.clear();
	}

	private LogBean received() throws InterruptedException {
		List<String> lines = receiver.await(1);
		// Exactly one line must arrive, so a second record from the same call fails the test.
		assertEquals(1, lines.size());
		return JSONMapper.getLogBean(lines.get(0));
	}

	@Test
	public void annotatedCallIsLogged() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setLocalAddr("192.0.2.1");
		request.setRemoteAddr("198.51.100.7");
		request.getSession().setAttribute("uid", "u1");
		request.addHeader("Referer", "http://example.org/list");
		// The path variable 7 is expected to win over this id parameter.
		request.setParameter("id", "from-parameter");
		request.setParameter("tags[]", "a", "b");

		assertEquals("shown 7", controller.show(request, "7"));

		LogBean bean = received();
		assertEquals("192.0.2.1", bean.getHost());
		assertEquals(Controller.class.getName() + ".show", bean.getMethod());
		assertEquals("example", bean.getAppName());
		Map<String, String> option = bean.getOption();
		assertEquals("u1", option.get("uid"));
		assertEquals("198.51.100.7", option.get("ip"));
		assertEquals("http://example.org/list", option.get("referer"));
		assertEquals("7", option.get("id"));
		assertEquals("a,b", option.get("tags[]"));
		// q is listed in params but absent from the request, so no key is written.
		assertFalse(option.containsKey("q"));
	}

	@Test
	public void methodOfWebLogNamesTheRecord() throws Exception {
		controller.named(new MockHttpServletRequest());
		assertEquals("Items.named", received().getMethod());
	}

	@Test
	public void ipAddressSourcesInOrder() {
		WebLogResolver resolver = new WebLogResolver();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("198.51.100.7");
		assertEquals("198.51.100.7", resolver.getIpAddress(request));
		request.addHeader("WL-Proxy-Client-IP", "203.0.113.3");
		assertEquals("203.0.113.3", resolver.getIpAddress(request));
		request.addHeader("x-forwarded-for", "unknown");
		request.addHeader("Proxy-Client-IP", "");
		assertEquals("203.0.113.3", resolver.getIpAddress(request));
		request.removeHeader("Proxy-Client-IP");
		request.addHeader("Proxy-Client-IP", "203.0.113.2");
		assertEquals("203.0.113.2", resolver.getIpAddress(request));
		request.removeHeader("x-forwarded-for");
		request.addHeader("x-forwarded-for", "203.0.113.1");
		assertEquals("203.0.113.1", resolver.getIpAddress(request));
	}
}
