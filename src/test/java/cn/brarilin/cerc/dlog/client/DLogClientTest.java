/*
 * Checks how DLogClient turns records into newline-terminated JSON lines: the varargs form builds
 * one line from host, method and key/value pairs, and the queue form writes one line per bean.
 * Each line is parsed back with JSONMapper to compare fields.
 */
package cn.brarilin.cerc.dlog.client;

import static org.junit.Assert.*;

import cn.brarilin.cerc.dlog.domain.LogBean;
import cn.brarilin.cerc.dlog.util.JSONMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.junit.Test;

public class DLogClientTest {

	private final DLogClient client = new DLogClient("app", "localhost:8090");

	@Test
	public void prepareDataPairsArgumentsIntoOneLine() {
		// Arguments after host and method pair up as key then value, so the trailing b has no
		// partner and the expected map gives it null.
		String line = client.prepareData("10.0.0.1", "Home.index", "a", "1", "b");
		assertTrue(line.endsWith("\n"));
		assertEquals(1, line.split("\n").length);

		LogBean bean = JSONMapper.getLogBean(line.trim());
		assertEquals("10.0.0.1", bean.getHost());
		assertEquals("Home.index", bean.getMethod());
		assertEquals("app", bean.getAppName());
		// Only the shape is checked, since the time is the current time in yyyy-MM-dd HH:mm:ss
		// form.
		assertTrue(bean.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Map<String, String> option = new HashMap<String, String>();
		option.put("a", "1");
		option.put("b", null);
		assertEquals(option, bean.getOption());
	}

	@Test
	public void prepareQueueGivesOneLinePerBeanWithClientAppName() {
		Queue<LogBean> beans = new LinkedList<LogBean>();
		for (String method : new String[] { "A.a", "B.b" }) {
			LogBean bean = new LogBean();
			bean.setMethod(method);
			bean.setAppName("other");
			beans.add(bean);
		}
		String[] lines = client.prepareData(beans).split("\n");
		assertEquals(2, lines.length);
		assertEquals("A.a", JSONMapper.getLogBean(lines[0]).getMethod());
		assertEquals("B.b", JSONMapper.getLogBean(lines[1]).getMethod());
		for (String line : lines) {
			// The client's own name, app, replaces the other set on each bean.
			assertEquals("app", JSONMapper.getLogBean(line).getAppName());
		}
	}
}
