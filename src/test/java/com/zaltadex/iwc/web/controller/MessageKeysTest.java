package com.zaltadex.iwc.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ResourceBundleMessageSource;

class MessageKeysTest {

    /** getMessage("key" or getMessage(cond ? "key" : "key" with no default text after the key. */
    private static final Pattern LITERAL_KEY = Pattern.compile(
            "getMessage\\(\\s*(?:[\\w.]+\\s*\\?\\s*\"([\\w.]+)\"\\s*:\\s*)?\"([\\w.]+)\"\\s*(?!,\\s*\")[,)]");

    /**
     * Every literal key the code reads through the message source (the problems tab, the VM charts page, the main
     * page's warnings, the collector's log lines, ...) has a text in its bundles, so no page or log shows the key.
     */
    @Test
    void literalMessageKeysHaveTexts() throws IOException {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        // A key counts as present if either bundle has it.
        messages.setBasenames("iwcMessages", "idcWizard");
        messages.setDefaultEncoding("UTF-8");
        // Without the system locale fallback, English resolves to the base files on any machine.
        messages.setFallbackToSystemLocale(false);
        TreeSet<String> missing = new TreeSet<>();
        List<Path> sources;
        // The path is relative, so the test must run from the module root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(f -> f.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            Matcher m = LITERAL_KEY.matcher(Files.readString(source));
            while (m.find()) {
                for (String key : new String[] {m.group(1), m.group(2)}) {
                    try {
                        if (key != null) {
                            messages.getMessage(key, null, Locale.ENGLISH);
                        }
                    } catch (NoSuchMessageException e) {
                        missing.add(key + " (" + source.getFileName() + ")");
                    }
                }
            }
        }
        // Comparing with "[]" makes a failure print the sorted missing keys and their files.
        assertEquals("[]", missing.toString());
    }
}
