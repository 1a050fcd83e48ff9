package com.valtetor.sudoku.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.crypto.AesStringCipher;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.command.Command;
import com.valtetor.sudoku.command.MoveHistory;
import com.valtetor.sudoku.command.SetNoteCommand;
import com.valtetor.sudoku.command.SetValueCommand;
import com.valtetor.sudoku.gui.GameModeHelper;
import com.valtetor.sudoku.gui.tools.DifficultyLabels;
import com.valtetor.sudoku.services.AnalyticsManager;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

import java.security.InvalidParameterException;
import java.util.Random;

/**
 * Game session: board, solution, timer, mistakes and score of one level.
 */
public class GameSession {
    //region Class atributes
    // Database unique id
    private long    gameId;
    private int     mode;       // game mode
    private int     level;      // level in mode
    private Board   board, solution;

    private long    elapsedTime, lastElapsed;       // total elapsed time to solve game,
                                                    // the elapsed time of the last finished session.
    private int     score;                          // total score for current game, sum of all bonuses earned.
    private int[]   bonuses;                        // individual bonuses (base, time, mistake, s1,s2,s3)
    private int     stars;                          // game stars
    private int     hintCount;
    private int     mistakes;                       // mistakes count, updated in real time
    private int     resumeCount;
    private int     gameState;                      // game state flag
    private int     bestStars;                      // larger number of stars achieved during the game..
    private long    bestTime;                       // fastest time achieved during the game..
    private int     bestScore;                      // highest score achieved during the game..
    private float   multiplier;

    private Context context;
    private GameListener        listener;
    private MoveHistory         history;

    private int     validationMode;
                    // modes:
                    // 1 - compare each input with the solution
                    // 2 - count inputs that are marked invalid
                    // 3 - check the whole board after each input

    private boolean            notifyListener;
    private long                timerStart;
    private Boolean             paused;
    private long                marker;       // time marker
    private boolean[]           flags = new boolean[3];    // mode flags
    private boolean             limitMistakes;
//endregion

    //region Constructor & saveState

    /**
     * Constructor
     */
    public GameSession(Context context)
    {
        gameState       = 1;    // not started
        validationMode   = 1;    // by default check board for any mistakes after each input
        notifyListener = true;
        elapsedTime     = 0;
        lastElapsed     = 0;
        score           = 0;    // total score
        bonuses         = new int[6];
        stars           = 0;
        hintCount       = 0;
        mistakes        = 0;
        bestTime        = 0;
        bestStars       = 0;
        bestScore       = 0;
        multiplier      = (float)1.0;
        // -1 marks the timer as not running, and paused stays null until the first start.
        timerStart      = -1; // set by startTimer()
        marker          = 0;
        this.context     = context;
        // The mistake limit defaults to on when the preference is missing.
        limitMistakes   = SoodexApp.getPrefsManager().getBoolean("sp19a", true);
    }

    /**
     * Save session state
     * @param outState
     */
    public void saveState(Bundle outState)
    {
        // Keys here must match those read in restoreState.
        outState.putLong("_id", gameId);
        outState.putInt("fld1", mode);
        outState.putInt("fld2", level);
        outState.putInt("fld5", gameState);
        outState.putLong("fld6", elapsedTime);
        outState.putInt("fld7", mistakes);
        outState.putInt("fld8", hintCount);
        outState.putInt("fld9", resumeCount);
        outState.putLong("fld10", lastElapsed);
        outState.putInt("fld11", stars);
        outState.putInt("fld12", score);
        outState.putString("fld998", board.serialize());
        outState.putString("fld999", solution.serialize());
        outState.putLong("fld13", bestTime);
        outState.putInt("fld14", bestStars);
        outState.putInt("fld15", bestScore);
        outState.putInt("validationMode", validationMode);
        outState.putString("fld18", CommonUtils.joinBooleans(flags));
        outState.putFloat("fld17", multiplier);
        // The history writes its own keys into the same bundle, so they must not collide with the
        // keys above.
        history.saveState(outState);
    }

    /**
     * restoreState: Fill game object with saved values
     * @param savedInstanceState
     */
    public void restoreState(Bundle savedInstanceState)
    {
        gameId              = savedInstanceState.getLong("_id");
        mode                = savedInstanceState.getInt("fld1");
        level               = savedInstanceState.getInt("fld2");
        board              = Board.deserialize(savedInstanceState.getString("fld998"));
        solution           = Board.deserialize(savedInstanceState.getString("fld999"));
        gameState          = savedInstanceState.getInt("fld5");
        elapsedTime        = savedInstanceState.getLong("fld6");
        mistakes           = savedInstanceState.getInt("fld7");
        hintCount          = savedInstanceState.getInt("fld8");
        resumeCount        = savedInstanceState.getInt("fld9");
        lastElapsed     = savedInstanceState.getLong("fld10");
        stars              = savedInstanceState.getInt("fld11");
        score              = savedInstanceState.getInt("fld12");
        bestTime           = savedInstanceState.getLong("fld13");
        bestStars          = savedInstanceState.getInt("fld14");
        bestScore          = savedInstanceState.getInt("fld15");
        validationMode      = savedInstanceState.getInt("validationMode");

        CommonUtils.fillBooleans(
                savedInstanceState.getString("fld18"), flags);

        multiplier = savedInstanceState.getFloat("fld17");
        // This must follow the board restore, since MoveHistory is built on the board before its
        // own saved keys are read.
        history = new MoveHistory(board);
        history.restoreState(savedInstanceState);
        // recompute the score of a game that already has one
        if (score > 0)
            updateScore();
        // This runs last so markSolutionMismatches sees the restored solution and validationMode.
        isValidBoard();
    }
    //endregion

    //region Listener
    public interface GameListener {
        void onCellChanged(Cell c, boolean valid, boolean major);
        void onGameFinished(boolean won);
        void onMistakesChanged(int mistakes);
        void onHint(int hintType);
        void onNearlySolved();
    }

    public void setListener(GameListener value) {
        listener = value;
    }
    //endregion

    //region Properties - Setters & getters
    /**
     * Sets the validation mode and, for a game in play, switches the game state to match it.
     * @param value
     */
    public void setValidationMode(int value)
    {
        validationMode = value;
        // games not started or finished keep their state
        if (gameState == 1 || gameState == 2)
            return;

        // Each play state is paired with a validation mode: mode 1 with state 0, mode 2 with 3,
        // mode 3 with 4. Switching modes moves the game to the matching state.
        if (   (validationMode == 1 && gameState != 0)
                || (validationMode == 2 && gameState != 3)
                || (validationMode == 3 && gameState != 4))
        {
            // if entry mode is changes, fix gamestate accordingly
            switch (validationMode) {
                case 1:
                    gameState = 0;
                    recountMistakes();
                    break;
                case 2:
                    gameState = 3;
                    recountMistakes();
                    break;
                // Mode 3 does not recount, so mistakes keep their current count.
                case 3:
                    gameState = 4;
                    break;
            }
        }
    }

    /**
     *  Re count mistakes by scanning all cells.
     */
    private void recountMistakes()
    {

        // mark wrong cells
        isValidBoard();
        // count mistakes:
        mistakes = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                Cell c = board.getCell(i, j);    // game board
                if (c.isEditable() && c.getValue() != 0)
                    if (!c.isValid()) mistakes++;
            }
        }
        // game completed / or mistakes limit excedded.
        if (isSolved() || (mistakes >= 3 && limitMistakes)){
            // This can end the game right after a mode switch when the board is solved or the
            // limit is reached.
            finishGame();
            if (listener != null)
                listener.onGameFinished(isSolved());
        }
    }

    public int getValidationMode()
    {
        return validationMode;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int value)
    {
        level = value;
    }

    public int getLevelNumber() {
        return DifficultyLabels.getLevelNumber(mode, level);
    }

    public void setGameState(int value) {
        gameState = value;
    }

    public int getGameState()
    {
        return gameState;
    }

    public void setElapsedTime(long value)
    {
        elapsedTime = value;
    }

    public long getElapsedTime()
    {
        // While the timer runs, timerStart holds the uptime at which it started, so the running
        // span is added on the fly. For example, 60000 ms stored plus a start 5000 ms ago returns
        // 65000. Uptime does not advance in deep sleep, so that time is not counted.
        if (timerStart != -1)
            return elapsedTime + (SystemClock.uptimeMillis() - timerStart);
        else
            return elapsedTime;
    }

    /**
     * lastElapsed Time is the time of the last finished session.
     * @param value
     */
    public void setLastElapsed(long value){
        lastElapsed = value;
    }

    public long getLastElapsed(){
        return lastElapsed;
    }

    public void setBoard(Board value)
    {
        board = value;
        isValidBoard();
        // Replacing the board starts a fresh history, so earlier undo entries are dropped.
        history = new MoveHistory(board);
    }

    public Board getBoard()
    {
        return board;
    }

    public void setSolution(Board value)
    {
        solution = value;
        // The board must be set first, since validation reads it.
        isValidBoard();
    }

    public Board getSolution()
    {
        return solution;
    }

    public void setGameId(long id)
    {
        this.gameId = id;
    }

    public long getGameId()
    {
        return gameId;
    }

    public void setStars(int value)
    {
        stars = value;
    }

    public int getStars()
    {
        return stars;
    }

    public void setScore(int value)
    {
        score = value;
    }

    public int getScore()
    {
        return score;
    }

    public int[] getBonuses() { return bonuses; }

    public void setBestStars(int value)
    {
        bestStars = value;
    }

    public int getBestStars()
    {
        return bestStars;
    }

    public void setBestScore(int value)
    {
        bestScore = value;
    }

    public int getBestScore()
    {
        return bestScore;
    }

    public void setResumeCount(int value)
    {
        resumeCount = value;
    }

    public int getResumeCount()
    {
        return resumeCount;
    }

    public void raiseMultiplier() {
        // Each hint adds 1, so 1.0 becomes 2.0 after one hint.
        multiplier = multiplier + 1;
    }

    public void setMultiplier(float value) {
        multiplier = value;
        // Values below 1 are raised to 1, the same floor that the constructor and reset use.
        if (multiplier < 1)
            multiplier = 1;
    }

    public void setLimitMistakes(boolean value) {
        limitMistakes = value;
        // Turning the limit on can end a game at once if it is solved or already has 3 or more
        // mistakes. Turning it off does not reopen a finished game.
        if (limitMistakes) {
            // re-validate the board
            isValidBoard();

            // game completed / or too many mistakes. game is finished
            if (isSolved() || mistakes >= 3){
                finishGame();
                if (listener != null)
                    listener.onGameFinished(isSolved());
            }
        }
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setBestTime(long value)
    {
        bestTime = value;
    }

    public long getBestTime()
    {
        return bestTime;
    }


    public void setMarker(long value) { marker = value; }

    public void setMode(int value) {
        mode = value;
        CommonUtils.fillBooleans(
                DifficultyLabels.getModeFlags(mode), flags);
    }

    public int getMode() {
        return mode;
    }

    public void loadFlags(String value) {CommonUtils.fillBooleans(value, flags); }
    public boolean[] getFlags() { return flags; }

    public void setMistakes(int value) {
        mistakes = value;
    }

    /**
     * Undo a mistake (when user fixes it manually)
     */
    public void undoMistake() {
        mistakes--;
        if (mistakes < 0)
            mistakes = 0;
    }

    public int getMistakes() {
        return mistakes;
    }

    public void setHintCount(int value) {
        hintCount = value;
    }

    public int getHintCount() {
        return hintCount;
    }
    //endregion

    /*
     ***************************************************************************************************
     * // region GAME EVENTS
     ***************************************************************************************************
     */

    //region Main events
    /**
     * Gives an automatic hint (solves 1 position)
     * Uses the passed cell, or a random candidate cell if it is null.
     * The hint cost is taken from the coins, and the multiplier is raised.
     *
     * @param target cell to solve, or null for a random one
     * @param cost
     * @return cell who received the new value
     */
    public Cell giveHint(Cell target, int cost) {
        int val, r, c;
        Cell cell = target;
        int event;


        if (cell == null) {
            cell = pickRandomCell();
            event = 0;              // random cell
        }
        else {
            event = 1;              // given cell
        }

        // Only an editable cell that is empty or marked wrong can take a hint. Any other cell
        // returns null and costs nothing.
        if (cell != null && cell.isEditable() && (cell.getValue() == 0 || !cell.isValid())) {

            // Coins are taken before the cell changes, so a refused payment returns null with the
            // board untouched.
            try {
                // substract
                if (!GameProgress.addCoins(null, cost * -1))
                    return null;

                // update multiplier
                raiseMultiplier();
                r = cell.getRowIndex();
                c = cell.getColumnIndex();
                // The value comes from the solution, so in mode 1 a hint never adds a mistake.
                val = solution.getCell(r, c).getValue();
                // the listener is not told about this cell change
                notifyListener = false;
                setCellValue(cell, val);
                notifyListener = true;
                hintCount++;
                // notify form that a hint was used
                if (listener != null)
                    listener.onHint(event);
                return cell;
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Picks a random editable cell that is empty or wrong.
     * @return
     */
    private Cell pickRandomCell(){
        Cell cell = null;
        // 81 slots hold every cell of the 9x9 grid, so the candidate list cannot overflow.
        int[] rows = new int[81];
        int[] cols = new int[81];
        int candidateCellsCount = 0;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                if (board.getCell(r, c).isEditable() && (board.getCell(r,c).getValue() == 0 || !board.getCell(r, c).isValid())) {
                    candidateCellsCount++;
                    rows[candidateCellsCount - 1] = r;
                    cols[candidateCellsCount - 1] = c;

                }
            }
        }

        try {
            Random r = new Random();
            // nextInt throws when there are no candidates. That case is logged and null is
            // returned, which giveHint turns into a null result.
            int i = r.nextInt(candidateCellsCount);
            cell = board.getCell(rows[i], cols[i]);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.log("candidateCellsCount: " + String.valueOf(candidateCellsCount) +  "\nBoard: " + board.serialize());
            SoodexApp.logException(e);
        }
        return cell;
    }
    //endregion
 
    /**
     * setCellValue: Sets the value of a cell, counts mistakes according to the validation mode
     * and notifies the listener.
     * @param cell		Cell object
     * @param value		New value, must be between 0-9
     */
    public void setCellValue(Cell cell, int value)
    {
        // parameters check...
        if (cell == null)
            throw new IllegalArgumentException("Cell cannot be null.");
        if (value < 0 || value > 9)
            throw new IllegalArgumentException("Value must be between 0-9.");
        // Read-only cells are ignored silently, and nothing is recorded in the history.
        if (!cell.isEditable()) {
            // if is read only, then exit without raising error
            return;
        }

        // change cell status
        recordAction(new SetValueCommand(cell, value));
        // depending on mode
        boolean ok = true;
        // This snapshot of the count means the listener hears onMistakesChanged only when this
        // input added a mistake.
        int mistakesBefore = mistakes;

        // validate board
        if (value >= 0 && value <= 9) {
            switch (validationMode) {
                case 1 :
                    // clear marks
                    isValidBoard();

                    // immediate check against the solution
                    if (value > 0 && value<=9 && value != solution.getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue()) {
                        // Each wrong entry counts, even when repeated in the same cell. Clearing a
                        // cell with 0 never counts.
                        cell.setValid(false);
                        mistakes++;
                        ok = false;
                    }
                    break;
                case 2 :
                    // clear marks
                    isValidBoard();
                    // This relies on the validity mark that board validation just set on this
                    // cell.
                    if (value > 0 && value<=9 && !cell.isValid()) {
                        mistakes++;
                        ok = false;
                    }
                    break;
                case 3:
                    // In mode 3 an input costs a mistake only when the whole board fails
                    // validation after it, not when this cell alone differs from the solution.
                    if (hasErrors() && !isValidBoard()) {
                        mistakes++;
                        ok = false;
                    }
                    break;
                default :
                    break;
            }
        }

        // notify TILE who changed, the listener will notify all
        if (listener != null) {
            if (mistakes > mistakesBefore)
                listener.onMistakesChanged(mistakes);
            // Clears (value 0) and hint entries, where notifyListener is false, send no
            // onCellChanged.
            if (value > 0 && notifyListener)
                listener.onCellChanged(cell,ok,false);

            // 76 filled cells leave 5 or fewer empty out of 81.
            if (getBoard().getFilledCount() >= 76)
                listener.onNearlySolved();
        }

        // game completed / or too many mistakes.
        if (isSolved() || (mistakes >= 3 && limitMistakes)){
            // This runs after the listener calls above, so the last cell change and mistake count
            // are reported before onGameFinished. With the limit off, mistakes never end the game.
            finishGame();
            if (listener != null)
                listener.onGameFinished(isSolved());
        }
    }

    /**
     * setNote: Sets the note of a cell.
     * @param cell		Cell object
     * @param note		Note
     */
    public void setNote(Cell cell, CellValues note) {
        // parameters check...
        if (cell == null)
            throw new IllegalArgumentException("Cell cannot be null.");
        if (note == null)
            throw new IllegalArgumentException("Note cannot be null.");
        if (cell.isEditable())    {
            // change cell status
            recordAction(new SetNoteCommand(cell, note));
        }
    }

    /**
     * Record the action so it can be undone.
     * @param command
     */
    private void recordAction(Command command) {
        history.execute(command);
    }
    //endregion

    //region GAME FINISH EVENTS: PAUSE, Resume, Finish, reset...

    /**
     * Sets the game state for the validation mode and starts the timer.
     */
    public void resumeGame() {
        resumeCount++;
        // This uses the same mode-to-state pairing as setValidationMode; unknown modes fall back
        // to state 0.
        switch(validationMode){
            case 1:
                gameState = 0;
                break;
            case 2:
                gameState = 3;
                break;
            case 3:
                gameState = 4;
                break;
            default:
                // just in case
                gameState = 0;
        }
        startTimer();
    }

    public void startTimer() {
        // Starting an already running timer is ignored, so repeated calls do not reset timerStart
        // and lose the running span.
        if (paused == null || paused) {
            timerStart = SystemClock.uptimeMillis();
            paused = false;
        }
    }

    public void stopTimer() {
        // A timerStart of -1 (or 0) means the timer is not running, so a second stop does not add
        // the span twice.
        if (timerStart <= 0) return;

        // A null paused means the timer was never toggled. It is treated as running here and as
        // paused in startTimer.
        if (paused == null || (!paused)) {
            paused = true;
            elapsedTime += SystemClock.uptimeMillis() - timerStart;
            timerStart = -1;
        }
    }

    /**
     * Game finished
     */
    private void finishGame()
    {
        // The timer is stopped first so every later step reads one fixed elapsed time. Stars must
        // exist before updateBestStars, and the score must exist before awardCoins turns
        // it into coins.
        stopTimer();                        // stop timer
        computeStars();                     // compute game stars
        // A finish counts as a win unless the mistake limit is on and was reached; with the limit
        // off, every finished game counts.
        if ((limitMistakes && (mistakes < 3)) || !limitMistakes)
            GameProgress.recordGamesWon();      // games won

        if (limitMistakes) {
            if (mistakes < 3) {
                markLevelWon();
                // analytics: first win of this level
                if (bestStars == 0)
                    SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_DATA,"LVL WON", String.valueOf(DifficultyLabels.getLevelNumber(mode, level)),getElapsedTime() / 1000); //in seconds

            } else {
				SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_DATA,"LVL LOST", String.valueOf(DifficultyLabels.getLevelNumber(mode, level)));
            }

            // This runs after the analytics check above, so there bestStars still holds the value
            // from earlier games, and 0 means this level had not been won before.
            updateBestStars();      // best stars
        }

        updateBestTime();               // best time
        updateScore();                  // score
        awardCoins();                   // coins
        // mark state
        gameState = 2;    // finished
    }

    /**
     * _computeStars
     */
    private void computeStars()
    {
        // For example, 1 mistake leaves 2 stars and 4 mistakes clamp to 0. With the mistake limit
        // off, every finished game gets 3.
        stars = 3 - mistakes; // 3 stars minus one per mistake
        if (stars < 0) stars = 0;
        if (!limitMistakes) stars = 3;

    }

    /**
     * updates best starts
     */
    private void updateBestStars()
    {
        if (stars > bestStars)
            bestStars = stars;
    }

    /**
     *  updates best time, and keeps the time of this session as last elapsed time
     */
    private void updateBestTime()
    {
        if(mistakes < 3) {
            // A bestTime of 0 means no time was recorded yet, so the first win always sets it.
            // Lost games never set a best time, but lastElapsed is updated either way.
            if (bestTime == 0 || (getElapsedTime()) < bestTime)
                bestTime = getElapsedTime();
        }
        lastElapsed = getElapsedTime();
    }

    /**
     * updateScore: obtain base score, time bonus, mistake points, and calculate final score.
     */
    private void updateScore()
    {
        int _score;

        // A game lost on mistakes keeps its previous score. Only won games, or games played
        // without the mistake limit, are rescored.
        if ( (mistakes < 3 && limitMistakes) || !limitMistakes) {
            // base score
            bonuses[0] = getBaseScore();
            // mistake points
            bonuses[2] = getMistakePenalty();


            // While sp_g005 is set, only the base score and mistake points are written. The bonus
            // slots not written in this call keep whatever they held.
            if (!SoodexApp.getPrefsManager().getBoolean("sp_g005",false)) {
                // time bonus
                bonuses[1] = getTimeBonus();
                if (!SoodexApp.getPrefsManager().getBoolean("sp_g002",true))
                    bonuses[3] = getBaseScore() / 3;
                if (!SoodexApp.getPrefsManager().getBoolean("sp_g003",true))
                    bonuses[4] = getBaseScore() / 3;
                if (!SoodexApp.getPrefsManager().getBoolean("sp_g004",true))
                    bonuses[5] = getBaseScore() / 3;
            }

            _score = 0;

            // The final score is the sum of all six slots. For example, base 300, time bonus 180
            // and a clean mode 1 game at 20 points (60), with empty extra slots, give 540.
            for (int i = 0; i < bonuses.length; i++) {
                _score += bonuses[i];
            }

            // assign
            score = _score;
        }

        // check neg
        if (score < 0) score = 0;

        // check whether is best score ever
        if (score > bestScore) {
            // The score is submitted only when a new best is reached, so a lower replay sends
            // nothing.
            bestScore   = score;
            GameProgress.submitScore(this.context, GameModeHelper.getGameMode(), bestScore);
        }
    }

    /**
     * awardCoins: awards coins for the score divided by the level's divisor.
     */
    private void awardCoins(){
        int div;
        if ( (mistakes < 3 && limitMistakes) || !limitMistakes) {
            div = DifficultyLabels.getScoreDivisor(mode, level);
            // A level with no divisor falls back to the score itself, which pays exactly one coin.
            // When the score is 0 too, the division by zero is caught and no coins are paid.
            if (div == 0)
                div = score;
            int addOn;
            try
            {
                // This is integer division: a score of 540 with divisor 100 pays 5 coins.
                addOn = score/div;
            }catch (Exception e) {return; }

            GameProgress.addCoins(context, addOn);
        }
    }

    /**
     * markLevelWon: records the level after the current one as best level
     */
    private void markLevelWon()
    {
        // This stores the level number after this one, so winning level 57 records 58.
        GameProgress.updateBestLevel(DifficultyLabels.getLevelNumber(mode,level) +1);
    }
    //endregion

    //region Score

    /**
     * Returns the base score of the level.
     * @return int
     */
    public int getBaseScore(){
        return DifficultyLabels.getBaseScore(mode, level);
    }

    public int getTimeBonus(){
        if(   SoodexApp.getPrefsManager().getBoolean("sp19",true)    ) {
            // points left: base score minus elapsed seconds, never negative
            int pointsLeft = (int)(DifficultyLabels.getBaseScore(mode,level) - elapsedTime/1000);
            if ((  (mistakes < 3) && limitMistakes) || !limitMistakes) {
                if (pointsLeft > 0) {
                    return pointsLeft;
                }
            }
        }
        return 0;
    }

    public int getMistakePenalty()
    {
        if (limitMistakes) {
            // Each mistake costs the level's mistake points: 2 mistakes at 20 points give -40.
            // With sp_g005 set and no mistakes, this yields 0 instead of the clean-game bonus
            // below.
            if (mistakes != 0 || SoodexApp.getPrefsManager().getBoolean("sp_g005", false))
                return (mistakes * -1) * DifficultyLabels.getMistakePoints(mode, level);
            else {
                // based on validation mode, we receive different extra points for not having mistakes
                switch (getValidationMode()) {
                    // A clean game earns three times the mistake points, scaled by validation
                    // mode. With 20 points, mode 1 gives 60, mode 2 gives (int)(60 * 0.75) = 45
                    // and mode 3 gives 30.
                    case 1:
                        return 3 * DifficultyLabels.getMistakePoints(mode, level);
                    case 2:
                        return (int) ((3 * DifficultyLabels.getMistakePoints(mode, level)) * 0.75);
                    case 3:
                        return (int) ((3 * DifficultyLabels.getMistakePoints(mode, level)) * 0.5);
                }
                // Any other validation mode is logged and paid as mode 1.
                SoodexApp.logException(new Exception("getScoreMistake() - 0 mistakes - invalid MODE:" + String.valueOf(getValidationMode())));
                return 3 * DifficultyLabels.getMistakePoints(mode, level);
            }
        } else
            return 0;
    }
	//endregion

	//region Utils

    public void reset(){
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                Cell c = board.getCell(i, j);    // game board
                // Only editable cells are cleared, so the given digits stay.
                if (c.isEditable()){
                    c.setValue(0);
                    c.setNote(new CellValues());
                }
            }
        }
        isValidBoard();

        elapsedTime     = 0;
        lastElapsed     = 0;
        score           = 0;
        stars           = 0;
        hintCount       = 0;
        mistakes        = 0;
        bestTime        = 0;
        bestStars       = 0;
        bestScore       = 0;
        marker          = 0;
        multiplier      = 1;
        // Best values are cleared too, and the mistake limit is read again from preferences.
        limitMistakes   = SoodexApp.getPrefsManager().getBoolean("sp19a", true);

        gameState      = 1;

        // reset session config
        SoodexApp.getPrefsManager().remove("sp_g005");
    }

    /**
     * Verifiy whether grid is solved.
     */
    public boolean isSolved() { return board.isSolved(); }

    /**
     * hasErrors: asks the board whether it has errors.
     */
    public boolean hasErrors(){
        return board.hasErrors();
    }

    /**
     * isValidBoard: validates the board and marks cells that differ from the solution.
     * @return
     */
    public boolean isValidBoard(){
        boolean boardValid = false;
        boolean matchesSolution = false;
        // Both checks run without short-circuit, so solution mismatches are marked even when board
        // validation already failed.
        boardValid = board.validate();
        matchesSolution = markSolutionMismatches();
        return boardValid && matchesSolution;
    }

    /**
     * markSolutionMismatches: check grid against solution if diffeernt mark it
     */
    private boolean markSolutionMismatches()
    {
        boolean ok = true;
        // Only mode 1 marks cells against the solution, and only once a solution is set. This only
        // sets cells invalid; it never marks a cell valid again.
        if (solution != null && validationMode == 1) {
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    Cell c = board.getCell(i, j);
                    if (c.getValue() > 0 && c.getValue() != solution.getCell(i, j).getValue()) {
                        c.setValid(false);
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    //endregion

    //region Static methods
    /**
     * verifyStoredLevel: Checks whether the stored level (row _ID 0) is valid for the current game mode.
     * Creates the row when it is missing.
     *
     * returns TRUE when the level is valid, FALSE when it is not,
     * null when the database could not be read.
     */
    public static Boolean verifyStoredLevel(Context context)
    {
        DatabaseHelper d = DatabaseHelper.getInstance();

        int level, mode, state;
        // These defaults mean the game counts as finished until the stored row says otherwise.
        level = 0;
        mode = 1;
        state = 2;

        Cursor c = null;
        try {
            // Row _ID 0 holds the current game.
            c = d.query("SELECT fld2,fld1,fld5 FROM tbl1 WHERE _ID = " + String.valueOf(0));
        }

        catch (SQLiteException exception) {
            SoodexApp.logException(exception);
            // A SQLite failure sets sp13, closes all connections and returns null; other failures
            // are only logged.
            SoodexApp.getPrefsManager().putBoolean("sp13",true);
            DatabaseHelper.closeAll();
            return null;
        }
        catch (Exception exception){
            SoodexApp.logException(exception);
            return null;
        }

        if (c != null && !c.isClosed()) {
            if (c.getCount() > 0) {
                try {
                    c.moveToNext();
                    level = c.getInt(c.getColumnIndex("fld2"));
                    mode = c.getInt(c.getColumnIndex("fld1"));
                    // fld5 is stored encrypted. If reading or decrypting fails, state keeps its
                    // default of 2, which makes the result false, though level and mode may
                    // already have been read.
                    state = Integer.valueOf(AesStringCipher.decrypt(context.getString(R.string.MY_APP_HASH),
                            c.getString(c.getColumnIndex("fld5"))));
                } catch (Exception ee) { /*hey: not encrypted*/}
            }
            else {
                // create a new _id = 0 row..
                try {
                    // A missing row is created with level 0, mode 0 and state 2 encrypted, or a
                    // null state if encryption fails. The method then returns false.
                    ContentValues c1 = new ContentValues();
                    c1.put("_ID", 0);
                    c1.put("fld1", 0);
                    c1.put("fld2", 0);
                    try
                    {
                    c1.put("fld5", AesStringCipher.encrypt
                            (context.getString(R.string.MY_APP_HASH), 2) );
                    }
                    catch (Exception e) {
                        c1.putNull("fld5");
                        SoodexApp.logException(e);
                    }
                    d.insertRow("tbl1", c1);
                } catch (SQLException except) { SoodexApp.logException(except); }
            }
            c.close();
        }

        // The result is true only for a game not in state 2 whose level number falls in the
        // current mode's range. An out-of-range game is treated as finished.
        if (state != 2){
            int[] levelRange = getLevelRange(GameModeHelper.getGameMode());
            int levelNumber = DifficultyLabels.getLevelNumber(mode,level);
            if ( levelNumber < levelRange[0] || levelNumber> levelRange[1]) state = 2;
            else
                return true;
        }
        return false;
    }

    /**
     * generateLevel: Picks the next unplayed level of the current game mode from the stored list
     * (a new shuffled list is made when the stored one is missing, belongs to another mode or is used up),
     * marks it as played, and stores it in the DB as the current game.
     */
    public static void generateLevel(Context context) {
        int levelTarget = 1;
        int levMin, i;
        int mode = GameModeHelper.getGameMode();
        String ref = getSavedLevelData(mode);

        int[] mArray = null;
        if (ref != null && ref.length() > 0) {
            mArray = CommonUtils.splitInts(ref);
        }
        // The stored list holds the mode at index 0 and level numbers after it, with used ones set
        // to 0. A new list is made when it is missing, belongs to another mode, or ends in 0.
        if (mArray == null || mArray[0] != mode || mArray[mArray.length-1] == 0){
            try {
                int[] levelRange = getLevelRange(mode);
                mArray = CommonUtils.shuffledRange(levelRange[0], levelRange[1], mode, null);
            }
            catch (NegativeArraySizeException ae) {
                SoodexApp.logException(ae);
            }
        }

        // set levelTarget to next level and wear it down to a 0
        levMin = 1;
        levelTarget =0;
        // For example, {1, 0, 0, 57, 12} gives level 57 and saves {1, 0, 0, 0, 12}. If no entry is
        // positive, levelTarget stays 0. The list is saved before the game is loaded.
        for (i = levMin; i < mArray.length; i++) {
            if (mArray[i] > 0) {
                levelTarget = mArray[i]; // the level number
                mArray[i]=0;             // wear it out
                saveLevelData(mode, mArray);
                break;
            }
        }

        GameRepository gameRepository = new GameRepository(context);
        GameSession session = gameRepository.loadGame(levelTarget);
        gameRepository.resetGame(session);
        gameRepository.close();
        // Cleared so the new game starts without sp_g005.
        SoodexApp.getPrefsManager().remove("sp_g005");
    }

    /**
     * _getSavedLevelData
     */
    private static String getSavedLevelData(int mode) {
        // Unknown modes return null, which makes generateLevel build a new list.
        String ref = null;
        switch (mode){
            case 1:
                ref = SoodexApp.getPrefsManager().getString("sp_dg021", null);
                break;
            case 2:
                ref = SoodexApp.getPrefsManager().getString("sp_dg022", null);
                break;
            case 3:
                ref = SoodexApp.getPrefsManager().getString("sp_dg023", null);
                break;
            case 4:
                ref = SoodexApp.getPrefsManager().getString("sp_dg024", null);
                break;
            case 5:
                ref = SoodexApp.getPrefsManager().getString("sp_dg025", null);
                break;
        }

        return ref;
    }

    private static void saveLevelData(int mode, int[] mArray) {
        switch (mode){
            case 1:
                SoodexApp.getPrefsManager().putString("sp_dg021",CommonUtils.joinInts(mArray));
                break;
            case 2:
                SoodexApp.getPrefsManager().putString("sp_dg022",CommonUtils.joinInts(mArray));
                break;
            case 3:
                SoodexApp.getPrefsManager().putString("sp_dg023",CommonUtils.joinInts(mArray));
                break;
            case 4:
                SoodexApp.getPrefsManager().putString("sp_dg024",CommonUtils.joinInts(mArray));
                break;
            case 5:
                SoodexApp.getPrefsManager().putString("sp_dg025",CommonUtils.joinInts(mArray));
                break;
            default:
                // Unknown modes are logged and nothing is saved.
                SoodexApp.logException(new InvalidParameterException(
                        "Difficulty unknown:" + String.valueOf(mode)));
                break;
        }
    }

    /**
     * devuelve la fila de inicio y la fila de fin de la mODE recebida por parametro.
     *
     * @param mode
     * @return r[ro donde comienza, ro donde termina]
     */
    public static int[] getLevelRange(int mode) {
        // Ranges are inclusive level numbers. An unknown mode is logged and returns {0, 0}.
        int[] r = new int[2];
        switch (mode) {
            case 1:
                r[0] = 1;   /*100 registros*/
                r[1] = 100;
                break;
            case 2:
                r[0] = 101; /*100 registros*/
                r[1] = 200;
                break;
            case 3:
                r[0] = 201; /*100 registros*/
                r[1] = 300;
                break;
            case 4:
                r[0] = 301; /*100 registros*/
                r[1] = 400;
                break;
            case 5:
                r[0] = 401; /*500 registros*/
                r[1] = 900;
                break;
            default:
                SoodexApp.logException(new Exception("getLevelRange->Invalid game Mode:" + String.valueOf(mode)));
                break;
        }
        return r;
    }
    //endregion
}
