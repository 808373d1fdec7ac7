package de.obvevan.driverhud

import de.obvevan.driverhud.location.HazardReportStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the stored hazard reports from `hazard_reports.csv` on the IO dispatcher. */
suspend fun loadHazardReports(hazardReports: HazardReportStore, activity: MainActivity) {
    withContext(Dispatchers.IO) {
        hazardReports.load(
            File(activity.applicationContext.filesDir, "hazard_reports.csv"),
            System.currentTimeMillis(),
        )
    }
}
