/*
 * Looks up the value for a NamedKey in a map whose keys are NamedKey objects, in one of three
 * modes. Exact lookup defers to the map's own get, case-insensitive lookup compares key strings
 * one by one, and partial lookup collects every key whose name starts with the given name.
 */
package belnodor.cli;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OptionResolver {
    public static Object resolve(Map map, NamedKey singleOptionKey, boolean caseSensitive, boolean allowPartialOptions) {
        if (allowPartialOptions) {
            // Prefix matching: a single match wins, several matches are ambiguous.
            String name = singleOptionKey.getKey();
            Map matches = new HashMap();
            for (NamedKey key : (Set<NamedKey>) map.keySet()) {
                String option = key.getKey();
                // "ver" against keys "verbose" and "version" gives two matches and the ambiguity
                // exception; matches are keyed by name string, so two keys with the same name
                // count once, the later one's value winning.
                if (caseSensitive && option.startsWith(name) || (!caseSensitive && option.toLowerCase().startsWith(name.toLowerCase()))) {
                    matches.put(option, map.get(key));
                }
            }
            if (matches.size() > 1) {
                throw new OptionException("Ambiguous option: " + singleOptionKey + " matches " + matches.keySet());
            } else if (matches.size() == 1) {
                return matches.values().iterator().next();
            } else {
                return null;
            }
        } else if (caseSensitive) {
            // The result depends on how the NamedKey implementation defines equals and hashCode.
            return map.get(singleOptionKey);
        } else {
            // A linear scan: if several keys differ only by case, the first in the key set's
            // iteration order wins.
            for (NamedKey curkey : (Set<NamedKey>) map.keySet()) {
                if (curkey.getKey().equalsIgnoreCase(singleOptionKey.getKey())) {
                    return map.get(curkey);
                }
            }
            return null;
        }
    }
}
