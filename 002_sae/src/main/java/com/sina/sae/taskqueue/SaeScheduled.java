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
    // Counts down when a task starts and back up when it ends, so the value is 0 when idle and
    // minus the number of running tasks otherwise.
    scheduleCount.decrementAndGet();
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    scheduleCount.incrementAndGet();
  }

  public int getScheduleCount() {
    return scheduleCount.get();
  }
}
