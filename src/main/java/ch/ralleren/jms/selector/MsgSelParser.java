/*
 * Parses a message-selector expression from a character stream into a tree of MsgSel nodes by
 * recursive descent, with one static method per grammar rule, from OR down through AND, NOT,
 * predicates and arithmetic to literals. Every rule reads and advances one ParserState held in a
 * static field. compilationUnit, the instance entry point, first installs its own state there, so
 * the static rules consume that parser's input. Choices and repetitions are decided by trial
 * parsing: the state's guessing flag is raised, the alternative is matched without building
 * anything, and only if that succeeds is the flag lowered and the same alternative parsed again
 * for real. While guessing, the rules return null. Nodes are built only in the real pass, and each
 * operator node is tagged with an int opcode.
 */
package ch.ralleren.jms.selector;

import com.metamata.parse.GuessFail;
import com.metamata.parse.GuessSucc;
import com.metamata.parse.ParseException;
import com.metamata.parse.ParserState;
import com.metamata.parse.ScanError;
import com.metamata.parse.Token;

import java.util.Hashtable;

/**
 * Each instance owns a ParserState fed by a scanner over its input; the static members repeat this
 * setup for the shared state that the grammar rules read.
 */
public class 
MsgSelParser 
implements MsgSelScanner.ScannerConstants
{
    /**
     * State for this instance's input; compilationUnit copies this reference into __jjstaticstate
     * before descending, so during a parse both fields name the same object.
     */
    public ParserState __jjstate;

    // This stuff is to prevent requiring us to pass the ParserState All The Way
    // Down to the productions.  It's a white lie.
    public static ParserState __jjstaticstate = new ParserState();
  private MsgSelParser(MsgSelParser ignore){} // don't construct me
  /**
   * Reads standard input through the constructor chain that ends in the Reader constructor;
   * InputStreamReader decodes with the platform default charset.
   */
  public MsgSelParser() { this(System.in); }
  public MsgSelParser(java.io.InputStream istream) { this(new java.io.InputStreamReader(istream)); }
  /**
   * Builds a scanner over the reader with MsgSelScanner.createNewScanner and hands it to a fresh
   * ParserState.
   */
  public MsgSelParser(java.io.Reader ireader) {
    __jjstate = new ParserState();
    __jjstate.initialize(MsgSelScanner.createNewScanner(ireader));
  }
  /**
   * Uses the caller's scanner as given, without MsgSelScanner.
   */
  public MsgSelParser(com.metamata.parse.Scanner iscanner) {
    __jjstate = new ParserState();
    __jjstate.initialize(iscanner);
  }
  /**
   * Re-points this instance's existing state at new input so the parser can be reused; the state
   * object itself is kept, which matters because compilationUnit shares that same object through
   * __jjstaticstate.
   */
  public void initializeParser() { initializeParser(System.in); }
  public void initializeParser(java.io.InputStream istream) { initializeParser(new java.io.InputStreamReader(istream)); }
  public void initializeParser(java.io.Reader ireader) {
    __jjstate.initialize(MsgSelScanner.createNewScanner(ireader));
  }
  public void initializeParser(com.metamata.parse.Scanner iscanner) {
    __jjstate.initialize(iscanner);
  }
  /**
   * Sets up the shared static state directly, for running the static rules without an instance; a
   * later compilationUnit call replaces it with that instance's state.
   */
  public static void initializeStaticParser() { initializeStaticParser(System.in); }
  public static void initializeStaticParser(java.io.InputStream istream) { initializeStaticParser(new java.io.InputStreamReader(istream)); }
  public static void initializeStaticParser(java.io.Reader ireader) {
    __jjstaticstate.initialize(MsgSelScanner.createNewScanner(ireader));
  }
  public static void initializeStaticParser(com.metamata.parse.Scanner iscanner) {
    __jjstaticstate.initialize(iscanner);
  }
  /**
   * Token access on this instance's state, regardless of which state the static rules currently
   * point at.
   */
  public Token getNextToken() { return __jjstate.getNextToken(); }
  public Token getToken(int index) { return __jjstate.getToken(index); }
  /**
   * Same access on the shared static state, meaning whichever state compilationUnit last installed
   * or initializeStaticParser set up.
   */
  public static Token getNextStaticParserToken() { return __jjstaticstate.getNextToken(); }
  public static Token getStaticParserToken(int index) { return __jjstaticstate.getToken(index); }

    /**
     * Rules call this only on the real pass; a null node at that point becomes a
     * MessageSelectorException with a fixed message.
     */
    private static void checkNodeNonNull(MsgSelNode pf)
	throws MessageSelectorException
    {
	
	if (pf == null) {
	    throw new MessageSelectorException("Node null at return from production");
	}
    }

    /**
     * Wraps pf in a NOT node (opcode 3, the same opcode unaryExpressionNotPlusMinus uses for a
     * leading NOT) when a NOT token was matched; with no token pf comes back unchanged.
     * booleanFactor and the IS, IN, LIKE and BETWEEN forms use it, so "x NOT IN ('a')" becomes NOT
     * over the IN node.
     */
    private static MsgSelNode processOptionalNot(Token not,
						 MsgSelNode pf)
	throws MessageSelectorException
    {

	if (not == null) {
	    return pf;
	} else {
	    return new MsgSelOperatorNode(3,pf);
	}
    }



/*---- name : field_name ---- */
static MsgSelNode name() throws MessageSelectorException,ParseException {
// Consumes one token of kind 22 and turns its text into a field-reference node; it starts the IS,
// IN and LIKE predicates and is the last choice in primaryExpression.
Token id;
id=__jjstaticstate.ematch(22);
// While guessing, no node is built and null is returned; callers use return values only on the
// real pass, and every rule below follows the same pattern.
if(!__jjstaticstate.guessing)return new MsgSelFieldNode(id.image);return null;
}

/*---- stringList ---- */
static Hashtable stringList() throws MessageSelectorException,ParseException {
// Collects the strings of an IN list into a Hashtable whose key and value are both the unquoted
// text, so duplicates collapse: ('a','b','a') yields two entries. The first string is required;
// each later one must follow a token of kind 27.
Hashtable result;
Token first;
Token next;
result=new Hashtable();
first=stringLiteral();
if(!__jjstaticstate.guessing)result.put(first.image, first.image);
// This starts the repetition pattern used throughout. The do-while repeats the optional group
// while it keeps matching, and each round runs the inner while loop first as a trial and then, if
// that succeeded, for real.
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
boolean matched1;
do{
// An enclosing trial is already running, so the position is saved; a failed attempt here can
// rewind to it and let the caller try something else.
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
// No trial is running, so a new one opens at the current token with la reset. lamax is 0 as at
// every plain choice point in this file; only the lookahead-guarded choices in
// relationalExpression and primaryExpression set other values.
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
matched1=true;
while(true){
try{
__jjstaticstate.ematch(27);
next=stringLiteral();
if(!__jjstaticstate.guessing)result.put(next.image, next.image);
}
catch(GuessSucc p)
{
// A trial that ends early with GuessSucc counts as a match; a nested trial passes it up so the
// enclosing decision sees it.
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
// A failed trial means the group is absent; when nested, the saved position is restored so the
// caller resumes exactly where this group began.
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
// Leaves after one pass when nested, after the real pass, or on failure; otherwise the trial
// succeeded, so guessing is dropped and the loop runs once more to consume the tokens and build
// the result.
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
// Restores the caller's mode before the next round or the return; without it, a failed top-level
// trial would leave guessing true and later rules would build no nodes.
__jjstaticstate.guessing=savedGuessing1;
}while(matched1);
// For the list ('a') the loop's single trial fails on the missing separator, so the table holds
// just "a".
if(!__jjstaticstate.guessing)return result;return null;
}

/*---- compilation_unit ---- */
public MsgSelNode compilationUnit() throws MessageSelectorException,ParseException {
// Instance entry point: parses one select condition from this parser's input and returns its root
// node.
MsgSelNode pred;
// This must run before any rule: every static rule reads __jjstaticstate, and without the
// assignment they would read whatever state was installed last.
__jjstaticstate=__jjstate;pred=selectCondition();
// The condition must be followed by a token of kind 0 for the parse to complete.
__jjstate.ematch(0);
if(!__jjstate.guessing)return pred;return null;
}

/*---- select_condition : expression ---- */
static MsgSelNode selectCondition() throws MessageSelectorException,ParseException {
// Pass-through layer; parenthesised sub-expressions in primaryExpression re-enter the grammar
// here.
MsgSelNode pred;
pred=expression();
if(!__jjstaticstate.guessing)return pred;return null;
}

/*---- expression : conditional_expression ---- */
static MsgSelNode expression() throws MessageSelectorException,ParseException {
// Pass-through to conditionalExpression, the lowest-precedence level.
MsgSelNode pred;
pred=conditionalExpression();
if(!__jjstaticstate.guessing)return pred;return null;
}

/*---- conditional_expression : conditional_and_expression { "OR" cae=conditional_and_expression  } ---- */
static MsgSelNode conditionalExpression() throws MessageSelectorException,ParseException {
// Parses one AND-level operand, then repeatedly an OR token (kind 16) and another AND-level
// operand, folding left: "a OR b OR c" becomes OR(OR(a,b),c). Each operand is a full
// conditionalAndExpression, so AND binds tighter: "a OR b AND c" is OR(a, AND(b,c)).
MsgSelNode prhs;
MsgSelNode pf;
prhs=conditionalAndExpression();
// Same trial-then-real repetition as in stringList.
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
boolean matched1;
do{
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
matched1=true;
while(true){
try{
__jjstaticstate.ematch(16);
pf=conditionalAndExpression();
// Opcode 1 is the OR node; the trial pass skips this, so nodes are allocated only once.
if(!__jjstaticstate.guessing)prhs=new MsgSelOperatorNode(1,prhs,pf);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
}while(matched1);
if(!__jjstaticstate.guessing)return prhs;return null;
}

/*---- conditional_and_expression : boolean_factor { AND caf=boolean_factor  } ---- */
static MsgSelNode conditionalAndExpression() throws MessageSelectorException,ParseException {
MsgSelNode prhs;
MsgSelNode pf;
// Because the first operand is also a booleanFactor, a leading NOT binds tighter than AND: "NOT a
// AND b" is AND(NOT a, b).
prhs=booleanFactor();
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
boolean matched1;
do{
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
matched1=true;
while(true){
try{
__jjstaticstate.ematch(7);
pf=booleanFactor();
// AND folds left in the same way. Both operands go through booleanFactor, so NOT is allowed on
// each of them.
if(!__jjstaticstate.guessing)prhs=new MsgSelOperatorNode(2,prhs, pf);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
}while(matched1);
if(!__jjstaticstate.guessing)return prhs;return null;
}

/*---- boolean_factor : [ opt_not=t_NOT  ] pf=relational_expression ---- */
static MsgSelNode booleanFactor() throws MessageSelectorException,ParseException {
Token opt_not;
// An optional leading NOT token (kind 14) is tried as a one-token trial. opt_not is set only by
// the real pass and stays null when the token is absent, and processOptionalNot turns null into no
// wrapping.
MsgSelNode pf;
MsgSelNode result;
opt_not=null;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
opt_not=__jjstaticstate.ematch(14);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
// The relational part follows the optional NOT, so "NOT x = 1" negates the whole comparison of x
// with 1, not x alone.
pf=relationalExpression();
result=pf;
if(!__jjstaticstate.guessing)return processOptionalNot(opt_not,result);return null;
}

/*---- relational_expression : LOOKAHEAD( name "IS" ) is_predicate | LOOKAHEAD( name [ t_NOT ] "IN" ) in_predicate | LOOKAHEAD( name [ t_NOT ] "LIKE" ) like_predicate | lhs=additive_expression relational_expression_tail( lhs) ---- */
static MsgSelNode relationalExpression() throws MessageSelectorException,ParseException {
// Chooses among four forms in a fixed order: IS NULL, IN, LIKE, and otherwise an arithmetic
// expression with an optional comparison or BETWEEN tail. The first three all begin with a field
// name, so each is chosen by trial-matching its leading tokens (name IS; name [NOT] IN; name [NOT]
// LIKE) rather than a single token.
MsgSelNode pr;
MsgSelNode lhs;
MsgSelNode result;
pr=null;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
// lamax here is one less than Integer.MAX_VALUE, not the 0 of plain choice points, because this
// decision trial-matches a multi-token lookahead.
__jjstaticstate.lamax=2147483646;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
// In a top-level trial only the lookahead tokens in the else branch are matched; when nested
// inside an outer trial, or on the real pass, the whole isPredicate runs.
if(savedGuessing1||!__jjstaticstate.guessing){
pr=isPredicate();
}
else{
__jjstaticstate.ematch(22);
__jjstaticstate.ematch(12);
}
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
// IS did not fit, so IN is tried from the same starting position.
if(!matched1){
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=2147483646;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
if(savedGuessing2||!__jjstaticstate.guessing){
pr=inPredicate();
}
else{
__jjstaticstate.ematch(22);
// The optional NOT inside the lookahead rewinds only its own token position on failure, and the
// trial then goes on to require the IN token.
int optionalLa2=__jjstaticstate.la;
Token optionalLaToken2=__jjstaticstate.laToken;
boolean optionalMatched2=true;
try{
__jjstaticstate.ematch(14);
}
catch(GuessFail p)
{
optionalMatched2=false;
__jjstaticstate.la=optionalLa2;
__jjstaticstate.laToken=optionalLaToken2;
}
__jjstaticstate.ematch(11);
}
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
// Neither IS nor IN fit; LIKE is tried the same way, with NOT optional before the LIKE token.
if(!matched2){
boolean savedGuessing3=__jjstaticstate.guessing;
int savedLa3=0;
Token savedLaToken3=null;
if(savedGuessing3){
savedLa3=__jjstaticstate.la;
savedLaToken3=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=2147483646;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched3=true;
while(true){
try{
if(savedGuessing3||!__jjstaticstate.guessing){
pr=likePredicate();
}
else{
__jjstaticstate.ematch(22);
int optionalLa3=__jjstaticstate.la;
Token optionalLaToken3=__jjstaticstate.laToken;
boolean optionalMatched3=true;
try{
__jjstaticstate.ematch(14);
}
catch(GuessFail p)
{
optionalMatched3=false;
__jjstaticstate.la=optionalLa3;
__jjstaticstate.laToken=optionalLaToken3;
}
__jjstaticstate.ematch(13);
}
}
catch(GuessSucc p)
{
if(savedGuessing3)
throw p;
}
catch(GuessFail p)
{
matched3=false;
if(savedGuessing3){
__jjstaticstate.la=savedLa3;
__jjstaticstate.laToken=savedLaToken3;
}
}
if(savedGuessing3||!__jjstaticstate.guessing||!matched3)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing3;
// None of the name-led predicates fit, so the input is parsed as an arithmetic expression, which
// the tail may turn into a comparison or BETWEEN or leave as it is.
if(!matched3){
lhs=additiveExpression();
pr=relationalExpressionTail(lhs);
}
}
}
result=pr;
// Every branch must have produced a node by the end of the real pass.
if(!__jjstaticstate.guessing){checkNodeNonNull(result);
return result;}return null;
}

/*---- relational_expression_tail [ MsgSelNode  lhs  ] : [ t_NOT ] "BETWEEN" additive_expression "AND" additive_expression
// NOT BETWEEN will parse as NOT (BETWEEN).
| comparison_operator additive_expression | ---- */
static MsgSelNode relationalExpressionTail(MsgSelNode lhs) throws MessageSelectorException,ParseException {
// result starts as lhs, so when neither BETWEEN nor a comparison follows, the left operand is
// returned unchanged: a bare field "flag" gets no comparison node.
MsgSelNode result=lhs;
Token opt_not=null;
int opcode=0;
MsgSelNode lower;
MsgSelNode upper;
MsgSelNode rhs;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
// Optional NOT before BETWEEN, as a trial nested inside the BETWEEN trial, so it breaks out after
// one pass.
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
opt_not=__jjstaticstate.ematch(14);
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
__jjstaticstate.ematch(8);
// The bounds are additive expressions, not conditions, so the AND token matched next is taken as
// the BETWEEN separator: "x BETWEEN 1 AND 5 AND y" gives BETWEEN(x,1,5), which the enclosing AND
// level then combines with y.
lower=additiveExpression();
__jjstaticstate.ematch(7);
upper=additiveExpression();
// The opcode 15 node holds value, lower and upper in that order, and is then wrapped if NOT
// preceded BETWEEN.
if(!__jjstaticstate.guessing){result=new MsgSelOperatorNode(15,lhs,lower,upper);
result=processOptionalNot(opt_not,result);}
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
// BETWEEN did not fit, so a comparison is tried. The six comparison tokens are tried one at a time
// as nested choices, each selecting an opcode from 4 to 9. The last one is matched without a
// trial, so if none is present that match fails, the whole comparison trial fails, and result
// stays lhs.
if(!matched1){
boolean savedGuessing3=__jjstaticstate.guessing;
int savedLa3=0;
Token savedLaToken3=null;
if(savedGuessing3){
savedLa3=__jjstaticstate.la;
savedLaToken3=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched3=true;
while(true){
try{
boolean savedGuessing4=__jjstaticstate.guessing;
int savedLa4=0;
Token savedLaToken4=null;
if(savedGuessing4){
savedLa4=__jjstaticstate.la;
savedLaToken4=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched4=true;
while(true){
try{
__jjstaticstate.ematch(30);
// The opcode is assigned only on the real pass; the trial pass only checks the token.
if(!__jjstaticstate.guessing)opcode=7;
}
catch(GuessSucc p)
{
if(savedGuessing4)
throw p;
}
catch(GuessFail p)
{
matched4=false;
if(savedGuessing4){
__jjstaticstate.la=savedLa4;
__jjstaticstate.laToken=savedLaToken4;
}
}
if(savedGuessing4||!__jjstaticstate.guessing||!matched4)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing4;
if(!matched4){
boolean savedGuessing5=__jjstaticstate.guessing;
int savedLa5=0;
Token savedLaToken5=null;
if(savedGuessing5){
savedLa5=__jjstaticstate.la;
savedLaToken5=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched5=true;
while(true){
try{
__jjstaticstate.ematch(29);
if(!__jjstaticstate.guessing)opcode=5;
}
catch(GuessSucc p)
{
if(savedGuessing5)
throw p;
}
catch(GuessFail p)
{
matched5=false;
if(savedGuessing5){
__jjstaticstate.la=savedLa5;
__jjstaticstate.laToken=savedLaToken5;
}
}
if(savedGuessing5||!__jjstaticstate.guessing||!matched5)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing5;
if(!matched5){
boolean savedGuessing6=__jjstaticstate.guessing;
int savedLa6=0;
Token savedLaToken6=null;
if(savedGuessing6){
savedLa6=__jjstaticstate.la;
savedLaToken6=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched6=true;
while(true){
try{
__jjstaticstate.ematch(31);
if(!__jjstaticstate.guessing)opcode=8;
}
catch(GuessSucc p)
{
if(savedGuessing6)
throw p;
}
catch(GuessFail p)
{
matched6=false;
if(savedGuessing6){
__jjstaticstate.la=savedLa6;
__jjstaticstate.laToken=savedLaToken6;
}
}
if(savedGuessing6||!__jjstaticstate.guessing||!matched6)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing6;
if(!matched6){
boolean savedGuessing7=__jjstaticstate.guessing;
int savedLa7=0;
Token savedLaToken7=null;
if(savedGuessing7){
savedLa7=__jjstaticstate.la;
savedLaToken7=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched7=true;
while(true){
try{
__jjstaticstate.ematch(32);
if(!__jjstaticstate.guessing)opcode=6;
}
catch(GuessSucc p)
{
if(savedGuessing7)
throw p;
}
catch(GuessFail p)
{
matched7=false;
if(savedGuessing7){
__jjstaticstate.la=savedLa7;
__jjstaticstate.laToken=savedLaToken7;
}
}
if(savedGuessing7||!__jjstaticstate.guessing||!matched7)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing7;
if(!matched7){
boolean savedGuessing8=__jjstaticstate.guessing;
int savedLa8=0;
Token savedLaToken8=null;
if(savedGuessing8){
savedLa8=__jjstaticstate.la;
savedLaToken8=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched8=true;
while(true){
try{
__jjstaticstate.ematch(28);
if(!__jjstaticstate.guessing)opcode=4;
}
catch(GuessSucc p)
{
if(savedGuessing8)
throw p;
}
catch(GuessFail p)
{
matched8=false;
if(savedGuessing8){
__jjstaticstate.la=savedLa8;
__jjstaticstate.laToken=savedLaToken8;
}
}
if(savedGuessing8||!__jjstaticstate.guessing||!matched8)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing8;
if(!matched8){
__jjstaticstate.ematch(33);
if(!__jjstaticstate.guessing)opcode=9;
}
}
}
}
}
// The right operand is additive too, so comparisons do not chain here: a second comparison
// operator after rhs is not consumed by this rule.
rhs=additiveExpression();
// The comparison node takes the chosen opcode with lhs on the left and rhs on the right.
if(!__jjstaticstate.guessing)result=new MsgSelOperatorNode(opcode,result,rhs);
}
catch(GuessSucc p)
{
if(savedGuessing3)
throw p;
}
catch(GuessFail p)
{
matched3=false;
if(savedGuessing3){
__jjstaticstate.la=savedLa3;
__jjstaticstate.laToken=savedLaToken3;
}
}
if(savedGuessing3||!__jjstaticstate.guessing||!matched3)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing3;
}
if(!__jjstaticstate.guessing)return result;return null;
}

/*---- is_predicate : field=name "IS" [ opt_not=t_NOT  ] "NULL" ---- */
static MsgSelNode isPredicate() throws MessageSelectorException,ParseException {
// Matches a name, IS, an optional NOT and NULL, building an opcode 18 node over the field; "x IS
// NOT NULL" becomes NOT over that node through processOptionalNot.
Token opt_not;
MsgSelNode field;
opt_not=null;
field=name();
// IS follows the name directly; the optional NOT may appear only between IS and NULL.
__jjstaticstate.ematch(12);
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
opt_not=__jjstaticstate.ematch(14);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
__jjstaticstate.ematch(15);
if(!__jjstaticstate.guessing)return processOptionalNot(opt_not,
		       new MsgSelOperatorNode(
			  18,field));return null;
}

/*---- in_predicate : field=name [ opt_not=t_NOT  ] "IN" "(" infield=string_list ")" ---- */
static MsgSelNode inPredicate() throws MessageSelectorException,ParseException {
// Matches a name, an optional NOT, IN, an opening parenthesis, a string list and a closing
// parenthesis. The opcode 16 node carries the field and the Hashtable of listed strings.
Token opt_not;
MsgSelNode field;
Hashtable infield;
opt_not=null;
field=name();
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
opt_not=__jjstaticstate.ematch(14);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
__jjstaticstate.ematch(11);
__jjstaticstate.ematch(25);
// The list needs at least one string, so "x IN ()" fails inside stringList.
infield=stringList();
__jjstaticstate.ematch(26);
if(!__jjstaticstate.guessing){MsgSelNode inpred=
		       new MsgSelOperatorNode(
			  16,
			  field,
			  infield);
   // "x NOT IN ('a','b')" returns NOT over the IN node whose table holds a and b.
   return processOptionalNot(opt_not,inpred);}return null;
}

/*---- like_predicate : field=name [ opt_not=t_NOT  ] "LIKE" pat=t_STRINGLITERAL [ "ESCAPE" escape=t_STRINGLITERAL  ]  ---- */
static MsgSelNode likePredicate() throws MessageSelectorException,ParseException {
// Matches a name, an optional NOT, LIKE and a pattern string, then optionally ESCAPE and a string.
// The pattern is kept as unquoted literal text in a constant node. Without ESCAPE the opcode 17
// node has two operands, and with ESCAPE it has three.
Token opt_not;
Token pat;
Token escape;
MsgSelNode field;
opt_not=null;
escape=null;
field=name();
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
opt_not=__jjstaticstate.ematch(14);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
__jjstaticstate.ematch(13);
pat=stringLiteral();
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
__jjstaticstate.ematch(9);
escape=stringLiteral();
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
// Nodes are built and the escape checks run only on the real pass, after the trial has accepted
// the token sequence.
if(!__jjstaticstate.guessing){final MsgSelNodeValue pn_pat =
		  new MsgSelNodeValue(pat.image);
// field is passed as the first operand, the raw pattern string as a Const.
final MsgSelConstNode pn_opd2 = new MsgSelConstNode(pn_pat);
// No ESCAPE clause, so the pattern is passed without any escape-character check.
if(escape==null){MsgSelNode likepred= new MsgSelOperatorNode(17,field,pn_opd2);
   return processOptionalNot(opt_not,likepred);}else
{
       // escape.image has already been unquoted by stringLiteral, so this requires exactly one
       // character between the quotes; an empty escape string is rejected too.
       if(escape.image.length()!= 1)throw new MessageSelectorException("ESCAPE in LIKE must specify a single character.");
       // an odd number of trailing escape characters leaves the last one escaping nothing
       int escapeCharCount=0;
       final char escapeChar=escape.image.charAt(0);
       // Counts escape characters at the end of the pattern, stopping at the first other
       // character. With escape '!', pattern "a!!" counts 2 and passes, "a!!!" counts 3 and
       // throws, and "a!b" counts 0.
       for(int i=pat.image.length()-1; i>=0; --i){
         if(pat.image.charAt(i)==escapeChar)escapeCharCount++;
         else
           break;}
       // This check raises ScanError, while the length check above raises
       // MessageSelectorException.
       if((escapeCharCount %2 )== 1)throw new ScanError("Extra escape character (" + escapeChar + ") in pattern string " + pat.image);
   final MsgSelNodeValue pn_escape =
			  new MsgSelNodeValue(escape.image);
   final MsgSelConstNode pn_opd3 = new MsgSelConstNode(pn_escape);
   // pn_opd2 is a raw pattern string with possible escape chars, pn_opd3
   // is the literal escape character.
   MsgSelNode likepred=
   new MsgSelOperatorNode(17,field,pn_opd2,pn_opd3);
    // The optional NOT wraps the three-operand LIKE node in the same way as the two-operand one.
    return processOptionalNot(opt_not,likepred);}
 }return null;
}

/*---- additive_expression : multiplicative_expression { ( "+" | "-" ) rhs=multiplicative_expression  } ---- */
static MsgSelNode additiveExpression() throws MessageSelectorException,ParseException {
// Parses a multiplicative operand, then repeats a plus or minus token and another operand, folding
// left with opcode 13 for plus and 14 for minus: "5 - 2 - 1" becomes (5-2)-1.
int opcode=0;
MsgSelNode f1;
MsgSelNode rhs;
MsgSelNode result;
f1=multiplicativeExpression();
result=f1;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
boolean matched1;
do{
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
matched1=true;
while(true){
try{
// This is the inner choice between the two operators. Plus is tried as a trial; if it fails, minus
// is matched directly, and if that also fails the enclosing repetition trial fails and the loop
// ends.
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
__jjstaticstate.ematch(34);
if(!__jjstaticstate.guessing)opcode=13;
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
if(!matched2){
__jjstaticstate.ematch(35);
if(!__jjstaticstate.guessing)opcode=14;
}
rhs=multiplicativeExpression();
// result grows on the left, so each new operator node takes the previous tree as its first
// operand.
if(!__jjstaticstate.guessing)result=new MsgSelOperatorNode(opcode,result,rhs);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
}while(matched1);
if(!__jjstaticstate.guessing)return result;return null;
}

/*---- multiplicative_expression : unary_expression { ( "*" | "/" ) rhs=unary_expression  } ---- */
static MsgSelNode multiplicativeExpression() throws MessageSelectorException,ParseException {
// Same shape one level tighter: opcode 11 or 12 between unary operands for the two tokens, so "1 +
// 2 * 3" groups as 1 + (2 * 3).
int opcode=0;
MsgSelNode f1;
MsgSelNode rhs;
MsgSelNode result;
f1=unaryExpression();
result=f1;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
boolean matched1;
do{
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
matched1=true;
while(true){
try{
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
__jjstaticstate.ematch(36);
if(!__jjstaticstate.guessing)opcode=11;
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
if(!matched2){
__jjstaticstate.ematch(37);
if(!__jjstaticstate.guessing)opcode=12;
}
rhs=unaryExpression();
// The fold is left here too, so "8 / 4 / 2" is (8/4)/2.
if(!__jjstaticstate.guessing)result=new MsgSelOperatorNode(opcode,result,rhs);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
}while(matched1);
if(!__jjstaticstate.guessing)return result;return null;
}

/*---- unary_expression : "+" rhs=unary_expression | "-" rhs=unary_expression | unary_expression_not_plus_minus ---- */
static MsgSelNode unaryExpression() throws MessageSelectorException,ParseException {
// A leading plus is consumed and its operand is returned as it is. A leading minus wraps the
// operand in opcode 10. Both recurse, so "- - x" becomes two nested opcode 10 nodes. Anything else
// goes to unaryExpressionNotPlusMinus.
MsgSelNode rhs=null;
MsgSelNode result;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
// unary plus is a no-op
__jjstaticstate.ematch(34);
rhs=unaryExpression();
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
if(!matched1){
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
__jjstaticstate.ematch(35);
rhs=unaryExpression();
// The negation node is built only on the real pass, around the already parsed operand.
if(!__jjstaticstate.guessing)rhs=new MsgSelOperatorNode(10,rhs);
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
if(!matched2){
rhs=unaryExpressionNotPlusMinus();
}
}
result=rhs;
// On the real pass each branch has set rhs; a null here means a deeper rule returned no node.
if(!__jjstaticstate.guessing){checkNodeNonNull(result);
return result;}return null;
}

/*---- unary_expression_not_plus_minus : t_NOT rhs=unary_expression | primary_expression ---- */
static MsgSelNode unaryExpressionNotPlusMinus() throws MessageSelectorException,ParseException {
// A NOT here wraps a unary expression with opcode 3, so NOT can also appear inside arithmetic
// operands; otherwise the input must be a primary expression.
MsgSelNode rhs=null;
MsgSelNode result;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
__jjstaticstate.ematch(14);
rhs=unaryExpression();
if(!__jjstaticstate.guessing)rhs=new MsgSelOperatorNode(3,rhs);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
if(!matched1){
rhs=primaryExpression();
}
result=rhs;
if(!__jjstaticstate.guessing){checkNodeNonNull(result);
return result;}return null;
}

/*---- primary_expression : "(" pred=select_condition ")" | LOOKAHEAD( 1  ) literal | LOOKAHEAD( name ) name ---- */
static MsgSelNode primaryExpression() throws MessageSelectorException,ParseException {
// Tries, in order, a parenthesised condition, a literal and a field name; if none fits, a
// ParseException is thrown with the next token. The literal choice sets lamax to 1, the name
// choice uses the large lookahead value, and the parenthesis choice uses 0.
MsgSelNode result=null;
Token opt_not=null;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
__jjstaticstate.ematch(25);
// Recursion back to the top of the grammar lets parentheses override precedence: "(a OR b) AND c"
// gives AND(OR(a,b),c).
result=selectCondition();
__jjstaticstate.ematch(26);
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
if(!matched1){
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
// lamax 1 for the literal decision, in contrast to the 0 used elsewhere.
__jjstaticstate.lamax=1;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
result=literal();
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
if(!matched2){
boolean savedGuessing3=__jjstaticstate.guessing;
int savedLa3=0;
Token savedLaToken3=null;
if(savedGuessing3){
savedLa3=__jjstaticstate.la;
savedLaToken3=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=2147483646;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched3=true;
while(true){
try{
if(savedGuessing3||!__jjstaticstate.guessing){
result=name();
}
else{
// The top-level trial for the name choice matches only the single token kind that name consumes.
__jjstaticstate.ematch(22);
}
}
catch(GuessSucc p)
{
if(savedGuessing3)
throw p;
}
catch(GuessFail p)
{
matched3=false;
if(savedGuessing3){
__jjstaticstate.la=savedLa3;
__jjstaticstate.laToken=savedLaToken3;
}
}
if(savedGuessing3||!__jjstaticstate.guessing||!matched3)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing3;
// No alternative fit, so the parse fails here, handing the token fetched by getNextToken to the
// exception.
if(!matched3)throw new ParseException(__jjstaticstate.getNextToken(), __jjstaticstate);}
}
// opt_not is never assigned in this rule, so the result passes through processOptionalNot
// unwrapped.
if(!__jjstaticstate.guessing){checkNodeNonNull(result);
return processOptionalNot(opt_not,result);}return null;
}

/*---- literal : t_INTEGERLITERAL | t_FLOATINGPOINTLITERAL | string_literal | boolean_literal ---- */
static MsgSelNode literal() throws MessageSelectorException,ParseException {
// Tries integer, floating-point, string and boolean literals in that order, each becoming a
// constant node.
Token n;
MsgSelConstNode bl;
MsgSelConstNode result =null;
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
n=__jjstaticstate.ematch(18);
// Integer text goes through Long.parseLong, so a value outside the long range throws
// NumberFormatException instead of producing a node.
if(!__jjstaticstate.guessing)result=new MsgSelConstNode(new MsgSelNodeValue(Long.parseLong(n.image)));
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
if(!matched1){
boolean savedGuessing2=__jjstaticstate.guessing;
int savedLa2=0;
Token savedLaToken2=null;
if(savedGuessing2){
savedLa2=__jjstaticstate.la;
savedLaToken2=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched2=true;
while(true){
try{
n=__jjstaticstate.ematch(19);
// Floating-point text is converted with Double.valueOf and stored as a primitive double.
if(!__jjstaticstate.guessing)result=new MsgSelConstNode(new MsgSelNodeValue(Double.valueOf(n.image).doubleValue()));
}
catch(GuessSucc p)
{
if(savedGuessing2)
throw p;
}
catch(GuessFail p)
{
matched2=false;
if(savedGuessing2){
__jjstaticstate.la=savedLa2;
__jjstaticstate.laToken=savedLaToken2;
}
}
if(savedGuessing2||!__jjstaticstate.guessing||!matched2)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing2;
if(!matched2){
boolean savedGuessing3=__jjstaticstate.guessing;
int savedLa3=0;
Token savedLaToken3=null;
if(savedGuessing3){
savedLa3=__jjstaticstate.la;
savedLaToken3=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched3=true;
while(true){
try{
n=stringLiteral();
// The string constant holds the text without its delimiting characters, since stringLiteral has
// already stripped them.
if(!__jjstaticstate.guessing)result=new MsgSelConstNode(new MsgSelNodeValue(n.image));
}
catch(GuessSucc p)
{
if(savedGuessing3)
throw p;
}
catch(GuessFail p)
{
matched3=false;
if(savedGuessing3){
__jjstaticstate.la=savedLa3;
__jjstaticstate.laToken=savedLaToken3;
}
}
if(savedGuessing3||!__jjstaticstate.guessing||!matched3)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing3;
if(!matched3){
// The last choice is matched without a trial; booleanLiteral fails by itself when neither of its
// two tokens is present.
bl=booleanLiteral();
result=bl;
}
}
}
if(!__jjstaticstate.guessing){checkNodeNonNull(result);
return result;}return null;
}

/*---- string_literal : t_STRINGLITERAL ---- */
static Token stringLiteral() throws ParseException {
// Returns the token itself with the first and last characters removed from its image, so "'abc'"
// becomes abc. The Token object is modified in place, and callers read image afterwards for IN
// lists, LIKE patterns and string constants.
Token n;
n=__jjstaticstate.ematch(21);
// Only the real pass trims; during guessing, null is returned and the token is left untouched.
if(!__jjstaticstate.guessing){n.image = n.image.substring(1,n.image.length() - 1);
     return n;}return null;
}

/*---- boolean_literal : "TRUE" | "FALSE" ---- */
static MsgSelConstNode booleanLiteral() throws ParseException {
// The first keyword (kind 17) is tried as a trial and yields MsgSelConstNode.trueNode; otherwise
// the second (kind 10) is matched directly and yields falseNode.
boolean savedGuessing1=__jjstaticstate.guessing;
int savedLa1=0;
Token savedLaToken1=null;
if(savedGuessing1){
savedLa1=__jjstaticstate.la;
savedLaToken1=__jjstaticstate.laToken;
}
else{
__jjstaticstate.guessing=true;
__jjstaticstate.lamax=0;
__jjstaticstate.la=0;
__jjstaticstate.laToken=__jjstaticstate.token;
}
boolean matched1=true;
while(true){
try{
__jjstaticstate.ematch(17);
if(!__jjstaticstate.guessing)return(MsgSelConstNode.trueNode());
}
catch(GuessSucc p)
{
if(savedGuessing1)
throw p;
}
catch(GuessFail p)
{
matched1=false;
if(savedGuessing1){
__jjstaticstate.la=savedLa1;
__jjstaticstate.laToken=savedLaToken1;
}
}
if(savedGuessing1||!__jjstaticstate.guessing||!matched1)break;
__jjstaticstate.guessing=false;
}
__jjstaticstate.guessing=savedGuessing1;
if(!matched1){
__jjstaticstate.ematch(10);
if(!__jjstaticstate.guessing)return(MsgSelConstNode.falseNode());
}
// Reached only while guessing; on the real pass one of the returns above has already run or the
// match has failed.
return null;
}


} // End class MsgSelParser
