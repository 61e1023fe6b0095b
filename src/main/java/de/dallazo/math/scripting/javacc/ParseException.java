package de.dallazo.math.scripting.javacc;

/**
 * This exception is thrown when parse errors are encountered.
 *
 * You can modify this class to customize your error reporting
 * mechanisms so long as you retain the public fields.
 */
public class ParseException extends Exception {

  /**
   * Calling this constructor generates a new object of this type
   * with the fields "currentToken", "expectedTokenSequences", and
   * "tokenImage" set. This constructor calls its super class with
   * a message built from these values, so the "toString" method of
   * parent class "Throwable" prints the error message in the form:
   *     ParseException: <result of getMessage>
   */
  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal)
  {
    // formatMessage runs before the fields are assigned, so it reads the arguments; a null
    // currentToken, or one whose next is null, throws NullPointerException here.
    super(formatMessage(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * The following constructors are for use by you for whatever
   * purpose you can think of.  Constructing the exception in this
   * manner makes the exception behave in the normal way - i.e., as
   * documented in the class "Throwable".  The fields "currentToken",
   * "expectedTokenSequences", and "tokenImage" do not contain
   * relevant information.
   */

  public ParseException() {
    super();
  }

  /** Constructor with message. */
  public ParseException(String message) {
    super(message);
  }


  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * followng this token will (therefore) be the first error token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the generated
   * parser within which the parse error occurred.
   */
  public String[] tokenImage;

  /**
   * It uses "currentToken" and "expectedTokenSequences" to generate a parse
   * error message and returns it.
   */
  private static String formatMessage(Token currentToken,
                                      int[][] expectedTokenSequences,
                                      String[] tokenImage)
  {
    // A static method cannot read the instance field eol, so the separator is looked up again
    // here.
    String eol = System.getProperty("line.separator", "\n");
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
	// maxSize becomes the length of the longest expected sequence, which bounds how many upcoming
	// tokens are echoed in the message.
	for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
      }
	  // A sequence not ending in kind 0, the kind the token manager gives at end of input, is only
	  // a prefix, so "..." marks that more may follow. An empty sequence would throw
	  // ArrayIndexOutOfBoundsException here.
	  if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    // Starts at the token after the last one consumed, which is the first offending token.
    Token tok = currentToken.next;
    String retval = "Encountered \"";
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
	  // Stops at the end token so the loop never walks past the last token in the chain.
	  if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
	  retval += " " + tokenImage[tok.kind];
      retval += " \"";
      retval += escape(tok.image);
      retval += " \"";
	  tok = tok.next; 
    }
    // The reported position is that of the first offending token, not the last one consumed.
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
	if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
	retval += expected.toString();
    return retval;
  }

  /**
   * The end of line string for this machine.
   */
  protected String eol = System.getProperty("line.separator", "\n");
 
  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  static String escape(String str) {
    // Each char is either escaped, copied, or, for NUL, dropped entirely.
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i))
      {
        case 0 :
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }
}
