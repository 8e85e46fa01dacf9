/*
 * Hooks into methods annotated with WebLog. Before the method runs, the resolver caches the
 * annotation under the method's full name. After a normal return, the resolver builds a LogBean
 * from that cached annotation, and the dispatcher buffers it. Both collaborators come through
 * setters and must be set before any intercepted call.
 */
package cn.brarilin.cerc.dlog.client;

import cn.brarilin.cerc.dlog.domain.LogBean;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;

@Aspect  
@Order(1)
public class WebLogAspect {
	
	/**
	 * 缓存的日志分发器
	 */
	private  WebLogDispatcher logDispatcher = null;
	
	/**
	 * 日志工具类。主要功能是根据注解生成日志记录。
	 */
	private WebLogResolver logResolver = null;
	
	public WebLogDispatcher getLogDispatcher() {
		return logDispatcher;
	}

	public void setLogDispatcher(WebLogDispatcher logDispatcher) {
		this.logDispatcher = logDispatcher;
	}

	public WebLogResolver getLogResolver() {
		return logResolver;
	}

	public void setLogResolver(WebLogResolver logResolver) {
		this.logResolver = logResolver;
	}

	/** 
     * 在controller方法执行前注册其WebLog注解。
     */  
	 @Before("@annotation(cn.brarilin.cerc.dlog.client.WebLog)")
	 public void logBefore(JoinPoint joinPoint) {  
		 // This must run before compandLogRecord, which looks the annotation up in the cache
		 // filled here.
		 logResolver.registDLogger(joinPoint);
	 }  
	   
	 /**
	  * Fires only on a normal return, so a method that throws produces no record.
	  */
	 @AfterReturning(pointcut = "@annotation(cn.brarilin.cerc.dlog.client.WebLog)", returning = "result")
	 public void logAfterReturning(JoinPoint joinPoint, Object result) {  
		 LogBean logData = logResolver.compandLogRecord(joinPoint);
		 logDispatcher.addDLogRecord(logData);
	 }  
}
