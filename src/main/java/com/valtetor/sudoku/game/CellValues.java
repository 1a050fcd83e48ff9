/*
 * Represents a cell's note as a set of the numbers 1 to 9 packed into the bits of one int. Every
 * operation returns a new instance, so a CellValues can be kept or shared; serialize and
 * deserialize use the digit string Board writes after each cell's value and flag.
 */
package com.valtetor.sudoku.game;

/**
 * The note of a cell: a set of the numbers 1 to 9. Instances never change; every change gives a
 * new instance, so EMPTY can be shared and commands can keep the notes they replaced.
 */
public class CellValues {
    /**
     * The empty note.
     */
    public static final CellValues EMPTY = new CellValues();

    /**
     * Bit n is set when number n is in the note.
     */
    private final int numbers;

    /**
     * Creates an empty note.
     */
    public CellValues() {
        this(0);
    }

    private CellValues(int numbers) {
        this.numbers = numbers;
    }

    /**
     * Reads a note written by {@link #serialize()}.
     * 
     * @param data The numbers of the note as digits, "" for the empty note.
     * @return The note.
     */
    public static CellValues deserialize(String data) {
        int numbers = 0;
        for (int idx = 0; idx < data.length(); idx++) {
            // Example: "159" sets bits 1, 5 and 9, giving 2 + 32 + 512 = 546.
            numbers |= 1 << (data.charAt(idx) - '0');
        }
        return new CellValues(numbers);
    }

    /**
     * Writes the numbers of the note as digits in ascending order, for example "159"; the empty
     * note gives "".
     * 
     * @return The serialized note.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (int number = 1; number <= 9; number++) {
            // Numbers are written from 1 to 9, so the digit order of the input to deserialize does
            // not change the result.
            if (contains(number)) {
                sb.append(number);
            }
        }
        return sb.toString();
    }

    public boolean isEmpty() {
        // Object equals is not overridden, so two notes with the same numbers are not equal;
        // compare through isEmpty or contains.
        return this.numbers == 0;
    }

    public boolean contains(int number) {
        return (this.numbers & (1 << number)) != 0;
    }

    /**
     * Gives the note with the number added.
     * 
     * @param number The number, 1 to 9.
     * @return A new note.
     */
    public CellValues addNumber(int number) {
        return new CellValues(this.numbers | (1 << number));
    }

    /**
     * Gives the note with the number toggled: added when absent, removed when present.
     * 
     * @param number The number, 1 to 9.
     * @return A new note.
     */
    public CellValues toggleNumber(int number) {
        // Example: toggling 5 in 546 ({1, 5, 9}) gives 514, the note "19"; toggling again gives
        // 546 back.
        return new CellValues(this.numbers ^ (1 << number));
    }
}
