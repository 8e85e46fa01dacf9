/*
 * Holds one access record as plain properties: the server host, a method name, the time as a
 * formatted string, the application name and a map of extra named values; JSONMapper builds it
 * back from a JSON line.
 */
package cn.brarilin.cerc.dlog.domain;

import java.util.Map;

/**
 * 一条web访问日志记录：host、method、time、appName以及option中的各类参数。
 */
public class LogBean {
	
	private String host;
	private String method;
	private String time;
	private String appName;
	/**
	 * Extra values such as uid, ip or referer, keyed by name; a key may map to null, as for an
	 * unpaired argument.
	 */
	private Map<String, String> option;
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public Map<String, String> getOption() {
		return option;
	}
	public void setOption(Map<String, String> option) {
		this.option = option;
	}
}
