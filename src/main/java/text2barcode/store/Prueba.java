/*
 * Tracks a trial period as a JsonModel stored through a shared JsonDao in the directory from
 * Archivo.secretDir. get() loads the first stored record, or creates and saves one stamped with
 * the current day. probar() asks PaymentsApi for a demo end date, sets the window to DIAS_PRUEBA
 * days ending there, marks it active and saves. puedeProbar() checks that window against the
 * current day and saves it as the last-use date; getDiasRestantes() and diasRestantes() build on
 * it and return 0 on any failure.
 */
package text2barcode.store;

import juno.concurrent.Async;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import juno.util.Dates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.json.JSONObject;

import text2barcode.api.PaymentsApi;
import text2barcode.utils.Archivo;
import text2barcode.db.JsonDao;
import text2barcode.db.JsonModel;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonTypeName("ft")
public class Prueba extends JsonModel {

    public static final JsonDao<Prueba> dao = new JsonDao<Prueba>(Prueba.class)
    .setDir(Archivo.secretDir(Archivo.userData()));
    public static final int DIAS_PRUEBA = 7;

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
        return "Prueba{" + "fecha_inicio=" + Dates.dateTimeFormat(fecha_inicio) + ", fecha_fin=" + Dates.dateTimeFormat(fecha_fin) + ", fecha_uso=" + Dates.dateTimeFormat(fecha_uso) + '}';
    }

    /**
     * puedeProbar() first sets fecha_uso to the current day, so this counts whole days from then
     * to fecha_fin. TimeUnit truncates, so 3.5 days gives 3.
     */
    public long getDiasRestantes() {
        try {
            if (!puedeProbar()) {
                return 0;
            }
            long diffTime = fecha_fin - fecha_uso;
            return TimeUnit.DAYS.convert(diffTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        return 0;
    }

    public static long diasRestantes() {
        try {
            return Prueba.get().getDiasRestantes();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * fecha_fin stays 0, so puedeProbar() rejects the new record until probar() sets an end date.
     */
    public static Prueba newPrueba() {
        Calendar today = Dates.calendarWithoutTime();
        Prueba p = new Prueba();
        p.fecha_inicio = today.getTimeInMillis();
        p.fecha_uso = today.getTimeInMillis();
        return p;
    }

    public void probar() throws Exception {
        Calendar today = Dates.calendarWithoutTime();
        // The requested end date is the current day plus 7 days.
        today.add(Calendar.DATE, DIAS_PRUEBA);
        long f = today.getTimeInMillis();
        PaymentsApi api = PaymentsApi.get();
        Async<JSONObject> call = api.getDemo(new Date(f));
        JSONObject result = call.await();
        // A reply with status "error" becomes an exception carrying the server's message.
        if ("error".equals(result.optString("status"))) {
            throw new Exception(result.optString("message"));
        }
        JSONObject message = result.getJSONObject("message");
        // The server's date wins over the requested one. If it returns day D, the window becomes D
        // minus 7 days through D. fecha_uso is left unchanged.
        Date fecha = Dates.parse("yyyy-MM-dd", message.getString("fecha"));
        Calendar fecha_f = Calendar.getInstance();
        fecha_f.setTime(fecha);
        fecha_f.add(Calendar.DATE, - DIAS_PRUEBA);
        fecha_fin = fecha.getTime();
        fecha_inicio = fecha_f.getTimeInMillis();
        active_demo = true;
        dao.save(this);
    }

    public static Prueba get() {
        try {
            // Only the first stored record is used; any others are ignored.
            Prueba opt = dao.first();
            if (opt == null) {
                opt = newPrueba();
                dao.save(opt);
            }
            return opt;
        } catch (Exception e) {
        }
        // On failure an unsaved, all-zero instance is returned, and puedeProbar() rejects it
        // because the current day is never before a fecha_fin of 0.
        return new Prueba();
    }

    public boolean puedeProbar() throws Exception {
        Calendar today = Dates.calendarWithoutTime();
        long mop = today.getTimeInMillis();
        long diffTime = fecha_inicio - fecha_fin;
        if (TimeUnit.DAYS.convert(diffTime, TimeUnit.MILLISECONDS) > DIAS_PRUEBA) {
            return false;
        }
        // A last-use date later than the current day fails the check.
        if (fecha_uso > mop) {
            return false;
        }
        // The end day is exclusive: on fecha_fin itself the trial is already over.
        if (mop >= fecha_fin) {
            return false;
        }
        // A fecha_uso of 0 means never used and is allowed; otherwise the last use must not come
        // before the start.
        if (fecha_uso > 0 && fecha_uso < fecha_inicio) {
            return false;
        }
        // Like vigente() in AppPref, this saves only when the day has changed.
        if (fecha_uso != mop) {
            fecha_uso = mop;
            dao.save(this);
        }
        return true;
    }
}
