package com.zendavel.vwcp.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a util to start threads and wait for finish. It is useful for the actions, who want to start some threads and continue the next job after all threads are finished.
 * And it use template, so the parameter can be various type.
 *<code>
ThreadUtil<String, Integer> threadUtil = new ThreadUtil<String, Integer>();
Map<String, Integer> dic = new HashMap<String, Integer>();
dic.put("a", 1);
dic.put("b", 2);
dic.put("c", 3);
boolean rtn = threadUtil.WaitForProcesses(dic, new ThreadUtil.ProcessStartWithTwoParams<String, Integer>(){
	public boolean run(String key, Integer value){
		// your job
		return true;
	}
} );
if (rtn){
	// success
}
else{
	//failed
}
</code>

 */
public class ThreadUtil<T1, T2> {
	public interface ProcessStartWithTwoParams<T1, T2>{
		/**
		 * The process to start in other thread.
		 * @param key
		 * @param value
		 * @return the result of the process.
		 */
		boolean run(T1 key, T2 value);
	}
	public interface ProcessStartWithOneParams<T1>{
		/**
		 * The process to start in other thread.
		 * @param item
		 * @return the result of the process.
		 */
		boolean run(T1 item);
	}
	
	/**
	 * Only touched while the per-call mutex is held, so it needs no locking of its own.
	 */
	class ThreadCount{
		private int _value = 0;
		public int tick(){
			return ++_value;
		}
	}
	/**
	 * Shared result flag. It starts true, and any worker that returns false or throws sets it to
	 * false; nothing ever sets it back to true.
	 */
	class BoolReturn{
		private boolean _value = false;
		public BoolReturn(){
			
		}
		public BoolReturn(boolean value){
			this._value = value;
		}
		public void setValue(boolean value){
			this._value = value;
		}
		public boolean getValue(){
			return this._value;
		}
	}

	/**
	 * Starts one new thread per map entry, with no pool or limit, and blocks until all have
	 * finished. An empty map returns true without starting threads. Otherwise the result is true
	 * only if every run returned true without throwing. The map must not change size meanwhile,
	 * because both the workers and the waiter compare against map.size().
	 */
	public boolean WaitForProcesses(final Map<T1,T2> map, final ProcessStartWithTwoParams<T1,T2> processStart){
		if ( map.size() <= 0){
			return true;
		}
		final Object mutex = new Object();
		final ThreadCount threadCount = new ThreadCount();
		final BoolReturn boolReturn = new BoolReturn(true);
		
		Iterator<T1> it = map.keySet().iterator();
		while (it.hasNext()){
			final T1 key = it.next();
			final T2 value = map.get(key);
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						boolean rtn = processStart.run(key, value);
						if (rtn == false){
							boolReturn.setValue(false);
						}
					}catch( Exception e){
						boolReturn.setValue(false);
						e.printStackTrace();
					}finally{
						synchronized(mutex){
							// Counting in finally means a thread that threw still counts as
							// finished; without it the waiter would block forever.
							if (threadCount.tick() >= map.size()){
								mutex.notifyAll();
							}
						}
					}
				}
			});
			thread.start();
		}
		synchronized(mutex){
			try {
				// threads may already have finished before we start waiting
				while (threadCount._value < map.size()){
					mutex.wait();
				}
			} catch (InterruptedException e) {
				// On interrupt the flag is restored and false is returned. Workers already started
				// keep running.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				boolReturn.setValue(false);
			}
		}
		return boolReturn.getValue();
	}
	
	/**
	 * Same contract as the map form, with one thread per list element; duplicate elements each get
	 * their own thread.
	 */
	public boolean WaitForProcesses(final List<T1> list, final ProcessStartWithOneParams<T1> processStart){
		if ( list.size() <= 0){
			return true;
		}
		final Object mutex = new Object();
		final ThreadCount threadCount = new ThreadCount();
		final BoolReturn boolReturn = new BoolReturn(true);
		
		for (final T1 elem : list){
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						boolean rtn = processStart.run(elem);
						if (rtn == false){
							boolReturn.setValue(false);
						}
					}catch( Exception e){
						boolReturn.setValue(false);
						e.printStackTrace();
					}finally{
						synchronized(mutex){
							if (threadCount.tick() >= list.size()){
								mutex.notifyAll();
							}
						}
					}
				}
			});
			thread.start();
		}
		synchronized(mutex){
			try {
				// threads may already have finished before we start waiting
				while (threadCount._value < list.size()){
					mutex.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				boolReturn.setValue(false);
			}
		}
		return boolReturn.getValue();
	}
	
	/**
	 * Same as the one-argument list form, with para2 handed unchanged to every run.
	 */
	public boolean WaitForProcesses(final List<T1> list, final T2 para2, final ProcessStartWithTwoParams<T1,T2> processStart){
		if ( list.size() <= 0){
			return true;
		}
		final Object mutex = new Object();
		final ThreadCount threadCount = new ThreadCount();
		final BoolReturn boolReturn = new BoolReturn(true);
		
		for (final T1 elem : list){
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						boolean rtn = processStart.run(elem, para2);
						if (rtn == false){
							boolReturn.setValue(false);
						}
					}catch( Exception e){
						boolReturn.setValue(false);
						e.printStackTrace();
					}finally{
						synchronized(mutex){
							if (threadCount.tick() >= list.size()){
								mutex.notifyAll();
							}
						}
					}
				}
			});
			thread.start();
		}
		synchronized(mutex){
			try {
				// threads may already have finished before we start waiting
				while (threadCount._value < list.size()){
					mutex.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				boolReturn.setValue(false);
			}
		}
		return boolReturn.getValue();
	}

}
