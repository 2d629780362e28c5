/*
 * Stand-in of the platform: the start's "export" command, the list view's export button of
 * templates, scenes or schemes (HRWarnPreSQLHelper). The selected ids are given as a comma list;
 * "withobjtpl" exports a scene's template with it. Prints the URL of each file the view opened and
 * the file's content, or the error the export gives.
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDException;
import kd.bos.form.FormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig.HRWarnPreSQLHelper;

final class ExportCommand {
    static final String USAGE = "usage: export objtpl|scene|scheme ID[,ID...] [withobjtpl]";

    private ExportCommand() {
    }

    static void run(String[] args, PrintStream out) throws IOException {
        if (args.length < 3) {
            throw new IllegalArgumentException(USAGE);
        }
        List<Long> ids = new ArrayList<>();
        for (String id : args[2].split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        FormView view = new FormView(null);
        AbstractListPlugin list = new AbstractListPlugin() {
        };
        list.setView(view);
        HRWarnPreSQLHelper helper = new HRWarnPreSQLHelper();
        try {
            switch (args[1]) {
                case "objtpl":
                    helper.generateHRWarnObjPreSQLFile(list, ids);
                    break;
                case "scene":
                    helper.generateHRWarnScenePreSQLFile(list, ids, args.length > 3 && "withobjtpl".equals(args[3]));
                    break;
                case "scheme":
                    helper.generateHRWarnSchemePreSQLFile(list, ids);
                    break;
                default:
                    throw new IllegalArgumentException(USAGE);
            }
        } catch (KDException e) {
            out.println("error: " + e.getMessage());
            return;
        }
        for (String url : view.getOpenedUrls()) {
            out.println("file " + url + " (" + TempFileCache.resolve(url) + "):");
            out.println(new String(Files.readAllBytes(TempFileCache.resolve(url)), StandardCharsets.UTF_8));
        }
    }
}
