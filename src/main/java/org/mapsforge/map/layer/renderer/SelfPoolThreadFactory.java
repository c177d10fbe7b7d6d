/*
 * Creates a new, unstarted thread for each task, all sharing one fixed name.
 */
package org.mapsforge.map.layer.renderer;

import java.util.concurrent.ThreadFactory;

public class SelfPoolThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "Buggy Thread");
	}

}
