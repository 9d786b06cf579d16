/*
 * Runnable that hands a presence status and text, captured at construction, to the blocking SIP
 * publish call so that the publish can run on an executor.
 */
package unique.packagename.features.presence;

class PublishMyPresenceTask implements Runnable
{
    private int mPresenceStatus;
    private String mPresenceText;

    public PublishMyPresenceTask(int presenceStatus, String presenceText)
    {
        this.mPresenceStatus = presenceStatus;
        this.mPresenceText = presenceText;
    }

    @Override
    public void run()
    {
        WebPresenceManager.publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
    }
}
