/*
 * Plain holder for one queued task: the URL to post to, the queue name, the form fields, a
 * priority flag and a delay.
 */
package com.sina.sae.taskqueue;

import java.util.Map;

/**
 * 任务信息: one task as SaeTaskQueue holds it until push.
 */
public class TaskInfo {

  private String executeUrl;

  private String queueName;

  /**
   * May be null; SaeTaskQueueTest adds tasks with null post data.
   */
  private Map<String, String> postData;

  private boolean prior;

  /**
   * TaskQueueUtilTest shows delays being clamped to the range 0 to 60 when they are encoded.
   */
  private int delay;

  public String getExecuteUrl() {
    return executeUrl;
  }

  public void setExecuteUrl(String executeUrl) {
    this.executeUrl = executeUrl;
  }

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public Map<String, String> getPostData() {
    return postData;
  }

  public void setPostData(Map<String, String> postData) {
    this.postData = postData;
  }

  public boolean isPrior() {
    return prior;
  }

  public void setPrior(boolean prior) {
    this.prior = prior;
  }

  public int getDelay() {
    return delay;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }
}
