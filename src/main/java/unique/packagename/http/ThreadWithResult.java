package unique.packagename.http;

/**
 * Used to retrieve result from asynchronous Thread
 *
 */
public class ThreadWithResult extends Thread {
    
    public IResultSetter setter;
    
    public void setResultSetter(IResultSetter setter) {
        this.setter = setter;
    }
}
