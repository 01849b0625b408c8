/*
 * State is guarded by this object's monitor: readers wait only while writing, a writer also waits
 * for readers to reach zero, and each release wakes all waiters.
 */
package com.obrenor.util;

/**
 * 读写信号量：允许多个读者同时访问，或一个写者排他访问
 */
public class Semaphore {
	private int readers = 0;
	private boolean writing = false;

	public synchronized void waitReadSemaphore() throws InterruptedException {
		while (writing) {
			wait();
		}
		readers++;
	}

	public synchronized void releaseReadSemaphore() {
		readers--;
		notifyAll();
	}

	public synchronized void lock() throws InterruptedException {
		while (writing || readers > 0) {
			wait();
		}
		writing = true;
	}

	public synchronized void unlock() {
		writing = false;
		notifyAll();
	}
}
