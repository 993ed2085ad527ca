package com.briveren.bblib.ui.core;

import com.briveren.bblib.BBLib;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Field validation as a predicate.
 *
 * <p>{@link #validate(Object)} inspects a value and either returns {@code null} (valid) or the
 * {@link Component} explaining why it is not.
 *
 * <p>Validators compose with {@link #and}, and the {@code of(..)} factories convert an existing
 * predicate.
 */
@FunctionalInterface
public interface Validator<T> {
    /** @return {@code null} when {@code value} is valid, otherwise the explanation. */
    @Nullable Component validate(T value);

    default boolean test(T value) {
        // Goes through check, so a throwing rule counts as invalid instead of propagating.
        return check(this, value) == null;
    }

    /** Both must pass; the first failure wins. */
    default Validator<T> and(Validator<? super T> other) {
        return value -> {
            Component err = validate(value);
            // other runs only when this validator passes, so its side effects are skipped on the
            // first failure.
            return err != null ? err : other.validate(value);
        };
    }

    /** Lift a predicate with the empty "invalid" message. */
    static <T> Validator<T> of(Predicate<? super T> predicate) {
        // The empty component marks invalid without a message; hasMessage reports false for it.
        return value -> predicate.test(value) ? null : Component.empty();
    }

    /** Lift a predicate with a static message returned whenever it fails. */
    static <T> Validator<T> of(Predicate<? super T> predicate, Component message) {
        return value -> predicate.test(value) ? null : message;
    }

    /** Lift a predicate with a lazily-built message; a {@code null} message becomes empty. */
    static <T> Validator<T> of(Predicate<? super T> predicate, Supplier<Component> message) {
        return value -> {
            if (predicate.test(value)) return null;
            Component resolved = message.get();
            // The supplier runs only on failure, so costly messages are built lazily.
            return resolved == null ? Component.empty() : resolved;
        };
    }

    /**
     * Run {@code validator} against {@code value}. A throwing rule is logged at debug and coerced
     * to the empty "invalid" marker (gate on {@link #hasMessage}). {@code null} validator ⇒ valid.
     */
    @Nullable static <T> Component check(@Nullable Validator<? super T> validator, T value) {
        if (validator == null) return null;
        try {
            return validator.validate(value);
        } catch (RuntimeException e) {
            BBLib.LOGGER.debug("Validator threw for value {}", value, e);
            return Component.empty();
        }
    }

    /**
     * Whether a validation result carries an actionable message. The "invalid" marker is a
     * present-but-empty component ({@link Component#empty()}); {@code null} means valid.
     */
    static boolean hasMessage(@Nullable Component error) {
        // getString flattens siblings too, so an empty root with non-empty child text counts as a
        // message.
        return error != null && !error.getString().isEmpty();
    }

    /**
     * Compose extra display lines with a validation {@code error} line (rendered first, red
     * unless the message already sets a colour). Returns {@code extras} (or an empty list when
     * {@code null}) when there is no message; otherwise a fresh list.
     */
    static List<Component> withError(@Nullable List<Component> extras, @Nullable Component error) {
        List<Component> base = extras == null ? List.of() : extras;
        // Returns the caller's list itself, not a copy.
        if (!hasMessage(error)) return base;
        // A fresh list, so the caller's extras list is never modified.
        List<Component> out = new ArrayList<>(base.size() + 1);
        // copy() leaves the caller's component unstyled; a colour it already sets is kept.
        out.add(error.copy().withStyle(s -> s.getColor() == null ? s.withColor(ChatFormatting.RED) : s));
        out.addAll(base);
        return out;
    }
}
