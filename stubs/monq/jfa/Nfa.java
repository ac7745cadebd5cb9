// Stand-in for the monq library: collects regexes (java.util.regex syntax) and their actions.
package monq.jfa;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Nfa {
    public static final Object NOTHING = new Object();

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<AbstractFaAction> actions = new ArrayList<>();

    // NOTHING: the automaton starts out matching nothing
    public Nfa(Object nothing) {
    }

    public Nfa or(String regex, AbstractFaAction action) {
        patterns.add(Pattern.compile(regex));
        actions.add(action);
        return this;
    }

    // UNMATCHED_COPY: text that no regex matches is copied through
    public Dfa compile(Object unmatched) {
        // The argument is ignored here, so unmatched text is always copied. Monq also honours
        // modes that drop such text.
        return new Dfa(patterns.toArray(new Pattern[0]), actions.toArray(new AbstractFaAction[0]));
    }
}
