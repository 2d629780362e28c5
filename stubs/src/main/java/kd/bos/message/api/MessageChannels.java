/* Stand-in of the platform: the channels a message can go out on, by number (the channel code) and name. */
package kd.bos.message.api;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum MessageChannels {
    MC("msgcenter", "消息中心"),
    SMS("sms", "短信"),
    EMAIL("email", "邮件");

    private final String number;
    private final String name;

    MessageChannels(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The channel of a code, compared ignoring case. */
    public static MessageChannels getChannelValueOf(String number) {
        for (MessageChannels c : values()) {
            if (c.number.equalsIgnoreCase(number == null ? "" : number.trim())) {
                return c;
            }
        }
        throw new IllegalArgumentException("unknown message channel " + number + "; known: "
                + Arrays.stream(values()).map(MessageChannels::getNumber).collect(Collectors.joining(", ")));
    }
}
