package com.sina.sae.taskqueue;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sae定时器
 *
 */
public class SaeScheduled extends ScheduledThreadPoolExecutor {

  /**
   * 任务计划数量
   */
  private AtomicInteger scheduleCount = new AtomicInteger(0);

  SaeScheduled(int size) {
    super(size);
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    // Counts up when a task starts and back down when it ends, so the value is the number of
    // running tasks.
    scheduleCount.incrementAndGet();
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    scheduleCount.decrementAndGet();
  }

  public int getScheduleCount() {
    return scheduleCount.get();
  }
}
