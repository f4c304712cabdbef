/*
 * Turns an MDX text into a statement instruction and runs it against a schema. compileMdxStatement
 * tokenizes and parses the text with the nested Parser, a recursive descent parser over a token
 * list, and stores either the built instruction or the syntax error in a compilation info record.
 * executeMdxStatement takes that record and returns a recorded compilation error unchanged.
 * Otherwise it sets up an execution context from the helper's request context, properties and
 * listener before executing. Syntax errors, and runtime errors that carry a CdError, come back as
 * error data sets rather than exceptions.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdException;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapCreateFunctionStatementInstr;
import rallemex.iccube.olap.eval.function.OlapDropFunctionStatementInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapMembersFunction;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapLiteralInstr;
import rallemex.iccube.olap.eval.instr.OlapSetInstr;
import rallemex.iccube.olap.eval.select.OlapSelectStatementInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Compiles and executes the MDX statements of a request.
 * <p>
 * Stand-in compiler: a full MDX compiler would outgrow its callers; this one covers only:
 * SELECT [NON EMPTY] set ON 0|COLUMNS [, [NON EMPTY] set ON 1|ROWS] FROM [cube];
 * CREATE [STATIC | CONST] FUNCTION f(p, ...) AS expression (no parameter name starting with '$'); DROP FUNCTION f[, g ...];
 * the expressions { e, ... }, CrossJoin(set, set), NameToSet("..."), identifier.Members, a declared
 * function's call f(...), identifiers ([a].[b], &[key], ']]' escapes), numbers and strings.
 */
public class OlapEngineMdxHelper {

    /**
     * Request context; it supplies the service that renders error messages and is handed to each
     * statement's execution context.
     */
    private final OlapEngineRequestContext context;
    /**
     * Default properties, used when a statement is compiled without its own.
     */
    @Nullable
    private final List<OlapProperty> properties;
    /**
     * Passed as is into each execution context; null is allowed.
     */
    @Nullable
    private final OlapInstrExecListener listener;

    private OlapEngineMdxHelper(OlapEngineRequestContext context, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener listener) {
        this.context = context;
        this.properties = properties;
        this.listener = listener;
    }

    public static OlapEngineMdxHelper create(OlapEngineRequestContext context, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener listener) {
        return new OlapEngineMdxHelper(context, properties, listener);
    }

    /**
     * Statement properties replace the helper's defaults wholesale rather than merging with them,
     * and either may be null. Only OlapEvaluationException, which the parser throws for each
     * syntax error it reports, becomes an error result; the record then carries a null
     * instruction.
     */
    public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schemaName, String mdx, String mdxHash, @Nullable List<OlapProperty> statementProperties) {
        List<OlapProperty> props = statementProperties != null ? statementProperties : properties;
        try {
            return new OlapEngineMdxStatementCompilationInfo(schemaName, new Parser(mdx).statement(), null, props);
        } catch (OlapEvaluationException ex) {
            return new OlapEngineMdxStatementCompilationInfo(schemaName, null, error(ex), props);
        }
    }

    /**
     * Expects a record from compileMdxStatement, so a null result means the instruction is set. A
     * null forValidation counts as false.
     */
    @SuppressWarnings("unchecked")
    public OlapResStatementDataSet executeMdxStatement(OlapEngineMdxStatementCompilationInfo compiled, String mdxHash, OlapSchema schema, @Nullable Boolean forValidation) {
        // A compilation error is returned without touching the schema.
        if (compiled.getResult() != null) {
            return compiled.getResult();
        }
        OlapStatementInstr<OlapStatementExecutionContext> instr = (OlapStatementInstr<OlapStatementExecutionContext>) compiled.getStatementInstr();
        try {
            OlapStatementExecutionContext executionContext = instr.setupExecutionContext(context, compiled.properties(), listener, schema, Boolean.TRUE.equals(forValidation));
            return (OlapResStatementDataSet) instr.execute(executionContext);
        } catch (RuntimeException ex) {
            // Exceptions carrying a CdError become a localized error data set. Any other runtime
            // failure is logged under the statement hash and reported as an internal error with
            // the exception's message.
            if (ex instanceof ICdException cdEx && cdEx.getError() != null) {
                return error(cdEx);
            }
            OlapLoggers.MDX_EVALUATION.error("[mdx] [" + mdxHash + "] unexpected error", ex);
            return new OlapResErrorMdxStatementDataSet(null, "internal error: " + ex.getMessage());
        }
    }

    private OlapResErrorMdxStatementDataSet error(ICdException ex) {
        CdError error = ex.getError();
        // When the error has a location, it is appended in parentheses after the rendered message.
        String location = error.getLocation() != null ? " (" + error.getLocation() + ")" : "";
        return new OlapResErrorMdxStatementDataSet(ex, error.asMessage(context.getBabylonService()) + location);
    }

    /**
     * A recursive descent parser of the statements above, building the instructions.
     */
    private static final class Parser {

        /**
         * kind is 'w' for a word, 'b' for a [bracketed] name, 'k' for an &[key], 's' for a quoted
         * string and 'n' for a number; for punctuation it is the character itself. line and column
         * mark the token's first character and endLine and endColumn its last one, all 1-based.
         */
        private record Token(char kind, String text, int line, int column, int endLine, int endColumn) {
            /**
             * Only bare words match keywords, case-insensitively, so [Select] stays a name.
             */
            boolean is(String keyword) {
                return kind == 'w' && text.equalsIgnoreCase(keyword);
            }
        }

        private final List<Token> tokens = new ArrayList<>();
        /**
         * Index of the next token to consume in the list the constructor fills eagerly.
         */
        private int pos;

        /**
         * Tokenizes the whole text up front and throws a syntax error at the first character that
         * starts no token. line and column track the start of the next token: after each token or
         * whitespace character they advance over the characters it spanned, and a newline resets
         * the column to 1.
         */
        Parser(String mdx) {
            int line = 1, column = 1, idx = 0;
            while (idx < mdx.length()) {
                char c = mdx.charAt(idx);
                int start = idx, startLine = line, startColumn = column;
                char kind;
                StringBuilder text = new StringBuilder();
                if (Character.isWhitespace(c)) {
                    idx++;
                } else if (c == '[' || (c == '&' && idx + 1 < mdx.length() && mdx.charAt(idx + 1) == '[')) {
                    kind = c == '&' ? 'k' : 'b';
                    idx = quoted(mdx, idx + (c == '&' ? 2 : 1), ']', text, startLine, startColumn);
                    add(kind, text, mdx, start, idx, startLine, startColumn);
                } else if (c == '"' || c == '\'') {
                    idx = quoted(mdx, idx + 1, c, text, startLine, startColumn);
                    add('s', text, mdx, start, idx, startLine, startColumn);
                } else if (Character.isDigit(c)) {
                    // Digits and dots are taken greedily, so 12.5 gives a single token with text
                    // 12.5.
                    while (idx < mdx.length() && (Character.isDigit(mdx.charAt(idx)) || mdx.charAt(idx) == '.')) {
                        text.append(mdx.charAt(idx++));
                    }
                    add('n', text, mdx, start, idx, startLine, startColumn);
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (idx < mdx.length() && (Character.isLetterOrDigit(mdx.charAt(idx)) || mdx.charAt(idx) == '_' || mdx.charAt(idx) == '$')) {
                        text.append(mdx.charAt(idx++));
                    }
                    add('w', text, mdx, start, idx, startLine, startColumn);
                } else if ("{}(),.".indexOf(c) >= 0) {
                    idx++;
                    add(c, text.append(c), mdx, start, idx, startLine, startColumn);
                } else {
                    throw error(line, column, "unexpected '" + c + "'");
                }
                for (int i = start; i < idx; i++) {
                    if (mdx.charAt(i) == '\n') {
                        line++;
                        column = 1;
                    } else {
                        column++;
                    }
                }
            }
        }

        /**
         * Reads the text up to the closing character (doubled, it stands for itself).
         *
         * @return the index after the closing character
         */
        private static int quoted(String mdx, int idx, char close, StringBuilder text, int line, int column) {
            // Example with close ']': for a]]b] the text becomes a]b and the returned index is
            // just past the final ']'. If the end of the text comes first, the error is reported
            // at the token's start, not at the end.
            while (true) {
                if (idx >= mdx.length()) {
                    throw error(line, column, "missing '" + close + "'");
                }
                char n = mdx.charAt(idx++);
                if (n == close) {
                    if (idx < mdx.length() && mdx.charAt(idx) == close) {
                        idx++;
                    } else {
                        return idx;
                    }
                }
                text.append(n);
            }
        }

        private void add(char kind, StringBuilder text, String mdx, int start, int end, int line, int column) {
            // The loop stops one character short of end, so the end position is that of the
            // token's last character: a 3-character word at column 5 ends at column 7.
            int endLine = line, endColumn = column;
            for (int i = start; i < end - 1; i++) {
                if (mdx.charAt(i) == '\n') {
                    endLine++;
                    endColumn = 1;
                } else {
                    endColumn++;
                }
            }
            tokens.add(new Token(kind, text.toString(), line, column, endLine, endColumn));
        }

        private static OlapEvaluationException error(int line, int column, String message) {
            // The location is a single point, the given line and column.
            return new OlapEvaluationException(new OlapInstrLocationRange(line, column, line, column).asErrorLocation(), OlapErrorCode.MDX_SYNTAX_ERROR, message);
        }

        @Nullable
        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        /**
         * Words compare case-insensitively through is, and bracket names never match. Every other
         * kind compares its exact text, so '0' and ',' match number and punctuation tokens.
         */
        private static boolean matches(Token token, String keyword) {
            return token.is(keyword) || (token.kind() != 'w' && token.kind() != 'b' && token.text().equals(keyword));
        }

        private boolean peekIs(String keyword) {
            return peek() != null && matches(peek(), keyword);
        }

        /**
         * Consumes one token. At the end of input it reports expected at the end position of the
         * last token, or at 1:1 for an empty text.
         */
        private Token next(String expected) {
            Token token = peek();
            if (token == null) {
                Token last = tokens.isEmpty() ? new Token(' ', "", 1, 1, 1, 1) : tokens.getLast();
                throw error(last.endLine(), last.endColumn(), expected + " expected at the end");
            }
            pos++;
            return token;
        }

        private Token expect(String keyword) {
            Token token = next("'" + keyword + "'");
            if (!matches(token, keyword)) {
                throw error(token.line(), token.column(), "'" + keyword + "' expected, not '" + token.text() + "'");
            }
            return token;
        }

        /**
         * Spans from the start of first to the end of the most recently consumed token, so call it
         * only after consuming the construct's last token.
         */
        private OlapInstrLocationRange range(Token first) {
            Token last = tokens.get(pos - 1);
            return new OlapInstrLocationRange(first.line(), first.column(), last.endLine(), last.endColumn());
        }

        /**
         * Accepts a bare word or a bracketed name; keys, strings, numbers and punctuation are
         * rejected.
         */
        private String name() {
            Token token = next("a name");
            if (token.kind() != 'w' && token.kind() != 'b') {
                throw error(token.line(), token.column(), "a name expected, not '" + token.text() + "'");
            }
            return token.text();
        }

        /**
         * Entry point: one statement per text, and any token left after the statement is a syntax
         * error.
         */
        OlapStatementInstr<?> statement() {
            Token first = next("SELECT, CREATE or DROP");
            OlapStatementInstr<?> statement;
            if (first.is("SELECT")) {
                statement = select(first);
            } else if (first.is("CREATE")) {
                statement = create(first);
            } else if (first.is("DROP")) {
                expect("FUNCTION");
                // DROP FUNCTION f, g gives the names [f, g] in written order.
                List<String> names = new ArrayList<>(List.of(name()));
                while (peekIs(",")) {
                    pos++;
                    names.add(name());
                }
                statement = new OlapDropFunctionStatementInstr(range(first), names);
            } else {
                throw error(first.line(), first.column(), "SELECT, CREATE or DROP expected, not '" + first.text() + "'");
            }
            if (peek() != null) {
                throw error(peek().line(), peek().column(), "unexpected '" + peek().text() + "'");
            }
            return statement;
        }

        /**
         * Axes are stored by ordinal, not by written order: SELECT a ON ROWS, b ON COLUMNS FROM
         * [c] yields the list [b on axis 0, a on axis 1]. A comma is required before every axis
         * after the first, the loop runs until FROM, and axis 0 is mandatory.
         */
        private OlapStatementInstr<?> select(Token first) {
            OlapSelectStatementInstr.Axis[] axes = new OlapSelectStatementInstr.Axis[2];
            do {
                if (axes[0] != null || axes[1] != null) {
                    expect(",");
                }
                boolean nonEmpty = peekIs("NON");
                if (nonEmpty) {
                    pos++;
                    expect("EMPTY");
                }
                OlapInstr set = expression();
                expect("ON");
                Token axis = next("an axis");
                // COLUMNS or the number token 0 gives 0, and ROWS or 1 gives 1; anything else,
                // such as 2 or 0.0, gives -1.
                int ordinal = axis.is("COLUMNS") || axis.text().equals("0") ? 0 : axis.is("ROWS") || axis.text().equals("1") ? 1 : -1;
                // Rejects an unknown axis as well as the same axis given twice.
                if (ordinal < 0 || axes[ordinal] != null) {
                    throw error(axis.line(), axis.column(), "axis 0 (COLUMNS) or 1 (ROWS) expected once, not '" + axis.text() + "'");
                }
                axes[ordinal] = new OlapSelectStatementInstr.Axis(set, nonEmpty);
            } while (!peekIs("FROM"));
            expect("FROM");
            String cube = name();
            if (axes[0] == null) {
                throw error(first.line(), first.column(), "axis 0 (COLUMNS) expected");
            }
            return new OlapSelectStatementInstr(range(first), axes[1] != null ? List.of(axes[0], axes[1]) : List.of(axes[0]), cube);
        }

        /**
         * Only one of CONST and STATIC is read, and CONST is checked first. idRange covers the
         * function name alone, while the statement range runs from CREATE to the end of the body.
         */
        private OlapStatementInstr<?> create(Token first) {
            boolean constant = peekIs("CONST");
            boolean staticEvaluation = peekIs("STATIC");
            if (constant || staticEvaluation) {
                pos++;
            }
            expect("FUNCTION");
            Token id = peek();
            String name = name();
            OlapInstrLocationRange idRange = range(id);
            List<OlapDeclaredFunctionParameter> parameters = new ArrayList<>();
            // The parameter list is optional; f() gives no parameters, the same as f alone.
            if (peekIs("(")) {
                pos++;
                while (!peekIs(")")) {
                    if (!parameters.isEmpty()) {
                        expect(",");
                    }
                    Token parameter = peek();
                    // A parameter name starting with '$' is refused before it is consumed.
                    if (parameter.text().startsWith("$")) {
                        throw error(parameter.line(), parameter.column(), "parameter '" + parameter.text() + "': a name starting with '$' is the context's, not a call's");
                    }
                    parameters.add(new OlapDeclaredFunctionParameter(name()));
                }
                expect(")");
            }
            expect("AS");
            OlapInstr body = expression();
            return new OlapCreateFunctionStatementInstr(idRange, range(first), constant, staticEvaluation, name, parameters, body, null, constant || staticEvaluation);
        }

        /**
         * Applies any number of .Members suffixes to the primary, each one wrapping the previous
         * instruction. For example, [Time].[Year].Members becomes a Members call on the identifier
         * [Time].[Year].
         */
        private OlapInstr expression() {
            Token first = peek();
            OlapInstr expression = primary();
            // Only a bare word Members counts; [Members] is parsed as a name part by primary.
            while (peekIs(".") && pos + 1 < tokens.size() && tokens.get(pos + 1).is("MEMBERS")) {
                pos += 2;
                expression = new OlapFunctionCallInstr(range(first), OlapMembersFunction.NAME, List.of(expression));
            }
            return expression;
        }

        private OlapInstr primary() {
            // Picks the construct from the first token's kind: { starts a set, numbers become
            // double literals, strings become text literals, and names become either a call or an
            // identifier.
            Token first = next("an expression");
            switch (first.kind()) {
                case '{' -> {
                    List<OlapInstr> items = new ArrayList<>();
                    while (!peekIs("}")) {
                        if (!items.isEmpty()) {
                            expect(",");
                        }
                        items.add(expression());
                    }
                    expect("}");
                    return new OlapSetInstr(range(first), items);
                }
                case 'n' -> {
                    return new OlapLiteralInstr(range(first), OlapScalarEntity.of(Double.parseDouble(first.text())));
                }
                case 's' -> {
                    return new OlapLiteralInstr(range(first), OlapScalarEntity.of(first.text()));
                }
                case 'w', 'b', 'k' -> {
                    // A bare word followed by '(' is a call by that name, which covers CrossJoin,
                    // NameToSet and declared functions alike; bracket names and keys are never
                    // called.
                    if (first.kind() == 'w' && peekIs("(")) {
                        pos++;
                        List<OlapInstr> args = new ArrayList<>();
                        while (!peekIs(")")) {
                            if (!args.isEmpty()) {
                                expect(",");
                            }
                            args.add(expression());
                        }
                        expect(")");
                        return new OlapFunctionCallInstr(range(first), first.text(), args);
                    }
                    // Parts after a dot are taken while the next token is a word, bracket name or
                    // key. The loop stops before a bare Members so that expression can apply it. A
                    // key part is flagged: [Time].&[2020] gives two parts, the second one a key.
                    List<OlapEntityIdentifierPart> parts = new ArrayList<>(List.of(new OlapEntityIdentifierPart(first.text(), first.kind() == 'k')));
                    while (peekIs(".") && pos + 1 < tokens.size() && !tokens.get(pos + 1).is("MEMBERS") && "wbk".indexOf(tokens.get(pos + 1).kind()) >= 0) {
                        Token part = tokens.get(pos + 1);
                        pos += 2;
                        parts.add(new OlapEntityIdentifierPart(part.text(), part.kind() == 'k'));
                    }
                    return new OlapIdentifierInstr(range(first), new OlapEntityIdentifier(parts));
                }
                default -> throw error(first.line(), first.column(), "an expression expected, not '" + first.text() + "'");
            }
        }
    }
}
