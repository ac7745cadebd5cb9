// Stand-in for the monq library: an action that DfaRun runs on each match.
package monq.jfa;

public abstract class AbstractFaAction {
    public abstract void invoke(StringBuffer yytext, int start, DfaRun runner);
}
