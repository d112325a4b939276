/*
 * Asks the fragment for status every half second until its session map is empty, checked under
 * that map's lock, or the sleep is interrupted.
 */
package valnetro;

class StatusPoller extends Thread {

	final ValnetroFragment fragment;

	StatusPoller(ValnetroFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void run() {
		while(true) {
			synchronized(fragment.session) {
				if(fragment.session.isEmpty())
					return;
			}

			try {
				sleep(500);
			}
			catch(Exception e) {
				return;
			}
			
			fragment.requestStatus();
		}
	}
}
