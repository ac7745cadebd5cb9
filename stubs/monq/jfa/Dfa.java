// Stand-in for the monq library: the compiled regexes and actions that a DfaRun runs.
package monq.jfa;

import java.util.regex.Pattern;

public class Dfa {
    final Pattern[] patterns;
    final AbstractFaAction[] actions;

    Dfa(Pattern[] patterns, AbstractFaAction[] actions) {
        this.patterns = patterns;
        this.actions = actions;
    }
}
