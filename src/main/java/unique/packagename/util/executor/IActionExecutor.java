/*
 * Contract for a queued action executor: post at the back or front, query or drop waiting actions
 * by class, and start or stop it.
 */
package unique.packagename.util.executor;

public interface IActionExecutor<T> {

	public void post(T action);

	public void postAtFront(T action);

	public boolean containsActionsOfType(Class<? extends T> clazz);

	public void removeActionsOfType(Class<? extends T> clazz);

	public void init();

	public void destroy();

}
