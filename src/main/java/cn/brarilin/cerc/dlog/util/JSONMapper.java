/*
 * Converts a LogBean to JSON text and back with Jackson, creating a new ObjectMapper on each call
 * so no mapper is shared between calls. Both methods log any failure and return null instead of
 * throwing, so callers must check the result for null.
 */
package cn.brarilin.cerc.dlog.util;

import cn.brarilin.cerc.dlog.domain.LogBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * transform between LogBean and JSON
 */
public final class JSONMapper {
	
	private JSONMapper(){}
	
	private static final Logger SYS_LOG = Logger.getLogger(JSONMapper.class);

	public static String getJSONString(LogBean logBean) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.writeValueAsString(logBean);
		} catch (IOException exception) {
			SYS_LOG.error(exception.getMessage(), exception);
		}

		// Reached only when serialization threw.
		return null;
	}

	public static LogBean getLogBean(String jsonString) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The text is parsed twice, first into the bean and then as a tree, so that host,
			// method, time, appName and option are set from the tree's text values.
			LogBean logBean = objectMapper.readValue(jsonString, LogBean.class);
			JsonNode jsonNode = objectMapper.readValue(jsonString, JsonNode.class);
			logBean.setHost(jsonNode.path("host").getValueAsText());
			logBean.setMethod(jsonNode.path("method").getValueAsText());
			logBean.setTime(jsonNode.path("time").getValueAsText());
			logBean.setAppName(jsonNode.path("appName").getValueAsText());
			JsonNode option = jsonNode.path("option");
			Map<String, String> optionMap = new HashMap<String, String>();
			// Each field under option becomes one string entry; an absent option gives a node with
			// no field names, so the map stays empty.
			for (Iterator<String> iter = option.getFieldNames(); iter.hasNext();) {
				String key = iter.next();
				// A JSON null stays null rather than becoming the text "null".
				JsonNode value = option.findValue(key);
				optionMap.put(key, value.isNull() ? null : value.getValueAsText());
			}
			logBean.setOption(optionMap);
			
			return logBean;
		} catch (JsonParseException e) {
			SYS_LOG.error(e.getMessage(), e);
		} catch (JsonMappingException e) {
			SYS_LOG.error(e.getMessage(), e);
		} catch (IOException e) {
			SYS_LOG.error(e.getMessage(), e);
		}

		// Reached only when parsing or mapping failed.
		return null;
	}
}
