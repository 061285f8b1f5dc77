package palio.modules;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Time module ("time"): date arithmetic.
 */
public class Time extends Module {

    private static final String VERSION = "1.0.0";

    /**
     * The order matters: with remainders each unit measures only what the larger units before it
     * left.
     */
    private static final ChronoUnit[] FIELDS = { ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES };

    static {
        ModuleManager.registerModule("time", Time.class, 2);
    }

    public Time(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * The time from date1 to date2 by field: Longs {years, months, days, hours, minutes} (negative
     * when date2 is earlier). With remainders each field counts what is left after the larger
     * fields (1y 2M 3d 4H 5m); without, each field is the whole difference in its unit.
     */
    public static Object[] compareByField(Date date1, Date date2, boolean remainders) throws ParseException {
        // Both dates become wall-clock times in the JVM zone, so a daylight-saving change moves
        // the hour counts.
        LocalDateTime from = LocalDateTime.ofInstant(date1.toInstant(), ZoneId.systemDefault());
        LocalDateTime to = LocalDateTime.ofInstant(date2.toInstant(), ZoneId.systemDefault());
        Object[] result = new Object[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            // This truncates toward zero, so a part unit never counts and a negative span gives
            // negative counts.
            long amount = FIELDS[i].between(from, to);
            result[i] = amount;
            if (remainders) {
                // From 2020-01-01 00:00 to 2021-03-04 05:06 this gives 1, 2, 3, 5, 6; without
                // remainders it gives 1, 14, 428, 10277, 616626.
                from = from.plus(amount, FIELDS[i]);
            }
        }
        return result;
    }
}
