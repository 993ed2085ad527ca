package com.briveren.bblib.text;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds styled text from a plain string, turning recognised URLs into clickable
 * {@link ClickEvent.OpenUrl} components.
 *
 * <p>Conservative by design: only absolute {@code http://}/{@code https://} links and
 * {@code www.} addresses are matched (the latter given an {@code https://} scheme), so bare
 * words like {@code example.com} in ordinary prose are left untouched.
 */
public final class LinkText {
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>]+");

    private LinkText() {
    }

    public static Component withLinks(String s) {
        MutableComponent out = Component.empty();
        Matcher m = URL.matcher(s);
        int last = 0;
        while (m.find()) {
            int end = m.end();
            // Trim sentence punctuation that is almost certainly not part of the URL.
            while (end > m.start() && ".,;:!?)]}".indexOf(s.charAt(end - 1)) >= 0) end--;
            String raw = s.substring(m.start(), end);
            String href = raw.regionMatches(true, 0, "www.", 0, 4) ? "https://" + raw : raw;
            // Text between the previous link and this one is appended unstyled.
            out.append(s.substring(last, m.start()));
            MutableComponent link = Component.literal(raw);
            try {
                ClickEvent.OpenUrl click = new ClickEvent.OpenUrl(URI.create(href));
                link.withStyle(style -> style.withClickEvent(click));
            } catch (IllegalArgumentException malformed) {
                // Malformed URI: the text is kept, it just isn't clickable.
            }
            out.append(link);
            // Resumes at the trimmed end, so any stripped punctuation is emitted as plain text
            // after the link.
            last = end;
        }
        return out.append(s.substring(last));
    }
}
