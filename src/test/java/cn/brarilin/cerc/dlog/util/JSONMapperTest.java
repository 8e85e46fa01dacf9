/*
 * Checks getLogBean on edge input: a missing option field gives an empty map rather than null, and
 * text that is not JSON gives null.
 */
package cn.brarilin.cerc.dlog.util;

import static org.junit.Assert.*;

import cn.brarilin.cerc.dlog.domain.LogBean;

import org.junit.Test;

public class JSONMapperTest {

	@Test
	public void absentOptionIsEmptyMap() {
		LogBean bean = JSONMapper.getLogBean("{\"host\":\"h\",\"method\":\"m\"}");
		assertEquals("h", bean.getHost());
		assertTrue(bean.getOption().isEmpty());
	}

	@Test
	public void badJsonGivesNull() {
		assertNull(JSONMapper.getLogBean("not json"));
	}
}
