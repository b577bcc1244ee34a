package text2barcode.service.webprint;

import httpcli.Headers;

import java.io.InputStream;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.config.Conf;
import text2barcode.model.T2bTemplate;
import text2barcode.service.webprint.httpserver.ClientRequest;
import text2barcode.service.webprint.httpserver.Part;
import text2barcode.service.webprint.httpserver.ServerResponse;
import text2barcode.storage.AppPref;
import text2barcode.utils.Sys;
import text2barcode.utils.printer.PrintRequest;
import text2barcode.utils.printer.PrintUtils;
import text2barcode.utils.printer.socket.MDriverPrinter;
import text2barcode.view.MainFrame;

import tprinter.connection.EthernetPrinter;
import tprinter.connection.PrinterSocket;
import tprinter.connection.desktop.DriverPrinter;
import tprinter.image.PixelImage;
import tprinter.image.PixelImageSwing;
import tprinter.zpl.ZplDitheredGraphics;
import tprinter.zpl.ZplGraphics;

public class ZebraBrowserPrintController {

    public ZebraBrowserPrintController() {
    }

    public ServerResponse available(ClientRequest request) throws Exception {
        JSONArray array = new JSONArray();

        List<DriverPrinter> printers = FilterPrinter.getPrinters();
        for (DriverPrinter dp : printers) {
            array.put(printerToJson(dp.printerId, dp.printerId, "driver", dp.getPrinterManufacturer()));
        }

        AppPref regedit = AppPref.get();
        if (regedit.webEnabledTemplates) {
            List<T2bTemplate> templates = T2bTemplate.dao.all();
            for (T2bTemplate t : templates) {
                array.put(printerToJson(t.uuid, t.name, "ttb", "Acme Print Works"));
            }
        }

        JSONObject result = new JSONObject();
        result.put("printer", array);
        return new ServerResponse(200).json(result);
    }

    public ServerResponse defaultPrinter(ClientRequest request) throws Exception {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (service != null) {
            DriverPrinter dp = new DriverPrinter(service);
            JSONObject result = printerToJson(dp.printerId, dp.printerId, "driver", dp.getPrinterManufacturer());
            return new ServerResponse(200).json(result);
        }
        T2bTemplate t = T2bTemplate.dao.first();
        if (t != null) {
            JSONObject result = printerToJson(t.uuid, t.name, "ttb", "Acme Print Works");
            return new ServerResponse(200).json(result);
        }
        return new ServerResponse(200).json(new JSONObject());
    }

    private static JSONObject printerToJson(String uid, String name, String connection, String manufacturer) throws Exception {
        JSONObject result = new JSONObject();
        result.put("uid", uid);
        result.put("name", name);
        result.put("provider", "com.zebra.ds.webdriver.desktop.provider.DefaultDeviceProvider");
        result.put("manufacturer", manufacturer);
        result.put("connection", connection);
        result.put("deviceType", "printer");
        result.put("version", 4);
        return result;
    }

    public ServerResponse write(ClientRequest request) throws Exception {
        if (request.isMultipart()) {
            return writeMultipart(request);
        }
        return writeTextPlain(request.headers, new JSONObject(request.data()));
    }

    private ServerResponse writeTextPlain(Headers headers, JSONObject json) throws Exception {
        JSONObject device = json.optJSONObject("device");
        String data = json.getString("data");
        String connection = device.getString("connection");
        String uid = device.getString("uid");
        JSONObject result = new JSONObject();
        try {
            String message = print(headers, connection, uid, data);
            result.put("result", true);
            result.put("message", message);
        } catch (Exception e) {
            result.put("result", false);
            result.put("message", e.getMessage());
            result.put("error", e.getClass().getCanonicalName());
        }
        return new ServerResponse(200).json(result);
    }

    private ServerResponse writeMultipart(ClientRequest request) throws Exception {
        JSONObject json = new JSONObject(request.params.get("json"));
        String blob = request.params.get("blob");
        json.put("data", blob);
        return writeTextPlain(request.headers, json);
    }

    private String print(Headers headers, String connection, String uid, String data) throws Exception {
        String origin = headers.value("Origin", "data");
        MainFrame.getInstance().log(origin + " -> " + uid);
        if (origin.startsWith("https://www.mercadolibre.com.mx") && data.startsWith("~HQES")) {
            return "Correct printing";
        }
        switch (connection) {
            case "driver":
                return printByDriver(uid, data);
            case "bluetooth":
                return printByBluetooth(uid, data);
            case "network":
                return printByNetwork(uid, data);
            case "usb":
                return printByUsb(uid, data);
            case "ttb":
                return printByTemplate(uid, data);
            default:
                throw new Exception(connection + " connection not support");
        }
    }

    private String printByDriver(String driverName, String data) throws Exception {
        PrintService service = MDriverPrinter.findPrintService(driverName);
        if (service == null) {
            throw new Exception("Specified printer could not be found.");
        }
        AppPref regedit = AppPref.get();
        PrinterSocket printer = new MDriverPrinter(service).noCups(regedit.webIsHardwareAcceleration);
        PrintUtils.exec(printer, data);
        return "Correct printing";
    }

    private String printByTemplate(String uuid, String data) throws Exception {
        T2bTemplate template = T2bTemplate.dao.find(uuid);
        if (template == null) {
            throw new Exception("Specified printer could not be found.");
        }
        PrintRequest pr = new PrintRequest(template);
        pr.printRaw(data);
        return "Correct printing";
    }

    private String printByNetwork(String ip, String data) throws Exception {
        PrinterSocket printer = new EthernetPrinter(ip);
        PrintUtils.exec(printer, data);
        return "Correct printing";
    }

    private String printByBluetooth(String addr, String data) throws Exception {
        throw new Exception("Bluetooth connection not support");
    }

    private String printByUsb(String vid_pid, String data) throws Exception {
        throw new Exception("USB connection not support");
    }

    public ServerResponse read(ClientRequest request) throws Exception {
        String result = "\u0002\n\n" +
                "  PRINTER STATUS                            \n" +
                "   ERRORS:         0 00000000 00000000      \n" +
                "   WARNINGS:       0 00000000 00000000      \n" +
                "\u0003";
        return new ServerResponse(200).text(result);
    }

    public ServerResponse config(ClientRequest request) {
        JSONArray types = new JSONArray();
        types.put("zpl");
        JSONObject supportedConversions = new JSONObject();
        supportedConversions.put("jpg", types);
        supportedConversions.put("tif", types);
        supportedConversions.put("pdf", types);
        supportedConversions.put("bmp", types);
        supportedConversions.put("pcx", types);
        supportedConversions.put("gif", types);
        supportedConversions.put("png", types);
        supportedConversions.put("jpeg", types);

        JSONObject application = new JSONObject();
        application.put("supportedConversions", supportedConversions);
        application.put("version", Conf.APP_VERSION);
        application.put("apiLevel", 4);
        application.put("buildNumber", 445);
        application.put("platform", Sys.platform());

        JSONObject result = new JSONObject();
        result.put("application", application);

        return new ServerResponse(200).json(result);
    }

    public ServerResponse convert(ClientRequest request) throws Exception {
        JSONObject json = new JSONObject(request.params.get("json"));
        JSONObject options = json.optJSONObject("options", new JSONObject());

        Part blob = request.files.get("blob");
        InputStream content = blob.contentAsInpuStream();

        PixelImage image = new PixelImageSwing(content);
        ZplGraphics graphics = new ZplDitheredGraphics(image);
        graphics.setPoint(0, 0);
        String data = graphics.getZplCode(false);

        if (options.optString("action", "").equals("print")) {
            JSONObject device = json.optJSONObject("device");
            String connection = device.getString("connection");
            String uid = device.getString("uid");
            print(request.headers, connection, uid, data);
        } else if (options.optString("action", "").equals("store")) {
            // todo
        }

        JSONObject result = new JSONObject();
        result.put("width", image.getWidth());
        result.put("height", image.getHeight());
        result.put("data", data);
        result.put("filename", (String) null);
        return new ServerResponse(200).json(result);
    }
}
