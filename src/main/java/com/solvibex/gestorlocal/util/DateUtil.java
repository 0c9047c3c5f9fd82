/*
 * Handles dates stored as ISO yyyy-MM-dd strings. parse turns blank or malformed text into null,
 * and the other methods build on it. They format dates for Brazilian display, classify a due date
 * against today's local date, or move a due date forward. The extension methods never count from a
 * past date.
 */
package com.solvibex.gestorlocal.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public final class DateUtil {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter BR = DateTimeFormatter.ofPattern("dd/MM/yyyy", new Locale("pt", "BR"));

    private DateUtil() {
    }

    public static String todayIso() {
        return LocalDate.now().format(ISO);
    }

    public static String monthIso() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }

    /**
     * Input is trimmed before parsing, so padded ISO text parses, while a dd/MM/yyyy string
     * returns null.
     */
    public static LocalDate parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim(), ISO);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    public static String formatBr(String isoDate) {
        LocalDate date = parse(isoDate);
        // Unparseable input is shown as it was given, with null shown as an empty string.
        return date == null ? safe(isoDate) : date.format(BR);
    }

    public static String status(String isoDueDate) {
        LocalDate due = parse(isoDueDate);
        if (due == null) {
            return "SEM DATA";
        }
        LocalDate today = LocalDate.now();
        if (due.isBefore(today)) {
            return "VENCIDO";
        }
        if (due.equals(today)) {
            return "VENCE HOJE";
        }
        return "ATIVO";
    }

    /**
     * Mirrors status as numbers: -1 overdue, 0 no date, 1 due today and 2 future, so callers can
     * branch or sort on them.
     */
    public static int statusCode(String isoDueDate) {
        LocalDate due = parse(isoDueDate);
        if (due == null) {
            return 0;
        }
        LocalDate today = LocalDate.now();
        if (due.isBefore(today)) {
            return -1;
        }
        if (due.equals(today)) {
            return 1;
        }
        return 2;
    }

    /**
     * Counts from the later of the stored date and today, so an overdue entry extended by one
     * month ends one month from today. plusMonths clamps to the end of the month: the 31st plus
     * one month in a 30-day month gives the 30th.
     */
    public static String addMonths(String currentIso, int months) {
        LocalDate today = LocalDate.now();
        LocalDate base = parse(currentIso);
        if (base == null || base.isBefore(today)) {
            base = today;
        }
        return base.plusMonths(months).format(ISO);
    }

    public static String addDays(String currentIso, int days) {
        // Unlike addMonths, this rejects zero or negative counts.
        if (days <= 0) {
            throw new IllegalArgumentException("Quantidade de dias inválida");
        }
        LocalDate today = LocalDate.now();
        LocalDate base = parse(currentIso);
        if (base == null || base.isBefore(today)) {
            base = today;
        }
        return base.plusDays(days).format(ISO);
    }

    /**
     * Returns the trimmed, normalised ISO form of a valid date.
     */
    public static String requireIsoDate(String value) {
        LocalDate date = parse(value);
        if (date == null) {
            throw new IllegalArgumentException("Data de vencimento inválida");
        }
        return date.format(ISO);
    }

    public static String safe(String value) {
        return value == null ? "" : value;
    }
}
