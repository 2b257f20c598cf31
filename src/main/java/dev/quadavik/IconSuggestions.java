/*
 * Picks the icon name that best matches an app's label and package name, returning null when no
 * icon scores above zero. The constructor precomputes each icon's compact lowercase form and its
 * word set once, so one instance can answer many queries. Both the constructor and suggest throw
 * CancellationException if the thread is interrupted.
 */
package dev.quadavik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

final class IconSuggestions {
    private static final Set<String> GENERIC = Set.of(
        "app", "apps", "icon", "icons", "android", "com", "org", "net", "the", "for",
        "pro", "free", "lite", "manager", "auto", "enable", "english", "log");
    private record Candidate(String name, String compact, Set<String> words) {}

    private final List<Candidate> candidates = new ArrayList<>();

    IconSuggestions(List<String> icons) {
        for (String icon : icons) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            candidates.add(new Candidate(icon, normalized(icon), words(icon)));
        }
    }

    private static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Splits camelCase before lowercasing, so "GoogleMaps" yields {"google", "maps"}; parts
     * shorter than three letters or listed in GENERIC are dropped.
     */
    private static Set<String> words(String value) {
        Set<String> result = new HashSet<>();
        for (String part : value.replaceAll("([a-z])([A-Z])", "$1 $2")
            .toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (part.length() >= 3 && !GENERIC.contains(part)) result.add(part);
        }
        return result;
    }

    static String suggest(String label, String packageName, List<String> icons) {
        return new IconSuggestions(icons).suggest(label, packageName);
    }

    String suggest(String label, String packageName) {
        // When there is no dot, lastIndexOf returns -1 and the whole package name is used.
        String packageLeaf = packageName.substring(packageName.lastIndexOf('.') + 1);
        String compactLabel = normalized(label);
        Set<String> labelWords = words(label);
        Set<String> packageWords = words(packageLeaf);
        String bestName = null;
        int bestScore = 0;
        for (Candidate candidate : candidates) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            String name = candidate.name();
            String compact = candidate.compact();
            Set<String> words = candidate.words();
            int score;
            // An exact compact match with the label wins outright; otherwise a package word equal
            // to the icon's whole compact name scores 900.
            if (compactLabel.length() >= 3 && compactLabel.equals(compact)) {
                score = 1_000;
            } else if (compact.length() >= 4 && packageWords.contains(compact)) {
                score = 900;
            } else {
                int labelScore = 0;
                for (String word : words) if (labelWords.contains(word))
                    labelScore += 100 + Math.min(20, word.length());
                int packageScore = 0;
                for (String word : words) if (packageWords.contains(word))
                    packageScore += 50 + Math.min(20, word.length());
                int substringScore = 0;
                for (String word : words) {
                    // The word needs five or more letters and must cover about half the leaf, so
                    // "camera" (6 letters) only counts in leaves up to 14 characters.
                    if (word.length() >= 5 && word.length() * 2 + 2 >= packageLeaf.length() &&
                        packageLeaf.contains(word)) substringScore += 20 + Math.min(20, word.length());
                }
                // Label matches take precedence over package matches, which take precedence over
                // substring hits; lower tiers only apply when higher ones score zero.
                score = labelScore;
                if (score == 0) score = packageScore;
                if (score == 0) score = substringScore;
                // Icons with more words are penalised slightly, but the score never drops below 1:
                // with label word "maps" and icon words {google, maps}, 104 becomes 102.
                if (score > 0) score = Math.max(1, score - words.size());
            }
            // Ties go to the shorter name, then the alphabetically first one; bestName is non-null
            // here because a positive tie implies an earlier winner.
            if (score > bestScore || (score > 0 && score == bestScore && (name.length() < bestName.length() ||
                (name.length() == bestName.length() && name.compareTo(bestName) < 0)))) {
                bestName = name;
                bestScore = score;
            }
        }
        return bestName;
    }
}
