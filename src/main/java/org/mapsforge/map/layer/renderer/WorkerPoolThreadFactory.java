/*
 * Gives each task its own new, unstarted thread; every thread gets the same fixed name.
 */
package org.mapsforge.map.layer.renderer;

import java.util.concurrent.ThreadFactory;

public class WorkerPoolThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "WorkerPool Buggy Thread");
	}

}
