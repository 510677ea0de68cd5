/*
 * Runs one daemon thread that, about every 100 ms, asks each registered Spot to advance its
 * animation. Spots are kept as keys of a WeakHashMap, so a spot that nothing else references drops
 * out. The tick, addSpot and removeSpot all lock the checker, so the map never changes during
 * iteration.
 */
package jp.maru.mrd;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

class AnimationChecker implements Runnable {
	private Map<Spot, Object> _spots = new WeakHashMap<Spot, Object>();
	AnimationChecker() {
		Thread checkerThread = new Thread(this);
		checkerThread.setDaemon(true);
		checkerThread.start();
	}

	public void run() {
		while (true) {
			try {long ctime = System.currentTimeMillis();
				_stRefreshAnimDraw();
				// Sleeps for the rest of the 100 ms period. A 30 ms refresh leaves 70 ms; past 90
				// ms the next tick starts at once.
				long waitTime = 100 - System.currentTimeMillis() + ctime;
				if (waitTime > 10) {
					Thread.sleep(waitTime, 0);
				}
			} catch (InterruptedException e) {
				continue;
			} catch (Exception e) {
				new StringBuilder("exception:").append(e.getMessage());
				new StringBuilder("***").append(Arrays.toString(e.getStackTrace()));
				continue;
			}
		}
	}
	
	private synchronized void _stRefreshAnimDraw() {
		Iterator<Spot> itr = _spots.keySet().iterator();
		while (itr.hasNext()) {
			Spot v = itr.next();
			if (v != null) {
				// One spot's failure skips neither the other spots nor later ticks.
				try {
					v._refreshAnimDraw();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized void removeSpot(Spot spot) {
		_spots.remove(spot);
	}

	public synchronized void addSpot(Spot spot) {
		_spots.put(spot, this);
	}
}
