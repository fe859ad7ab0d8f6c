/*
 * Checks BatteryHelper.evaluateRealisticSoc against fixed readings. Each call passes a BMS
 * percentage, a battery voltage and a net power in watts, where positive power means charging and
 * negative means discharging. The helper maps the voltage onto a curve that depends on that power
 * and then decides how far the BMS value may stay from the curve value.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BatteryHelperTest {

    @Test
    public void voltageOutsideRangeKeepsBmsValue() {
        // Voltages of 43.9 V and 58.1 V are outside the range the helper uses, so the BMS value of
        // 42 is returned unchanged whatever the power.
        assertEquals(42.0, BatteryHelper.evaluateRealisticSoc(42.0, 43.9, 500), 0.001);
        assertEquals(42.0, BatteryHelper.evaluateRealisticSoc(42.0, 58.1, -500), 0.001);
    }

    @Test
    public void chargingFollowsChargingCurve() {
        // 52.7 V while charging is 50 %: a BMS at 70 % drops to 50, one at 30 % rises to 42.
        assertEquals(50.0, BatteryHelper.evaluateRealisticSoc(70.0, 52.7, 100), 0.001);
        assertEquals(42.0, BatteryHelper.evaluateRealisticSoc(30.0, 52.7, 100), 0.001);
        // Here the BMS value is 55 and the curve gives 50; a value only five points above the
        // curve is kept as it is.
        assertEquals(55.0, BatteryHelper.evaluateRealisticSoc(55.0, 52.7, 100), 0.001);
    }

    @Test
    public void dischargingIsKeptWithinTenPoints() {
        // 51.7 V while discharging is 55 %.
        assertEquals(65.0, BatteryHelper.evaluateRealisticSoc(90.0, 51.7, -100), 0.001);
        assertEquals(45.0, BatteryHelper.evaluateRealisticSoc(20.0, 51.7, -100), 0.001);
        assertEquals(60.0, BatteryHelper.evaluateRealisticSoc(60.0, 51.7, -100), 0.001);
    }

    @Test
    public void idleTrustsVoltageOnlyWhenFarOff() {
        // Between -15 and 15 W the resting curve applies: 52.7 V is 55 %.
        assertEquals(55.0, BatteryHelper.evaluateRealisticSoc(90.0, 52.7, 15), 0.001);
        // A power of -15 W is idle too, and 70 is only 15 points from 55, so the BMS value is
        // kept.
        assertEquals(70.0, BatteryHelper.evaluateRealisticSoc(70.0, 52.7, -15), 0.001);
        // At 0 W, 55.0 V reads as 100 % on the resting curve, 50 points above the BMS value, so
        // the curve wins.
        assertEquals(100.0, BatteryHelper.evaluateRealisticSoc(50.0, 55.0, 0), 0.001);
    }
}
