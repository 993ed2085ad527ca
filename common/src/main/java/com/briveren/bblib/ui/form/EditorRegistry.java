package com.briveren.bblib.ui.form;

import com.briveren.bblib.ui.core.Widget;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/// Maps values to the widgets that edit them, so generators and inspectors compose editors by type instead of growing switches.
///
/// An exact-class entry wins over an assignable-superclass entry, which wins over interfaces implemented at any level.
/// Interfaces are searched breadth-first, starting with the interfaces declared on the nearest class. Predicate rules
/// registered with [#when(Predicate, Function)] run before every type lookup.
///
/// Configure a registry fully before sharing it between threads.
public final class EditorRegistry<T> {
    /**
     * Keyed by exact class; registering the same class again replaces the earlier factory.
     */
    private final Map<Class<?>, Function<Object, ? extends Widget>> byClass = new LinkedHashMap<>();
    /**
     * The first rule whose predicate is true wins, ahead of any class entry.
     */
    private final List<Rule<T>> rules = new ArrayList<>();
    private @Nullable Function<T, ? extends Widget> fallback;

    /// Register an editor factory for a class. Subclasses inherit it unless a nearer class shadows it.
    @SuppressWarnings("unchecked")
    public <S extends T> EditorRegistry<T> register(Class<S> type, Function<S, ? extends Widget> factory) {
        // Safe: lookups only reach this factory for instances of the registered type.
        byClass.put(type, value -> factory.apply((S) value));
        return this;
    }

    /// Register a predicate rule, consulted before every type lookup in registration order.
    public EditorRegistry<T> when(Predicate<T> test, Function<T, ? extends Widget> factory) {
        rules.add(new Rule<>(test, factory));
        return this;
    }

    /// The editor for values nothing else claims.
    public EditorRegistry<T> fallback(@Nullable Function<T, ? extends Widget> factory) {
        this.fallback = factory;
        return this;
    }

    /// Whether [#create(Object)] would produce an editor for `value`.
    public boolean supports(@Nullable T value) {
        // Runs the same rule predicates as create, so they are evaluated on every call.
        return value != null && (matchingRule(value) != null || factoryFor(value.getClass()) != null || fallback != null);
    }

    /// The editor for `value`, or null for a missing value and when nothing claims it and no fallback is set.
    public @Nullable Widget create(@Nullable T value) {
        if (value == null) {
            return null;
        }
        @Nullable Rule<T> rule = matchingRule(value);
        if (rule != null) {
            return rule.factory.apply(value);
        }
        @Nullable Function<Object, ? extends Widget> factory = factoryFor(value.getClass());
        if (factory != null) {
            return factory.apply(value);
        }
        // Reached only when no rule and no class or interface entry matched.
        return fallback == null ? null : fallback.apply(value);
    }

    private @Nullable Rule<T> matchingRule(T value) {
        for (Rule<T> rule : rules) {
            if (rule.test.test(value)) {
                return rule;
            }
        }
        return null;
    }

    /// Walk the class hierarchy nearest-first, then search the interfaces of every class breadth-first;
    /// a seen set keeps shared interfaces from being probed twice.
    private @Nullable Function<Object, ? extends Widget> factoryFor(Class<?> type) {
        // The whole superclass chain is checked before any interface, so an entry for a distant
        // superclass beats one for an interface of the exact class.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            var factory = byClass.get(c);
            if (factory != null) {
                return factory;
            }
        }
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        // Interfaces declared on every class level are queued, nearest class first, before any
        // superinterface. A far superclass's direct interface is therefore probed before a near
        // interface's parent.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            Class<?> next = queue.poll();
            // One interface can be reached by several paths; it is probed only on first arrival.
            if (!seen.add(next)) {
                continue;
            }
            var factory = byClass.get(next);
            if (factory != null) {
                return factory;
            }
            for (Class<?> i : next.getInterfaces()) {
                queue.add(i);
            }
        }
        return null;
    }

    private record Rule<T>(Predicate<T> test, Function<T, ? extends Widget> factory) {
    }
}
