/*
 * Keeps a log of the commands applied to one board. execute binds board commands to the board,
 * runs them and appends them; saveState writes the log into a nested bundle, and restoreState
 * rebuilds the command objects from it without running them.
 */
package com.valtetor.sudoku.command;

import android.os.Bundle;

import com.valtetor.sudoku.game.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands that change the board and keeps them, in order, so that they are saved and
 * restored with the game.
 *
 */
public class MoveHistory {
    /**
     * The board the commands run on.
     */
    private Board board;
    /**
     * The commands run so far, oldest first.
     */
    private List<Command> commands;

    /**
     * Creates an empty history for the board.
     * 
     * @param board The board the commands run on.
     */
    public MoveHistory(Board board) {
        this.board = board;
        this.commands = new ArrayList<>();
    }

    /**
     * Runs the command on the board and keeps it.
     * 
     * @param command The command to run.
     */
    public void execute(Command command) {
        // The board is set before execute is called, so the command has it when it runs.
        if (command instanceof BoardCommand) {
            ((BoardCommand) command).setBoard(this.board);
        }
        command.execute();
        // Only a command whose execute returned without throwing is added.
        this.commands.add(command);
    }

    /**
     * Saves the commands into one bundle under "moveHistory": each command's name and its own
     * bundle, since every command writes the same keys.
     * 
     * @param outState The bundle into which to save state.
     */
    public void saveState(Bundle outState) {
        Bundle history = new Bundle();
        // Example: two commands give the keys size = 2, name0, state0, name1 and state1 inside the
        // "moveHistory" bundle.
        history.putInt("size", this.commands.size());

        for (int idx = 0; idx < this.commands.size(); idx++) {
            Command command = this.commands.get(idx);
            Bundle commandState = new Bundle();
            command.saveState(commandState);
            history.putString("name" + idx, command.getName());
            history.putBundle("state" + idx, commandState);
        }

        outState.putBundle("moveHistory", history);
    }

    /**
     * Restores the commands saved by saveState. They are not run again: the board was restored
     * with their effects already.
     * 
     * @param inState The bundle from which to read state.
     */
    public void restoreState(Bundle inState) {
        // Needs a bundle written by saveState; restored commands are appended after any already in
        // the list.
        Bundle history = inState.getBundle("moveHistory");
        int size = history.getInt("size");

        for (int idx = 0; idx < size; idx++) {
            Command command = Command.forName(history.getString("name" + idx));
            command.restoreState(history.getBundle("state" + idx));
            // Board commands are bound to this history's board, as in execute.
            if (command instanceof BoardCommand) {
                ((BoardCommand) command).setBoard(this.board);
            }
            this.commands.add(command);
        }
    }
}
