/**
 * Unit of work bound to an UndoHistory; subclasses supply execute.
 */
public abstract class Task {
 UndoHistory history;
 
 public Task( UndoHistory history ) {
  this.history = history;
 }
 
 public abstract void execute();
}
