/*
 * Splits a character stream into tokens for the script parser. nextToken skips leading characters
 * from a fixed set, and then matchSpecialChar picks a path by the first character.
 * Single-character literals finish at once, '\r', '/' and '*' read ahead, and every other
 * character runs the NFA in runNfa, which keeps the longest match and, on ties, the smallest kind
 * number. matchedKind and matchedPos are shared state: the matchers write them, and nextToken and
 * makeToken read them. After a match the stream is backed up to the end of the match, tokens of
 * discarded kinds are dropped and scanning repeats, and makeToken builds the Token with its
 * positions.
 */
package de.dallazo.math.scripting.javacc;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class ScriptTokenManager implements ScriptConstants 
{
	/** Debug output. */
	 public PrintStream debugStream = System.out;

	 /** Token literal values. */
	 public static final String[] literals = {"", null, null, null, null, null, null, null, null,
	 null, null, null, null, null, null, null, null, "=", "(", ")", ";", ",","+","-","*","/","**","^"};

	  /** Lexer state names. */
	  public static final String[] lexStateNames = {"DEFAULT"};

	  /**
	   * One bit per token kind, indexed by kind >> 6 and kind & 63. nextToken returns a token only
	   * when its kind's bit is set; otherwise it discards the token and scans again.
	   */
	  static final long[] tokenKindMask = {268384385L};

	  static final long[] statusMask = {126L};
 /**
  * Only lexical state 0 exists, as listed in lexStateNames. reInit resets this value, and it is
  * passed to TokenMgrError.
  */
 int curLexState = 0;
 int defaultLexState = 0;
 /**
  * Kind of the best match so far, where 0x7fffffff means none. It is written by setMatch,
  * matchAndAdvance, matchSpecialChar and runNfa.
  */
 int matchedKind;
 /**
  * Offset of the last character of the best match, counted from the token start. nextToken
  * compares it with the returned position to decide how far to back up.
  */
 int matchedPos;

/**
 * Records a match of kind ending at offset endAt and returns endAt + 1, the count of characters
 * examined. For ';' this is setMatch(0, 20), which returns 1, so nothing is backed up.
 */
private int setMatch(int endAt, int kind)
  {
    matchedKind = kind;
    matchedPos = endAt;
    return endAt + 1;
  }
/** Start state of the NFA for a partially matched literal. */
private int startStateTarget(int pos, long active0)
  {
    // Only position 0 has start states, chosen by which bit of active0 is set. Every other
    // position, and an active0 with neither bit, yields -1, a state runNfa has no transitions for.
    switch (pos)
    {
      case 0:
         if ((active0 & 0x10L) != 0L)
            return 10;
         else if ((active0 & 0x2000000L) != 0L)
            return 17;
         else
            return -1;
      default : return -1;
    }
  }
/**
 * Continues in the NFA after a literal prefix failed to extend, starting one character later from
 * the state startStateTarget gives.
 */
private int moveState(int pos, long active0){
return runNfa(startStateTarget(pos, active0), pos + 1);}
 private int matchSpecialChar()
   {
      // curChar already holds the first character that was not skipped, taken from beginToken.
      switch (curChar)
      {
         case '\r':
              // '\r' alone is kind 4, but state 10 turns a following '\n' into kind 16 ending at
              // offset 1, so the pair becomes one token.
              return matchAndAdvance(0, 4, 10);
         case '\n':
              return setMatch(0, 3);
         case ';':
              return setMatch(0, 20);
         case ',':
              return setMatch(0, 21);
         case '=':
              return setMatch(0, 17);
         case '(':
              return setMatch(0, 18);
         case ')':
              return setMatch(0, 19);
         case '+':
              return setMatch(0, 22);
         case '-':
              return setMatch(0, 23);
         case '^':
              return setMatch(0, 27);
         case '/':
              // '/' is the division literal, kind 25, unless state 17 finds '*' or '/' next, which
              // starts the comment paths of runNfa.
              return matchAndAdvance(0, 25, 17);
         case '*':
              // '*' is kind 24 unless a second '*' follows, which makes kind 26; startScan checks
              // this using the single active bit.
              matchedKind = 24;
              return startScan(0x4000000);
         default : 
              return runNfa(0, 0);
      }
   }
/**
 * Reads the second character of a possible two-character literal. At end of input it returns 1 and
 * keeps the one-character match. For "**" it returns 2 with kind 26. For any other character,
 * moveState gets -1 for this active bit and returns 2, so nextToken backs up one character and
 * keeps kind 24.
 */
private int startScan(long active0)
  {
    try { curChar = charStream.readChar(); }
    catch(IOException e) { startStateTarget(0, active0); return 1; }
    switch(curChar)
    {
      case 42:
           if ((active0 & 0x4000000L) != 0L)
                 return setMatch(1, 26);
           break;
      default : 
           break;
    }
    return moveState(0, active0);
  }
  
/** Current character. */
 protected char curChar;

/** Runs the NFA from the given start state and returns the position after the longest match. */
private int runNfa(int startState, int curPos){
// jjstateSet has two halves of 31 slots. The current round's states are read downward from i to
// startsAt while the next round's states are appended at stateSetSize: first index 0 is read and
// slots from 31 are written.
int startsAt = 0;
      stateSetSize = 31;
      int i = 1;
      jjstateSet[0] = startState;
      // Each accepting state lowers kind only when its own number is smaller, so when several
      // kinds end at the same character the smallest number wins.
      int kind = 0x7fffffff;
      for (;;)
      {
        // A new stamp each round lets addState skip states already added without clearing
        // seenStamp. resetStamps runs only when the counter reaches its limit.
        if (++stamp == 0x7fffffff)
           resetStamps();
        // Characters below 64 test bit curChar of a 64-bit mask. Characters from 64 to 127 test
        // bit curChar & 63 of other masks, and higher characters use nonAsciiMasks.
        if (curChar < 64)
        {
           long l = 1L << curChar;
           do
           {
              switch(jjstateSet[--i])
    		      {
                 case 0:
                    if ((0x3ff000000000000L & l) != 0L)
                       addStatePair(3, 4);
                    else if ((0x2400L & l) != 0L)
                    {
                       if (kind > 16)
                          kind = 16;
                    }
                    else if (curChar == '/')
                       appendRange(3, 4);
                    // A leading digit in this mask accepts kind 7 at once and loops through states
                    // 1 and 2. A leading '0' instead adds states 13, 15 and 2, which are
                    // tokenSequence[5..7].
                    if ((0x3fe000000000000L & l) != 0L)
                    {
                       if (kind > 7)
                          kind = 7;
                       addStatePair(1, 2);
                    }
                    else if (curChar == '0')
                    {
                       if (kind > 7)
                          kind = 7;
                       addRange(5, 7);
                    }
                    else if (curChar == '\r')
                       jjstateSet[stateSetSize++] = 10;
                    break;
                 case 1:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 7)
                          kind = 7;
                       addStatePair(1, 2);
                    }
                    break;
                 case 3:
                    if ((0x3ff000000000000L & l) != 0L)
                       addStatePair(3, 4);
                    break;
                 case 4:
                    // A '.' reached from state 3 accepts kind 11 and continues with states 5 and
                    // 6.
                    if (curChar == '.')
                    {
                       if (kind > 11)
                          kind = 11;
                       addStatePair(5, 6);
                    }
                    break;
                 case 5:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 11)
                          kind = 11;
                       addStatePair(5, 6);
                    }
                    break;
                 case 7:
                    // States 7 and 8 follow the character matched in state 6: an optional '-' and
                    // then digits, all still kind 11.
                    if (curChar == '-')
                    {
                       if (kind > 11)
                          kind = 11;
                       addState(8);
                    }
                    break;
                 case 8:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 11)
                          kind = 11;
                       addState(8);
                    }
                    break;
                 case 9:
                    if ((0x2400L & l) != 0L && kind > 16)
                       kind = 16;
                    break;
                 case 10:
                    if (curChar == '\n' && kind > 16)
                       kind = 16;
                    break;
                 case 11:
                    if (curChar == '\r')
                       jjstateSet[stateSetSize++] = 10;
                    break;
                 case 12:
                    if (curChar == '0')
                    {
                       if (kind > 7)
                          kind = 7;
                       addRange(5, 7);
                    }
                    break;
                 case 14:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 7)
                          kind = 7;
                       addStatePair(14, 2);
                    }
                    break;
                 case 15:
                    if ((0xff000000000000L & l) != 0L)
                    {
                       if (kind > 7)
                          kind = 7;
                       addStatePair(15, 2);
                    }
                    break;
                 case 16:
                    if (curChar == '/')
                       appendRange(3, 4);
                    break;
                 case 17:
                    // State 17 follows a leading '/'. A '*' opens the body through states 23 and
                    // 24, and a '/' adds states 18, 19 and 21, which are tokenSequence[0..2].
                    if (curChar == '*')
                       addStatePair(23, 24);
                    else if (curChar == '/')
                       addRange(0, 2);
                    break;
                 case 18:
                    // State 18 keeps itself and states 19 and 21 alive for each character outside
                    // the mask. States 19 and 20 accept kind 5, and state 20 does so only for a
                    // '\n' queued after '\r' by state 21.
                    if ((~0x2400L & l) != 0L)
                       addRange(0, 2);
                    break;
                 case 19:
                    if ((0x2400L & l) != 0L && kind > 5)
                       kind = 5;
                    break;
                 case 20:
                    if (curChar == '\n' && kind > 5)
                       kind = 5;
                    break;
                 case 21:
                    if (curChar == '\r')
                       jjstateSet[stateSetSize++] = 20;
                    break;
                 case 22:
                    if (curChar == '*')
                       addStatePair(23, 24);
                    break;
                 case 23:
                    if ((~0x40000000000L & l) != 0L)
                       addStatePair(23, 24);
                    break;
                 case 24:
                    if (curChar == '*')
                       appendRange(8, 9);
                    break;
                 case 25:
                    if ((~0x800000000000L & l) != 0L)
                       addStatePair(26, 24);
                    break;
                 case 26:
                    if ((~0x40000000000L & l) != 0L)
                       addStatePair(26, 24);
                    break;
                 case 27:
                    if (curChar == '/' && kind > 6)
                       kind = 6;
                    break;
                 case 29:
                    if ((0x3ff000000000000L & l) != 0L)
                    {
                       if (kind > 12)
                          kind = 12;
                       jjstateSet[stateSetSize++] = 29;
                    }
                    break;
                 case 30:
                    // States 29 and 30 repeat themselves for kinds 12 and 13. Below 64, state 30's
                    // mask has one more bit than state 29's, so state 30 can continue where state
                    // 29 stops.
                    if ((0x3ff400000000000L & l) != 0L)
                    {
                       if (kind > 13)
                          kind = 13;
                       jjstateSet[stateSetSize++] = 30;
                    }
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        else if (curChar < 128)
        {
           long l = 1L << (curChar & 077);
           do
           {
              switch(jjstateSet[--i])
              {
                 case 0:
                    // A character in this mask starts both states 29 and 30 at once with kind 12.
                    // The two kinds then compete, and kind 12 wins wherever both end.
                    if ((0x7fffffe87fffffeL & l) != 0L)
                    {
                       if (kind > 12)
                          kind = 12;
                       addStatePair(29, 30);
                    }
                    break;
                 case 2:
                    if ((0x100000001000L & l) != 0L && kind > 7)
                       kind = 7;
                    break;
                 case 6:
                    if ((0x2000000020L & l) != 0L)
                    {
                       if (kind > 11)
                          kind = 11;
                       appendRange(10, 11);
                    }
                    break;
                 case 13:
                    if ((0x100000001000000L & l) != 0L)
                       addState(14);
                    break;
                 case 14:
                    if ((0x7e0000007eL & l) != 0L)
                    {
                       if (kind > 7)
                          kind = 7;
                       addStatePair(14, 2);
                    }
                    break;
                 case 18:
                    // Each character from 64 to 127 continues states 18, 23, 25 and 26 without a
                    // mask test.
                    appendRange(0, 2);
                    break;
                 case 23:
                    addStatePair(23, 24);
                    break;
                 case 25:
                 case 26:
                    addStatePair(26, 24);
                    break;
                 case 29:
                    if ((0x7fffffe87fffffeL & l) != 0L)
                    {
                       if (kind > 12)
                          kind = 12;
                       addState(29);
                    }
                    break;
                 case 30:
                    if ((0x7fffffe87fffffeL & l) != 0L)
                    {
                       if (kind > 13)
                          kind = 13;
                       addState(30);
                    }
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        else
        {
           // Chars above 0xff are all in the masked set; below it the low byte picks the mask.
           int i2 = curChar > 0xff ? 3 : (curChar & 0xff) >> 6;
           long l2 = 1L << (curChar & 077);
           do
           {
              switch(jjstateSet[--i])
              {
                 case 18:
                    if ((nonAsciiMasks[i2] & l2) != 0L)
                       appendRange(0, 2);
                    break;
                 case 23:
                    if ((nonAsciiMasks[i2] & l2) != 0L)
                       addStatePair(23, 24);
                    break;
                 case 25:
                 case 26:
                    if ((nonAsciiMasks[i2] & l2) != 0L)
                       addStatePair(26, 24);
                    break;
                 default : break;
              }
           } while(i != startsAt);
        }
        // Any accepting state reached in this round replaces the earlier match, which is how the
        // longest match is kept. matchedPos becomes the offset of the character just examined.
        if (kind != 0x7fffffff)
        {
          matchedKind = kind;
          matchedPos = curPos;
          kind = 0x7fffffff;
        }
        ++curPos;
        // Swaps halves: the states just added become the next round's input. If none were added, i
        // equals the new startsAt, and the method returns the offset one past the last character
        // examined.
        i = stateSetSize;
        startsAt = 31 - (stateSetSize = startsAt);
        if (i == startsAt)
           return curPos;
        // End of input stops the scan with the match found so far.
        try { curChar = charStream.readChar(); }
        catch(IOException e) { return curPos; }
	  }
}
    /**
     * Sets a one-character match of kind result, then reads ahead and lets the NFA from newState
     * try to extend it. At end of input it returns atPos + 1, so the one-character token stands.
     */
    private int matchAndAdvance(int atPos, int result, int newState){matchedKind = result;matchedPos = atPos;try{curChar = charStream.readChar();}
        catch(IOException e) { return atPos + 1; }return runNfa(newState,atPos+1); }
    static final long[] nonAsciiMasks = {0L,0L,0xffffffffffffffffL,0xffffffffffffffffL};
/**
 * NFA states read by index range by addRange and appendRange, with both ends inclusive. For
 * example, appendRange(3, 4) adds states 17 and 22.
 */
static final int[] tokenSequence = 
{18,19,21,17,22,13,15,2,25,27,7,8
};

 /**
  * Sets every mark to Integer.MIN_VALUE, which the stamp never equals after its next increment, so
  * no state looks already added.
  */
 private void resetStamps(){stamp = -0x7fffffff;int i = 31;while(i-- > 0){seenStamp[i] = 0x80000000;}}
 /**
  * seenStamp[s] equals stamp exactly when addState has added state s in the current round.
  */
 private final int[] seenStamp = new int[31];
 protected SimpleCharStream charStream;
 /**
  * Adds the state at most once per round, so duplicates cannot fill the 31-slot half.
  */
 private void addState(int state){if (seenStamp[state] != stamp){jjstateSet[stateSetSize++] = state;seenStamp[state] = stamp;}}
 /** Appends the states without checking whether they were already added in this round. */
 private void appendRange(int at, final int max){
int i = at;    do{jjstateSet[stateSetSize++] = tokenSequence[i];}while(i++ != max);}
 private void addStatePair(int first, int second){addState(first);addState(second);}
 private final int[] jjstateSet = new int[62];
 /**
  * Same range walk as appendRange but through addState, so states already added this round are
  * skipped.
  */
 private void addRange(final int at, final int max){
int i = at;
	do{addState(tokenSequence[i]);}while(i++ != max);}

 /**
  * Next free slot in jjstateSet. runNfa sets it to 31 at the start and flips it between the
  * halves.
  */
 int stateSetSize = 0;

 int stamp;

/** Constructor. */
public ScriptTokenManager (SimpleCharStream charStream){
      // stamp and seenStamp both start at 0. The first round raises stamp to 1, so no state looks
      // seen.
      this.charStream = charStream;
}

/** Reinitialise the token manager with a new stream. */
public void reInit(SimpleCharStream stream)
{
  // Clears per-stream state and resets the stamps before scanning a new stream.
  stateSetSize = 0;
  matchedPos = 0;
  curLexState = defaultLexState;
  charStream = stream;
  resetStamps();
}

/** Get the next Token. */
  public Token nextToken()
{
  int curPos;

  // Repeats until a token of a kept kind is found. A discarded token has its characters consumed
  // and scanning resumes here.
  do
  {
    for (;;)
    {
      // End of input before a token starts yields kind 0, whose literal is the empty string.
      try { curChar = charStream.beginToken(); }
      catch (IOException e) { matchedKind = 0; return makeToken(); }
      try { charStream.backup(0);
        // Skips characters up to 32 whose bit is set in the mask. Each beginToken restarts the
        // token, so skipped characters stay out of its image.
        while (curChar <= 32 && (0x100000200L & (1L << curChar)) != 0L)
          curChar = charStream.beginToken();
        break;
      }
      catch (IOException e1) {
        // input ended while skipping white space, start over
      }
    }
    // Reset before matching, so that 0x7fffffff afterwards means no prefix was accepted.
    matchedKind = 0x7fffffff;
    matchedPos = 0;
    curPos = matchSpecialChar();
    if (matchedKind == 0x7fffffff)
		  {
        // The error position starts at the stream's end position. At end of input it moves one
        // column, or to the next line after '\n' or '\r'. error_after holds the consumed text only
        // when more than one character was examined.
        int error_line = charStream.getEndLine();
        int error_column = charStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try { charStream.readChar(); charStream.backup(1); }
        catch (IOException e1) {
          EOFSeen = true;
          error_after = curPos <= 1 ? "" : charStream.getImage();
          if (curChar == '\n' || curChar == '\r') {
            error_line++;
            error_column = 0;
          }
          else
            error_column++;
		}
  		if (!EOFSeen) {
          charStream.backup(1);
          error_after = curPos <= 1 ? "" : charStream.getImage();
        }
        throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
	  }
    // The matchers may read past the accepted text, and backing up curPos - matchedPos - 1
    // characters returns it. For "*x", curPos is 2 and matchedPos is 0, so one character goes
    // back.
    if (matchedPos + 1 < curPos)
      charStream.backup(curPos - matchedPos - 1);
  } while ((tokenKindMask[matchedKind >> 6] & (1L << (matchedKind & 077))) == 0L);
  return makeToken();
}
/** Creates a token of the matched kind from the current image. */
 protected Token makeToken() 	
{
  Token t;
  // Kinds with a fixed image use their entry in literals; kinds with a null entry take the text
  // the stream collected.
  String curStr = literals[matchedKind];
  if (curStr == null) curStr = charStream.getImage();
  final int bCol = charStream.getBeginColumn();
  final int bLine = charStream.getBeginLine();
  final int eLine = charStream.getEndLine();
  final int eCol = charStream.getEndColumn();
  t = Token.newToken(matchedKind, curStr);
  t.beginLine = bLine;
  t.endLine = eLine;
  t.beginColumn = bCol;
  t.endColumn = eCol;
  return t;
}
 }
