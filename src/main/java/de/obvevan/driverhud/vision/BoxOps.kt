package de.obvevan.driverhud.vision

/**
 * Reine Box-Mathematik für Ampel-/Fahrzeug-Erkennung (COCO-Klassen):
 *  - 9   = traffic light
 *  - 2,3,5,7 = car, motorcycle, bus, truck
 */
object BoxOps {

    const val COCO_TRAFFIC_LIGHT = 9
    val COCO_VEHICLES = setOf(2, 3, 5, 7)

    /**
     * NMS über alle Klassen. Behält nur Boxen, deren IoU mit einer bereits
     * gewählten Box höchstens [iouThreshold] beträgt.
     */
    fun nms(boxes: List<BBox>, iouThreshold: Float = 0.45f): List<BBox> {
        // Boxes are taken highest score first, so a kept box only suppresses weaker ones. A box
        // that was already removed never suppresses others.
        val sorted = boxes.sortedByDescending { it.score }
        val kept = ArrayList<BBox>()
        val removed = BooleanArray(sorted.size)
        for (i in sorted.indices) {
            if (removed[i]) continue
            val a = sorted[i]
            kept += a
            for (j in i + 1 until sorted.size) {
                if (removed[j]) continue
                val b = sorted[j]
                // Class is ignored here, so a vehicle box overlapping a traffic light above the
                // threshold is dropped too. An IoU exactly equal to the threshold is kept.
                if (a.iou(b) > iouThreshold) {
                    removed[j] = true
                }
            }
        }
        return kept
    }

    /**
     * Dekodiert YOLOv8-Output [1, 4+nc, anchors] (zeilenweise) in Boxen.
     */
    fun decodeYolov8(
        output: FloatArray,
        numClasses: Int,
        numAnchors: Int,
        confThreshold: Float = 0.30f,
        keepClasses: Set<Int>? = null
    ): List<BBox> {
        // The layout is attribute-major: value k of anchor a is at k * numAnchors + a. For
        // example, with 8400 anchors, class 0 of anchor 5 is at 4 * 8400 + 5 = 33605.
        require(output.size >= (4 + numClasses) * numAnchors) {
            "Output zu klein: ${output.size} < ${(4 + numClasses) * numAnchors}"
        }
        val result = ArrayList<BBox>()
        for (a in 0 until numAnchors) {
            // beste Klasse finden
            var bestScore = confThreshold
            var bestClass = -1
            for (c in 0 until numClasses) {
                val s = output[(4 + c) * numAnchors + a]
                if (s > bestScore) {
                    bestScore = s
                    bestClass = c
                }
            }
            if (bestClass < 0) continue
            // Only the single best class is checked, so an anchor whose best class is excluded is
            // dropped even if a kept class also passed.
            if (keepClasses != null && bestClass !in keepClasses) continue

            val cx = output[0 * numAnchors + a]
            val cy = output[1 * numAnchors + a]
            val w = output[2 * numAnchors + a]
            val h = output[3 * numAnchors + a]
            result += BBox(cx, cy, w, h, bestScore, bestClass)
        }
        return result
    }

    /**
     * Größte Box (bei Gleichstand die mit dem höchsten Score) — für den
     * Verkehrslicht-Agenten.
     */
    fun primaryTrafficLight(boxes: List<BBox>): BBox? =
        boxes.maxWithOrNull(compareBy({ it.area }, { it.score }))

    fun leadVehicle(boxes: List<BBox>): BBox? {
        // Boxen grob mittig im Bild (cx zwischen 0.38 und 0.62) mit cy >= 0.30.
        // Wir vergleichen die Box-Größe als Naeherungswert fuer "Nähe":
        // groessere Box = naeher am eigenen Fahrzeug.
        return boxes.filter {
            // These bounds treat coordinates as normalized to 0..1.
            it.cx >= 0.38f && it.cx <= 0.62f &&
                it.cy >= 0.30f
        }.maxWithOrNull(compareBy({ it.area }, { it.score }))
    }
}
