package com.valtetor.sudoku.command;

import com.valtetor.sudoku.game.Board;

/**
 * Parent class of commands that manipulate the board.
 *
 */
public abstract class BoardCommand extends Command {
    /**
     * The board on which to execute the command.
     */
    private Board board;
    
    /**
     * Gets the board on which the command is run.
     * @return The board.
     */
    protected Board getBoard() {
        // Null until setBoard is called; every execute in the subclasses dereferences it.
        return this.board;
    }

    /**
     * Sets the board on which the command will be run.
     * 
     * @param board The board.
     */
    protected void setBoard(Board board) {
        this.board = board;
    }
}
