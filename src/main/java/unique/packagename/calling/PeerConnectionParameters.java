package unique.packagename.calling;

/**
 * The settings of a call's media (PeerConnectionClient$PeerConnectionParameters) with the call
 * type and whether statistics are gathered.
 */
public class PeerConnectionParameters extends PeerConnectionClient$PeerConnectionParameters {

	public final int callType;
	public final boolean enableStatistics;

	PeerConnectionParameters(int callType, boolean enableStatistics) {
		super(PeerConnectionClient.getInstance());
		this.callType = callType;
		this.enableStatistics = enableStatistics;
	}

	public static class Factory {

		public static PeerConnectionParameters newInstance(int callType, boolean enableStatistics) {
			return new PeerConnectionParameters(callType, enableStatistics);
		}
	}
}
