package com.norveren.app;

public class BatteryHelper {

    /**
     * Anlık net güç verisini ve terminal voltajını kullanarak
     * BMS'ten gelen SOC verisini denetler ve voltaja göre sınırlar.
     */
    public static double evaluateRealisticSoc(double bmsSoc, double voltage, int netWatts) {
        if (voltage < 44.0 || voltage > 58.0) {
            return bmsSoc; // Voltaj beklenen aralığın dışındaysa ham veriyi koru
        }

        boolean isCharging = netWatts > 15; // Şarj olurken (Güneş üretimi > Ev tüketimi)
        boolean isDischarging = netWatts < -15; // Deşarj olurken (Pil evi besliyor)

        if (isCharging) {
            double voltageSoc = getChargingVoltageSoc(voltage);
            double minExpected = Math.max(0, voltageSoc - 8.0);
            double maxExpected = Math.min(100, voltageSoc + 8.0);
            
            if (bmsSoc > maxExpected) {
                return voltageSoc; // BMS yüksek gösteriyor ancak voltaj çok düşük, daha düşük değeri kullan
            } else if (bmsSoc < minExpected) {
                return minExpected; // BMS şarjı takip edemedi, voltaja göre yaklaşık artır
            }
            return bmsSoc;
        } 
        
        if (isDischarging) {
            double voltageSoc = getDischargingVoltageSoc(voltage);
            double minExpected = Math.max(0, voltageSoc - 10.0);
            double maxExpected = Math.min(100, voltageSoc + 10.0);
            
            if (bmsSoc > maxExpected) {
                return maxExpected;
            } else if (bmsSoc < minExpected) {
                return minExpected;
            }
            return bmsSoc;
        }

        // GÜÇ BEKLEME DURUMU (İDLE) KONTROLÜ
        double voltageSoc = getRestingVoltageSoc(voltage);
        if (Math.abs(bmsSoc - voltageSoc) > 20.0) {
            return voltageSoc; // İdle durumunda BMS değeri voltajdan çok farklıysa voltaja güven
        }
        return bmsSoc;
    }

    private static double getChargingVoltageSoc(double v) {
        // Şarj altındaki voltaj-SOC eğrisi
        double[][] table = {
            {50.4, 0.0}, {51.0, 5.0}, {51.35, 10.0}, {51.6, 15.0}, {51.75, 20.0}, 
            {52.0, 30.0}, {52.35, 40.0}, {52.7, 50.0}, {53.05, 60.0}, {53.4, 70.0}, 
            {53.75, 80.0}, {54.1, 90.0}, {54.4, 95.0}, {54.8, 98.0}, {55.2, 100.0}
        };
        return interpolate(v, table);
    }

    private static double getDischargingVoltageSoc(double v) {
        // Deşarj altındaki voltaj-SOC eğrisi
        double[][] table = {
            {47.5, 0.0}, {49.2, 5.0}, {50.0, 10.0}, {50.5, 15.0}, {50.8, 20.0}, 
            {51.1, 30.0}, {51.4, 45.0}, {51.7, 55.0}, {52.0, 70.0}, {52.3, 80.0}, 
            {52.6, 90.0}, {53.0, 100.0}
        };
        return interpolate(v, table);
    }

    private static double getRestingVoltageSoc(double v) {
        // Sakin/Sabit durumdaki voltaj-SOC eğrisi
        double[][] table = {
            {50.2, 0.0}, {51.0, 5.0}, {51.4, 10.0}, {51.65, 15.0}, {51.85, 20.0}, 
            {52.15, 30.0}, {52.45, 45.0}, {52.7, 55.0}, {52.95, 70.0}, {53.15, 80.0}, 
            {53.35, 90.0}, {53.6, 95.0}, {53.9, 100.0}
        };
        return interpolate(v, table);
    }

    private static double interpolate(double v, double[][] table) {
        if (v <= table[0][0]) return 0.0;
        if (v >= table[table.length - 1][0]) return 100.0;

        for (int i = 0; i < table.length - 1; i++) {
            double v1 = table[i][0];
            double s1 = table[i][1];
            double v2 = table[i + 1][0];
            double s2 = table[i + 1][1];

            if (v >= v1 && v <= v2) {
                return (v - v1) / (v2 - v1) * (s2 - s1) + s1;
            }
        }
        return 50.0;
    }
}
