package cn.brarilin.cerc.dlog.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebLog注解。
 * 在controller方法上面增加WebLog注解。出现注解后，cn.brarilin.cerc.dlog.client.WebLogAspect的切面就会将此controller方法
 * 注册到内存缓存中，并且根据WebLog中的参数将对应种类的参数读出来，记录到日志中。这样就可以分析和跟踪用户的访问历史。
 */
@Retention(RetentionPolicy.RUNTIME)  
@Target({ ElementType.METHOD, ElementType.TYPE }) //这是WebLog的作用范围注解，标注这个注解只能在方法和类上使用。
public @interface WebLog {
	
	/**
	 * 参数种类列表。
	 * 所指定的参数列，需要使用半角逗号“,”分割。
	 */
	public abstract String params() default "";
	
	
	/**
	 * 方法名
	 * 如果controller中使用多个相同的RequestMapping，在日志中的显示顺序很难区分，这时候需要在WebLog中手动指定方法名
	 */
	public abstract String method() default "";
}
