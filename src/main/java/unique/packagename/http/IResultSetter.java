/*
 * Callback through which a single Boolean result is delivered.
 */
package unique.packagename.http;

public interface IResultSetter {
    void setResult(Boolean value);
}
