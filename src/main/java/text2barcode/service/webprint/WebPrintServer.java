/*
 * Singleton HTTP server that maps GET and POST paths to named methods of a controller class, and
 * prints raw socket input on every template marked for LAN sharing. Status, log and error messages
 * are sent through the event manager obtained under "MyHandler" rather than thrown.
 * startIfNecessary starts or stops the server from the auto-run preference, and start binds to the
 * port stored in app preferences.
 */
package text2barcode.service.webprint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import juno.concurrent.EventManager;

import text2barcode.lib.Lang;
import text2barcode.model.T2bTemplate;
import text2barcode.service.webprint.httpserver.HttpServer;
import text2barcode.service.webprint.httpserver.ServerResponse;
import text2barcode.storage.AppPref;
import text2barcode.utils.Log;
import text2barcode.utils.printer.PrintRequest;

public final class WebPrintServer extends HttpServer {
    private static WebPrintServer instance;
    private final EventManager sender;

    private WebPrintServer() {
        this.sender = EventManager.get("MyHandler");
        // The root path answers 200 with the incoming request serialized as JSON.
        route("GET", "/", request -> new ServerResponse(200).json(request));

        // Each handler is given by controller class plus method name as a string.
        route("GET", "/available", ZebraBrowserPrintController.class, "available");
        route("GET", "/config", ZebraBrowserPrintController.class, "config");
        route("POST", "/convert", ZebraBrowserPrintController.class, "convert");
        route("GET", "/default", ZebraBrowserPrintController.class, "defaultPrinter");
        route("POST", "/read", ZebraBrowserPrintController.class, "read");
        route("POST", "/write", ZebraBrowserPrintController.class, "write");

    }

    /**
     * Binding failures are caught and sent as a NotifyError event naming the port, so callers
     * never see the exception.
     */
    public synchronized void start() {
        int port = AppPref.get().webPrintPort;
        try {
            start(port);
            sender.send("Notify", "Port " + port + " is activated for printing");
        } catch (Exception e) {
            e.printStackTrace();
            sender.send("NotifyError", "ERROR: Could not open socket on port " + port);
        }
    }

    @Override
    public void rawRequest(Socket client, InputStream in) throws Exception {
        int port = client.getLocalPort();
        Log.d("WebPrintService.rawRequest port:%s", port);
        // An exception from any template ends the loop, so later LAN share templates are skipped,
        // and the message goes out as NotifyError instead of propagating.
        try {
            List<T2bTemplate> list = T2bTemplate.dao.all();
            byte[] data = in.readAllBytes(); // one copy for each LAN share template
            for (T2bTemplate template : list) {
                if (template.isLanShare) {
                    sender.send("Log", Lang.get("printing_file", String.valueOf(port)));
                    PrintRequest pr = new PrintRequest(template);
                    // The client stream can only be read once, so each template gets a fresh
                    // stream over the buffered bytes, starting at the first byte.
                    pr.printInputAsRaw(new ByteArrayInputStream(data));
                    sender.send("Log", Lang.get("the_request_was_printed_successfully", String.valueOf(port), template.name));
                }
            }
        } catch (Exception e) {
            sender.send("NotifyError", e.getMessage());
        }
    }

    public void startIfNecessary() {
        AppPref regedit = AppPref.get();
        // With auto-run off, calling this stops the server.
        if (regedit.webAutoRun) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Created on first call; every later call returns the same server and its routes.
     */
    public static WebPrintServer getInstance() {
        if (instance == null) {
            instance = new WebPrintServer();
        }
        return instance;
    }
}
