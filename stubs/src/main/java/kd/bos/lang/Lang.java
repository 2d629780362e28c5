/* Stand-in of the platform: the languages a request may have. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return zh_CN;
    }
}
