/*
 * Builds a payment reminder message by filling placeholders in a template. The template comes from
 * AppPrefs, and DEFAULT_TEMPLATE is used when the stored one is null or blank. build takes the
 * client's name, plan, due date and value, plus the PIX settings from AppPrefs, and turns each
 * into text through a helper that supplies a Portuguese fallback when data is missing. The due
 * phrase depends on how many days lie between today and the due date.
 */
package com.solvibex.gestorlocal.util;

import android.content.Context;

import com.solvibex.gestorlocal.model.Client;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public final class MessageTemplate {
    public static final String DEFAULT_TEMPLATE =
            "Olá, *{PRIMEIRO_NOME}*. Tudo bem?\n\n" +
            "Este é um lembrete de que {FRASE_VENCIMENTO}\n\n" +
            "DETALHES DO PAGAMENTO\n" +
            "━━━━━━━━━━━━━━━━\n" +
            "Plano: {PLANO}\n" +
            "Vencimento: {VENCIMENTO}\n" +
            "Valor: {VALOR}\n\n" +
            "FORMA DE PAGAMENTO\n" +
            "━━━━━━━━━━━━━━━━\n" +
            "PIX ({TIPO_PIX}): *{CHAVE_PIX}*\n" +
            "Favorecido: {FAVORECIDO}\n\n" +
            "IMPORTANTE\n" +
            "━━━━━━━━━━━━━━━━\n" +
            "• Existe expiração automática do serviço programada para ocorrer *Ao Longo do Dia*\n\n" +
            "Caso o pagamento já tenha sido realizado, por favor desconsidere esta mensagem ou envie o comprovante para confirmação.";

    private MessageTemplate() {
    }

    public static String build(Context context, Client client) {
        String template = AppPrefs.whatsappTemplate(context);
        if (template == null || template.trim().isEmpty()) {
            template = DEFAULT_TEMPLATE;
        }

        // String.replace is literal, not regex, and replaces every occurrence, so a placeholder
        // may appear any number of times; any other brace text is left untouched.
        String message = template
                .replace("{PRIMEIRO_NOME}", firstName(client.name))
                .replace("{PLANO}", valueOrDefault(client.plan, "Não informado"))
                .replace("{VENCIMENTO}", formattedDueDate(client.dueDate))
                .replace("{VALOR}", formattedValue(client.value))
                .replace("{TIPO_PIX}", valueOrDefault(AppPrefs.pixType(context), "PIX"))
                .replace("{CHAVE_PIX}", valueOrDefault(AppPrefs.pixKey(context), "Não informada"))
                .replace("{FAVORECIDO}", valueOrDefault(AppPrefs.pixPayee(context), "Não informado"))
                .replace("{FRASE_VENCIMENTO}", duePhrase(client.dueDate));

        // Trimming removes leading or trailing blank lines a user may have left in a custom
        // template.
        return message.trim();
    }

    private static String firstName(String fullName) {
        String clean = fullName == null ? "" : fullName.trim();
        if (clean.isEmpty()) return "CLIENTE";
        // The name was trimmed and is non-empty, so the first token is never empty: "  maria  da
        // silva" gives "maria", returned as "MARIA".
        String first = clean.split("\\s+")[0];
        return first.toUpperCase(new Locale("pt", "BR"));
    }

    /**
     * The pt-BR currency format puts non-breaking spaces after the symbol; they are swapped for
     * plain spaces so 49.9 becomes "R$ 49,90" with an ordinary space.
     */
    private static String formattedValue(double value) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
                .format(value)
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ');
    }

    /**
     * parse only checks validity here; the original string is what gets formatted.
     */
    private static String formattedDueDate(String dueDate) {
        LocalDate date = DateUtil.parse(dueDate);
        return date == null ? "Não informado" : DateUtil.formatBr(dueDate);
    }

    private static String duePhrase(String dueDate) {
        LocalDate due = DateUtil.parse(dueDate);
        if (due == null) return "a data de vencimento precisa ser confirmada.";
        // Positive means the due date is in the future: today the 10th and due the 13th gives 3,
        // which produces "vence em *3 DIAS*"; a negative count gives the past-tense phrase with
        // the date.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), due);
        if (days < 0) {
            return "a sua mensalidade venceu em *" + DateUtil.formatBr(dueDate) + "*.";
        }
        if (days == 0) {
            return "a sua mensalidade vence *HOJE*.";
        }
        if (days == 1) {
            return "a sua mensalidade vence *AMANHÃ*.";
        }
        return "a sua mensalidade vence em *" + days + " DIAS*.";
    }

    /**
     * Whitespace-only counts as missing, and a present value is returned trimmed.
     */
    private static String valueOrDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
