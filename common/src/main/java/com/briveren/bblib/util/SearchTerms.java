package com.briveren.bblib.util;

import com.briveren.bblib.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed search query: plain words match the text, {@code #tag} terms ask the entry's tags
 * ({@code #path} means {@code #minecraft:path}), {@code @mod} terms match the id's namespace or the
 * mod's display name. Every term must match.
 */
public final class SearchTerms {
    public static final SearchTerms EMPTY = new SearchTerms(List.of());

    /** One term of a kind ('#', '@' or ' '); {@code mods} holds the mod ids whose name matches. */
    private record Term(char kind, String text, @Nullable Identifier tag, Set<String> mods) {
    }

    private final List<Term> terms;

    private SearchTerms(List<Term> terms) {
        this.terms = terms;
    }

    public static SearchTerms parse(String query) {
        List<Term> terms = new ArrayList<>();
        Map<String, String> modNames = null;
        for (String word : query.toLowerCase(Locale.ROOT).strip().split("\\s+")) {
            // A lone '#' or '@' is a term still being typed, so it filters nothing yet.
            if (word.isEmpty() || word.equals("#") || word.equals("@")) continue;
            String rest = word.substring(1);
            if (word.charAt(0) == '#') {
                // An id that cannot be a tag (bad characters) keeps a null tag and matches nothing.
                terms.add(new Term('#', rest, Identifier.tryParse(rest), Set.of()));
            } else if (word.charAt(0) == '@') {
                // Mod names are looked up once per query, not once per entry.
                if (modNames == null) modNames = Services.PLATFORM.modNames();
                Set<String> mods = modNames.entrySet().stream()
                        .filter(e -> e.getValue().toLowerCase(Locale.ROOT).contains(rest))
                        .map(Map.Entry::getKey).collect(Collectors.toSet());
                terms.add(new Term('@', rest, null, mods));
            } else {
                terms.add(new Term(' ', word, null, Set.of()));
            }
        }
        return terms.isEmpty() ? EMPTY : new SearchTerms(List.copyOf(terms));
    }

    public boolean isEmpty() {
        return terms.isEmpty();
    }

    public boolean match(Identifier id, String text, Predicate<Identifier> tags) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (Term term : terms) {
            boolean hit = switch (term.kind()) {
                case '#' -> term.tag() != null && tags.test(term.tag());
                case '@' -> id.getNamespace().contains(term.text()) || term.mods().contains(id.getNamespace());
                default -> lower.contains(term.text());
            };
            if (!hit) return false;
        }
        return true;
    }
}
