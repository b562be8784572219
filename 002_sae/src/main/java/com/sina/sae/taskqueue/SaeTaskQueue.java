/*
 * Collects tasks, each a URL with optional form fields, a priority flag and a delay, and push()
 * sends each one as a signed HTTP POST to its own URL after that delay. addTask builds TaskInfo
 * records in taskInfos. push turns each record into a ScheduleThread, schedules it on the
 * SaeScheduled pool, waits for every result and combines them, then clears the list and shuts the
 * pool down. postData performs each request, signing it through genRequestHeader and recording the
 * outcome in errno and errmsg. A push with no tasks added returns true.
 */
package com.sina.sae.taskqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 定时任务队列，将任务加入定时队列并执行
 *
 */
public class SaeTaskQueue {

  /**
   * 默认最大任务数量
   */
  private static final int MAX_TASK_NUM = 256;

  private String accessKey;

  private String secretKey;

  private String queueName;

  /**
   * Set only by postData: 0 after a 200 reply, otherwise the HTTP status. An exception leaves both
   * it and errmsg unchanged. With several tasks, they hold whichever reply was written last.
   */
  private int errno;

  private String errmsg;

  /**
   * 任务链表
   */
  private List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();

  /**
   * 定时任务线程池
   */
  private SaeScheduled schedulePool = new SaeScheduled(MAX_TASK_NUM);

  private boolean isDebug = false;

  private static Logger logger = Logger.getLogger(SaeTaskQueue.class.getName());

  /**
   * 构造函数，设置默认的accesskey和secretkey
   *
   * @param queueName 任务名字
   */
  public SaeTaskQueue(String queueName) {
    this.queueName = queueName;
    // Each instance starts with random key values, which setAuth can replace.
    this.accessKey = UUID.randomUUID().toString();
    this.secretKey = UUID.randomUUID().toString();
  }

  /**
   * 构造函数，设置accesskey和secretkey
   *
   * @param accessKey 公钥
   * @param secretKey 私钥
   * @param queueName  任务名字
   */
  public SaeTaskQueue(String accessKey, String secretKey, String queueName) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.queueName = queueName;
  }

  /**
   * 添加单条url到任务列表
   *
   * @param url url地址
   */
  public void addTask(String url) {
    // Only the URL and queue name are set here; post data, priority and delay keep TaskInfo's
    // defaults.
    TaskInfo info = new TaskInfo();
    info.setExecuteUrl(url);
    info.setQueueName(queueName);
    taskInfos.add(info);
  }

  /**
   * 添加批量任务到队列中
   *
   * @param list 任务列表
   */
  public void addTask(List<TaskQueueItem> list) {
    // Each item's fields are copied into a new TaskInfo bound to this queue's name.
    for (TaskQueueItem item : list) {
      TaskInfo info = new TaskInfo();
      info.setExecuteUrl(item.getUrl());
      info.setQueueName(queueName);
      info.setPostData(item.getPostStr());
      info.setPrior(item.isPrior());
      info.setDelay(item.getDelay());
      taskInfos.add(info);
    }
  }

  /**
   * 添加单条任务到任务队列
   *
   * @param url 要执行的url
   * @param postData post的数据
   * @param prior 是否为高优任务
   * @param delay 任务延时时间(秒)
   */
  public void addTask(String url, Map<String, String> postData, boolean prior, int delay) {
    TaskInfo info = new TaskInfo();
    info.setExecuteUrl(url);
    info.setQueueName(queueName);
    info.setPostData(postData);
    info.setPrior(prior);
    info.setDelay(delay);
    taskInfos.add(info);
  }

  /**
   * 将任务发送到任务队列中
   *
   * @return true 发送成功, false 发送失败
   */
  public boolean push() {
    // A pool shut down by an earlier push is replaced, so the tasks added since can be scheduled.
    if (schedulePool.isShutdown()) {
      schedulePool = new SaeScheduled(MAX_TASK_NUM);
    }
    // The pool count is the number of tasks running now (see SaeScheduled).
    if (schedulePool.getScheduleCount() < MAX_TASK_NUM) {
      // Starts true and turns false at the first failed task. Later futures are still awaited, so
      // every task finishes before push returns.
      boolean result = true;
      List<ScheduledFuture<Boolean>> futures = new ArrayList<ScheduledFuture<Boolean>>();
      for (TaskInfo info : taskInfos) {
        String url = info.getExecuteUrl();
        String queueName = info.getQueueName();
        Map<String, String> postData = info.getPostData();
        boolean prior = info.isPrior();
        int delay = info.getDelay();
        String postEncode = null;
        // Clamped to 0..60 seconds, so 90 becomes 60 and -5 becomes 0. The clamped value is also
        // the scheduling delay below.
        delay = TaskQueueUtil.fixMaxDelay(delay);
        ScheduleThread st = new ScheduleThread();
        st.url = url;
        st.queueName = queueName;
        st.postData = postData;
        st.prior = prior;
        st.delay = delay;
        postEncode = TaskQueueUtil.changeStringToJsonArray(queueName, url, postData, prior, delay);
        st.postEncode = postEncode;
        if (logger.isInfoEnabled()) {
          logger.info("urlencode+json : " + postEncode);
        }
        // Every task is scheduled before any is awaited, so each runs after its own delay from push:
        // delays of 10 and 20 finish about 10 and 20 seconds after push starts.
        futures.add(schedulePool.schedule(st, delay, TimeUnit.SECONDS));
      }
      // Waits on the futures in scheduling order. get() blocks, so push returns only after the
      // longest delay plus that task's request.
      for (int i = 0; i < futures.size(); i++) {
        boolean isOk = false;
        try {
          isOk = futures.get(i).get();
        } catch (Exception e) {
          // Futures were added in taskInfos order, so index i names the same task. An exception
          // here counts as a failed task.
          logger.error("execute failure " + taskInfos.get(i), e);
        }
        if (result) {
          result = isOk;
        }
      }
      // The pushed tasks are dropped and the pool is shut down; the next push starts a new pool.
      taskInfos.clear();
      schedulePool.shutdown();
      return result;
    } else {
      // Nothing is scheduled and taskInfos is kept, so a later push, which starts a new pool, can
      // still send these tasks.
      logger.warn("task queue is full.");
      schedulePool.shutdown();
      return false;
    }
  }

  public int getErrno() {
    return errno;
  }

  public String getErrmsg() {
    return errmsg;
  }

  /**
   * Applies to requests signed after this call, because genRequestHeader reads the fields as each
   * request is built.
   */
  public void setAuth(String accessKey, String secretKey) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
  }

  /**
   * Runs on a pool thread for one task. It builds the form body, sends it, and returns true only
   * for status 200; other statuses and any exception return false.
   */
  private boolean postData(Map<String, String> postEncode, String url) {
    HttpClient httpclient = new DefaultHttpClient();
    try {
      HttpPost post = new HttpPost(url);
      genRequestHeader(post);
      // A null map sends an empty body. Pairs are joined in map iteration order, each name and
      // value URL-encoded, so {a=1, b=x&y} gives a=1&b=x%26y.
      Set<Map.Entry<String, String>> entry = postEncode != null ? postEncode.entrySet() : Collections.<Map.Entry<String, String>>emptySet();
      Iterator<Map.Entry<String, String>> iter = entry.iterator();
      StringBuilder postStr = new StringBuilder();
      while (iter.hasNext()) {
        Map.Entry<String, String> entryValue = iter.next();
        String name = entryValue.getKey();
        String value = entryValue.getValue();
        postStr.append(TaskQueueUtil.urlEncode(name)).append("=").append(TaskQueueUtil.urlEncode(value)).append("&");
      }
      if (postStr.length() > 0) {
        postStr.deleteCharAt(postStr.length() - 1);
      }
      post.setEntity(new StringEntity(postStr.toString()));
      HttpResponse response = httpclient.execute(post);
      //============debug===============
      if (isDebug && logger.isDebugEnabled()) {
        logger.debug("request url = " + post.getRequestLine().getUri());
        logger.debug("request method = " + post.getRequestLine().getMethod());
        logger.debug("request http version = " + post.getRequestLine().getProtocolVersion());
        Header[] headers = post.getAllHeaders();
        logger.debug("request headers:");
        for (Header h : headers) {
          logger.debug(h.getName() + " : " + h.getValue());
        } 
        logger.debug("body:");
        // Reading the body here consumes the response entity. The status check below still works
        // because it reads only the status line.
        logger.debug(EntityUtils.toString(response.getEntity()));
      }
      //============debug===============
      int statusCode = response.getStatusLine().getStatusCode();
      if (200 == statusCode) {
        this.errmsg = "success!";
        this.errno = 0;
        return true;
      } else {
       
        // A non-200 reply stores the reason phrase and the status code, for example 404 with its
        // phrase, then falls through to return false.
        this.errmsg = response.getStatusLine().getReasonPhrase();
        this.errno = statusCode;
        if (isDebug && logger.isDebugEnabled()) {
          StatusLine sline = response.getStatusLine();
          logger.debug("status line =" + sline.getProtocolVersion() + " " + sline.getStatusCode() + " " + sline.getReasonPhrase());
        }
       
      }
    } catch (Exception e) {
      // Connection or I/O failures end here and leave errno and errmsg as they were.
      logger.error("execute failure.", e);
    } finally {
      // closes the request's connection
      httpclient.getConnectionManager().shutdown();
    }
    return false;
  }

  /**
   * 获取可添加任务长度
   *
   * @return int
   */
  public int getLeftLength() {
    // Counts only tasks running right now, not tasks added but not yet pushed; with 3 running it
    // returns 253.
    return MAX_TASK_NUM - schedulePool.getScheduleCount();
  }

  /**
   * 获取当前队列长度
   *
   * @return int
   */
  public int getCurLength() {
    return schedulePool.getScheduleCount();
  }

  private void genRequestHeader(HttpRequestBase requestBase) {
    String timeStamp = TaskQueueUtil.getTimeStamp();
    requestBase.setHeader("TimeStamp", timeStamp);
    requestBase.setHeader("ACCESSKEY", accessKey);
    // The signed text joins fixed labels with the key and time: for accessKey ak it is
    // ACCESSKEYakTIMESTAMP followed by the same value sent in the TimeStamp header. It is then
    // HMAC-SHA256 signed with secretKey.
    String content = "ACCESSKEY" + accessKey + "TIMESTAMP" + timeStamp;
    String signature = TaskQueueUtil.calcSignature(content, secretKey);
    requestBase.setHeader("Signature", signature);
    requestBase.setHeader("User-Agent", "SAE Online Platform");
    requestBase.setHeader("Content-Type", "application/x-www-form-urlencoded");
  }

  public void setDebug(boolean isDebug) {
    this.isDebug = isDebug;
  }

  /**
   * 调度线程
   */
  private class ScheduleThread implements Callable<Boolean> {

    /**
     * push fills these fields one by one; call reads only url and postData.
     */
    private String url;

    private String queueName;

    private Map<String,String> postData;
    
    private byte[] postBinary;

    private boolean prior;

    private int delay;
    
    //post编码后的URL串
    private String postEncode = null;
    
    //url消息体是否为字符串类型，兼容base64的二进制数据，默认值为字符串
    private boolean useStrPost = true;
    
    ScheduleThread() {

    }

    @Override
    public Boolean call() throws Exception {
      // The returned Boolean becomes the value of the future that push waits on.
      return postData(postData,url);
    }
  }
}
