package unique.packagename.http;

/**
 * One extra header of a FastPostHttp request.
 */
public class FastPostHttpHeader {

	final String name;
	final String value;

	public FastPostHttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
