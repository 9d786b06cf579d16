/*
 * Requests the client's stats, then queues a new copy of itself on the client's executor under its
 * class name with a 1000 ms period, which enableStatsEvents(false) clears by that name.
 */
package unique.packagename.calling;

class PeerConnectionClient$GetStats implements Runnable	{

	private final static int STAT_CALLBACK_PERIOD = 1000;
	final PeerConnectionClient client;
	
	PeerConnectionClient$GetStats(PeerConnectionClient cl) {
		client = cl;
	}
	
	@Override
	public void run() {
		client.getStats();
		client.executor.execute(this.getClass().getSimpleName(), STAT_CALLBACK_PERIOD, new PeerConnectionClient$GetStats(client));
	}
}
