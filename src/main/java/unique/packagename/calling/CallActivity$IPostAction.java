/*
 * A single-method action that CallActivity can store and run later.
 */
package unique.packagename.calling;

interface CallActivity$IPostAction {
  public abstract void execute();
}
