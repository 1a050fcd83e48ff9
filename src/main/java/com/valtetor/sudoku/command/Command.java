package com.valtetor.sudoku.command;

import android.os.Bundle;

/**
 * Base commands class.
 *
 */
public abstract class Command {
    /**
     * Whether this is a checkpoint command.
     */
    private boolean checkpoint;

    /**
     * Creates a command instance by class name.
     * @param className Name of the command class. Use getName() on an instance to retrieve this.
     * @return A command instance.
     */
    public static Command forName(String className) {
        // Matches on simple class names, so every new command subclass must be added to this
        // chain, or restoring its saved state throws. An unknown name throws
        // IllegalArgumentException.
        if (className.equals(ClearNotesCommand.class.getSimpleName())) {
            return new ClearNotesCommand();
        } else if (className.equals(SetNoteCommand.class.getSimpleName())) {
            return new SetNoteCommand();
        } else if (className.equals(AutoNotesCommand.class.getSimpleName())) {
            return new AutoNotesCommand();
        } else if (className.equals(SetValueCommand.class.getSimpleName())) {
            return new SetValueCommand();
        } else {
            throw new IllegalArgumentException(String.format("Unknown command class '%s'.", className));
        }
    }

    /**
     * Saves the internal state of this command into a bundle.
     * 
     * @param b Bundle into which to save.
     */
    void saveState(Bundle b) {
        // Subclasses call super first so this key sits in the same bundle as their own fields.
        b.putBoolean("isCheckpoint", this.checkpoint);
    }

    /**
     * Restores the internal state of this command from a bundle.
     * 
     * @param b Bundle from which to restore.
     */
    void restoreState(Bundle b) {
        this.checkpoint = b.getBoolean("isCheckpoint");
    }

    /**
     * Executes this command.
     */
    abstract void execute();

    /**
     * Gets the name of the command. Suitable for use with {@link #forName(java.lang.String) } to recreate this command.
     * 
     * @return The name of the command.
     */
    public String getName() {
        // This is the string forName compares against, so renaming a command class changes what
        // can be restored.
        return getClass().getSimpleName();
    }
}
