package kd.bos.mservice.monitor.lang;

import java.util.function.Supplier;

/**
 * Defers the text lookup to get(), so the text follows the language in force when it is shown.
 */
public class LangSupplier implements Supplier<String> {

    private final LangRes langRes;

    private final String key;

    private final String defaultText;

    public LangSupplier(LangRes langRes, String key, String defaultText) {
        this.langRes = langRes;
        this.key = key;
        this.defaultText = defaultText;
    }

    @Override
    public String get() {
        return langRes.getString(key, defaultText);
    }
}
