/*
 * Turns log records into newline-separated JSON lines and posts them over HTTP to the dlog
 * endpoint of the host given at construction. The varargs prepareData builds one record from host,
 * method, the current time and key/value pairs. The queue variant tags each queued record with
 * this client's app name and joins their JSON. sendLogData posts either form as a UTF-8 JSON body
 * and writes the response to the system log.
 */
package cn.brarilin.cerc.dlog.client;

import cn.brarilin.cerc.dlog.domain.LogBean;
import cn.brarilin.cerc.dlog.util.JSONMapper;
import cn.brarilin.cerc.dlog.util.TimeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class DLogClient {
	private static final Logger SYS_LOG = Logger.getLogger(DLogClient.class);
	
	private String domain;
	private String appName;
	
	private static final String CHARSET = "UTF-8";
	

	public DLogClient(String appName, String domain) {
		this.domain = domain;
		this.appName = appName;
	}
	
	/*
	 * 将host、method、各种option类型的参数打包成LogBean
	 */
	public String prepareData(String host, String method, String... args) {
		LogBean bean = new LogBean();
		bean.setHost(host);
		bean.setMethod(method);
		bean.setTime(TimeUtil.formatForDateTime(new Date()));
		bean.setAppName(appName);
		Map<String, String> option = new HashMap<String, String>();
		if (args != null) {
			// Args are read as key/value pairs, and an odd trailing key maps to null;
			// ("a","1","b") gives {a=1, b=null}.
			for (int i = 0; i < args.length;) {
				if (i + 1 < args.length) {
					option.put(args[i], args[i + 1]);
					i += 2;
				} else {
					option.put(args[i], null);
					i += 1;
				}
			}
		}
		bean.setOption(option);
		// The trailing newline keeps each record on its own line when several are joined.
		return JSONMapper.getJSONString(bean)+"\n";
	}
	
	
	public String prepareData(Queue<LogBean> beans) {
		StringBuilder sb = new StringBuilder();
		for(LogBean b : beans){
			// Overwrites any app name already set on the record, so every record sent by this
			// client carries its own app name.
			b.setAppName(appName);
			sb.append(JSONMapper.getJSONString(b)+"\n");
		}
		return sb.toString();
	}
	
	/**
	 * 发送用户访问日志到dlog系统
	 */
	public String sendLogData(String data) {
		DefaultHttpClient client = null;
		HttpPost post = null;
		String result = null;
		BufferedReader br = null;
		try {
			client = new DefaultHttpClient();
			// The domain holds only the host, so the scheme and path are fixed here.
			post = new HttpPost("http://" + domain + "/dlog2/add.htm");
			StringEntity input = new StringEntity(data, CHARSET);
			input.setContentEncoding(CHARSET); 
			input.setContentType("application/json");
			post.setEntity(input);
			HttpResponse response = client.execute(post);	
			br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), CHARSET));
			String output = null;
			// The response body is only logged line by line, not parsed.
			while ((output = br.readLine()) != null) {
				SYS_LOG.info(output);
			}
		} catch (IOException e) {
			// IOException is logged and not rethrown, so callers get no sign that the post failed.
			SYS_LOG.error(e.getMessage(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					SYS_LOG.error(e.getMessage(), e);
				}
			}
			if (client != null) {
				// A new client is created per call, and shutting down its connection manager
				// releases its connections.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}
}
