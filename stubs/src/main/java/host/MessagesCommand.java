/*
 * Stand-in of the platform: the start's "messages" command, an outside caller of the stored-message
 * query (MsgPersistDataService.queryWarnMsgData). Arguments are name=value pairs:
 *   scheme=ID scene=ID objtpl=ID receiver=ID channel=NAME date=yyyy-MM-dd start=N limit=N
 * (start defaults to 0, limit to 10). Prints each message with its rows in the order of its column
 * heads, or the error the query gives (its argument check, or a stored row it cannot read).
 */
package host;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.warn.MsgDataBo;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.service.MsgPersistDataService;

final class MessagesCommand {
    static final String USAGE = "usage: messages [scheme=ID] [scene=ID] [objtpl=ID] [receiver=ID] [channel=NAME] [date=yyyy-MM-dd] [start=N] [limit=N]";

    private MessagesCommand() {
    }

    static void run(String[] args, PrintStream out) {
        Map<String, String> a = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException(USAGE);
            }
            a.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        int start = Integer.parseInt(a.getOrDefault("start", "0"));
        int limit = Integer.parseInt(a.getOrDefault("limit", "10"));
        List<MsgDataBo> messages;
        try {
            messages = new MsgPersistDataService().queryWarnMsgData(id(a, "scheme"), id(a, "scene"), id(a, "objtpl"),
                    id(a, "receiver"), a.get("channel"), date(a.get("date")), start, limit);
        } catch (KDBizException e) {
            out.println("error: " + e.getMessage());
            return;
        }
        int rows = messages.stream().mapToInt(m -> m.getRowData().size()).sum();
        out.println(messages.size() + " messages, " + rows + " rows (start " + start + ", limit " + limit + ")");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (MsgDataBo m : messages) {
            out.println("message " + m.getMsgId() + " of scheme " + m.getWarnSchemeId() + " by " + m.getChannel() + " to "
                    + m.getReceiverName() + " (" + m.getReceiverId() + ") at " + time.format(m.getCreateTime()) + ": " + m.getMsgTitle());
            for (Map<String, Object> row : m.getRowData()) {
                StringJoiner line = new StringJoiner(", ", "  {", "}");
                for (MsgDataHeadFieldBo head : m.getHeadFieldBos()) {
                    Object v = row.get(head.getFieldNumber());
                    line.add(head.getFieldNumber() + "=" + (v instanceof Date ? time.format((Date) v) : v));
                }
                out.println(line);
            }
        }
    }

    private static Long id(Map<String, String> a, String name) {
        String v = a.get(name);
        return v == null ? null : Long.valueOf(v);
    }

    private static Date date(String v) {
        if (v == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date must be yyyy-MM-dd: " + v);
        }
    }
}
