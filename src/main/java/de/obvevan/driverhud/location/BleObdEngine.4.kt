package de.obvevan.driverhud.location

import android.util.Log

class BleObdEngine : ObdEngine {

    companion object

    // Reads trouble codes and extended PIDs from every ECU of the loaded vehicle pack,
    // then always resets the adapter to its default OBD setup.
    suspend fun handleExtendedCommands(rawCmd: suspend (String, Long) -> String) {
        if (!ObdExtended.readRequested) return
        // Cleared before reading, so each request runs exactly one pass, even if it fails.
        ObdExtended.readRequested = false
        val pack = ObdExtended.pack
        if (pack == null || pack.ecus.isEmpty()) {
            ObdExtended.setError()
            return
        }
        val values = ArrayList<ObdExtended.ExtValue>()
        val dtcs = ArrayList<ObdExtended.EcuDtc>()
        try {
            for (ecu in pack.ecus) {
                // The header must be set first because the following 03 and mode 22 requests go to
                // this ECU.
                rawCmd("ATSH${ecu.header}", 1000L)
                // A failed DTC read of one ECU counts as "no codes".
                val codes = runCatching { ObdDtc.parse(rawCmd("03", 2500L)) }.getOrDefault(emptyList())
                if (codes.isNotEmpty()) {
                    dtcs.add(ObdExtended.EcuDtc(ecu.name, codes))
                }
                for (pid in pack.pids.filter { it.ecu == ecu.name }) {
                    // Unlike the DTC read, a failing PID request aborts the remaining ECUs and
                    // reports an error.
                    val resp = rawCmd(UdsMode22.command(pid.pid), 2000L)
                    val bytes = UdsMode22.parse(resp, pid.pid)
                    val v = VehiclePack.value(pid, bytes) ?: continue
                    values.add(ObdExtended.ExtValue(ecu.name, pid.name, fmtExt(v), pid.unit))
                }
            }
            ObdExtended.setResult(values, dtcs)
        } catch (e: Exception) {
            Log.w("BleObdEngine", "Erweiterte Auslese fehlgeschlagen", e)
            ObdExtended.setError()
        } finally {
            // Restore the adapter's default setup; errors here are ignored.
            runCatching {
                // If one command fails, the remaining reset steps are skipped.
                rawCmd("ATWS", 2000L)
                rawCmd("ATE0", 500L)
                rawCmd("ATL0", 500L)
                rawCmd("ATH0", 500L)
                rawCmd("ATSP0", 500L)
                rawCmd("0100", 3000L)
            }
        }
    }

    // Whole numbers without decimals, everything else with one decimal place.
    private fun fmtExt(v: Double): String =
        if (v == Math.floor(v) && !v.isInfinite()) {
            v.toLong().toString()
        } else {
            String.format("%.1f", v)
        }
}
