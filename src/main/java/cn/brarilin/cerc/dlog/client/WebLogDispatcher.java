package cn.brarilin.cerc.dlog.client;

import cn.brarilin.cerc.dlog.domain.LogBean;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * 日志分发器
 */
public class WebLogDispatcher {
	
	private static final Logger SYS_LOG = Logger.getLogger(WebLogDispatcher.class);
	private static final Log USER_LOG = LogFactory.getLog("user");//并不是指当前用户，而是web访问的final user.
	private static final String USE_LOCAL_LOG = "use-local-log";

	/**默认日志缓冲大小*/
	private static final int DEFAULT_POOL_SIZE = 5;
	
	private DLogClient dlogClient = null;
	
	/**日志缓冲最大尺寸*/
	private int maxPoolSize = DEFAULT_POOL_SIZE;
	
	/**日志缓冲出发计数器*/
	private AtomicInteger bufferCount = new AtomicInteger(0);
	
	/**dlog服务器的访问URL*/
	private String dlogServerURL;
	
	private Queue<LogBean> logData;
	
	private DLogWorker logWorker = new DLogWorker();
	
	/**使用本地log的标志位*/
	private Boolean useLocalLog;

	/**
	 * @param url dlog服务器的访问URL(只有域名，无汉字),如果是"use-local-log"，则不传递到dlog，直接用本地日志文件记录。
	 * @param maxSizePool    日志缓冲大小 
	 */
	public WebLogDispatcher(String appName ,String url, Integer maxSizePool) {
		// Unboxed from Integer, so a null maxSizePool throws NullPointerException here.
		maxPoolSize = maxSizePool;
		dlogServerURL = url;
		dlogClient = new DLogClient(appName,dlogServerURL);
		logData = new ConcurrentLinkedQueue<LogBean>();
		bufferCount.set(0);
		// The worker is a daemon thread that starts suspended, so nothing is flushed until the
		// first threshold is reached.
		initWorker();
	}
	
	
	private void initWorker(){
		logWorker.start();
	}

	/**
	 * 从WebLogAspect切面中传入LogBean的数据，并将数据缓存到logData中。
	 * bufferCount表示缓冲区中日志条数。
	 * 一旦这个数量达到上限（由maxPoolSize字段指定），就会触发线程，将logData缓冲数据发送到dlog服务器。
	 * @param logRecord
	 */
	public void addDLogRecord(LogBean logRecord) {
		//不论log采取何种方式输出，都先放到logData中，避免出现处理不一致的情况。
		logData.add(logRecord);
		// The worker is woken once the count reaches maxPoolSize - 1. With the default of 5, that
		// is the 4th buffered record.
		bufferCount.incrementAndGet();
		
		//如果发现缓冲区中的日志条数达到了上限，就触发向dlog发送数据的线程。
		if(bufferCount.get() >= maxPoolSize - 1) {
			logWorker.resumeThread();
		}
	}
	
	public void stop(){
		logWorker.stopThread();
	}
	
	/**
	 * 验证日志是否使用本地模式保存。
	 */
	private void validate() {
		// Runs on every flush. Only the exact value "use-local-log" sends records to the "user"
		// logger instead of over HTTP.
		if(USE_LOCAL_LOG.equals(this.dlogServerURL)){
			useLocalLog = true;
		} else {
			useLocalLog = false;
		}
	}
	
	private void writeLocalLog(Queue<LogBean> beans) {
		USER_LOG.info(dlogClient.prepareData(beans));
		// beans holds only the records taken out of logData for this flush.
		bufferCount.addAndGet(-beans.size());
		beans.clear();
	}
	
	private void sendDLog(Queue<LogBean> beans){
		// An empty queue sends nothing.
		if(!beans.isEmpty()) {
			dlogClient.sendLogData(dlogClient.prepareData(beans));
		}
		
		bufferCount.addAndGet(-beans.size());
		beans.clear();
	}
	/**
	 * 日志工作者，内部类
	 */
	private class DLogWorker extends Thread{
		/**
		 * Cycle: suspended, then woken by resumeThread for one flush, then suspended again by
		 * work().
		 */
		private volatile AtomicBoolean suspended;
		private volatile AtomicBoolean stopped;

		public DLogWorker(){
			super();
			this.setDaemon(true);
			suspended = new AtomicBoolean(true);
			stopped = new AtomicBoolean(false);
		}

		/**
		 * run holds this worker's monitor only around wait(), so resumeThread and stopThread never
		 * wait for a flush.
		 */
		public void run(){
			while(true) {
				if(suspended.get()) {
					//判断对象的挂起标志位是否被设置为true。
					//如果有，就通知对象进入等待状态。这样会释放线程，不过由于还在循环中，再次判断标志位勇不满依然挂起状态。
					try {
						//到了wait()状态的线程，通过notifyAll()通知，可以在该语句以下继续执行。
						//且必须和上面的synchronized，并且须是对当前对象的调用。否则会抛出监视器状态异常
						synchronized (this) {
							if(suspended.get())
								wait();
						}
						
					} catch (InterruptedException e) {
						SYS_LOG.error(e.getMessage(), e);
					}
				} else {
					// After stopThread, one last flush runs before the loop exits.
					work();
					
					//如果被设置了停止标志位，就在处理完剩余日志后中止循环，自然结束worker线程的run。
					if(stopped.get() && suspended.get())
						break;
				}
			}
		}
		
		/**
		 * 使worker进入“暂停”状态，这样并不会停止thread，只是不再运行业务而已。
		 * 通过resumeThread方法，可以重新唤醒worker。
		 */
		public synchronized void suspendThread(){
			suspended.set(true);
		}
		
		/**
		 * 直接停止拆解线程。
		 * 通过更改标志位的方式，使对象被通知可以退出等待suspendThread()。
		 */
		public synchronized void stopThread(){
			// stopped is set before suspended is cleared, so the woken pass sees it after its
			// final flush.
			stopped.set(true);
			suspended.set(false);
			if(!suspended.get())
				notifyAll();
		}
		
		/**
		 * 重新唤醒某个被挂起的线程，并使其重新开始执行。
		 * 通过更改标志位的方式，使对象被通知可以退出等待suspendThread()。
		 */
		public synchronized void resumeThread(){
			suspended.set(false);
			if(!suspended.get())
				notifyAll();
		}
		
		/**
		 * Suspends first, so a resumeThread or stopThread that comes during the flush runs one more.
		 */
		private void work(){
			suspendThread();
			validate();
			// Records added while this flush runs stay in logData for the next one.
			Queue<LogBean> beans = new LinkedList<LogBean>();
			for (LogBean bean; (bean = logData.poll()) != null;) {
				beans.add(bean);
			}
			if(!useLocalLog){
				sendDLog(beans);
			} else{
				writeLocalLog(beans);
			}
		}
	}

}
