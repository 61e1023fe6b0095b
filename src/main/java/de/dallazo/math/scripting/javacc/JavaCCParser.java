/*
 * Parses script text into a tree of ParseNode objects and runs it as a javax.script engine. eval
 * resets the token source with reInit, calls parseScript and wraps the resulting tree in a
 * ScriptEvaluation, which later eval calls chain onto. Each parse* method handles one grammar
 * rule: it opens a node on the shared NodeBuilder, recurses, then closes the node, or aborts it on
 * failure. Tokens form a linked list pulled lazily from the token manager; currentToken is the
 * last consumed token and nextKind caches one peeked kind. Where one token is not enough, the is*
 * methods run matches* scanners over the same list without consuming, and their memos, the choice
 * points and the token masks later give generateParseException the kinds that were expected.
 */
package de.dallazo.math.scripting.javacc;

import de.dallazo.math.Logger;
import de.dallazo.math.scripting.javacc.Evaluable;
import de.dallazo.math.scripting.EvaluableProvider;
import de.dallazo.math.scripting.ScriptResult;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

/**
 * <em>Interpreter building a tree of nodes from generated tokens.</em>
 * The data structure of the tree nodes is defined by the candidates
 * allowed by the JavaCC parsing step.
 * <p/>
 */
@SuppressWarnings({"ALL"})
public class JavaCCParser extends javax.script.AbstractScriptEngine implements EvaluableProvider, ParserConstants,
    NodeKinds {

  // One bit mask per choice point index, filled by the static initializer. generateParseException
  // reads bit j of entry i as token kind j whenever choicePoints[i] equals the current token
  // count.
  private static int[] tokenMasks;

  protected static final Logger logger = Logger.getLogger(JavaCCParser.class);

  /** Shared engine factory */
  private static final EngineFactory engineFactory = EngineFactory.getInstance();

  /** Last token fetched during lookahead */
  private Token lastPos;

  /** Current lookahead scan position */
  private Token scanPos;

  /** The parsed script tree */
  private ScriptEvaluation rootNode;

  /** Lookahead counter */
  private int lookaheadCount;

  /** Expected entry count */
  private int expectedCount;

  /** Expected entry */
  private int[] expectedEntry;

  /** Current tree builder */
  protected NodeBuilder nodeBuilder;

  /**
   * Logger instance.
   */
  protected final Logger instanceLogger;

  /**
   * Choice point positions. A choice point is the number of the
   * token at which a choice is made.
   */
  private final int[] choicePoints;

  /**
   * Memo table for lookahead operations.
   */
  private final LookaheadMemo[] memoTable;

  /** Scan flag for restricted lookahead */
  private boolean rescanning;

  /** GC counter */
  private int gcCounter;

  /** Lookahead success error */
  private final LookaheadSuccess lookaheadSuccess;

  /** Expected entries */
  private List<int[]> expectedEntries;

  /** Expected kind */
  private int expectedKind;

  /** Error buffer */
  private int[] errorBuffer;

  /** Character stream */
  SimpleCharStream charStream;

  /** Token manager */
  public ScriptTokenManager tokenManager;

  /** The current token */
  public Token currentToken;

  /**
   * Next token.
   */
  public Token peekToken;

  /**
   * Kind of the next token.
   */
  private int nextKind;

  /**
   * Number of tokens scanned by consumeToken().
   */
  private int tokenCount;

  /**
   * Initialize the parser from script string.
   * @param script the script source
   * @throws javax.script.ScriptException if the parser cannot be set up
   */
  public JavaCCParser(final String script) throws ScriptException {
    // The reader constructor builds the parser state, then the engine bindings are set. Only this
    // constructor and the no-argument one, which calls it, set them; constructing from a Reader
    // leaves them unset.
    this(new StringReader(script));
    initBindings();
  }

  /**
   * Initialize the parser.
   */
  public JavaCCParser() throws ScriptException {
    // An empty script only primes the token stream; nothing is parsed until eval.
    this("");
  }

  /**
   * Initialize the parser from a reader.
   */
  @SuppressWarnings({"AssignmentCausesEqualsToSelf"})
  public JavaCCParser(final Reader reader) {

    // Every parse method that builds a node opens and closes it on this builder, so the builder's
    // state must stay in step with the token position; reInit resets both together.
    nodeBuilder = new NodeBuilder();
    instanceLogger = JavaCCParser.logger;

    // Twenty slots, indices 0 to 19, one per choice point in the parse methods and one per entry
    // of tokenMasks.
    choicePoints = new int[20];
    // Five memo chains, one per lookahead method: index 0 function definition, 1 assignment, 2
    // expression, 3 logical operator, 4 call start. saveLookahead writes them and rescanLookahead
    // replays them by the same index.
    memoTable = new LookaheadMemo[5];
    rescanning = false;
    gcCounter = 0;
    // A single instance is thrown by scanToken whenever a lookahead uses up its budget on a match,
    // and is caught in the is* methods and in rescanLookahead.
    lookaheadSuccess = new LookaheadSuccess();
    expectedEntries = new ArrayList<int[]>();
    expectedKind = -1;
    // Sized to the limit of 100 that recordErrorToken checks before writing into it.
    errorBuffer = new int[100];

    charStream = new SimpleCharStream(reader, 1, 1);
    tokenManager = new ScriptTokenManager(charStream);
    // A fresh head token with no next link; consumeToken and peekKind append real tokens behind it
    // as they are needed.
    currentToken = new Token();
    // -1 means no kind is cached; peekKind fills it and consumeToken clears it.
    nextKind = -1;
    tokenCount = 0;

    // tokenCount is never negative, so -1 never equals it and a choice point not yet passed adds
    // nothing to an error report.
    for (int i = 0; i < 20; ++i) {
      choicePoints[i] = -1;
    }
    for (int i = 0; i < memoTable.length; ++i) {
      // A new memo has position 0, so saveLookahead reuses it at once instead of appending to the
      // chain.
      memoTable[i] = new LookaheadMemo();
    }
  }

  /*
   * Initial JSR223 bindings of the scripting engine.
   */
  private void initBindings() {
    // put stores into the engine scope of the default context; each value is read from the shared
    // factory.
    put("javax.script.name", engineFactory.getEngineName());
    put("javax.script.engine", engineFactory.getEngineName());
    put("javax.script.language", engineFactory.getLanguageName());
    put("javax.script.engine_version", engineFactory.getEngineVersion());
    put("javax.script.language_version", engineFactory.getLanguageVersion());
    put("javax.script.argv", new String[]{"no command arguments"});
    put("javax.script.filename", "in memory script");
  }

  /**
   * Evaluate a script.
   */
  @Override
  public Object eval(final String script, final javax.script.ScriptContext context) throws ScriptException {
    // The string is wrapped in a reader so both overloads take the same path.
    return eval(new StringReader(script), context);
  }

  /**
   * Evaluate a script.
   */
  @Override
  public Object eval(final Reader reader, final javax.script.ScriptContext context) throws ScriptException {
    try {
      // init is true only on the first call, when no tree exists yet.
      boolean init = false;
      if (null == rootNode) {
        init = true;
      }
      if (init) {
        // The first ScriptEvaluation is built from the tree of an empty input and handed to the
        // shared factory; the script itself is parsed afterwards.
        reInit(new StringReader(""));
        rootNode = new ScriptEvaluation(this, context, (ParseNode) parseScript());
        engineFactory.setRoot(rootNode);
      }

      // reInit resets the stream, tokens, builder, choice points and memos, so this parse starts
      // from scratch whatever the empty parse left behind.
      reInit(reader);
      if (init) {
        // On the first call the script tree goes to the existing root through initialize, together
        // with 0.0.
        rootNode.initialize((ParseNode) parseScript(), 0.0);
      } else {
        // On later calls the new tree is combined with the previous root into a new
        // ScriptEvaluation, which becomes the root returned here and by getEvaluable.
        rootNode = new ScriptEvaluation(rootNode, (ParseNode) parseScript());
      }

      return new ScriptResult(this, rootNode);
    } catch (Exception exception) {
      // A ScriptException passes through unchanged. Any other Exception is wrapped, including
      // ParseException and runtime failures such as NumberFormatException from a literal. Errors
      // are not caught here.
      if (exception instanceof ScriptException) {
        throw (ScriptException) exception;
      } else {
        throw new ScriptException(exception);
      }
    }
  }

  // Returns null until the first eval has set rootNode.
  @Override
  public Evaluable getEvaluable() {
    return rootNode;
  }

  // Builds the root node of kind 0 and loops over top-level items. Kinds 7, 11, 12, 18 and 23
  // start an item; the first token of any other kind ends the script and must be kind 0, or the
  // parse fails. The loop returns only through that end branch and otherwise leaves by an
  // exception.
  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final Node parseScript() throws ParseException {
    final ParseNode parseNode = new ParseNode(0);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      while (true) {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 7:
        case 11:
        case 12:
        case 18:
        case 23:
          // Both alternatives start with an identifier. A function definition is tried first with
          // a lookahead over its whole head up to '=', then an assignment with two tokens.
          if (isFunctionDefinition(Integer.MAX_VALUE)) {
            // continue re-reads the next kind; no kind 16 token is consumed after a function
            // definition or an assignment.
            parseFunctionDefinition();
            continue;
          }
          // Two tokens are scanned: an identifier of kind 12 followed by kind 17. For instance, x
          // followed by kind 17 succeeds, while x followed by kind 22 fails and falls through to a
          // bare statement.
          if (isAssignment(2)) {
            parseAssignment();
            continue;
          }
          switch (nextKind == -1 ? peekKind() : nextKind) {
          case 7:
          case 11:
          case 12:
          case 18:
          case 23:
            // A bare statement may be followed by one kind 16 token, which is consumed as a
            // separator.
            parseStatement();
            switch (nextKind == -1 ? peekKind() : nextKind) {
            case 16:
              consumeToken(16);
              continue;
            default:
              // Recording tokenCount marks this choice point as passed at the current position. If
              // an error is raised before another token is consumed, generateParseException adds
              // the kinds of tokenMasks[1] to the expected list. The other choicePoints
              // assignments work the same way with their own index.
              choicePoints[1] = tokenCount;
              continue;
            }
          default:
            choicePoints[2] = tokenCount;
            consumeToken(-1);
            throw new ParseException();
          }
        default:
          // consumeToken(0) throws unless the next token has kind 0. On success the node is closed
          // here and ok is cleared, so the finally block does not close it again.
          choicePoints[0] = tokenCount;
          consumeToken(0);
          nodeBuilder.close(parseNode, true);
          ok = false;
          return parseNode;
        }
      }
    } catch (Throwable e) {
      // The half-built node is dropped from the builder before the exception moves on.
      // ParseException is the only checked exception the body declares, so anything that is
      // neither that nor a RuntimeException is rethrown as an Error.
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      // ok is false when the node has already been closed or aborted.
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseAssignment() throws ParseException {
    // An assignment is an identifier, kind 17 and a statement. It is closed with the count 2, the
    // two subtrees its body leaves: the identifier node and the top node of the statement.
    final ParseNode parseNode = new ParseNode(1);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseIdentifier();
      consumeToken(17);
      parseStatement();
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, 2);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseFunctionDefinition() throws ParseException {
    // A function definition is an identifier, a parameter list between kinds 18 and 19, kind 17,
    // then either a statement or a command. It is closed with 3: name, parameter list and body.
    final ParseNode parseNode = new ParseNode(2);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseIdentifier();
      consumeToken(18);
      parseIdentifierList();
      consumeToken(19);
      consumeToken(17);
      // Up to two tokens of an expression are scanned; if that fails, only a kind 13 command is
      // accepted as the body.
      if (isExpression(2)) {
        parseStatement();
      } else {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 13:
          parseCommand();
          break;
        default:
          choicePoints[3] = tokenCount;
          consumeToken(-1);
          throw new ParseException();
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, 3);
      }
    }
  }

  public final void parseCommand() throws ParseException {
    // A command is a kind 13 token whose text becomes the node value, an optional argument list
    // between kinds 18 and 19, and in both cases an optional trailing kind 20 token.
    final ParseNode parseNode = new ParseNode(3);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      final Token token = consumeToken(13);
      parseNode.value = new String(token.image);
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 18:
        consumeToken(18);
        parseArgumentList();
        consumeToken(19);
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 20:
          consumeToken(20);
          break;
        default:
          choicePoints[4] = tokenCount;
        }
        break;
      default:
        // Marks the branch with no argument list, before the check for the trailing kind 20 token.
        choicePoints[6] = tokenCount;
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 20:
          consumeToken(20);
          break;
        default:
          choicePoints[5] = tokenCount;
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseArgumentList() throws ParseException {
    // An argument list is one value followed by any number of kind 21 and value pairs. Empty
    // parentheses fail because parseValue requires a kind 7, 11 or 12 token.
    final ParseNode parseNode = new ParseNode(4);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseValue();
      loop:
      while (true) {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 21:
          consumeToken(21);
          parseValue();
          break;
        default:
          choicePoints[7] = tokenCount;
          break loop;
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseValue() throws ParseException {
    // A value node wraps exactly one literal (kinds 7 and 11) or identifier (kind 12). Any other
    // kind fails, with tokenMasks[8] among the expected kinds.
    final ParseNode parseNode = new ParseNode(5);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 7:
      case 11:
        parseLiteral();
        break;
      case 12:
        parseIdentifier();
        break;
      default:
        choicePoints[8] = tokenCount;
        consumeToken(-1);
        throw new ParseException();
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseIdentifierList() throws ParseException {
    // Same shape as parseArgumentList, but each element must be an identifier, so a function
    // definition needs at least one parameter.
    final ParseNode parseNode = new ParseNode(6);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseIdentifier();
      loop:
      while (true) {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 21:
          consumeToken(21);
          parseIdentifier();
          break;
        default:
          choicePoints[9] = tokenCount;
          break loop;
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  // A statement adds no node of its own: it is a logical-or chain followed by an optional kind 20
  // token.
  public final void parseStatement() throws ParseException {
    parseLogicalOr();
    switch (nextKind == -1 ? peekKind() : nextKind) {
    case 20:
      consumeToken(20);
      break;
    default:
      choicePoints[10] = tokenCount;
    }
  }

  // Each operator node is opened after the left operand is already built and closed with 2, taking
  // that operand and the right one as children, so a chain x op y op z nests as ((x op y) op z).
  // The loop goes on while isLogicalOperator finds an operator and its operand within three
  // tokens.
  public final void parseLogicalOr() throws ParseException {
    parseEquality();
    while (isLogicalOperator(3)) {
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 22: {
        consumeToken(22);
        final ParseNode parseNode = new ParseNode(8);
        nodeBuilder.open(parseNode);
        boolean ok = true;
        try {
          parseEquality();
        } catch (Throwable e) {
          nodeBuilder.abort(parseNode);
          ok = false;
          if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
          } else if (e instanceof ParseException) {
            throw (ParseException) e;
          } else {
            throw (Error) e;
          }
        } finally {
          if (ok) {
            nodeBuilder.close(parseNode, 2);
          }
        }
        break;
      }
      case 23: {
        consumeToken(23);
        final ParseNode parseNode = new ParseNode(9);
        nodeBuilder.open(parseNode);
        boolean ok = true;
        try {
          parseEquality();
        } catch (Throwable e) {
          nodeBuilder.abort(parseNode);
          ok = false;
          if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
          } else if (e instanceof ParseException) {
            throw (ParseException) e;
          } else {
            throw (Error) e;
          }
        } finally {
          if (ok) {
            nodeBuilder.close(parseNode, 2);
          }
        }
        break;
      }
      default:
        choicePoints[11] = tokenCount;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  // Equality operators of kinds 24 and 25 build nodes of kind 10 and 11 around comparison
  // operands, nesting to the left as in parseLogicalOr. The loop ends at the first token of
  // another kind.
  public final void parseEquality() throws ParseException {
    parseComparison();
    label_3:
    while (true) {
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 24:
      case 25:
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 24: {
          consumeToken(24);
          final ParseNode parseNode = new ParseNode(10);
          nodeBuilder.open(parseNode);
          boolean ok = true;
          try {
            parseComparison();
          } catch (Throwable e) {
            nodeBuilder.abort(parseNode);
            ok = false;
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            } else if (e instanceof ParseException) {
              throw (ParseException) e;
            } else {
              throw (Error) e;
            }
          } finally {
            if (ok) {
              nodeBuilder.close(parseNode, 2);
            }
          }
          break;
        }
        case 25: {
          consumeToken(25);
          final ParseNode parseNode = new ParseNode(11);
          nodeBuilder.open(parseNode);
          boolean ok = true;
          try {
            parseComparison();
          } catch (Throwable e) {
            nodeBuilder.abort(parseNode);
            ok = false;
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            } else if (e instanceof ParseException) {
              throw (ParseException) e;
            } else {
              throw (Error) e;
            }
          } finally {
            if (ok) {
              nodeBuilder.close(parseNode, 2);
            }
          }
          break;
        }
        default:
          choicePoints[13] = tokenCount;
          consumeToken(-1);
          throw new ParseException();
        }
        break;
      default:
        choicePoints[12] = tokenCount;
        break label_3;
      }
    }
  }

  // Comparison operators of kinds 26 and 27 are chained the same way over primaries, each building
  // a binary node closed with 2.
  public final void parseComparison() throws ParseException {
    parsePrimary();
    label_4:
    while (true) {
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 26:
      case 27:
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 26: {
          consumeToken(26);
          final ParseNode parseNode = new ParseNode(12);
          nodeBuilder.open(parseNode);
          boolean ok = true;
          try {
            parsePrimary();
          } catch (Throwable e) {
            nodeBuilder.abort(parseNode);
            ok = false;
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            } else if (e instanceof ParseException) {
              throw (ParseException) e;
            } else {
              throw (Error) e;
            }
          } finally {
            if (ok) {
              nodeBuilder.close(parseNode, 2);
            }
          }
          break;
        }
        case 27: {
          consumeToken(27);
          final ParseNode parseNode = new ParseNode(12);
          nodeBuilder.open(parseNode);
          boolean ok = true;
          try {
            parsePrimary();
          } catch (Throwable e) {
            nodeBuilder.abort(parseNode);
            ok = false;
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            } else if (e instanceof ParseException) {
              throw (ParseException) e;
            } else {
              throw (Error) e;
            }
          } finally {
            if (ok) {
              nodeBuilder.close(parseNode, 2);
            }
          }
          break;
        }
        default:
          choicePoints[15] = tokenCount;
          consumeToken(-1);
          throw new ParseException();
        }
        break;
      default:
        choicePoints[14] = tokenCount;
        break label_4;
      }
    }
  }

  // A primary may start with one kind 23 token, kept as the node value as the Token object itself.
  // A call, a literal, an identifier or a statement between kinds 18 and 19 follows. The call
  // check comes first because a call and a bare identifier both begin with kind 12, and two tokens
  // are needed to tell them apart.
  public final void parsePrimary() throws ParseException {
    final ParseNode parseNode = new ParseNode(13);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      switch (nextKind == -1 ? peekKind() : nextKind) {
      case 23:
        parseNode.value = consumeToken(23);
        break;
      default:
        choicePoints[16] = tokenCount;
        break;
      }
      if (isCallStart(2)) {
        parseCall();
      } else {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 7:
        case 11:
          parseLiteral();
          break;
        case 12:
          parseIdentifier();
          break;
        case 18:
          consumeToken(18);
          parseStatement();
          // A kind 14 node is opened after the inner statement and closed with 1, so that
          // statement's node becomes its only child.
          final ParseNode bracketNode = new ParseNode(14);
          nodeBuilder.open(bracketNode);
          try {
            consumeToken(19);
          } finally {
            nodeBuilder.close(bracketNode, 1);
          }
          break;
        default:
          choicePoints[17] = tokenCount;
          consumeToken(-1);
          throw new ParseException();
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        // Closed with 1: the operand subtree built above becomes its only child.
        nodeBuilder.close(parseNode, 1);
      }
    }
  }

  public final void parseCall() throws ParseException {
    // A call is an identifier and an expression list between kinds 18 and 19. It is closed with 2:
    // the name node and the list node.
    final ParseNode parseNode = new ParseNode(15);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseIdentifier();
      consumeToken(18);
      // At least one statement is required, so a call with empty parentheses fails.
      parseExpressionList();
      consumeToken(19);
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, 2);
      }
    }
  }

  @SuppressWarnings({"ObjectAllocationInLoop"})
  public final void parseExpressionList() throws ParseException {
    final ParseNode parseNode = new ParseNode(16);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      parseStatement();
      loop:
      while (true) {
        switch (nextKind == -1 ? peekKind() : nextKind) {
        case 21:
          consumeToken(21);
          parseStatement();
          break;
        default:
          choicePoints[18] = tokenCount;
          break loop;
        }
      }
    } catch (Throwable e) {
      nodeBuilder.abort(parseNode);
      ok = false;
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else if (e instanceof ParseException) {
        throw (ParseException) e;
      } else {
        throw (Error) e;
      }
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  public final void parseLiteral() throws ParseException {
    // Adds no node itself; the integer or double method builds the leaf.
    switch (nextKind == -1 ? peekKind() : nextKind) {
    case 7:
      parseInteger();
      break;
    case 11:
      parseDouble();
      break;
    default:
      choicePoints[19] = tokenCount;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  public final void parseIdentifier() throws ParseException {
    // The node is closed as soon as its token is consumed, and the value is set afterwards on the
    // same object; ok is cleared so the finally block does not close it twice. This rule has no
    // catch, so when consumeToken throws, the finally block still closes the node.
    final ParseNode parseNode = new ParseNode(17);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      final Token token = consumeToken(12);
      nodeBuilder.close(parseNode, true);
      ok = false;
      parseNode.value = new String(token.image);
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  /*
   * Terminal lexical nodes.
   */
  public final void parseInteger() throws ParseException {
    final ParseNode parseNode = new ParseNode(18);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      final Token token = consumeToken(7);
      nodeBuilder.close(parseNode, true);
      ok = false;
      // new Integer parses the image with Integer's string rules. A literal outside the int range
      // throws NumberFormatException, which eval wraps in a ScriptException.
      parseNode.value = new Integer(token.image);
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  public final void parseDouble() throws ParseException {
    final ParseNode parseNode = new ParseNode(19);
    nodeBuilder.open(parseNode);
    boolean ok = true;
    try {
      final Token token = consumeToken(11);
      nodeBuilder.close(parseNode, true);
      ok = false;
      // new Double uses Double's parsing, so a literal too large for a double becomes Infinity
      // instead of failing.
      parseNode.value = new Double(token.image);
    } finally {
      if (ok) {
        nodeBuilder.close(parseNode, true);
      }
    }
  }

  /*
   * Checks for possible statement entry points.
   * A LookaheadSuccess means the lookahead matched completely.
   */
  private boolean isFunctionDefinition(int maxCount) {
    // Scans from currentToken without consuming anything. The matches* scanners return true on
    // failure, so ok is their negation; if scanToken throws LookaheadSuccess because the budget
    // ran out on a match, ok stays true. With Integer.MAX_VALUE the budget never runs out, so the
    // scanner must match the whole head up to kind 17.
    boolean ok = true;
    lookaheadCount = maxCount;
    lastPos = scanPos = currentToken;
    try {
      ok = !matchesStatement();
    } catch (LookaheadSuccess ls) {
    } finally {
      // The memo is saved in finally, so it is recorded whether the scan matched, failed or ended
      // by LookaheadSuccess.
      saveLookahead(0, maxCount);
    }
    return ok;
  }

  // With a budget of 2, scanning kind 12 at the frontier leaves 1 and kind 17 leaves 0. A match at
  // 0 throws LookaheadSuccess, and the method returns true.
  private boolean isAssignment(int maxCount) {
    boolean ok = true;
    lookaheadCount = maxCount;
    lastPos = scanPos = currentToken;
    try {
      ok = !matchesAssignment();
    } catch (LookaheadSuccess ls) {
    } finally {
      saveLookahead(1, maxCount);
    }
    return ok;
  }

  private boolean isExpression(int maxCount) {
    boolean ok = true;
    lookaheadCount = maxCount;
    lastPos = scanPos = currentToken;
    try {
      ok = !matchesExpression();
    } catch (LookaheadSuccess ls) {
    } finally {
      saveLookahead(2, maxCount);
    }
    return ok;
  }

  private boolean isLogicalOperator(int maxCount) {
    boolean ok = true;
    lookaheadCount = maxCount;
    lastPos = scanPos = currentToken;
    try {
      ok = !matchesLogicalTerm();
    } catch (LookaheadSuccess ls) {
    } finally {
      saveLookahead(3, maxCount);
    }
    return ok;
  }

  // Two tokens decide a call, kind 12 then kind 18; a lone identifier fails on the second token.
  private boolean isCallStart(int maxCount) {
    boolean ok = true;
    lookaheadCount = maxCount;
    lastPos = scanPos = currentToken;
    try {
      ok = !matchesCall();
    } catch (LookaheadSuccess ls) {
    } finally {
      saveLookahead(4, maxCount);
    }
    return ok;
  }

  /*
   * Lookahead scanners; each returns true if the scan fails.
   */
  private boolean matchesEqualityOperator() {
    // Alternatives pattern: each branch starts from the saved position, and the method reports
    // failure only when both the kind 24 and the kind 25 branch fail. The other two-way and
    // four-way scanners below use the same rewind-and-try order.
    Token tok = scanPos;
    if (matchesEqualOp()) {
      scanPos = tok;
      if (matchesNotEqualOp()) {
        return true;
      }
    }
    return false;
  }

  private boolean matchesInteger() {
    return matchesIntegerToken();
  }

  private boolean matchesDouble() {
    return matchesDoubleToken();
  }

  private boolean matchesNumber() {
    Token tok = scanPos;
    if (matchesDouble()) {
      scanPos = tok;
      if (matchesInteger()) {
        return true;
      }
    }
    return false;
  }

  // Zero-or-more pattern: after the operand matches, equality operators are scanned again and
  // again while they match. scanPos is then rewound to just before the first failed attempt, so a
  // failed repetition consumes nothing.
  private boolean matchesPrimaryOrSkip() {
    boolean ok = false;
    if (matchesPrimaryOrComparison()) {
      ok = true;
    } else {
      Token tok;
      do {
        tok = scanPos;
      } while (!matchesEqualityOperator());
      scanPos = tok;
    }
    return ok;
  }

  private boolean matchesExpression() {
    return matchesExpressionStatement();
  }

  private boolean matchesAndOperator() {
    // Fails at the first mismatch: kind 23, then an operand. matchesOrOperator does the same for
    // kind 22.
    return scanToken(23) || matchesPrimaryOrSkip();
  }

  private boolean matchesOrOperator() {
    return scanToken(22) || matchesPrimaryOrSkip();
  }

  private boolean matchesStatementHead() {
    // The head must begin with kind 12, kind 18 and a first identifier; the || chain stops and
    // reports failure at the first part that does not match.
    if (matchesIdentifierToken() ||
        scanToken(18) || matchesIdentifierTail()) {
      return true;
    }
    // The rest of the parameter list, then ')' and '='.
    Token tok;
    do {
      tok = scanPos;
    } while (!(scanToken(21) || matchesIdentifierTail()));
    scanPos = tok;
    // Succeeds only when the parameter list ends with kind 19 followed by kind 17. For example, f,
    // 18, a, 21, b, 19, 17 passes, while f, 18, a, 19, 22 fails on the last token.
    return scanToken(19) || scanToken(17);
  }

  private boolean matchesLogicalTerm() {
    // Tries the kind 22 branch first and then, after rewinding, the kind 23 branch.
    Token tok = scanPos;
    if (matchesOrOperator()) {
      scanPos = tok;
      if (matchesAndOperator()) {
        return true;
      }
    }
    return false;
  }

  private boolean matchesLogicalExpression() {
    boolean ok = false;
    if (matchesPrimaryOrSkip()) {
      ok = true;
    } else {
      Token tok;
      do {
        tok = scanPos;
      } while (!matchesLogicalTerm());
      scanPos = tok;
    }
    return ok;
  }

  private boolean matchesCallHead() {
    return matchesIdentifierToken() || scanToken(18);
  }

  private boolean matchesAssignHead() {
    return matchesIdentifierToken() || scanToken(17);
  }

  private boolean matchesNumberToken() {
    return matchesNumber();
  }

  private boolean matchesIdentifier() {
    return matchesIdentifierToken();
  }

  private boolean matchesExpressionStatement() {
    boolean ok = false;
    if (matchesLogicalExpression()) {
      ok = true;
    } else {
      Token tok = scanPos;
      // The trailing kind 20 token is optional: if it is not there, scanPos is rewound so nothing
      // is taken.
      if (scanToken(20)) {
        scanPos = tok;
      }
    }
    return ok;
  }

  private boolean matchesParenExpression() {
    return scanToken(18) || matchesExpressionStatement();
  }

  private boolean matchesCall() {
    return matchesCallHead();
  }

  private boolean matchesPrimaryPattern() {
    // An optional leading kind 23 token; when it is absent the scan position is restored.
    Token tok = scanPos;
    if (scanToken(23)) {
      scanPos = tok;
    }
    Token afterPrefix = scanPos;
    // Tries a call, a parenthesized statement, an identifier and a number in turn, each from the
    // position after the optional prefix, and fails only when all four fail.
    if (matchesCall()) {
      scanPos = afterPrefix;
      if (matchesParenExpression()) {
        scanPos = afterPrefix;
        if (matchesIdentifier()) {
          scanPos = afterPrefix;
          if (matchesNumberToken()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean matchesDoubleToken() {
    return scanToken(11);
  }

  private boolean matchesAssignment() {
    return matchesAssignHead();
  }

  private boolean matchesIdentifierTail() {
    return matchesIdentifierToken();
  }

  private boolean matchesStatement() {
    return matchesStatementHead();
  }

  private boolean matchesGreaterOp() {
    return scanToken(27);
  }

  private boolean matchesLessOp() {
    return scanToken(26);
  }

  private boolean matchesComparisonOp() {
    Token tok = scanPos;
    if (matchesLessOp()) {
      scanPos = tok;
      if (matchesGreaterOp()) {
        return true;
      }
    }
    return false;
  }

  private boolean matchesIntegerToken() {
    return scanToken(7);
  }

  private boolean matchesPrimaryOrComparison() {
    boolean ok = false;
    if (matchesPrimaryPattern()) {
      ok = true;
    } else {
      Token tok;
      do {
        tok = scanPos;
      } while (!matchesComparisonOp());
      scanPos = tok;
    }
    return ok;
  }

  private boolean matchesNotEqualOp() {
    return scanToken(25);
  }

  private boolean matchesEqualOp() {
    return scanToken(24);
  }

  private boolean matchesIdentifierToken() {
    return scanToken(12);
  }

  /*
   * Initialize constants.
   */
  private static void initTokenMasks() {
    // Twenty entries, one per choice point index; generateParseException reads each as a set of
    // token kinds by bit position.
    tokenMasks = new int[]{
        0x841880,
        0x10000,
        0x841880,
        0x2000,
        0x100000,
        0x100000,
        0x40000,
        0x200000,
        0x1880,
        0x200000,
        0x100000,
        0xc00000,
        0x3000000,
        0x3000000,
        0xc000000,
        0xc000000,
        0x800000,
        0x41880,
        0x200000,
        0x880,
    };
  }

  /*
   * Reinitialize the parser with a new reader.
   */
  public void reInit(Reader reader) {
    charStream.reInit(reader, 1, 1);
    tokenManager.reset(charStream);
    currentToken = new Token();
    nextKind = -1;

    nodeBuilder.reset();

    tokenCount = 0;
    for (int i = 0; i < 20; ++i) {
      choicePoints[i] = -1;
    }
    for (int i = 0; i < memoTable.length; ++i) {
      memoTable[i] = new LookaheadMemo();
    }
  }

  @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
  private Token consumeToken(final int kind) throws ParseException {
    // Advances along the token list, reusing a token already fetched by peekKind or a lookahead
    // scan, and pulls a new one from the token manager only at the end of the list.
    Token token = currentToken;
    if (token.next != null) {
      currentToken = currentToken.next;
    } else {
      currentToken = tokenManager.nextToken();
      token.next = currentToken;
    }
    // The cached kind described the token just taken, so it is cleared.
    nextKind = -1;

    if (currentToken.kind == kind) {
      ++tokenCount;
      // On every 101st successful consume, memos whose scans ended before the current count drop
      // their start token, since rescanLookahead only replays memos positioned after that count.
      if (++gcCounter > 100) {
        gcCounter = 0;
        for (int i = 0; i < memoTable.length; ++i) {
          for (LookaheadMemo memo = memoTable[i]; memo != null; memo = memo.next) {
            if (memo.position < tokenCount) {
              memo.token = null;
            }
          }
        }
      }
      return currentToken;
    }

    // On a mismatch currentToken is restored, so the exception reports the last good token, whose
    // next link is the offending one. A kind of -1 is never recorded as expected, since
    // generateParseException skips negative values.
    currentToken = token;
    expectedKind = kind;
    throw generateParseException();
  }

  // Steps one token and returns true when its kind differs. Each step at the frontier lastPos
  // costs one from lookaheadCount and moves the frontier; steps behind it, after a rewind, are
  // free, so retrying alternatives does not use up the budget.
  private boolean scanToken(final int kind) {
    if (scanPos == lastPos) {
      --lookaheadCount;
      if (scanPos.next == null) {
        final Token token = scanPos;
        scanPos = tokenManager.nextToken();
        token.next = scanPos;
        lastPos = scanPos;
      } else {
        scanPos = scanPos.next;
        lastPos = scanPos;
      }
    } else {
      scanPos = scanPos.next;
    }

    // While replaying for an error report, the distance of scanPos from currentToken is found and
    // the kind expected there is recorded; a scanPos not reachable from currentToken records
    // nothing.
    if (rescanning) {

      Token token = currentToken;
      int index = 0;
      while ((token != null) && (token != scanPos)) {
        ++index;
        token = token.next;
      }
      if (token != null) {
        recordErrorToken(kind, index);
      }
    }
    if (scanPos.kind != kind) {
      return true;
    }
    // A match that spends the last of the budget at the frontier ends the whole scan at once by
    // throwing, however deep the scanner calls are.
    if ((lookaheadCount == 0) && (scanPos == lastPos)) {
      throw lookaheadSuccess;
    }
    return false;
  }

  /*
   * Peeks the kind of the next token and caches it.
   */
  private int peekKind() {
    final int kind;
    // The token after currentToken is read, or fetched and linked if absent, and its kind is
    // cached in nextKind so callers can test several cases without fetching again.
    peekToken = currentToken.next;
    if (peekToken == null) {
      kind = (currentToken.next = tokenManager.nextToken()).kind;
    } else {
      kind = peekToken.kind;
    }
    nextKind = kind;
    return kind;
  }

  private void recordErrorToken(final int kind, final int index) {
    // Sequences longer than 100 tokens are not recorded, which keeps writes inside errorBuffer.
    if (index >= 100) {
      return;
    }
    // errorBuffer holds the expected kinds along one scan path, with expectedCount as its length.
    // A kind at index count + 1 extends the path: with count 0, index 1 stores into slot 0 and
    // count becomes 1, then index 2 stores into slot 1. Any other index first copies the path into
    // expectedEntry.
    if (index == expectedCount + 1) {
      errorBuffer[expectedCount++] = kind;
    } else if (expectedCount != 0) {
      expectedEntry = new int[expectedCount];
      for (int i = 0; i < expectedCount; ++i) {
        expectedEntry[i] = errorBuffer[i];
      }
      // The copy is compared with the stored entries of the same length, and it is appended to
      // expectedEntries only when one of them is equal to it.
      for (int[] ec : expectedEntries) {
        if (ec.length != expectedEntry.length) {
          continue;
        }
        boolean match = true;
        for (int i = 0; i < expectedEntry.length; ++i) {
          if (ec[i] != expectedEntry[i]) {
            match = false;
            break;
          }
        }
        if (match) {
          expectedEntries.add(expectedEntry);
          break;
        }
      }
      // The path is then cut to the new index, with kind as its last element. Index 0, as sent by
      // generateParseException, only triggers the copy step.
      if (index != 0) {
        expectedCount = index;
        errorBuffer[index - 1] = kind;
      }
    }
  }

  /**
   * Generates a parse error.
   */
  public ParseException generateParseException() {
    // Collects every kind that could have been accepted at the failing position: the kind
    // consumeToken expected, plus the mask of each choice point passed at the current tokenCount.
    // For example, if choicePoints[7] equals tokenCount, every kind whose bit is set in
    // tokenMasks[7] is added.
    expectedEntries.clear();
    boolean[] bools = new boolean[28];
    if (expectedKind >= 0) {
      bools[expectedKind] = true;
      expectedKind = -1;
    }
    for (int i = 0; i < 20; ++i) {
      if (choicePoints[i] != tokenCount) {
        continue;
      }
      for (int j = 0; j < 32; ++j) {
        if ((tokenMasks[i] & (1 << j)) != 0) {
          bools[j] = true;
        }
      }
    }
    // Each flagged kind becomes a one-element expected sequence.
    for (int i = 0; i < bools.length; ++i) {
      if (bools[i]) {
        expectedEntry = new int[1];
        expectedEntry[0] = i;
        expectedEntries.add(expectedEntry);
      }
    }
    expectedCount = 0;
    // Lookahead memos that reach past the error are replayed to add their sequences, then the last
    // recorded path is flushed.
    rescanLookahead();
    recordErrorToken(0, 0);
    final int[][] exptokseq = new int[expectedEntries.size()][];
    for (int i = 0; i < expectedEntries.size(); ++i) {
      exptokseq[i] = expectedEntries.get(i);
    }
    // tokenImage comes from ParserConstants and supplies the exception text for each kind.
    return new ParseException(currentToken, exptokseq, tokenImage);
  }

  /**
   * Handle restricted lookahead.
   */
  private void rescanLookahead() {
    // Replays each memo whose scan reached beyond tokenCount, starting from its saved token with
    // its saved budget, with rescanning set so scanToken records what it expected. The switch
    // index matches the one each is* method passes to saveLookahead. A LookaheadSuccess ends the
    // replay of the remaining memos for that index.
    this.rescanning = true;
    for (int index = 0; index < memoTable.length; ++index) {
      try {
        LookaheadMemo memo = memoTable[index];
        do {
          if (memo.position > tokenCount) {
            this.lookaheadCount = memo.amount;
            this.lastPos = this.scanPos = memo.token;
            switch (index) {
            case 0:
              matchesStatement();
              break;
            case 1:
              matchesAssignment();
              break;
            case 2:
              matchesExpression();
              break;
            case 3:
              matchesLogicalTerm();
              break;
            case 4:
              matchesCall();
              break;
            }
          }
          memo = memo.next;
        } while (memo != null);
      } catch (final LookaheadSuccess ignored) {
      }
    }
    // Cleared so that lookaheads during later parsing record nothing.
    rescanning = false;
  }

  /*
   * Handle scan state.
   */
  private void saveLookahead(final int index, final int amount) {
    // Walks the chain for this index. Memos whose position lies beyond tokenCount are still
    // current and are skipped; the first one at or before it is reused, and a new memo is appended
    // when there is none.
    LookaheadMemo newMemo;
    LookaheadMemo memo = memoTable[index];
    while (true) {
      if (memo.position > tokenCount) {
        newMemo = memo.next;
        if (newMemo == null) {
          newMemo = memo.next = new LookaheadMemo();
          break;
        }
        memo = newMemo;
      } else {
        newMemo = memo;
        break;
      }
    }
    // Position of the furthest token the scan reached: tokenCount plus the tokens spent from the
    // budget. With tokenCount 4 and one token spent before a failure, lookaheadCount is 1 and the
    // position is 5. With Integer.MAX_VALUE the sum wraps in int arithmetic, but subtracting
    // lookaheadCount brings it back to tokenCount plus the tokens scanned.
    newMemo.position = tokenCount + amount - lookaheadCount;
    newMemo.token = currentToken;
    newMemo.amount = amount;
  }

  /*
   * Utility classes.
   */
  private static final class LookaheadSuccess extends Error {
  }

  // One saved lookahead: the token it started from, its budget, and the furthest token position it
  // reached; next links further memos of the same lookahead index.
  final static class LookaheadMemo {

    Token token;
    LookaheadMemo next;
    int amount;
    int position;
  }

  /*
   * Initialize the token masks.
   */
  static {
    // Runs at class load, so the masks exist before any parser can raise an error.
    initTokenMasks();
  }
}
