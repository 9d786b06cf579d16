/*
 * Wall-clock stopwatch for logging how long a block takes. Calls are chained as start(), then
 * stop(), then getDuration() or show().
 */
package unique.packagename.util;

import com.jalvatra.util.Log;

public class ExecutionWatcher
{
    private long startTime;
    private long endTime;
    private long duration;
    private String logLabel;

    public ExecutionWatcher(String label)
    {
        logLabel = label;
    }

    public ExecutionWatcher start()
    {
        startTime = System.currentTimeMillis();
        return this;
    }

    public ExecutionWatcher stop()
    {
        endTime = System.currentTimeMillis();
        // The duration changes only here. Until stop() is called, getDuration() and show() report
        // 0.
        duration = endTime - startTime;
        return this;
    }

    public long getDuration()
    {
        return duration;
    }

    public void show()
    {
        Log.i(logLabel + " duration: " + duration + " ms");
    }
}
