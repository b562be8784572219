/*
 * Holds one task's URL, form fields, priority flag and delay in seconds.
 * SaeTaskQueue.addTask(List) copies each item into its own task record.
 */
package com.sina.sae.taskqueue;

import java.util.Map;

/**
 * 队列成员
 *
 */
public class TaskQueueItem {

  /**
   * 要执行任务的url
   */
  private String url;

  /**
   * 执行任务的post数据
   */
  private Map<String, String> postStr;

  /**
   * 是否为高优任务
   */
  boolean prior = false;

  /**
   * 任务执行延时时间，单位为秒
   */
  private int delay;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Map<String, String> getPostStr() {
    return postStr;
  }

  public void setPostStr(Map<String, String> postStr) {
    this.postStr = postStr;
  }

  public boolean isPrior() {
    return prior;
  }

  public void setPrior(boolean prior) {
    this.prior = prior;
  }

  /**
   * Raw value as set; push clamps it to 0..60 seconds before scheduling.
   */
  public int getDelay() {
    return this.delay;
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }
  
  @Override
  public String toString() {
    return "url="+url;
  }

}
