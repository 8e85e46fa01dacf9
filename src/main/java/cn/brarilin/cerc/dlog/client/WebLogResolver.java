package cn.brarilin.cerc.dlog.client;

import cn.brarilin.cerc.dlog.domain.LogBean;
import cn.brarilin.cerc.dlog.util.TimeUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * WebLog注解的解析工具类。
 * 用于将WebLog注解中的信息以及用户请求的数据，根据注解的信息，解析到对应的列中。
 */
public class WebLogResolver {
	/**
	 * 内存缓存注解的数据。
	 * key值是controller的方法名称，对应的value值是该方法的注解对象。
	 * 在aspect类在pointcut时，就会将方法名称和方法的WEbLog注解对象一一对应。
	 * 这样就避免了controller方法调用时，aspect必须从注解映射表中找注解对象的低效行为。
	 */
	private static final Map<String, WebLog> WEB_LOG_MAP = new ConcurrentHashMap<String, WebLog>();
	

	/**
	 * @param request HttpServletRequest对象，随用户访问controller方法的参数传递过来
	 * @return 用户发出这次请求的上一页地址
	 */
	public String getReferer(HttpServletRequest request) {
		// Null when the header is absent.
		return request.getHeader("Referer");
	}
	
	/**
	 * @param request HttpServletRequest对象
	 * @return 已登录用户的ID号
	 */
	public String getUserID(HttpServletRequest request) {
		// getSession() creates a session when none exists. The value is null when no "uid" is set.
		// A non-String value throws ClassCastException.
		return (String)request.getSession().getAttribute("uid");
	}
	
	/**
	 * @param request HttpServletRequest对象
	 * @return 用户的IP地址
	 */
	public String getIpAddress(HttpServletRequest request) { 
        // Sources are tried in order, and the first non-empty value that is not "unknown" wins.
        // The remote address is the last resort. A multi-address x-forwarded-for value is returned
        // unchanged.
        String ip = request.getHeader("x-forwarded-for"); 
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getHeader("Proxy-Client-IP"); 
        } 
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getHeader("WL-Proxy-Client-IP"); 
        } 
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getRemoteAddr(); 
        } 
        return ip; 
    }
	
	/**
	 * @param request HttpServletRequest对象
	 * @param pvmap 包含PathVariables中参数的值。
	 * @param anno 方法中包含的WebLog注解对象。
	 * @param map WebLogResolver最终输出的Option字段的Map类型内存对象。
	 */
	public void setOptionParameters(HttpServletRequest request, WebLog anno,Map<String, Object> pvmap,Map<String, String> map) {
		// With no params, only uid, ip and referer are logged.
		if (anno.params() == null || anno.params().length() == 0) {
			return;
		}
		// Names are split on "," without trimming, so "a, b" looks up " b".
		String[] paramArray = anno.params().split(",");
		for (String param : paramArray) {
			Object temp;
			// 判断参数在getPathVariables中找的到，还是在request中找到
			if (pvmap.containsKey(param)) {
				// A path variable takes precedence over a request parameter with the same name.
				temp = pvmap.get(param);
			} else {
				// 将数组参数拿出来
				if (param.endsWith("[]")) {
					// 将数组参数用逗号拼接
					temp = readArrayParameters(request, param);
				} else {
					temp = request.getParameter(param);
				}
			}
			// Missing values are skipped. A listed name such as "uid" overwrites the fixed column
			// of the same name.
			if (temp != null) {
				map.put(param, temp.toString());
			}
		}
	}
	
	/**
	 * 将一个参数名以[]结尾的数组，进行遍历，然后合并成一个以逗号隔开的字符。
	 * @param request HttpServletRequest对象。
	 * @param param 数组的名称。
	 */
	private String readArrayParameters(HttpServletRequest request, String param) {
		String[] tempArray = request.getParameterValues(param);
		if (tempArray == null || tempArray.length == 0) {
			// An absent or empty array is logged as "" rather than skipped.
			return "";//如果参数为空，则日志中存一个空的字符。
		}
		//遍历数组参数中的值，用逗号拼接，并去掉末尾的逗号。
		StringBuilder sb = new StringBuilder();
		for (String tempStr : tempArray) {
			sb.append(tempStr + ",");
		}
		String sbStr = sb.toString();
		// For example, values ["1","2"] build "1,2," and are trimmed to "1,2".
		return sbStr.substring(0, sbStr.length() - 1);
	}
	
	/**
	 * @param obj Handler方法的第一个参数，一般是HttpServletRequest对象，通过它，可以得到本机连接服务器时的IP地址。
	 * @return 返回服务端的IP地址。
	 */
	public String getHost(Object obj) {
		// Throws ClassCastException if obj is not an HttpServletRequest.
		HttpServletRequest request = (HttpServletRequest)obj;
		return request.getLocalAddr();
	}
	
	/**取日志记录时的时间戳*/
	public String getTimestamp() {
		return TimeUtil.formatForDateTime(new Date());
	}
	
	/**
	 * @param logAnn 注解实例对象
	 * @param p 系统传递过来的JoinPoint对象，正常情况不用管，直接接着传递就可以。
	 * @return logAnn注解中的method字段。
	 * 	      如果为空，则返回当前执行方法的完整路径。
	 */
	public String getMethodName(WebLog logAnn,JoinPoint p) {
		if(logAnn.method()!=null && logAnn.method().length()!=0){
			return logAnn.method();
		}
		return getFullMethodName(p);
	}
	
	/**
	 * 根据JoinPoint对象中的参数，返回当前方法的完整路径
	 * @param joinPoint 系统传递过来的JoinPoint对象，正常情况不用管，直接接着传递就可以。
	 */
	private String getFullMethodName(JoinPoint joinPoint){
		// Cache key is the target's runtime class name, "." and the method name. Overloads share
		// one key.
		return new StringBuilder().append(joinPoint.getTarget().getClass().getName())
				.append(".")
				.append(joinPoint.getSignature().getName())
				.toString();
	}
	
	/**
	 * 编译自定义的日志结构
	 * @param joinPoint JoinPoint对象
	 * @return 一个LogBean类型的对象，这个对象主要作用就是设置了4个字段
	 *  1. host   2.method   3.time   4.option
	 */
	public LogBean compandLogRecord(JoinPoint joinPoint) {
		//先取出URL参数中的路径参数
		Map<String, Object> pathVariableMap = getPathVariables(joinPoint);
		//通过方法的全名称，拿到对应的注解实例。
		WebLog logAnn = WEB_LOG_MAP.get(getFullMethodName(joinPoint));
		// If no argument is an HttpServletRequest, the bean is returned empty. If several are, the
		// last one wins.
		LogBean aLog = new LogBean();
		//获取join上所带的参数列表，此处预期的参数类型为一到多个HttpServletRequest对象，所以就算是包含多个参数，也不应该遍历寻找不到的情况。
		for (Object o : joinPoint.getArgs()) {
			if (o instanceof HttpServletRequest) {
				HttpServletRequest request = (HttpServletRequest) o;
				aLog.setHost(getHost(request));
				// Throws NullPointerException when the method was never registered, because logAnn
				// is null.
				aLog.setMethod(getMethodName(logAnn, joinPoint));
				aLog.setTime(getTimestamp());
				//利用以上已经拿到的参数列表，拼接option参数。
				aLog.setOption(getOptionMap(request, logAnn, pathVariableMap));
			}
		}
		return aLog;
	}
	
	/**
	 * @param request HttpServletRequest对象
	 * @param logAnn 注解实例对象
	 * @param pathVariableMap 路径参数列表
	 * @return 返回调文获取非固定列的参数（路径参数对象也在其中）以及固定列参数，最后汇总到一个Map对象中。
	 */
	private Map<String, String> getOptionMap(HttpServletRequest request,WebLog logAnn, Map<String,Object> pathVariableMap) {
		// Fixed columns go in first, so params entries can overwrite them.
		Map<String, String> result = buildFixedParameters(request);
		setOptionParameters(request, logAnn, pathVariableMap, result);
		return result;
	}

	/**
	 * 将固定列参数和option字段中的典型参数合二为一。
	 * 从外部，即为将option字段和非option字段合二为一。
	 * 添加的参数有：用户ID，IP地址，referer地址。
	 * @param request HttpServletRequest对象
	 */
	public Map<String, String> buildFixedParameters(HttpServletRequest request) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("uid", getUserID(request));
		result.put("ip", getIpAddress(request));
		result.put("referer", getReferer(request));
		return result;
	}
	
	
	/**
	 * 注册WebLog注解.
	 * 当切面aspect拦截到带有@WebLog注解的method的时候，就将方法的FullMethodName注册到WEB_LOG_MAP这个内存映射表中。
	 * 这样在aspect切面的后置操作就不用再针对这个切面方法再去找和其对应的注解对象了。
	 * @param joinPoint
	 */
	public void registDLogger(JoinPoint joinPoint) {
		Class<?> clazz = joinPoint.getTarget().getClass();
		String fullMethodName = getFullMethodName(joinPoint);
		String simpleMethodName = joinPoint.getSignature().getName();
		// Reflection runs only on a cache miss.
		WebLog anno = WEB_LOG_MAP.get(fullMethodName);
		// 根据方法名和签名找不到对应Map
		if (anno == null) {
			// getMethods lists public methods, including inherited ones, in no fixed order. The
			// first one with a matching name and a WebLog is used, so among annotated overloads any
			// one's annotation may be cached.
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(simpleMethodName)) {
					//使用AnnotationUtils.findAnnotation，包括父类和接口上定义的注解
                    anno = AnnotationUtils.findAnnotation(m, WebLog.class);
                    // ConcurrentHashMap rejects null values, so an overload with no WebLog is skipped.
                    if (anno == null)
                        continue;
                    WEB_LOG_MAP.put(fullMethodName, anno);
                    break;
				}
			}
		}
	}
	
	/**
	 * 解析请求路径参数。
	 * 返回以@PathVariable中指定的名称（未指定时用参数名）为键、参数值为值的Map。
	 */ 
	public Map<String, Object> getPathVariables(JoinPoint jp) {
		MethodSignature signature = (MethodSignature) jp.getSignature();
		Method method = signature.getMethod();
		Annotation[][] annotations = method.getParameterAnnotations();

		String[] names = signature.getParameterNames(); // 方法的所有参数
		Object[] values = jp.getArgs(); // 方法的所有参数对应的值

		HashMap<String, Object> result = new HashMap<String, Object>();
		for (int parameter = 0; parameter < names.length; parameter++) { // 遍历所有方法的所有参数
			// Annotation rows line up by index with names and values.
			Annotation[] parameterAnnotations = annotations[parameter]; // 方法指定参数位置的注解
			if (parameterAnnotations != null) {
				for (Annotation annotation : parameterAnnotations) { // 遍历该参数上的所有注解
					if (annotation instanceof PathVariable) { // 判断是否为我们想要的注解
						// 获取注解中的参数
						String name = ((PathVariable) annotation).value();
						if (name.equals("")) {
							// An empty PathVariable value falls back to the declared parameter
							// name.
							name = names[parameter];
						}
						// The argument is stored as is and may be null.
						result.put(name, values[parameter]); //加入到map中
					}
				}
			}
		}
		return result;
	}
}
