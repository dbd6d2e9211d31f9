/**
 * Unit of work bound to a Context; subclasses supply execute.
 */
public abstract class Task {
 Context display;
 
 public Task( Context display ) {
  this.display = display;
 }
 
 public abstract void execute();
}
