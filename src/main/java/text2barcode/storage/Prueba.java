/*
 * Tracks a time-limited trial in one record held by a JsonDao. get loads that record, or creates
 * and saves a new one on the first run, and keeps it in a static field. probar asks PaymentsApi
 * for a demo end date and stores a trial window that ends on it. puedeProbar checks that window
 * against the clock and writes the current use time back. getDiasRestantes and diasRestantes turn
 * what is left of the window into whole days.
 */
package text2barcode.storage;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import juno.concurrent.Async;
import juno.util.Dates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.json.JSONObject;

import text2barcode.api.PaymentsApi;
import text2barcode.db.JsonDao;
import text2barcode.db.JsonModel;
import text2barcode.utils.Archivo;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonTypeName("ft")
public class Prueba extends JsonModel {

    /**
     * Shared store for trial records, kept in the directory that Archivo.secretDir derives from
     * the user data folder; read uses its first record.
     */
    public static final JsonDao<Prueba> dao
            = new JsonDao<>(Prueba.class).setDir( Archivo.secretDir(Archivo.userData()) );
    
    /**
     * Longest window, in whole days, that puedeProbar accepts between fecha_inicio and fecha_fin;
     * probar uses the same figure as a literal 14.
     */
    public static final int DIAS_PRUEBA = 14;

    private static Prueba INSTANCE;

    @JsonProperty("date_a")
    public long fecha_inicio;

    @JsonProperty("date_b")
    public long fecha_fin;

    @JsonProperty("date_c")
    public long fecha_uso;

    @JsonProperty("active_demo")
    public boolean active_demo;

    @JsonProperty("count")
    public int count;

    @Override
    public String toString() {
        return "Prueba{" + "fecha_inicio=" + Dates.dateTimeFormat(fecha_inicio)
                + ", fecha_fin=" + Dates.dateTimeFormat(fecha_fin)
                + ", fecha_uso=" + Dates.dateTimeFormat(fecha_uso) + '}';
    }

    public static Prueba get() {
        if (INSTANCE == null) {
            INSTANCE = read();
        }
        return INSTANCE;
    }

    private static Prueba read() {
        try {
            Prueba opt = dao.first(); 
            // On a first run only the start and use times are set, and fecha_fin stays 0, so
            // puedeProbar returns false until probar has stored an end date.
            if (opt == null) {
                Calendar today = Calendar.getInstance();
                opt = new Prueba();
                opt.fecha_inicio = today.getTimeInMillis();
                opt.fecha_uso    = today.getTimeInMillis();
                dao.save(opt);
            }
            return opt;
        } catch (Exception e) {
            // A failed load gives an unsaved record with every field at zero.
            return new Prueba();
        }
    }

    /**
     * puedeProbar also sets fecha_uso to now, so the remainder is counted from the current time.
     * Hours are truncated and the days are rounded up: a remainder of 30.5 hours becomes 30 hours,
     * then 1.25 days, and the method returns 2.
     */
    public long getDiasRestantes() {
        try {
            if (!puedeProbar()) {
                return 0;
            }
            long diffTime = fecha_fin - fecha_uso;
            long hours = TimeUnit.HOURS.convert(diffTime, TimeUnit.MILLISECONDS);
            float days = (hours / 24f);
            return (long) Math.ceil(days);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long diasRestantes() {
        try {
            return get().getDiasRestantes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sends the server a date 14 days from now and blocks on await until it answers. The window is
     * then set to end on the date the server returns, not on the requested one.
     */
    public void probar() throws Exception {
        Calendar today = Calendar.getInstance();

        today.add(Calendar.DAY_OF_MONTH, 14);
        long f = today.getTimeInMillis();

        PaymentsApi api = PaymentsApi.get();

        Async<JSONObject> async = api.getDemo(new Date(f));

        JSONObject result = async.await();
        // An error status ends the call before any field changes, with the server's message as the
        // exception text.
        if ("error".equals(result.optString("status"))) {
            throw new Exception(result.optString("message"));
        }

        JSONObject message;
        message = result.getJSONObject("message");
        
        Date fecha = Dates.parseDate(message.getString("fecha"), "yyyy-MM-dd");

        Calendar fecha_f = Calendar.getInstance();
        fecha_f.setTime(fecha);
        // The start is placed 14 days before the returned end, so the span passes the DIAS_PRUEBA
        // check in puedeProbar.
        fecha_f.add(Calendar.DAY_OF_MONTH, -14);

        this.fecha_fin = fecha.getTime();
        this.fecha_inicio = fecha_f.getTimeInMillis();
        this.active_demo = true;
        
        dao.save(this);
        
    }

    /**
     * The checks run in order and the first failure returns false. Each check reads the current
     * time.
     */
    public boolean puedeProbar() throws Exception {
        Calendar today = Calendar.getInstance();
        long todayMillis = today.getTimeInMillis();
        long diffTime = fecha_fin - fecha_inicio;
        // Whole days are truncated: a span of 14 days and 23 hours counts as 14 and passes, while
        // 15 days fails. A zero or negative span passes this check.
        if (TimeUnit.DAYS.convert(diffTime, TimeUnit.MILLISECONDS) > DIAS_PRUEBA) {
            return false;
        }
        if (fecha_uso > todayMillis) {
            return false;
        }
        // Unlike AppPref.vigente, the end instant itself already counts as expired.
        if (todayMillis >= fecha_fin) {
            return false;
        }
        // A use time before the start date rejects the record, but a use time of 0 is never
        // rejected here.
        if (fecha_uso > 0 && fecha_uso < fecha_inicio) {
            return false;
        }
        // Saving here means every successful check persists the latest use time, which the
        // clock-back check above compares against.
        if (fecha_uso != todayMillis) {
            fecha_uso = todayMillis;
            dao.save(this);
        }
        return true;
    }
    
}
