/*
 * Source of web API server addresses that builds request URIs and switches servers.
 */
package unique.packagename.util;

public interface IWebApiServersProvider
{
    void reset();

    String createUri(String query);

    String getServer();

    void switchToNext(String errorResponse);

    void switchToTempProxy();
}
